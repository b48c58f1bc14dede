/*
 * Stand-in for the device's native libttyjni behind com.cydaza.tty.TtyDevice (and the lines of
 * standin.tty.TtyPeer). TtyDevice's open flags are its own constants (O_NOCTTY 0x400,
 * O_NONBLOCK 0x4000, O_APPEND 0x2000) and are translated to the host's. A device name that a
 * TtyPeer has attached to (e.g. /dev/ttyGS0) opens the slave side of that peer's pseudo-terminal
 * pair; any other name is opened as it is. Settings go to the line through termios.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define TTY_O_ACCMODE 0x0003
#define TTY_O_NOCTTY 0x0400
#define TTY_O_NONBLOCK 0x4000
#define TTY_O_APPEND 0x2000

#define MAX_LINES 8

struct line {
    char dev[256];
    char slave[128];
    int master;
    int keep; /* slave fd held open while the peer is attached */
};

static struct line lines[MAX_LINES];
static pthread_mutex_t lines_lock = PTHREAD_MUTEX_INITIALIZER;

static int host_flags(int oflag) {
    int flags = oflag & TTY_O_ACCMODE;
    if (oflag & TTY_O_NOCTTY) flags |= O_NOCTTY;
    if (oflag & TTY_O_NONBLOCK) flags |= O_NONBLOCK;
    if (oflag & TTY_O_APPEND) flags |= O_APPEND;
    return flags;
}

static speed_t host_speed(int speed) {
    switch (speed) {
        case 0: return B0;
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return (speed_t) -1;
    }
}

static int set_raw(int fd, int vmin, int vtime) {
    struct termios t;
    if (tcgetattr(fd, &t) != 0) return -1;
    cfmakeraw(&t);
    t.c_cflag |= CLOCAL | CREAD;
    t.c_cc[VMIN] = (cc_t) vmin;
    t.c_cc[VTIME] = (cc_t) vtime;
    return tcsetattr(fd, TCSANOW, &t) == 0 ? 0 : -1;
}

/* Reads once: without readBlock only what is waiting (0 when nothing is), else as termios says. */
static int read_once(int fd, jboolean readBlock, jbyte *buf, int size) {
    if (!readBlock) {
        struct pollfd p = { fd, POLLIN, 0 };
        int r = poll(&p, 1, 0);
        if (r < 0) return -1;
        if (r == 0) return 0;
    }
    ssize_t n = read(fd, buf, (size_t) size);
    if (n < 0) return (errno == EAGAIN || errno == EINTR) ? 0 : -1;
    return (int) n;
}

