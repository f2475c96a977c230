/*
 * Stand-in for the native game engine (see engine.h): the settings, input and store modules'
 * native methods, and bindModule of the save data, InfinitGame, audio, AdMob and Flurry modules.
 * Other modules' methods stand in the other files of this folder.
 */
#include "engine.h"

#define BIND(cls) JNIEXPORT void JFN(cls, bindModule)(JNIEnv *env, jobject self) { ENGINE_LOG(#cls ".bindModule"); }

BIND(PellatraSettingsModule)
BIND(PellatraInputModule)
BIND(PellatraSaveDataUtilityModule)
BIND(PellatraInfinitGameModule)
BIND(PellatraAudioModule)
BIND(PellatraAdMobModule)
BIND(PellatraStoreModule)
BIND(PellatraFlurryModule)

/* OpenGL ES 2. */
JNIEXPORT jint JFN(PellatraSettingsModule, getEsVersion)(JNIEnv *env, jobject self)
{
    ENGINE_LOG("PellatraSettingsModule.getEsVersion -> 2");
    return 2;
}

JNIEXPORT jboolean JFN(PellatraInputModule, keyEvent)(JNIEnv *env, jobject self, jint action, jint code, jint chr, jobject event)
{
    ENGINE_LOG("PellatraInputModule.keyEvent action=%d code=%d chr=%d -> false", action, code, chr);
    return JNI_FALSE;
}

JNIEXPORT jboolean JFN(PellatraInputModule, touchEvent)(JNIEnv *env, jobject self, jint action, jfloat x, jfloat y, jint pointerId, jobject event)
{
    ENGINE_LOG("PellatraInputModule.touchEvent action=%d x=%g y=%g pointer=%d -> false", action, x, y, pointerId);
    return JNI_FALSE;
}

JNIEXPORT jboolean JFN(PellatraInputModule, accelerometerEvent)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    ENGINE_LOG("PellatraInputModule.accelerometerEvent x=%g y=%g z=%g -> false", x, y, z);
    return JNI_FALSE;
}

static void item(JNIEnv *env, const char *what, jstring name, jstring payload)
{
    const char *n = ENGINE_STR(env, name), *p = ENGINE_STR(env, payload);
    ENGINE_LOG("PellatraStoreModule.%s item=%s payload=%s", what, n ? n : "null", p ? p : "null");
    ENGINE_STR_END(env, name, n);
    ENGINE_STR_END(env, payload, p);
}

JNIEXPORT void JFN(PellatraStoreModule, jniPurchasedItem)(JNIEnv *env, jobject self, jstring name, jstring payload)
{
    item(env, "jniPurchasedItem", name, payload);
}

JNIEXPORT void JFN(PellatraStoreModule, jniFailedItem)(JNIEnv *env, jobject self, jstring name, jstring payload)
{
    item(env, "jniFailedItem", name, payload);
}
