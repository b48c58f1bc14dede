/*
 * Stand-in for the device's native GPIO library libmiscjni.so behind com.cydaza.misc.MiscDevice
 * (nativeGetPinState, nativeSetPinState). No GPIO exists here: the pin states are kept in an
 * in-memory table keyed by device name, misc I/O block and pin, for the life of the process.
 * set stores the state and returns 0; get returns the stored state, 0 (low) for a pin never set;
 * both return -1 on bad arguments or a full table.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define MAX_PINS 256
#define MAX_NAME 64

struct pin_entry {
    char dev[MAX_NAME];
    int misc;
    int pin;
    int state;
};

static struct pin_entry pins[MAX_PINS];
static int pin_count;
static pthread_mutex_t pins_lock = PTHREAD_MUTEX_INITIALIZER;

/* Entry of the pin, created when create is set; NULL when absent or the table is full. */
static struct pin_entry *find_pin(const char *dev, int misc, int pin, int create)
{
    int i;
    for (i = 0; i < pin_count; i++) {
        if (pins[i].misc == misc && pins[i].pin == pin && strcmp(pins[i].dev, dev) == 0) {
            return &pins[i];
        }
    }
    if (!create || pin_count == MAX_PINS) {
        return NULL;
    }
    strncpy(pins[pin_count].dev, dev, MAX_NAME - 1);
    pins[pin_count].dev[MAX_NAME - 1] = '\0';
    pins[pin_count].misc = misc;
    pins[pin_count].pin = pin;
    pins[pin_count].state = 0;
    return &pins[pin_count++];
}

static int pin_state(JNIEnv *env, jstring pioDev, jint miscPio, jint pin, jint state, int set)
{
    const char *dev;
    struct pin_entry *entry;
    int ret = -1;
    if (pioDev == NULL || miscPio < 0 || pin < 0 || (set && state < 0)) {
        return -1;
    }
    dev = (*env)->GetStringUTFChars(env, pioDev, NULL);
    if (dev == NULL) {
        return -1;
    }
    if (strlen(dev) > 0 && strlen(dev) < MAX_NAME) {
        pthread_mutex_lock(&pins_lock);
        entry = find_pin(dev, miscPio, pin, set);
        if (set && entry != NULL) {
            entry->state = state;
            ret = 0;
        } else if (!set) {
            ret = entry != NULL ? entry->state : 0;
        }
        pthread_mutex_unlock(&pins_lock);
    }
    (*env)->ReleaseStringUTFChars(env, pioDev, dev);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeGetPinState(JNIEnv *env, jclass clazz, jstring pioDev, jint miscPio, jint pin)
{
    return pin_state(env, pioDev, miscPio, pin, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeSetPinState(JNIEnv *env, jclass clazz, jstring pioDev, jint miscPio, jint pin, jint state)
{
    return pin_state(env, pioDev, miscPio, pin, state, 1);
}
