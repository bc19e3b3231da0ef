/*
 * Stand-in for libandroidclient.so, the native streaming engine behind AndroidClient's native
 * methods. It talks to no streaming server: startSession replays the session script named by
 * the system property "session", one event a line, "<ms> <event> [arg]", where <ms> counts from
 * the start of the session and the events are
 *   message <xml>, video, frame, qos N, purchase N, error N, exit N
 * each delivered on the engine's own thread through the activity's matching private callback.
 * Without a script the session waits in discovery. Every call is printed through System.out.
 */
#include "say.h"

#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define GAMEPAD_SLOTS 4
#define MAX_EVENTS 256

struct event
{
	long ms;
	char name[16];
	char *arg;
};

static JavaVM *engine_vm;
static pthread_mutex_t session_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t session_wake;
static pthread_t session_thread;
static int session_running;
static int session_stopping;
static jobject session_listener;
static struct event session_events[MAX_EVENTS];
static int session_event_count;
static struct timespec session_start;
static int gamepad_slots[GAMEPAD_SLOTS];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	pthread_condattr_t attr;
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&session_wake, &attr);
	engine_vm = vm;
	return JNI_VERSION_1_6;
}

static void free_events(void)
{
	for (int i = 0; i < session_event_count; i++) free(session_events[i].arg);
	session_event_count = 0;
}

static void load_script(JNIEnv *env)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getproperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "session");
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, getproperty, key);
	if (value == NULL || (*env)->GetStringUTFLength(env, value) == 0)
	{
		say(env, "engine: no session script, waiting in discovery");
		return;
	}

	const char *path = (*env)->GetStringUTFChars(env, value, NULL);
	FILE *script = fopen(path, "r");
	if (script == NULL) say(env, "engine: cannot read session script %s", path);
	else
	{
		char line[4096];
		while (session_event_count < MAX_EVENTS && fgets(line, sizeof line, script) != NULL)
		{
			struct event *event = &session_events[session_event_count];
			int used = 0;
			line[strcspn(line, "\r\n")] = 0;
			if (sscanf(line, "%ld %15s %n", &event->ms, event->name, &used) < 2) continue;
			event->arg = strdup(line + used);
			session_event_count++;
		}
		fclose(script);
		say(env, "engine: replaying %d events of %s", session_event_count, path);
	}
	(*env)->ReleaseStringUTFChars(env, value, path);
}

static void deliver(JNIEnv *env, struct event *event)
{
	jclass cls = (*env)->GetObjectClass(env, session_listener);
	int number = (int)strtol(event->arg, NULL, 0);

	if (strcmp(event->name, "message") == 0)
	{
		jstring xml = (*env)->NewStringUTF(env, event->arg);
		(*env)->CallVoidMethod(env, session_listener, (*env)->GetMethodID(env, cls, "onUserMessage", "(Ljava/lang/String;)V"), xml);
		(*env)->DeleteLocalRef(env, xml);
	}
	else if (strcmp(event->name, "video") == 0) (*env)->CallVoidMethod(env, session_listener, (*env)->GetMethodID(env, cls, "onVideoAvailable", "()V"));
	else if (strcmp(event->name, "frame") == 0) (*env)->CallVoidMethod(env, session_listener, (*env)->GetMethodID(env, cls, "onFirstFrameDisplayed", "()V"));
	else if (strcmp(event->name, "qos") == 0) (*env)->CallVoidMethod(env, session_listener, (*env)->GetMethodID(env, cls, "onQoSUpdate", "(I)V"), number);
	else if (strcmp(event->name, "purchase") == 0) (*env)->CallVoidMethod(env, session_listener, (*env)->GetMethodID(env, cls, "onPurchaseRequest", "(I)V"), number);
	else if (strcmp(event->name, "error") == 0) (*env)->CallVoidMethod(env, session_listener, (*env)->GetMethodID(env, cls, "onError", "(I)V"), number);
	else if (strcmp(event->name, "exit") == 0) (*env)->CallVoidMethod(env, session_listener, (*env)->GetMethodID(env, cls, "onExitSessionRequest", "(I)V"), number);
	else say(env, "engine: unknown session event %s", event->name);

	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*env)->DeleteLocalRef(env, cls);
}

