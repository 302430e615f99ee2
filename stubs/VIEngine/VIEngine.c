/*
 * Stand-in for the VIEngine native library that VIApp and VIAppMain load.
 * The real engine is outside code; this one does plain motion work on the preview frames:
 * the luminance plane of each NV21 frame against the previous one gives every pixel's
 * movement, kept as a running average. Only the natives that the app calls are here.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define STILL 4.0f /* movement below this counts as still */

static int width = 0, height = 0;
static unsigned char *previous = NULL; /* luminance of the last frame */
static float *movement = NULL;         /* running average of each pixel's change */
static float current = 0, sum = 0, fps = 0;
static long count = 0;                 /* figures summed since the last reset or restart */
static double lastTime = -1;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void release(void) {
    free(previous);
    free(movement);
    previous = NULL;
    movement = NULL;
    width = height = 0;
}

JNIEXPORT void JNICALL Java_com_norberex_VIApp_EngineReset(JNIEnv *env, jobject obj) {
    release();
    current = sum = fps = 0;
    count = 0;
    lastTime = -1;
}

JNIEXPORT jint JNICALL Java_com_norberex_VIApp_EngineAddImage(JNIEnv *env, jobject obj,
        jbyteArray img, jint imgSize, jint w, jint h) {
    if (img == NULL || w <= 0 || h <= 0) return -1;
    long n = (long) w * h;
    if (imgSize < n || (*env)->GetArrayLength(env, img) < n) return -1;

    double t = now();
    if (lastTime > 0 && t > lastTime) {
        float instant = (float) (1.0 / (t - lastTime));
        fps = fps > 0 ? 0.8f * fps + 0.2f * instant : instant;
    }
    lastTime = t;

    jbyte *frame = (*env)->GetByteArrayElements(env, img, NULL);
    if (frame == NULL) return -1;
    if (w != width || h != height) {
        /* a new size starts over: the first frame only becomes the reference */
        release();
        previous = malloc(n);
        movement = calloc(n, sizeof(float));
        width = w;
        height = h;
        memcpy(previous, frame, n);
    } else {
        double total = 0;
        for (long i = 0; i < n; i++) {
            unsigned char y = (unsigned char) frame[i];
            int d = abs((int) y - previous[i]);
            movement[i] = (3 * movement[i] + d) / 4;
            total += movement[i];
            previous[i] = y;
        }
        current = (float) (100.0 * total / n / 255.0);
        sum += current;
        count++;
    }
    (*env)->ReleaseByteArrayElements(env, img, frame, JNI_ABORT);
    return (jint) count;
}

JNIEXPORT jfloat JNICALL Java_com_norberex_VIApp_EngineMeasurement(JNIEnv *env, jobject obj) {
    return count > 0 ? sum / count : 0;
}

JNIEXPORT jfloat JNICALL Java_com_norberex_VIApp_EngineMeasurementCurrent(JNIEnv *env, jobject obj) {
    return current;
}

JNIEXPORT jfloat JNICALL Java_com_norberex_VIApp_EngineGetFPS(JNIEnv *env, jobject obj) {
    return fps;
}

JNIEXPORT void JNICALL Java_com_norberex_VIApp_EngineMeasurementRestsart(JNIEnv *env, jobject obj) {
    sum = 0;
    count = 0;
}

/* The stand-in has one way of measuring: the modes are taken and not used. */
JNIEXPORT void JNICALL Java_com_norberex_VIApp_EngineSetModeCompat(JNIEnv *env, jobject obj, jint m) {
}

JNIEXPORT void JNICALL Java_com_norberex_VIApp_EngineSetMode(JNIEnv *env, jobject obj, jint m) {
}

JNIEXPORT void JNICALL Java_com_norberex_VIAppMain_EngineSetMode(JNIEnv *env, jobject obj, jint m) {
}

/* One row of the movement image as ARGB: transparent where still, from green to red with movement. */
JNIEXPORT jintArray JNICALL Java_com_norberex_VIApp_EngineGetVIData(JNIEnv *env, jobject obj,
        jint w, jint h, jint row) {
    if (movement == NULL || w != width || h != height || row < 0 || row >= height) return NULL;
    jintArray result = (*env)->NewIntArray(env, w);
    if (result == NULL) return NULL;
    jint *pixels = malloc(sizeof(jint) * w);
    const float *m = movement + (long) row * w;
    for (int x = 0; x < w; x++) {
        if (m[x] < STILL) {
            pixels[x] = 0;
        } else {
            int v = m[x] * 4 > 255 ? 255 : (int) (m[x] * 4);
            pixels[x] = (jint) (0xC0000000u | (unsigned) v << 16 | (unsigned) (255 - v) << 8);
        }
    }
    (*env)->SetIntArrayRegion(env, result, 0, w, pixels);
    free(pixels);
    return result;
}
