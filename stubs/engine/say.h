/*
 * Stand-in for the native streaming engine: shared by its libraries.
 * Prints a line through Java's System.out, so that the test runner's own channel on the
 * process's standard output is not written to behind the JVM's back.
 */
#ifndef SAY_H
#define SAY_H

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...)
{
	char line[4096];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass stream = (*env)->GetObjectClass(env, out);
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, stream);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, system);
}

#endif
