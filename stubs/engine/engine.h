/*
 * Stand-in for the native game engine "angrywife" (libangrywife.so), which cannot be had here.
 * It is no game: each native method the Java side declares only prints one flushed line with
 * the values it received and gives a plain answer, so that tests and the start command can see
 * what reaches the engine.
 */
#ifndef ENGINE_STUB_H
#define ENGINE_STUB_H
#include <jni.h>
#include <stdio.h>

#define ENGINE_LOG(...) do { printf("engine: " __VA_ARGS__); printf("\n"); fflush(stdout); } while (0)
#define JFN(cls, name) JNICALL Java_uk_co_pellatra_android_##cls##_##name

/* A Java string as UTF-8, printed and released by the caller through ENGINE_STR_END. */
#define ENGINE_STR(env, s) ((s) ? (*(env))->GetStringUTFChars((env), (s), NULL) : NULL)
#define ENGINE_STR_END(env, s, c) do { if (c) (*(env))->ReleaseStringUTFChars((env), (s), (c)); } while (0)

#endif
