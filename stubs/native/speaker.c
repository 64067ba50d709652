/*
 * Stand-in for the app's native library "speaker" (loaded by util/Secrets), which is not part of
 * this project. It holds no secrets: getCapacity gives a positive constant and getValue an empty
 * string, so every secret the app asks for is empty.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_jp_melvalia_speaker_util_Secrets_getCapacity(JNIEnv *env, jobject self) {
    return 1000;
}

JNIEXPORT jstring JNICALL Java_jp_melvalia_speaker_util_Secrets_getValue(JNIEnv *env, jobject self, jlong offset) {
    return (*env)->NewStringUTF(env, "");
}
