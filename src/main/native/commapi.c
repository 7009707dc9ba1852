/* The native half of the driver (library commapi) for POSIX serial ports. */
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#include "prirolia_io_comm_CECommDriver.h"
#include "prirolia_io_comm_CESerialPort.h"

static void throwIOException(JNIEnv *env)
{
    const char *message = strerror(errno);
    jclass c = (*env)->FindClass(env, "java/io/IOException");
    if (c != NULL)
        (*env)->ThrowNew(env, c, message);
}

static jfieldID handleField(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "J");
}

static int handle(JNIEnv *env, jobject self)
{
    return (int)(*env)->GetLongField(env, self, handleField(env, self));
}

/* A Vector of "/dev/NAME" for each entry in /dev whose name starts with one of the prefixes. */
static jobject findPorts(JNIEnv *env, const char *const prefixes[])
{
    jclass vectorClass = (*env)->FindClass(env, "java/util/Vector");
    jmethodID init = (*env)->GetMethodID(env, vectorClass, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, vectorClass, "addElement", "(Ljava/lang/Object;)V");
    jobject ports = (*env)->NewObject(env, vectorClass, init);
    DIR *dir = opendir("/dev");
    struct dirent *entry;
    char path[sizeof "/dev/" + sizeof entry->d_name];
    if (dir == NULL)
        return ports;
    while ((entry = readdir(dir)) != NULL)
    {
        for (int i = 0; prefixes[i] != NULL; i++)
        {
            if (strncmp(entry->d_name, prefixes[i], strlen(prefixes[i])) == 0)
            {
                strcpy(path, "/dev/");
                strcat(path, entry->d_name);
                jstring s = (*env)->NewStringUTF(env, path);
                (*env)->CallVoidMethod(env, ports, add, s);
                (*env)->DeleteLocalRef(env, s);
                break;
            }
        }
    }
    closedir(dir);
    return ports;
}

JNIEXPORT jobject JNICALL Java_prirolia_io_comm_CECommDriver_findSerialPorts(JNIEnv *env, jobject self)
{
    static const char *const prefixes[] = { "ttyS", "ttyUSB", "ttyACM", NULL };
    return findPorts(env, prefixes);
}

JNIEXPORT jobject JNICALL Java_prirolia_io_comm_CECommDriver_findParallelPorts(JNIEnv *env, jobject self)
{
    static const char *const prefixes[] = { "lp", NULL };
    return findPorts(env, prefixes);
}

JNIEXPORT void JNICALL Java_prirolia_io_comm_CESerialPort_nativeOpen(JNIEnv *env, jobject self, jstring portName)
{
    const char *path = (*env)->GetStringUTFChars(env, portName, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, portName, path);
    struct termios tio;
    if (fd == -1)
    {
        throwIOException(env);
        return;
    }
    if (tcgetattr(fd, &tio) == -1)
    {
        throwIOException(env);
        close(fd);
        return;
    }
    cfmakeraw(&tio);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cc[VMIN] = 1;
    tio.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &tio) == -1 || fcntl(fd, F_SETFL, 0) == -1)
    {
        throwIOException(env);
        close(fd);
        return;
    }
    (*env)->SetLongField(env, self, handleField(env, self), fd);
}

JNIEXPORT jboolean JNICALL Java_prirolia_io_comm_CESerialPort_nativeClose(JNIEnv *env, jobject self)
{
    return close(handle(env, self)) == 0;
}

JNIEXPORT jint JNICALL Java_prirolia_io_comm_CESerialPort_nativeRead(JNIEnv *env, jobject self,
                                                                     jbyteArray buffer, jint offset, jint count)
{
    if (count < 0)
        count = 0;
    jbyte *bytes = malloc(count + 1);
    ssize_t n = read(handle(env, self), bytes, count);
    if (n == -1)
        throwIOException(env);
    else
        (*env)->SetByteArrayRegion(env, buffer, offset, n, bytes);
    free(bytes);
    return n;
}

JNIEXPORT void JNICALL Java_prirolia_io_comm_CESerialPort_nativeWrite(JNIEnv *env, jobject self, jint value)
{
    unsigned char byte = value & 0xff;
    if (write(handle(env, self), &byte, 1) == -1)
        throwIOException(env);
}

JNIEXPORT jint JNICALL Java_prirolia_io_comm_CESerialPort_nativeAvailable(JNIEnv *env, jobject self)
{
    int n = 0;
    if (ioctl(handle(env, self), FIONREAD, &n) == -1)
        throwIOException(env);
    return n;
}

static speed_t speedOf(jint baudrate)
{
    switch (baudrate)
    {
    case 50: return B50;
    case 75: return B75;
    case 110: return B110;
    case 134: return B134;
    case 150: return B150;
    case 200: return B200;
    case 300: return B300;
    case 600: return B600;
    case 1200: return B1200;
    case 1800: return B1800;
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
    default: return B0;
    }
}

JNIEXPORT jboolean JNICALL Java_prirolia_io_comm_CESerialPort_nativeSetSerialPortParams(JNIEnv *env, jobject self,
        jint baudrate, jint dataBits, jint stopBits, jint parity)
{
    static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
    static const tcflag_t parities[] = { 0, PARENB | PARODD, PARENB, PARENB | PARODD | CMSPAR, PARENB | CMSPAR };
    const tcflag_t mask = CSIZE | CSTOPB | PARENB | PARODD | CMSPAR;
    int fd = handle(env, self);
    speed_t speed = speedOf(baudrate);
    struct termios old, tio;
    if (speed == B0 || dataBits < 5 || dataBits > 8 || (stopBits != 1 && stopBits != 2)
        || parity < 0 || parity > 4 || tcgetattr(fd, &old) == -1)
        return JNI_FALSE;
    tio = old;
    tio.c_cflag &= ~mask;
    tio.c_cflag |= sizes[dataBits - 5] | parities[parity] | (stopBits == 2 ? CSTOPB : 0);
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    if (tcsetattr(fd, TCSANOW, &tio) == -1)
        return JNI_FALSE;
    /* tcsetattr succeeds when any of the changes was taken: check that all of them were. */
    struct termios now;
    if (tcgetattr(fd, &now) == -1 || (now.c_cflag & mask) != (tio.c_cflag & mask) || cfgetospeed(&now) != speed)
    {
        tcsetattr(fd, TCSANOW, &old);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}
