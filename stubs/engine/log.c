/* Stand-in engine (see engine.h): its log, printed and kept for standin.Engine.take(). */
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

static char *kept;
static size_t length;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

void engine_log(const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    strcat(line, "\n");
    printf("engine: %s", line);
    fflush(stdout);
    pthread_mutex_lock(&lock);
    size_t n = strlen(line);
    kept = realloc(kept, length + n + 1);
    memcpy(kept + length, line, n + 1);
    length += n;
    pthread_mutex_unlock(&lock);
}

/* The lines logged since the last call, one per call the engine got. */
JNIEXPORT jstring JNICALL Java_standin_Engine_take(JNIEnv *env, jclass type)
{
    pthread_mutex_lock(&lock);
    jstring lines = (*env)->NewStringUTF(env, kept ? kept : "");
    length = 0;
    if (kept) kept[0] = 0;
    pthread_mutex_unlock(&lock);
    return lines;
}
