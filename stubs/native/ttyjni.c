/*
 * Stand-in for the device's native tty library libttyjni.so behind com.cydaza.tty.TtyDevice
 * (all nine natives). It drives real file descriptors with POSIX open/termios/read/write/select,
 * so it works on any tty, a pseudo-terminal pair included (e.g. /dev/ttyUSB1 linked to a pty slave
 * whose master a test or a stand-in device drives).
 *
 * The device's fixed tty names (/dev/ttyUSB1, /dev/ttyUSB20, ...) are routed by a Java system
 * property "ttyjni.device.<name>" (e.g. ttyjni.device./dev/ttyUSB1=/dev/pts/3): when it is set, that
 * path is opened instead; otherwise the name itself.
 *
 * Open flags are TtyDevice's constants (O_RDWR 0x2, O_NOCTTY 0x400, O_APPEND 0x2000,
 * O_NONBLOCK 0x4000) and are mapped to the host's. Results: open gives the fd or -1; close and the
 * inits 0 or -1; read gives the byte count, 0 when no data, -1 on error; write the full length or
 * -1; select 1 when readable, 0 on timeout, -1 on error.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define TTY_O_ACCMODE 0x0003
#define TTY_O_NOCTTY 0x0400
#define TTY_O_APPEND 0x2000
#define TTY_O_NONBLOCK 0x4000

static int host_flags(int oflag)
{
    int flags;
    switch (oflag & TTY_O_ACCMODE) {
    case 0: flags = O_RDONLY; break;
    case 1: flags = O_WRONLY; break;
    default: flags = O_RDWR; break;
    }
    if (oflag & TTY_O_NOCTTY) flags |= O_NOCTTY;
    if (oflag & TTY_O_APPEND) flags |= O_APPEND;
    if (oflag & TTY_O_NONBLOCK) flags |= O_NONBLOCK;
    return flags;
}

static speed_t host_speed(int speed)
{
    switch (speed) {
    case 0: return B0;
    case 110: return B110;
    case 300: return B300;
    case 600: return B600;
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

/* Raw mode with the given read timing; the line settings are left to the caller. */
static int get_raw(int fd, struct termios *tio, int vmin, int vtime)
{
    if (fd < 0 || tcgetattr(fd, tio) != 0) {
        return -1;
    }
    cfmakeraw(tio);
    tio->c_cflag |= CLOCAL | CREAD;
    tio->c_cc[VMIN] = (cc_t) (vmin > 255 ? 255 : vmin);
    tio->c_cc[VTIME] = (cc_t) (vtime > 255 ? 255 : vtime);
    return 0;
}

static int set_attr(int fd, struct termios *tio)
{
    tcflush(fd, TCIOFLUSH);
    return tcsetattr(fd, TCSANOW, tio) == 0 ? 0 : -1;
}

/* Waits up to timeout ms (negative: no limit) until fd is readable. */
static int wait_readable(int fd, int timeout)
{
    struct pollfd pfd;
    int ret;
    pfd.fd = fd;
    pfd.events = POLLIN;
    pfd.revents = 0;
    do {
        ret = poll(&pfd, 1, timeout);
    } while (ret < 0 && errno == EINTR);
    if (ret > 0 && !(pfd.revents & POLLIN)) {
        return -1; /* hang-up or error without data */
    }
    return ret;
}

static int bounds_ok(JNIEnv *env, jbyteArray buff, jint offset, jint size)
{
    jsize length;
    if (buff == NULL || offset < 0 || size < 0) {
        return 0;
    }
    length = (*env)->GetArrayLength(env, buff);
    return offset <= length && size <= length - offset;
}

/* One read: blocking follows the termios timing, otherwise only what is there now. */
static int read_once(int fd, jboolean readBlock, char *buf, int size)
{
    ssize_t n;
    if (!readBlock) {
        int ready = wait_readable(fd, 0);
        if (ready <= 0) {
            return ready;
        }
    }
    do {
        n = read(fd, buf, (size_t) size);
    } while (n < 0 && errno == EINTR);
    if (n < 0) {
        return errno == EAGAIN ? 0 : -1;
    }
    return (int) n;
}