static void *replay(void *unused)
{
	JNIEnv *env;
	(*engine_vm)->AttachCurrentThread(engine_vm, (void **)&env, NULL);

	pthread_mutex_lock(&session_lock);
	for (int i = 0; i < session_event_count && !session_stopping; i++)
	{
		struct timespec due = session_start;
		due.tv_sec += session_events[i].ms / 1000;
		due.tv_nsec += (session_events[i].ms % 1000) * 1000000L;
		if (due.tv_nsec >= 1000000000L) { due.tv_sec++; due.tv_nsec -= 1000000000L; }

		while (!session_stopping && pthread_cond_timedwait(&session_wake, &session_lock, &due) != ETIMEDOUT);
		if (session_stopping) break;

		pthread_mutex_unlock(&session_lock);
		say(env, "engine: event %s %s", session_events[i].name, session_events[i].arg);
		deliver(env, &session_events[i]);
		pthread_mutex_lock(&session_lock);
	}
	pthread_mutex_unlock(&session_lock);

	(*engine_vm)->DetachCurrentThread(engine_vm);
	return NULL;
}

static void end_session(JNIEnv *env)
{
	if (session_running)
	{
		pthread_mutex_lock(&session_lock);
		session_stopping = 1;
		pthread_cond_broadcast(&session_wake);
		pthread_mutex_unlock(&session_lock);
		pthread_join(session_thread, NULL);
		session_running = 0;
	}
	if (session_listener != NULL)
	{
		(*env)->DeleteGlobalRef(env, session_listener);
		session_listener = NULL;
	}
	free_events();
}

JNIEXPORT void JNICALL Java_com_media_playcast_AndroidClient_startSession(JNIEnv *env, jobject self, jstring host, jint port, jboolean secure,
	jobject listener, jobjectArray attributes, jstring platform, jstring build, jint deviceClass, jint networkConnection)
{
	end_session(env);

	const char *hosttext = (*env)->GetStringUTFChars(env, host, NULL);
	const char *platformtext = (*env)->GetStringUTFChars(env, platform, NULL);
	const char *buildtext = build ? (*env)->GetStringUTFChars(env, build, NULL) : "";
	say(env, "engine: startSession host=%s port=%d secure=%d platform=%s build=%s deviceClass=%d connection=%d",
		hosttext, port, secure, platformtext, buildtext, deviceClass, networkConnection);
	(*env)->ReleaseStringUTFChars(env, host, hosttext);
	(*env)->ReleaseStringUTFChars(env, platform, platformtext);
	if (build) (*env)->ReleaseStringUTFChars(env, build, buildtext);

	jsize count = (*env)->GetArrayLength(env, attributes);
	for (jsize i = 0; i + 1 < count; i += 2)
	{
		jstring name = (jstring)(*env)->GetObjectArrayElement(env, attributes, i);
		jstring value = (jstring)(*env)->GetObjectArrayElement(env, attributes, i + 1);
		const char *nametext = (*env)->GetStringUTFChars(env, name, NULL);
		const char *valuetext = value ? (*env)->GetStringUTFChars(env, value, NULL) : "null";
		say(env, "engine: attribute %s=%s", nametext, valuetext);
		(*env)->ReleaseStringUTFChars(env, name, nametext);
		if (value) (*env)->ReleaseStringUTFChars(env, value, valuetext);
	}

	load_script(env);
	if (session_event_count == 0) return;

	session_listener = (*env)->NewGlobalRef(env, listener);
	session_stopping = 0;
	clock_gettime(CLOCK_MONOTONIC, &session_start);
	session_running = pthread_create(&session_thread, NULL, replay, NULL) == 0;
}

