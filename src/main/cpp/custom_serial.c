/*
 * libcustom_serial: the JNI side of com.solbevia.pos.customserial.SerialNative.
 * A serial port opened raw 8N1, written whole, and read with a poll() timeout.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baud) {
    switch (baud) {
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
        default: return 0;
    }
}

JNIEXPORT jint JNICALL
Java_com_solbevia_pos_customserial_SerialNative_nativeOpen(JNIEnv *env, jclass cls, jstring path, jint baud) {
    speed_t speed = to_speed(baud);
    if (speed == 0) return -EINVAL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -ENOMEM;
    int fd = open(p, O_RDWR | O_NOCTTY);
    int err = errno;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return -err;

    struct termios tio;
    if (tcgetattr(fd, &tio) != 0) goto fail;
    cfmakeraw(&tio);
    tio.c_cflag &= ~(PARENB | CSTOPB | CSIZE | CRTSCTS);
    tio.c_cflag |= CS8 | CLOCAL | CREAD;
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    if (cfsetispeed(&tio, speed) != 0 || cfsetospeed(&tio, speed) != 0) goto fail;
    if (tcsetattr(fd, TCSANOW, &tio) != 0) goto fail;
    return fd;

fail:
    err = errno;
    close(fd);
    return -err;
}

JNIEXPORT jint JNICALL
Java_com_solbevia_pos_customserial_SerialNative_nativeWrite(JNIEnv *env, jclass cls, jint fd, jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return -ENOMEM;
    jsize done = 0;
    int result = 0;
    while (done < len) {
        ssize_t n = write(fd, bytes + done, len - done);
        if (n < 0) {
            if (errno == EINTR) continue;
            result = -errno;
            break;
        }
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result < 0 ? result : done;
}

JNIEXPORT jbyteArray JNICALL
Java_com_solbevia_pos_customserial_SerialNative_nativeRead(JNIEnv *env, jclass cls, jint fd, jint timeoutMs) {
    struct pollfd pfd = { .fd = fd, .events = POLLIN };
    int ready;
    do {
        ready = poll(&pfd, 1, timeoutMs);
    } while (ready < 0 && errno == EINTR);
    if (ready < 0) return NULL;

    jbyte buf[4096];
    ssize_t n = 0;
    if (ready > 0) {
        n = read(fd, buf, sizeof buf);
        if (n < 0) return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
    if (out != NULL && n > 0) (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, buf);
    return out;
}

JNIEXPORT void JNICALL
Java_com_solbevia_pos_customserial_SerialNative_nativeClose(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}
