/*
 * Stand-in for the native game engine "angrywife" (libangrywife.so), which cannot be had here.
 * It is no game: each native method the Java side declares only prints one flushed line with
 * the values it received and gives a plain answer, so that tests and the start command can see
 * what reaches the engine. The lines are also kept for standin.Engine.take() (stubs/host).
 */
#ifndef ENGINE_STUB_H
#define ENGINE_STUB_H
#include <jni.h>
#include <stdio.h>

void engine_log(const char *format, ...) __attribute__((format(printf, 1, 2)));
#define ENGINE_LOG(...) engine_log(__VA_ARGS__)
#define JFN(cls, name) JNICALL Java_uk_co_pellatra_android_##cls##_##name

/* A Java string as UTF-8 (NULL for null), released through ENGINE_STR_END. */
#define ENGINE_STR(env, s) ((s) ? (*(env))->GetStringUTFChars((env), (s), NULL) : NULL)
#define ENGINE_STR_END(env, s, c) do { if (c) (*(env))->ReleaseStringUTFChars((env), (s), (c)); } while (0)

#endif