/* The path routed to devname by the system property ttyjni.device.<devname>, else devname. */
static jstring routed_path(JNIEnv *env, jstring devname)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty;
    jstring prefix, key, path;
    jmethodID concat;
    jclass string;
    if (system == NULL) {
        return devname;
    }
    getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    string = (*env)->FindClass(env, "java/lang/String");
    concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    prefix = (*env)->NewStringUTF(env, "ttyjni.device.");
    key = (jstring) (*env)->CallObjectMethod(env, prefix, concat, devname);
    path = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key, devname);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return devname;
    }
    return path;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyOpen(JNIEnv *env, jclass clazz, jstring devname, jint oflag)
{
    const char *name;
    int fd;
    if (devname == NULL) {
        return -1;
    }
    devname = routed_path(env, devname);
    name = (*env)->GetStringUTFChars(env, devname, NULL);
    if (name == NULL) {
        return -1;
    }
    fd = open(name, host_flags(oflag));
    (*env)->ReleaseStringUTFChars(env, devname, name);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyClose(JNIEnv *env, jclass clazz, jint fd)
{
    return close(fd) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyInit(JNIEnv *env, jclass clazz, jint fd, jint speed,
        jint dataBits, jint stopBits, jint parity, jint vmin, jint vtime, jboolean rtsCts)
{
    struct termios tio;
    speed_t baud = host_speed(speed);
    if (baud == (speed_t) -1 || get_raw(fd, &tio, vmin, vtime) != 0) {
        return -1;
    }
    cfsetispeed(&tio, baud);
    cfsetospeed(&tio, baud);
    tio.c_cflag &= ~CSIZE;
    switch (dataBits) {
    case 5: tio.c_cflag |= CS5; break;
    case 6: tio.c_cflag |= CS6; break;
    case 7: tio.c_cflag |= CS7; break;
    case 8: tio.c_cflag |= CS8; break;
    default: return -1;
    }
    if (stopBits == 2) {
        tio.c_cflag |= CSTOPB;
    } else {
        tio.c_cflag &= ~CSTOPB;
    }
    tio.c_cflag &= ~(PARENB | PARODD);
    tio.c_iflag &= ~INPCK;
    if (parity == 1) {          /* even */
        tio.c_cflag |= PARENB;
        tio.c_iflag |= INPCK;
    } else if (parity == 2) {   /* odd */
        tio.c_cflag |= PARENB | PARODD;
        tio.c_iflag |= INPCK;
    }
    if (rtsCts) {
        tio.c_cflag |= CRTSCTS;
    } else {
        tio.c_cflag &= ~CRTSCTS;
    }
    return set_attr(fd, &tio);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyUsbInit(JNIEnv *env, jclass clazz, jint fd, jint vmin, jint vtime)
{
    struct termios tio;
    if (get_raw(fd, &tio, vmin, vtime) != 0) {
        return -1;
    }
    return set_attr(fd, &tio);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyRead(JNIEnv *env, jclass clazz, jint fd, jboolean readBlock,
        jbyteArray buff, jint offset, jint size)
{
    jbyte *data;
    int n;
    if (fd < 0 || !bounds_ok(env, buff, offset, size)) {
        return -1;
    }
    if (size == 0) {
        return 0;
    }
    data = (*env)->GetByteArrayElements(env, buff, NULL);
    if (data == NULL) {
        return -1;
    }
    n = read_once(fd, readBlock, (char *) data + offset, size);
    (*env)->ReleaseByteArrayElements(env, buff, data, n > 0 ? 0 : JNI_ABORT);
    return n;
}

/* Reads until size bytes have arrived; without blocking it stops when no more data is there. */
JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyReadBlock(JNIEnv *env, jclass clazz, jint fd, jboolean readBlock,
        jbyteArray buff, jint offset, jint size)
{
    jbyte *data;
    int total = 0;
    if (fd < 0 || !bounds_ok(env, buff, offset, size)) {
        return -1;
    }
    data = (*env)->GetByteArrayElements(env, buff, NULL);
    if (data == NULL) {
        return -1;
    }
    while (total < size) {
        int n = read_once(fd, readBlock, (char *) data + offset + total, size - total);
        if (n < 0) {
            total = total > 0 ? total : -1;
            break;
        }
        if (n == 0) {
            break;
        }
        total += n;
    }
    (*env)->ReleaseByteArrayElements(env, buff, data, total > 0 ? 0 : JNI_ABORT);
    return total;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtyWrite(JNIEnv *env, jclass clazz, jint fd, jbyteArray buff,
        jint offset, jint size)
{
    jbyte *data;
    int written = 0;
    if (fd < 0 || !bounds_ok(env, buff, offset, size)) {
        return -1;
    }
    data = (*env)->GetByteArrayElements(env, buff, NULL);
    if (data == NULL) {
        return -1;
    }
    while (written < size) {
        ssize_t n = write(fd, (char *) data + offset + written, (size_t) (size - written));
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            if (errno == EAGAIN) {
                struct pollfd pfd = { fd, POLLOUT, 0 };
                poll(&pfd, 1, 100);
                continue;
            }
            written = -1;
            break;
        }
        written += (int) n;
    }
    (*env)->ReleaseByteArrayElements(env, buff, data, JNI_ABORT);
    return written;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtySelect(JNIEnv *env, jclass clazz, jint fd)
{
    return fd < 0 ? -1 : wait_readable(fd, -1);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeTtySelectTimeout(JNIEnv *env, jclass clazz, jint fd, jint timeout)
{
    return fd < 0 ? -1 : wait_readable(fd, timeout < 0 ? 0 : timeout);
}