JNIEXPORT void JNICALL Java_com_media_playcast_AndroidClient_stopSession(JNIEnv *env, jobject self)
{
	end_session(env);
	say(env, "engine: stopSession");
}

JNIEXPORT void JNICALL Java_com_media_playcast_AndroidClient_pauseSession(JNIEnv *env, jobject self)
{
	say(env, "engine: pauseSession");
}

JNIEXPORT void JNICALL Java_com_media_playcast_AndroidClient_resumeSession(JNIEnv *env, jobject self)
{
	say(env, "engine: resumeSession");
}

JNIEXPORT jint JNICALL Java_com_media_playcast_AndroidClient_startPlayback(JNIEnv *env, jobject self, jobject surface)
{
	say(env, "engine: startPlayback surface=%s", surface ? "yes" : "none");
	return surface ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_media_playcast_AndroidClient_stopPlayback(JNIEnv *env, jobject self)
{
	say(env, "engine: stopPlayback");
}

JNIEXPORT void JNICALL Java_com_media_playcast_AndroidClient_resolvePurchase(JNIEnv *env, jobject self, jint operationId, jint result)
{
	say(env, "engine: resolvePurchase operation=%d result=0x%x", operationId, result);
}

JNIEXPORT void JNICALL Java_com_media_playcast_AndroidClient_registerGamepadEvent(JNIEnv *env, jobject self, jint source, jint key, jint value)
{
	say(env, "engine: registerGamepadEvent source=%d key=%d value=%d", source, key, value);
}

JNIEXPORT jstring JNICALL Java_com_media_playcast_AndroidClient_getVersion(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "1.0.0");
}

JNIEXPORT jstring JNICALL Java_com_media_playcast_AndroidClient_getErrorDetails(JNIEnv *env, jobject self, jint errorCode)
{
	const char *title;
	switch ((errorCode >> 12) & 0xf)
	{
		case 6: title = "Playback problem"; break;
		case 8: title = "Subscription problem"; break;
		case 14: title = "Application problem"; break;
		default: title = "Connection problem"; break;
	}
	char details[256];
	snprintf(details, sizeof details, "%s:The game stopped with error %d in area %d.", title, errorCode & 0xfff, (errorCode >> 12) & 0xf);
	return (*env)->NewStringUTF(env, details);
}

JNIEXPORT jint JNICALL Java_com_media_playcast_AndroidClient_attachGamepad(JNIEnv *env, jobject self, jstring descriptor, jintArray ranges, jstring inputname)
{
	int source = -1;
	for (int i = 0; i < GAMEPAD_SLOTS && source < 0; i++) if (!gamepad_slots[i]) source = i;
	if (source >= 0) gamepad_slots[source] = 1;

	char text[512] = "";
	jint values[24];
	jsize count = (*env)->GetArrayLength(env, ranges);
	if (count > 24) count = 24;
	(*env)->GetIntArrayRegion(env, ranges, 0, count, values);
	for (jsize i = 0; i < count; i++) snprintf(text + strlen(text), sizeof text - strlen(text), i ? ",%d" : "%d", values[i]);

	const char *descriptortext = (*env)->GetStringUTFChars(env, descriptor, NULL);
	const char *nametext = (*env)->GetStringUTFChars(env, inputname, NULL);
	say(env, "engine: attachGamepad descriptor=%s name=%s ranges=%s source=%d", descriptortext, nametext, text, source);
	(*env)->ReleaseStringUTFChars(env, descriptor, descriptortext);
	(*env)->ReleaseStringUTFChars(env, inputname, nametext);
	return source;
}

JNIEXPORT void JNICALL Java_com_media_playcast_AndroidClient_detachGamepad(JNIEnv *env, jobject self, jint source)
{
	if (source >= 0 && source < GAMEPAD_SLOTS) gamepad_slots[source] = 0;
	say(env, "engine: detachGamepad source=%d", source);
}
