/*
 * libfentenix stand-in: NOT the emulator core. A plain native library for running the app off
 * device (Robolectric on a JVM). It implements the natives of fentenix.core.NativeControl and
 * fentenix.core.NativeCore, and fentenix.IO.AndroidFile.nativeCopy:
 *  - nativeStart takes the config file the app wrote, reports a 640x400 picture to
 *    NativeCore.onScreenSizeChange and runs a frame loop (NativeCore.onFrame every 20 ms) until
 *    nativeStop;
 *  - the mouse is kept as state and drawn as a white square in the video buffer (RGB 565) so the
 *    picture follows the input; typing EXIT and Enter ends the core as the DOS command does;
 *  - save states (picture and state) are written and read through the descriptor it is given
 *    (ralrolia.magicbox.uiSaveState.createZip for saving), else through
 *    <game root>/Save<slot>/save_v2.sav;
 *  - every call of NativeControl/NativeCore is appended as one line "name args" to the file named
 *    by the environment variable FENTENIX_CORE_LOG, when it is set.
 * AndroidFile.nativeCopy(fd, path) really copies the file at path into fd.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>

#define CURSOR 4
#define BACKGROUND 0x0010
#define WHITE 0xFFFF

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int running, paused;
static int width, height;
static unsigned short *frame;
static int frame_dirty;
static char root[4096];
static int cycles, frameskip;
static int mouse_x, mouse_y, mouse_buttons;
static int rel_down_x = -1, rel_down_y = -1, rel_last_x, rel_last_y;
static char line[128];
static int line_length;

static void core_log(const char *format, ...)
{
    const char *name = getenv("FENTENIX_CORE_LOG");
    if (name == NULL || *name == 0) return;
    FILE *f = fopen(name, "a");
    if (f == NULL) return;
    va_list args;
    va_start(args, format);
    vfprintf(f, format, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

static int clamp(int value, int low, int high)
{
    return value < low ? low : (value > high ? high : value);
}

static void fill_square(int x, int y, unsigned short color)
{
    for (int j = y; j < y + CURSOR && j < height; j++)
        for (int i = x; i < x + CURSOR && i < width; i++)
            frame[j * width + i] = color;
}

/* moves the drawn cursor; called with lock held */
static void move_mouse(int x, int y)
{
    if (frame == NULL) return;
    fill_square(mouse_x, mouse_y, BACKGROUND);
    mouse_x = clamp(x, 0, width - 1);
    mouse_y = clamp(y, 0, height - 1);
    fill_square(mouse_x, mouse_y, WHITE);
    frame_dirty = 1;
}

static void press_button(int action, int button)
{
    if (button < 0 || button > 2) return;
    if (action == 0) mouse_buttons |= 1 << button;
    else if (action == 1) mouse_buttons &= ~(1 << button);
}

/* reads the [cpu] cycles and [render] frameskip lines of the config; 0 when it can't be read */
static int read_config(const char *path)
{
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    char line[1024];
    cycles = 3000;
    frameskip = 0;
    while (fgets(line, sizeof(line), f) != NULL) {
        if (strncmp(line, "cycles=", 7) == 0) cycles = strncmp(line + 7, "max", 3) == 0 ? -1 : atoi(line + 7);
        else if (strncmp(line, "frameskip=", 10) == 0) frameskip = atoi(line + 10);
    }
    fclose(f);
    return 1;
}

