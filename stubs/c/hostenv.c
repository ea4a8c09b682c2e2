/*
 * Stand-in for the phone's libc environment calls, which Robolectric's
 * android.system.Os lacks: the natives of ShadowLinuxEnv (stubs/shadows) set,
 * read and unset this process's environment, where the native stand-ins read
 * it with getenv.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_io_github_veldatra_takedawn_shadows_ShadowLinuxEnv_set(
        JNIEnv *env, jclass cls, jstring name, jstring value, jboolean overwrite) {
    if (!name || !value) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "setenv");
        return;
    }
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(n, v, overwrite);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jstring JNICALL Java_io_github_veldatra_takedawn_shadows_ShadowLinuxEnv_get(
        JNIEnv *env, jclass cls, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = getenv(n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return v ? (*env)->NewStringUTF(env, v) : NULL;
}

JNIEXPORT void JNICALL Java_io_github_veldatra_takedawn_shadows_ShadowLinuxEnv_unset(
        JNIEnv *env, jclass cls, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    unsetenv(n);
    (*env)->ReleaseStringUTFChars(env, name, n);
}
