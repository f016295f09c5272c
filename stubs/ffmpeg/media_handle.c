/* Stand-in for the native library media-handle (an FFmpeg build for Android): FFmpegCmd.handle
 * runs its command line with the machine's ffmpeg and returns ffmpeg's exit code. */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_ai_cyvato_live_sdk_ffmpeg_FFmpegCmd_handle(JNIEnv *env, jclass clazz, jobjectArray cmd) {
    jsize count = (*env)->GetArrayLength(env, cmd);
    jstring *strings = calloc(count, sizeof(jstring));
    char **argv = calloc(count + 1, sizeof(char *));
    for (jsize i = 0; i < count; i++) {
        strings[i] = (*env)->GetObjectArrayElement(env, cmd, i);
        argv[i] = (char *) (*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    pid_t pid;
    int status = -1;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", 0, 0);
    if (count > 0 && posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ) == 0) {
        waitpid(pid, &status, 0);
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    }
    posix_spawn_file_actions_destroy(&actions);
    for (jsize i = 0; i < count; i++) {
        (*env)->ReleaseStringUTFChars(env, strings[i], argv[i]);
    }
    free(strings);
    free(argv);
    return status;
}
