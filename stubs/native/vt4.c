/*
 * Stand-in for the native game engine and renderer, libVT4, which is not rebuilt here. Every
 * native method of jp.co.calvotor.psc.SegaLibBridge exists and reports its call and arguments
 * through android.util.Log, tag "VT4", as "name(arg, ...)"; mainLoop, called once a frame, stays
 * silent. Nothing is drawn, played or written to stdout.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *format, ...)
{
    char text[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "VT4");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Reports a call with two Java strings, either of which may be null. */
static void report2(JNIEnv *env, const char *name, jstring first, jstring second)
{
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    report(env, "%s(%s, %s)", name, a ? a : "null", b ? b : "null");
    if (a) (*env)->ReleaseStringUTFChars(env, first, a);
    if (b) (*env)->ReleaseStringUTFChars(env, second, b);
}

#define BRIDGE(name) JNICALL Java_jp_co_calvotor_psc_SegaLibBridge_##name
#define NO_ARGS(name) \
    JNIEXPORT void BRIDGE(name)(JNIEnv *env, jclass cls) { report(env, #name "()"); }

JNIEXPORT void BRIDGE(startup)(JNIEnv *env, jclass cls, jint width, jint height, jstring path)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    report(env, "startup(%d, %d, %s)", width, height, p ? p : "null");
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void BRIDGE(mainLoop)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void BRIDGE(updateTouchEventFromJava)(JNIEnv *env, jclass cls, jint x, jint y, jint id, jint event)
{
    report(env, "updateTouchEventFromJava(%d, %d, %d, %d)", x, y, id, event);
}

JNIEXPORT void BRIDGE(updateKeyEventFromJava)(JNIEnv *env, jclass cls, jint key, jint event)
{
    report(env, "updateKeyEventFromJava(%d, %d)", key, event);
}

JNIEXPORT void BRIDGE(setAccelerometerValue)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
    report(env, "setAccelerometerValue(%g, %g, %g)", x, y, z);
}

JNIEXPORT void BRIDGE(setAndroidType)(JNIEnv *env, jclass cls, jint type)
{
    report(env, "setAndroidType(%d)", type);
}

JNIEXPORT void BRIDGE(localeFromJava)(JNIEnv *env, jclass cls, jint code)
{
    report(env, "localeFromJava(%d)", code);
}

JNIEXPORT void BRIDGE(foundHostCallback)(JNIEnv *env, jclass cls, jstring name, jstring addr)
{
    report2(env, "foundHostCallback", name, addr);
}

JNIEXPORT void BRIDGE(connectCallback)(JNIEnv *env, jclass cls, jstring name, jstring addr)
{
    report2(env, "connectCallback", name, addr);
}

JNIEXPORT void BRIDGE(acceptCallback)(JNIEnv *env, jclass cls, jstring name, jstring addr)
{
    report2(env, "acceptCallback", name, addr);
}

NO_ARGS(shutdown)
NO_ARGS(enabledBluetoothCallback)
NO_ARGS(deniedBluetoothCallback)
NO_ARGS(deniedDiscoverableCallback)
NO_ARGS(disconnect)
NO_ARGS(pauseGame)
NO_ARGS(resumeSound)
NO_ARGS(onLostCallback)
NO_ARGS(onRestoreCallback)
