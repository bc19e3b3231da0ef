/*
 * Stand-in for libandroidclient_base.so, the engine's base library: the log channel.
 */
#include "say.h"

JNIEXPORT void JNICALL Java_com_media_playcast_AWLChannel_log(JNIEnv *env, jclass cls, jstring message)
{
	const char *text = (*env)->GetStringUTFChars(env, message, NULL);
	say(env, "log: %s", text);
	(*env)->ReleaseStringUTFChars(env, message, text);
}