static const char *chars(JNIEnv *env, jstring s)
{
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (c != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* ---- fentenix.core.NativeCore ---- */

JNIEXPORT jint JNICALL Java_fentenix_core_NativeCore_nativeStart(JNIEnv *env, jclass cls, jstring config, jstring rootPath)
{
    const char *c = chars(env, config), *r = chars(env, rootPath);
    core_log("nativeStart %s %s", c ? c : "null", r ? r : "null");
    int ok = c != NULL && read_config(c);
    pthread_mutex_lock(&lock);
    snprintf(root, sizeof(root), "%s", r ? r : "");
    pthread_mutex_unlock(&lock);
    release(env, config, c);
    release(env, rootPath, r);
    if (!ok) return -1;

    jmethodID onScreenSize = (*env)->GetStaticMethodID(env, cls, "onScreenSizeChange", "(II)[B");
    jmethodID onFrame = (*env)->GetStaticMethodID(env, cls, "onFrame", "()V");
    if (onScreenSize == NULL || onFrame == NULL) return -1;

    pthread_mutex_lock(&lock);
    width = 640;
    height = 400;
    free(frame);
    frame = malloc(width * height * sizeof(unsigned short));
    for (int i = 0; i < width * height; i++) frame[i] = BACKGROUND;
    mouse_x = width / 2;
    mouse_y = height / 2;
    mouse_buttons = 0;
    fill_square(mouse_x, mouse_y, WHITE);
    frame_dirty = 1;
    running = 1;
    paused = 0;
    line_length = 0;
    pthread_mutex_unlock(&lock);

    jobject local = (*env)->CallStaticObjectMethod(env, cls, onScreenSize, width, height);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    jbyteArray buffer = local == NULL ? NULL : (*env)->NewGlobalRef(env, local);

    while (running) {
        if (!paused) {
            pthread_mutex_lock(&lock);
            if (frame_dirty && buffer != NULL) {
                (*env)->SetByteArrayRegion(env, buffer, 0, width * height * 2, (const jbyte *) frame);
                frame_dirty = 0;
            }
            pthread_mutex_unlock(&lock);
            (*env)->CallStaticVoidMethod(env, cls, onFrame);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
        usleep(20000);
    }

    if (buffer != NULL) (*env)->DeleteGlobalRef(env, buffer);
    pthread_mutex_lock(&lock);
    free(frame);
    frame = NULL;
    width = height = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_fentenix_core_NativeCore_nativeStop(JNIEnv *env, jclass cls)
{
    core_log("nativeStop");
    running = 0;
}

JNIEXPORT void JNICALL Java_fentenix_core_NativeCore_nativePause(JNIEnv *env, jclass cls, jboolean pause)
{
    core_log("nativePause %d", pause ? 1 : 0);
    paused = pause;
}

JNIEXPORT void JNICALL Java_fentenix_core_NativeCore_nativeSetOption(JNIEnv *env, jclass cls, jint option, jint value, jstring text)
{
    const char *t = chars(env, text);
    core_log("nativeSetOption %d %d %s", option, value, t ? t : "null");
    release(env, text, t);
    /* option numbers are NativeOption.ordinal(): cycles, frameskip, unlockSpeed */
    pthread_mutex_lock(&lock);
    if (option == 0) cycles = value;
    else if (option == 1) frameskip = value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL Java_fentenix_core_NativeCore_nativeGetFileBytes(JNIEnv *env, jclass cls, jint fd)
{
    core_log("nativeGetFileBytes %d", fd);
    size_t size = 0, capacity = 65536;
    char *data = malloc(capacity);
    ssize_t n;
    while ((n = read(fd, data + size, capacity - size)) > 0) {
        size += n;
        if (size == capacity) data = realloc(data, capacity *= 2);
    }
    close(fd);
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) data);
    free(data);
    return result;
}

/* ---- fentenix.core.NativeControl ---- */

JNIEXPORT void JNICALL Java_fentenix_core_NativeControl_sendNativeKey(JNIEnv *env, jclass cls, jint device, jint keyCode,
        jboolean down, jboolean ctrl, jboolean alt, jboolean shift)
{
    core_log("sendNativeKey %d %d %d %d %d %d", device, keyCode, down ? 1 : 0, ctrl ? 1 : 0, alt ? 1 : 0, shift ? 1 : 0);
    if (!down) return;
    /* the DOS prompt: letters make the command line, Enter runs it; "exit" ends the core */
    pthread_mutex_lock(&lock);
    if (keyCode >= 29 && keyCode <= 54 && line_length < (int) sizeof(line) - 1) line[line_length++] = 'a' + keyCode - 29;
    else if (keyCode == 67 && line_length > 0) line_length--;
    else if (keyCode == 66) {
        line[line_length] = 0;
        if (strcmp(line, "exit") == 0) running = 0;
        line_length = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_fentenix_core_NativeControl_nativeMouse(JNIEnv *env, jclass cls, jint device, jint x, jint y,
        jint ax, jint ay, jint action, jint button)
{
    core_log("nativeMouse %d %d %d %d %d %d %d", device, x, y, ax, ay, action, button);
    pthread_mutex_lock(&lock);
    if (action == 2) {
        /* relative: x,y measured from the stroke's origin ax,ay; a new origin starts a new stroke */
        int dx = x - ax, dy = y - ay;
        if (ax == rel_down_x && ay == rel_down_y) {
            dx = x - rel_last_x;
            dy = y - rel_last_y;
        }
        rel_down_x = ax;
        rel_down_y = ay;
        rel_last_x = x;
        rel_last_y = y;
        move_mouse(mouse_x + dx, mouse_y + dy);
    } else if (button < 0) {
        if (ax >= 0 && ay >= 0 && width > 0)                    /* absolute position in 0..1000 */
            move_mouse(ax * (width - 1) / 1000, ay * (height - 1) / 1000);
    } else
        press_button(action, button);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_fentenix_core_NativeControl_nativeMouseEx(JNIEnv *env, jclass cls, jint x, jint y,
        jint dx, jint dy, jint action, jint button)
{
    core_log("nativeMouseEx %d %d %d %d %d %d", x, y, dx, dy, action, button);
    pthread_mutex_lock(&lock);
    if (action == 2) move_mouse(mouse_x + x + dx, mouse_y + y + dy);
    else press_button(action, button);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_fentenix_core_NativeControl_nativeJoystick(JNIEnv *env, jclass cls, jint device, jint x, jint y,
        jint action, jint button)
{
    core_log("nativeJoystick %d %d %d %d %d", device, x, y, action, button);
}

JNIEXPORT void JNICALL Java_fentenix_core_NativeControl_nativeDpad(JNIEnv *env, jclass cls, jint device, jint x, jint y,
        jint action, jint button)
{
    core_log("nativeDpad %d %d %d %d %d", device, x, y, action, button);
}

static void state_path(char *path, size_t size, int slot)
{
    snprintf(path, size, "%s/Save%d/save_v2.sav", root, slot);
}

JNIEXPORT void JNICALL Java_fentenix_core_NativeControl_nativeSaveState(JNIEnv *env, jclass cls, jint slot)
{
    /* the app hands out the descriptor of Save<slot>/save_v2.sav (-1 for a plain file) */
    int fd = -1;
    jclass saveState = (*env)->FindClass(env, "ralrolia/magicbox/uiSaveState");
    if (saveState != NULL) {
        jmethodID createZip = (*env)->GetStaticMethodID(env, saveState, "createZip", "(I)I");
        if (createZip != NULL) fd = (*env)->CallStaticIntMethod(env, saveState, createZip, slot);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        fd = -1;
    }
    char path[4200];
    pthread_mutex_lock(&lock);
    state_path(path, sizeof(path), slot);
    if (fd < 0) fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    core_log("nativeSaveState %d %s", slot, fd < 0 ? "failed" : path);
    if (fd >= 0) {
        int header[8] = {0x54535846, width, height, cycles, frameskip, mouse_x, mouse_y, mouse_buttons};
        if (write(fd, header, sizeof(header)) == sizeof(header) && frame != NULL)
            if (write(fd, frame, width * height * 2) < 0) core_log("nativeSaveState %d write failed", slot);
        close(fd);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_fentenix_core_NativeControl_nativeLoadState(JNIEnv *env, jclass cls, jint slot, jint fd)
{
    core_log("nativeLoadState %d %d", slot, fd);
    char path[4200];
    pthread_mutex_lock(&lock);
    if (fd < 0) {
        state_path(path, sizeof(path), slot);
        fd = open(path, O_RDONLY);
    }
    if (fd >= 0) {
        int header[8];
        if (read(fd, header, sizeof(header)) == sizeof(header) && header[0] == 0x54535846
                && header[1] == width && header[2] == height && frame != NULL
                && read(fd, frame, width * height * 2) == width * height * 2) {
            cycles = header[3];
            frameskip = header[4];
            mouse_x = header[5];
            mouse_y = header[6];
            mouse_buttons = header[7];
            frame_dirty = 1;
        }
        close(fd);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_fentenix_core_NativeControl_nativeGetMouseMaxX(JNIEnv *env, jclass cls)
{
    core_log("nativeGetMouseMaxX");
    return width;
}

JNIEXPORT jint JNICALL Java_fentenix_core_NativeControl_nativeGetMouseMaxY(JNIEnv *env, jclass cls)
{
    core_log("nativeGetMouseMaxY");
    return height;
}

/* ---- fentenix.IO.AndroidFile: not the core, a real copy ---- */

JNIEXPORT jint JNICALL Java_fentenix_IO_AndroidFile_nativeCopy(JNIEnv *env, jobject thiz, jint fd, jstring path)
{
    const char *p = chars(env, path);
    int in = p == NULL ? -1 : open(p, O_RDONLY);
    release(env, path, p);
    if (in < 0) {
        close(fd);
        return -1;
    }
    char data[65536];
    ssize_t n;
    jint total = 0;
    while ((n = read(in, data, sizeof(data))) > 0) {
        if (write(fd, data, n) != n) {
            total = -1;
            break;
        }
        total += n;
    }
    if (n < 0) total = -1;
    close(in);
    close(fd);
    return total;
}
