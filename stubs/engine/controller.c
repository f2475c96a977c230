/*
 * Stand-in engine (see engine.h): the Ixrilia controller events PellatraInputModule hands on.
 * Prints every field of the PellatraIxriliaEvent; the engine takes none of them (false).
 */
#include "engine.h"

JNIEXPORT jboolean JFN(PellatraInputModule, ixriliaControllerEvent)(JNIEnv *env, jobject self, jobject event)
{
    jclass type = (*env)->GetObjectClass(env, event);
#define INT(name) (*env)->GetIntField(env, event, (*env)->GetFieldID(env, type, name, "I"))
#define BOOL(name) (*env)->GetBooleanField(env, event, (*env)->GetFieldID(env, type, name, "Z"))
#define FLOAT(name) (*env)->GetFloatField(env, event, (*env)->GetFieldID(env, type, name, "F"))
    ENGINE_LOG("PellatraInputModule.ixriliaControllerEvent type=%d controller=%d button=%d x=%g y=%g battery=%d connected=%d expected=%d -> false",
               INT("TYPE"), INT("CONTROLLER_ID"), BOOL("BUTTON"), FLOAT("JOYSTICK_X"), FLOAT("JOYSTICK_Y"),
               INT("BATTERY_LEVEL"), BOOL("IS_CONNECTED"), BOOL("EXPECTED_DISCONNECT"));
    return JNI_FALSE;
}
