/*
 * Stand-in for the native game engine and renderer, the library ndk_game. Each native method of
 * game.GameLib writes one line through android.util.Log under GameLib.tag saying what it was
 * given, and returns a plain value.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, jclass gameLib, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jobject tag = (*env)->GetStaticObjectField(env, gameLib,
            (*env)->GetStaticFieldID(env, gameLib, "tag", "Ljava/lang/String;"));
    (*env)->CallStaticIntMethod(env, log, i, tag, (*env)->NewStringUTF(env, line));
}

#define SAY(...) { char line[1024]; snprintf(line, sizeof line, __VA_ARGS__); say(env, c, line); }

static void className(JNIEnv *env, jobject o, char *out, size_t size) {
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jstring name = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, o),
            (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT void JNICALL Java_game_GameLib_Init(JNIEnv *env, jclass c, jint width, jint height,
        jobject assetManager, jstring filesDir) {
    const char *dir = (*env)->GetStringUTFChars(env, filesDir, NULL);
    SAY("Init %d %d %s", width, height, dir);
    (*env)->ReleaseStringUTFChars(env, filesDir, dir);
}

JNIEXPORT void JNICALL Java_game_GameLib_InitCall(JNIEnv *env, jclass c, jobject iap, jobject ad) {
    char iapName[256], adName[256];
    className(env, iap, iapName, sizeof iapName);
    className(env, ad, adName, sizeof adName);
    SAY("InitCall %s %s", iapName, adName);
}

JNIEXPORT void JNICALL Java_game_GameLib_Render(JNIEnv *env, jclass c, jdouble t) SAY("Render %.3f", t)

JNIEXPORT void JNICALL Java_game_GameLib_RenderDefault(JNIEnv *env, jclass c, jdouble t)
    SAY("RenderDefault %.3f", t)

JNIEXPORT void JNICALL Java_game_GameLib_Textures(JNIEnv *env, jclass c, jboolean first, jint t)
    SAY("Textures %s %d", first ? "upload" : "decode", t)

JNIEXPORT jint JNICALL Java_game_GameLib_Update(JNIEnv *env, jclass c, jdouble t) {
    SAY("Update %.3f", t);
    return 0;
}

JNIEXPORT jint JNICALL Java_game_GameLib_Touch(JNIEnv *env, jclass c, jint action, jfloat x, jfloat y,
        jdouble t) {
    SAY("Touch %d %.1f %.1f %.3f", action, x, y, t);
    return 0;
}

JNIEXPORT void JNICALL Java_game_GameLib_Back(JNIEnv *env, jclass c) SAY("Back")

JNIEXPORT jboolean JNICALL Java_game_GameLib_Pause(JNIEnv *env, jclass c) {
    SAY("Pause");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_game_GameLib_Resume(JNIEnv *env, jclass c) {
    SAY("Resume");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_game_GameLib_Destroy(JNIEnv *env, jclass c) {
    SAY("Destroy");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_game_GameLib_Buy(JNIEnv *env, jclass c, jint num) SAY("Buy %d", num)

JNIEXPORT void JNICALL Java_game_GameLib_chartboostBegin(JNIEnv *env, jclass c) SAY("chartboostBegin")

JNIEXPORT void JNICALL Java_game_GameLib_chartboostClose(JNIEnv *env, jclass c) SAY("chartboostClose")

JNIEXPORT void JNICALL Java_game_GameLib_chartboostError(JNIEnv *env, jclass c) SAY("chartboostError")
