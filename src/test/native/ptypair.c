/* Test helper: the master side of a pseudo-terminal pair (com.cydaza.tty.PtyPair). */
#define _XOPEN_SOURCE 600
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_cydaza_tty_PtyPair_openMaster(JNIEnv *env, jclass clazz)
{
    int fd = posix_openpt(O_RDWR | O_NOCTTY);
    if (fd >= 0 && (grantpt(fd) != 0 || unlockpt(fd) != 0)) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jstring JNICALL Java_com_cydaza_tty_PtyPair_slaveName(JNIEnv *env, jclass clazz, jint fd)
{
    char *name = ptsname(fd);
    return name == NULL ? NULL : (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_PtyPair_write(JNIEnv *env, jclass clazz, jint fd, jbyteArray data)
{
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int ret = (int) write(fd, bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ret;
}

/* Reads what arrives within timeout ms: byte count, 0 on timeout, -1 on error. */
JNIEXPORT jint JNICALL Java_com_cydaza_tty_PtyPair_read(JNIEnv *env, jclass clazz, jint fd, jbyteArray buf, jint timeout)
{
    struct pollfd pfd = { fd, POLLIN, 0 };
    jbyte *bytes;
    int ret = poll(&pfd, 1, timeout);
    if (ret <= 0) {
        return ret;
    }
    bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    ret = (int) read(fd, bytes, (size_t) (*env)->GetArrayLength(env, buf));
    (*env)->ReleaseByteArrayElements(env, buf, bytes, 0);
    return ret;
}

JNIEXPORT void JNICALL Java_com_cydaza_tty_PtyPair_close(JNIEnv *env, jclass clazz, jint fd)
{
    close(fd);
}
