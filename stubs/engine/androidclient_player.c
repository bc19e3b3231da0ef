/*
 * Stand-in for the engine's player libraries (software, MediaCodec and Tegra players, Tegra
 * decoders), packed as the raw resources the app extracts and loads. It decodes and draws
 * nothing: loading it is all the app does with it.
 */
#include "say.h"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	say(env, "engine: player library loaded");
	return JNI_VERSION_1_6;
}
