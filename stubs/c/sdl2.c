/*
 * Stand-in for libSDL2.so, the natives of SDL2's Android glue (its Java side is
 * stubs/java/org/libsdl/app/SDLActivity.java). nativeRunMain opens the game
 * library and runs its main on the calling thread; a key goes to the game,
 * which the stand-in shows by writing it to the log.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(
        JNIEnv *env, jclass cls, jstring library, jstring function, jobject arguments) {
    const char *lib = (*env)->GetStringUTFChars(env, library, NULL);
    const char *fn = (*env)->GetStringUTFChars(env, function, NULL);
    int status = -1;
    void *handle = dlopen(lib, RTLD_NOW);
    int (*game_main)(int, char **) = handle ? (int (*)(int, char **)) dlsym(handle, fn) : NULL;
    if (!game_main) {
        fprintf(stderr, "SDL: %s: %s\n", lib, dlerror());
    } else {
        /* argv: the program's name, then the arguments given. */
        jsize n = arguments ? (*env)->GetArrayLength(env, arguments) : 0;
        char **argv = calloc(n + 2, sizeof *argv);
        argv[0] = "app_process";
        for (jsize i = 0; i < n; i++) {
            jstring arg = (*env)->GetObjectArrayElement(env, arguments, i);
            const char *utf = (*env)->GetStringUTFChars(env, arg, NULL);
            argv[i + 1] = strdup(utf);
            (*env)->ReleaseStringUTFChars(env, arg, utf);
        }
        status = game_main(n + 1, argv);
        for (jsize i = 1; i <= n; i++) free(argv[i]);
        free(argv);
    }
    (*env)->ReleaseStringUTFChars(env, library, lib);
    (*env)->ReleaseStringUTFChars(env, function, fn);
    return status;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(
        JNIEnv *env, jclass cls, jint keycode) {
    fprintf(stderr, "game: key %d down\n", keycode);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(
        JNIEnv *env, jclass cls, jint keycode) {
    fprintf(stderr, "game: key %d up\n", keycode);
}