static int wait_readable(int fd, int timeoutMs) {
    struct pollfd p = { fd, POLLIN, 0 };
    int r;
    do {
        r = poll(&p, 1, timeoutMs);
    } while (r < 0 && errno == EINTR);
    if (r > 0 && !(p.revents & POLLIN)) return -1;
    return r;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyOpen(JNIEnv *env, jclass cls, jstring devname, jint oflag) {
    const char *name = (*env)->GetStringUTFChars(env, devname, NULL);
    const char *path = name;
    pthread_mutex_lock(&lines_lock);
    for (int i = 0; i < MAX_LINES; i++) {
        if (lines[i].master > 0 && strcmp(lines[i].dev, name) == 0) {
            path = lines[i].slave;
            break;
        }
    }
    int fd = open(path, host_flags(oflag));
    pthread_mutex_unlock(&lines_lock);
    (*env)->ReleaseStringUTFChars(env, devname, name);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyClose(JNIEnv *env, jclass cls, jint fd) {
    return close(fd) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyInit(JNIEnv *env, jclass cls, jint fd, jint speed,
        jint dataBits, jint stopBits, jint parity, jint vmin, jint vtime, jboolean rtsCts) {
    speed_t s = host_speed(speed);
    if (s == (speed_t) -1 || set_raw(fd, vmin, vtime) != 0) return -1;
    struct termios t;
    if (tcgetattr(fd, &t) != 0) return -1;
    cfsetispeed(&t, s);
    cfsetospeed(&t, s);
    t.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CRTSCTS);
    switch (dataBits) {
        case 5: t.c_cflag |= CS5; break;
        case 6: t.c_cflag |= CS6; break;
        case 7: t.c_cflag |= CS7; break;
        default: t.c_cflag |= CS8; break;
    }
    if (stopBits == 2) t.c_cflag |= CSTOPB;
    if (parity == 1) t.c_cflag |= PARENB;
    if (parity == 2) t.c_cflag |= PARENB | PARODD;
    if (rtsCts) t.c_cflag |= CRTSCTS;
    if (tcsetattr(fd, TCSANOW, &t) != 0) return -1;
    tcflush(fd, TCIOFLUSH);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyUsbInit(JNIEnv *env, jclass cls, jint fd, jint vmin, jint vtime) {
    if (set_raw(fd, vmin, vtime) != 0) return -1;
    tcflush(fd, TCIOFLUSH);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyRead(JNIEnv *env, jclass cls, jint fd, jboolean readBlock,
        jbyteArray buff, jint offset, jint size) {
    jbyte *buf = malloc(size > 0 ? size : 1);
    int n = read_once(fd, readBlock, buf, size);
    if (n > 0) (*env)->SetByteArrayRegion(env, buff, offset, n, buf);
    free(buf);
    return n;
}

/* Reads until size bytes have come, or a read brings nothing (termios timeout, or no data waiting). */
JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyReadBlock(JNIEnv *env, jclass cls, jint fd, jboolean readBlock,
        jbyteArray buff, jint offset, jint size) {
    jbyte *buf = malloc(size > 0 ? size : 1);
    int total = 0;
    while (total < size) {
        int n = read_once(fd, readBlock, buf + total, size - total);
        if (n < 0) {
            free(buf);
            return -1;
        }
        if (n == 0) break;
        total += n;
    }
    if (total > 0) (*env)->SetByteArrayRegion(env, buff, offset, total, buf);
    free(buf);
    return total;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyWrite(JNIEnv *env, jclass cls, jint fd, jbyteArray buff,
        jint offset, jint size) {
    jbyte *buf = malloc(size > 0 ? size : 1);
    (*env)->GetByteArrayRegion(env, buff, offset, size, buf);
    int total = 0;
    while (total < size) {
        ssize_t n = write(fd, buf + total, (size_t) (size - total));
        if (n < 0) {
            if (errno == EINTR || errno == EAGAIN) continue;
            free(buf);
            return -1;
        }
        total += (int) n;
    }
    free(buf);
    return total;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtySelect(JNIEnv *env, jclass cls, jint fd) {
    return wait_readable(fd, -1);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtySelectTimeout(JNIEnv *env, jclass cls, jint fd, jint timeout) {
    return wait_readable(fd, timeout);
}

/* standin.tty.TtyPeer: the far end of a line. Returns the master fd, -1 on failure. */
JNIEXPORT jint JNICALL Java_standin_tty_TtyPeer_nativeAttach(JNIEnv *env, jclass cls, jstring devname) {
    int master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0) return -1;
    char *slave = NULL;
    int keep = -1;
    if (grantpt(master) != 0 || unlockpt(master) != 0 || (slave = ptsname(master)) == NULL
            || (keep = open(slave, O_RDWR | O_NOCTTY)) < 0 || set_raw(keep, 0, 0) != 0) {
        if (keep >= 0) close(keep);
        close(master);
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, devname, NULL);
    int slot = -1;
    pthread_mutex_lock(&lines_lock);
    for (int i = 0; i < MAX_LINES && slot < 0; i++) {
        if (lines[i].master <= 0) slot = i;
    }
    if (slot >= 0) {
        strncpy(lines[slot].dev, name, sizeof(lines[slot].dev) - 1);
        strncpy(lines[slot].slave, slave, sizeof(lines[slot].slave) - 1);
        lines[slot].master = master;
        lines[slot].keep = keep;
    }
    pthread_mutex_unlock(&lines_lock);
    (*env)->ReleaseStringUTFChars(env, devname, name);
    if (slot < 0) {
        close(keep);
        close(master);
        return -1;
    }
    return master;
}

JNIEXPORT void JNICALL Java_standin_tty_TtyPeer_nativeDetach(JNIEnv *env, jclass cls, jint master) {
    pthread_mutex_lock(&lines_lock);
    for (int i = 0; i < MAX_LINES; i++) {
        if (lines[i].master == master) {
            close(lines[i].keep);
            close(lines[i].master);
            memset(&lines[i], 0, sizeof(lines[i]));
        }
    }
    pthread_mutex_unlock(&lines_lock);
}

/* Waits up to timeoutMs for bytes from the line; 0 when none came, -1 on error. */
JNIEXPORT jint JNICALL Java_standin_tty_TtyPeer_nativeRead(JNIEnv *env, jclass cls, jint fd, jbyteArray buff, jint timeoutMs) {
    jsize size = (*env)->GetArrayLength(env, buff);
    int r = wait_readable(fd, timeoutMs);
    if (r <= 0) return r;
    jbyte *buf = malloc(size > 0 ? size : 1);
    ssize_t n = read(fd, buf, (size_t) size);
    if (n > 0) (*env)->SetByteArrayRegion(env, buff, 0, (jsize) n, buf);
    free(buf);
    return n < 0 ? -1 : (jint) n;
}

JNIEXPORT jint JNICALL Java_standin_tty_TtyPeer_nativeWrite(JNIEnv *env, jclass cls, jint fd, jbyteArray buff) {
    return Java_com_cydaza_tty_TtyDevice_nativeTtyWrite(env, cls, fd, buff, 0, (*env)->GetArrayLength(env, buff));
}
