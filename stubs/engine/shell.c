/*
 * Stand-in for the native game engine (see engine.h): the game shell's lifecycle, graphics,
 * time, web, email and RamPak modules' native methods.
 */
#include <ctype.h>
#include <unistd.h>
#include "engine.h"

#define BIND(cls) JNIEXPORT void JFN(cls, bindModule)(JNIEnv *env, jobject self) { ENGINE_LOG(#cls ".bindModule"); }
#define LIFECYCLE(name) JNIEXPORT void JFN(PellatraLifecycleModule, name)(JNIEnv *env, jobject self) { ENGINE_LOG("PellatraLifecycleModule." #name); }

BIND(PellatraTimeModule)
BIND(PellatraWebModule)
BIND(PellatraEmailUtilityModule)

LIFECYCLE(onCreate)
LIFECYCLE(onStart)
LIFECYCLE(onResume)
LIFECYCLE(onPause)
LIFECYCLE(onRestart)
LIFECYCLE(onStop)
LIFECYCLE(onDestroy)

JNIEXPORT void JFN(PellatraLifecycleModule, onFocusChange)(JNIEnv *env, jobject self, jboolean hasFocus)
{
    ENGINE_LOG("PellatraLifecycleModule.onFocusChange focus=%s", hasFocus ? "true" : "false");
}

JNIEXPORT void JFN(PellatraGraphicsModule, onSurfaceCreated)(JNIEnv *env, jobject self, jobject gl, jobject config)
{
    ENGINE_LOG("PellatraGraphicsModule.onSurfaceCreated");
}

JNIEXPORT void JFN(PellatraGraphicsModule, onSurfaceChanged)(JNIEnv *env, jobject self, jobject gl, jint width, jint height)
{
    ENGINE_LOG("PellatraGraphicsModule.onSurfaceChanged width=%d height=%d", width, height);
}

JNIEXPORT void JFN(PellatraGraphicsModule, onDrawFrame)(JNIEnv *env, jobject self, jobject gl)
{
    ENGINE_LOG("PellatraGraphicsModule.onDrawFrame");
}

JNIEXPORT void JFN(PellatraEmailUtilityModule, handleActivityResult)(JNIEnv *env, jobject self, jint requestCode, jint resultCode, jobject data)
{
    ENGINE_LOG("PellatraEmailUtilityModule.handleActivityResult request=%d result=%d data=%s", requestCode, resultCode, data ? "intent" : "null");
}

/* Reads the pack from the descriptor at its offset, as the engine loads it, and prints its start. */
JNIEXPORT void JFN(PellatraRamPakLoaderModule, loadRamPak)(JNIEnv *env, jobject self, jobject descriptor, jlong offset, jlong length)
{
    int fd = -1;
    if (descriptor) {
        jclass type = (*env)->GetObjectClass(env, descriptor);
        fd = (*env)->GetIntField(env, descriptor, (*env)->GetFieldID(env, type, "fd", "I"));
    }
    char bytes[17] = "";
    long got = fd < 0 ? -1 : (long) pread(fd, bytes, length < 16 ? (size_t) length : 16, (off_t) offset);
    for (long i = 0; i < got; i++)
        if (!isprint((unsigned char) bytes[i])) bytes[i] = '.';
    if (got >= 0) bytes[got] = 0;
    ENGINE_LOG("PellatraRamPakLoaderModule.loadRamPak fd=%s offset=%lld length=%lld read=%ld \"%s\"", fd < 0 ? "none" : "open",
               (long long) offset, (long long) length, got, bytes);
}
