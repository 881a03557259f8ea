/*
 * Stand-in for the game engine's JNI side (libUE4.so). It implements every native method that the
 * layer declares, logs what it received through android.util.Log with the tag "UE4", and answers
 * as a plain engine would: it checks the storage root, mounts a stored cache ZIP by reading the
 * descriptor, and runs a short loading sequence. The engine itself is not part of this project.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdarg.h>
#include <unistd.h>
#include <sys/stat.h>

static void say(JNIEnv *env, const char *format, ...) {
    char text[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info == NULL) return;
    jstring tag = (*env)->NewStringUTF(env, "UE4");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, log);
}

static const char *yes(jboolean value) { return value ? "true" : "false"; }

JNIEXPORT jboolean JNICALL Java_com_evrivel_ue4_MobileAndroid_nativeExternalRoot(JNIEnv *env, jclass type, jstring root) {
    const char *path = (*env)->GetStringUTFChars(env, root, NULL);
    if (path == NULL) return JNI_FALSE;
    struct stat status;
    jboolean writable = stat(path, &status) == 0 && S_ISDIR(status.st_mode) && access(path, W_OK | X_OK) == 0;
    say(env, "nativeExternalRoot(%s) -> %s", path, yes(writable));
    (*env)->ReleaseStringUTFChars(env, root, path);
    return writable;
}

JNIEXPORT void JNICALL Java_com_evrivel_ue4_MobileAndroid_nativeBind(JNIEnv *env, jclass type) {
    say(env, "nativeBind()");
}

JNIEXPORT jboolean JNICALL Java_com_evrivel_ue4_MobileAndroid_nativeBack(JNIEnv *env, jclass type) {
    /* The stand-in has no menu of its own to close, so it always declines Back. */
    say(env, "nativeBack() -> false");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_evrivel_ue4_MobileAndroid_nativeConfirm(JNIEnv *env, jclass type, jint token, jboolean accepted) {
    say(env, "nativeConfirm(%d, %s)", token, yes(accepted));
}

JNIEXPORT void JNICALL Java_com_evrivel_ue4_MobileSettings_nativeDisplay(JNIEnv *env, jclass type, jint millihertz) {
    say(env, "nativeDisplay(%d)", millihertz);
}

JNIEXPORT void JNICALL Java_com_evrivel_ue4_MobileSettings_nativeDensity(JNIEnv *env, jclass type, jint millis) {
    say(env, "nativeDensity(%d)", millis);
}

JNIEXPORT void JNICALL Java_com_evrivel_ue4_MobileSettings_nativeGyro(JNIEnv *env, jclass type, jfloat roll, jfloat yaw) {
    say(env, "nativeGyro(%.6f, %.6f)", roll, yaw);
}

/* The engine always wants gyro aim. Not logged: the layer asks every 100 ms and passes nothing. */
JNIEXPORT jboolean JNICALL Java_com_evrivel_ue4_MobileSettings_nativeGyroActive(JNIEnv *env, jclass type) {
    return JNI_TRUE;
}

/* True when [offset, offset + size) lies inside the file and begins with a ZIP local header. */
static int mountable(int fd, off_t length, jlong offset, jlong size) {
    unsigned char header[4];
    return offset >= 0 && size >= 4 && offset <= length && size <= length - offset
        && pread(fd, header, 4, offset) == 4
        && header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4;
}

JNIEXPORT jboolean JNICALL Java_com_evrivel_ue4_MobileCache_nativeZip(JNIEnv *env, jclass type, jint fd,
        jlong mainOffset, jlong mainSize, jlong patchOffset, jlong patchSize) {
    struct stat status;
    jboolean mounted = fstat(fd, &status) == 0
        && mountable(fd, status.st_size, mainOffset, mainSize)
        && mountable(fd, status.st_size, patchOffset, patchSize);
    say(env, "nativeZip(%d, %lld, %lld, %lld, %lld) -> %s", fd, (long long) mainOffset, (long long) mainSize,
        (long long) patchOffset, (long long) patchSize, yes(mounted));
    return mounted;
}

/* The loading: stage 4 with 100 shaders remaining, 25 fewer on each call, then stage 0. */
static int remaining = 100;

JNIEXPORT jlong JNICALL Java_com_evrivel_ue4_MobileLoading_nativeState(JNIEnv *env, jclass type) {
    int stage = remaining >= 0 ? 4 : 0;
    jlong state = stage == 4 ? ((jlong) 4 << 32) | (uint32_t) remaining : 0;
    say(env, "nativeState() -> stage %d, %d shaders remaining", stage, stage == 4 ? remaining : 0);
    if (remaining >= 0) remaining -= 25;
    return state;
}
