/*
 * Stand-in for the native core library libmylio, which is not in this repository and draws the
 * main screen with OpenGL. It holds every native method of MyloLib, AppStrings,
 * decoder.MediaDecoder, decoder.NativeInputStream and decoder.NativeMediaStream. What the core
 * would draw or decide, it does not. Only where Java acts on a returned value does it return one,
 * computed from its input:
 *   - AppStrings: the AppStringId constant's name followed by its arguments;
 *   - nativeBackButtonPressed: false; tick: true;
 *   - exportMediaToFile(hash, path): reads the hash as a file path, copies that file to path and
 *     returns path, or null when it can't;
 *   - parseOAuthAccessToken(provider, url): the url's access_token parameter (query or fragment),
 *     "" when it carries an error parameter, else null;
 *   - stream handles are open file descriptors, read with read, pread and fstat.
 * When the system property mylio.core.trace names a file, each call is appended to it as one line:
 * the calling thread's name, a tab, the method's name and its arguments.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static pthread_mutex_t trace_lock = PTHREAD_MUTEX_INITIALIZER;

/* Returns a malloc'd copy of a Java string, "null" for null. */
static char *str(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("null");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static jstring call_string(JNIEnv *env, jclass cls, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jstring result;
    if (obj == NULL) {
        jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
        result = (jstring) (*env)->CallStaticObjectMethodV(env, cls, m, args);
    } else {
        jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
        result = (jstring) (*env)->CallObjectMethodV(env, obj, m, args);
    }
    va_end(args);
    return result;
}

static void trace(JNIEnv *env, const char *fmt, ...) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jstring key = (*env)->NewStringUTF(env, "mylio.core.trace");
    jstring path = call_string(env, system, NULL, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;", key);
    if (path == NULL) return;
    char *file = str(env, path);

    jclass thread_class = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID current = (*env)->GetStaticMethodID(env, thread_class, "currentThread", "()Ljava/lang/Thread;");
    jobject thread = (*env)->CallStaticObjectMethod(env, thread_class, current);
    char *thread_name = str(env, call_string(env, thread_class, thread, "getName", "()Ljava/lang/String;"));

    pthread_mutex_lock(&trace_lock);
    FILE *out = fopen(file, "a");
    if (out != NULL) {
        va_list args;
        va_start(args, fmt);
        fprintf(out, "%s\t", thread_name);
        vfprintf(out, fmt, args);
        fputc('\n', out);
        va_end(args);
        fclose(out);
    }
    pthread_mutex_unlock(&trace_lock);
    free(thread_name);
    free(file);
}

/* Joins a String[] with spaces into a malloc'd string. */
static char *join(JNIEnv *env, jobjectArray array) {
    size_t size = 1;
    char *joined = calloc(1, size);
    jsize count = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    for (jsize i = 0; i < count; i++) {
        char *item = str(env, (jstring) (*env)->GetObjectArrayElement(env, array, i));
        size += strlen(item) + 1;
        joined = realloc(joined, size);
        if (i > 0) strcat(joined, " ");
        strcat(joined, item);
        free(item);
    }
    return joined;
}

#define MYLO(name) Java_com_dallemex_mylio_MyloLib_##name
#define NOTIFY(name) JNIEXPORT void JNICALL MYLO(name)(JNIEnv *env, jobject self) { trace(env, #name); }

NOTIFY(uninit)
NOTIFY(render)
NOTIFY(orientationDidChange)
NOTIFY(keyboardDidHide)
NOTIFY(platformShareDone)
NOTIFY(touchCancel)
NOTIFY(onEnterForeground)
NOTIFY(onEnterBackground)
NOTIFY(startInCalendarMode)
NOTIFY(startInSupportOptionMode)
NOTIFY(showSettings)

JNIEXPORT jboolean JNICALL MYLO(tick)(JNIEnv *env, jobject self) {
    trace(env, "tick");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL MYLO(nativeBackButtonPressed)(JNIEnv *env, jobject self) {
    trace(env, "nativeBackButtonPressed");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL MYLO(handleCommandLineArgs)(JNIEnv *env, jobject self, jobjectArray args) {
    char *joined = join(env, args);
    trace(env, "handleCommandLineArgs %s", joined);
    free(joined);
}

JNIEXPORT void JNICALL MYLO(init)(JNIEnv *env, jobject self, jint screen_width, jint screen_height,
        jint buffer_width, jint buffer_height, jint ppi, jint dpi, jfloat pt_per_pxl, jint platform,
        jfloat scale_factor) {
    trace(env, "init %d %d %d %d %d %d %g %d %g", screen_width, screen_height, buffer_width,
          buffer_height, ppi, dpi, pt_per_pxl, platform, scale_factor);
}

JNIEXPORT void JNICALL MYLO(initPlatform)(JNIEnv *env, jobject self, jstring home_dir,
        jobject asset_manager, jstring data_dir, jstring cache_dir, jlong total_memory,
        jlong avail_memory, jstring language, jstring os, jstring model, jstring os_version,
        jobjectArray keys, jobjectArray values) {
    char *home = str(env, home_dir), *data = str(env, data_dir), *cache = str(env, cache_dir);
    char *l = str(env, language), *o = str(env, os), *m = str(env, model), *v = str(env, os_version);
    char *k = join(env, keys), *vals = join(env, values);
    trace(env, "initPlatform %s %s %s %lld %lld %s %s %s %s keys=[%s] values=[%s]", home, data,
          cache, (long long) total_memory, (long long) avail_memory, l, o, m, v, k, vals);
    free(home); free(data); free(cache); free(l); free(o); free(m); free(v); free(k); free(vals);
}

JNIEXPORT void JNICALL MYLO(setMylioFilesDir)(JNIEnv *env, jobject self, jstring path) {
    char *p = str(env, path);
    trace(env, "setMylioFilesDir %s", p);
    free(p);
}

JNIEXPORT void JNICALL MYLO(keyboardDidShow)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h) {
    trace(env, "keyboardDidShow %d %d %d %d", x, y, w, h);
}

static void touch(JNIEnv *env, const char *name, jint count, jfloatArray xs, jfloatArray ys) {
    char line[512];
    int used = snprintf(line, sizeof line, "%s %d", name, count);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    for (jint i = 0; i < count && used < (int) sizeof line - 40; i++) {
        used += snprintf(line + used, sizeof line - used, " %g,%g", x[i], y[i]);
    }
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    trace(env, "%s", line);
}

JNIEXPORT void JNICALL MYLO(touchBegin)(JNIEnv *env, jobject self, jint n, jfloatArray xs, jfloatArray ys) {
    touch(env, "touchBegin", n, xs, ys);
}

JNIEXPORT void JNICALL MYLO(touchMove)(JNIEnv *env, jobject self, jint n, jfloatArray xs, jfloatArray ys) {
    touch(env, "touchMove", n, xs, ys);
}

JNIEXPORT void JNICALL MYLO(touchEnd)(JNIEnv *env, jobject self, jint n, jfloatArray xs, jfloatArray ys) {
    touch(env, "touchEnd", n, xs, ys);
}

JNIEXPORT void JNICALL MYLO(onMouseWheelVertical)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat clicks) {
    trace(env, "onMouseWheelVertical %g %g %g", x, y, clicks);
}

JNIEXPORT void JNICALL MYLO(onMouseWheelHorizontal)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat clicks) {
    trace(env, "onMouseWheelHorizontal %g %g %g", x, y, clicks);
}

JNIEXPORT void JNICALL MYLO(onMouseRightClickDown)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    trace(env, "onMouseRightClickDown %g %g", x, y);
}

JNIEXPORT void JNICALL MYLO(onMouseRightClickUp)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    trace(env, "onMouseRightClickUp %g %g", x, y);
}

JNIEXPORT void JNICALL MYLO(onKeyDown)(JNIEnv *env, jobject self, jint key_code, jint modifiers) {
    trace(env, "onKeyDown %d %d", key_code, modifiers);
}

JNIEXPORT void JNICALL MYLO(onKeyUp)(JNIEnv *env, jobject self, jint key_code, jint modifiers) {
    trace(env, "onKeyUp %d %d", key_code, modifiers);
}

JNIEXPORT void JNICALL MYLO(onChar)(JNIEnv *env, jobject self, jint ucs4) {
    trace(env, "onChar %d", ucs4);
}

JNIEXPORT void JNICALL MYLO(importMedia)(JNIEnv *env, jobject self, jobjectArray locations) {
    char *joined = join(env, locations);
    trace(env, "importMedia %s", joined);
    free(joined);
}

JNIEXPORT void JNICALL MYLO(completeOauthLogin)(JNIEnv *env, jobject self, jboolean success, jstring message) {
    char *m = str(env, message);
    trace(env, "completeOauthLogin %s %s", success ? "true" : "false", m);
    free(m);
}

JNIEXPORT void JNICALL MYLO(handleReadCalendarPermissionRequest)(JNIEnv *env, jobject self, jboolean granted) {
    trace(env, "handleReadCalendarPermissionRequest %s", granted ? "true" : "false");
}

JNIEXPORT void JNICALL MYLO(handleExternalStoragePermissionRequest)(JNIEnv *env, jobject self, jboolean granted) {
    trace(env, "handleExternalStoragePermissionRequest %s", granted ? "true" : "false");
}

JNIEXPORT jstring JNICALL MYLO(exportMediaToFile)(JNIEnv *env, jobject self, jstring hash, jstring dest) {
    char *source = str(env, hash), *target = str(env, dest);
    trace(env, "exportMediaToFile %s %s", source, target);
    int ok = 0;
    int in = open(source, O_RDONLY);
    if (in >= 0) {
        int out = open(target, O_WRONLY | O_CREAT | O_TRUNC, 0644);
        if (out >= 0) {
            char buffer[65536];
            ssize_t n;
            ok = 1;
            while ((n = read(in, buffer, sizeof buffer)) > 0) {
                if (write(out, buffer, n) != n) { ok = 0; break; }
            }
            if (n < 0) ok = 0;
            if (close(out) != 0) ok = 0;
        }
        close(in);
    }
    free(source);
    free(target);
    return ok ? dest : NULL;
}

/* The value of parameter name in the '&'-separated list [start, end), or NULL. */
static char *param(const char *start, const char *end, const char *name) {
    size_t name_len = strlen(name);
    while (start < end) {
        const char *amp = memchr(start, '&', end - start);
        const char *stop = amp ? amp : end;
        if ((size_t) (stop - start) >= name_len && strncmp(start, name, name_len) == 0 &&
                (start + name_len == stop || start[name_len] == '=')) {
            const char *value = start + name_len + (start + name_len < stop ? 1 : 0);
            return strndup(value, stop - value);
        }
        start = stop + 1;
    }
    return NULL;
}

/* Looks for name in the query and in the fragment of url. */
static char *url_param(const char *url, const char *name) {
    const char *end = url + strlen(url);
    const char *hash = strchr(url, '#');
    const char *query = strchr(url, '?');
    char *value = NULL;
    if (query != NULL && (hash == NULL || query < hash)) value = param(query + 1, hash ? hash : end, name);
    if (value == NULL && hash != NULL) value = param(hash + 1, end, name);
    return value;
}

JNIEXPORT jstring JNICALL MYLO(parseOAuthAccessToken)(JNIEnv *env, jclass cls, jint provider, jstring response) {
    if (response == NULL) return NULL;
    char *url = str(env, response);
    trace(env, "parseOAuthAccessToken %d %s", provider, url);
    jstring result = NULL;
    char *error = url_param(url, "error");
    char *token = error == NULL ? url_param(url, "access_token") : NULL;
    if (error != NULL) result = (*env)->NewStringUTF(env, "");
    else if (token != NULL) result = (*env)->NewStringUTF(env, token);
    free(error);
    free(token);
    free(url);
    return result;
}

/* AppStrings */

static jstring app_string(JNIEnv *env, jint id, jstring first, jstring second) {
    jclass ids = (*env)->FindClass(env, "com/dallemex/mylio/AppStringId");
    jmethodID values = (*env)->GetStaticMethodID(env, ids, "values", "()[Lcom/dallemex/mylio/AppStringId;");
    jobjectArray all = (jobjectArray) (*env)->CallStaticObjectMethod(env, ids, values);
    if (id < 0 || id >= (*env)->GetArrayLength(env, all)) return (*env)->NewStringUTF(env, "");
    jobject constant = (*env)->GetObjectArrayElement(env, all, id);
    char *name = str(env, call_string(env, ids, constant, "name", "()Ljava/lang/String;"));
    char *a = first ? str(env, first) : NULL, *b = second ? str(env, second) : NULL;
    size_t size = strlen(name) + (a ? strlen(a) + 1 : 0) + (b ? strlen(b) + 1 : 0) + 1;
    char *text = malloc(size);
    snprintf(text, size, "%s%s%s%s%s", name, a ? " " : "", a ? a : "", b ? " " : "", b ? b : "");
    jstring result = (*env)->NewStringUTF(env, text);
    free(name); free(a); free(b); free(text);
    return result;
}

JNIEXPORT void JNICALL Java_com_dallemex_mylio_AppStrings_init(JNIEnv *env, jobject self) {
    trace(env, "AppStrings.init");
}

JNIEXPORT jstring JNICALL Java_com_dallemex_mylio_AppStrings_getNativeString0(JNIEnv *env, jobject self, jint id) {
    return app_string(env, id, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_com_dallemex_mylio_AppStrings_getNativeString1(JNIEnv *env, jobject self, jint id, jstring first) {
    return app_string(env, id, first, NULL);
}

JNIEXPORT jstring JNICALL Java_com_dallemex_mylio_AppStrings_getNativeString2(JNIEnv *env, jobject self, jint id, jstring first, jstring second) {
    return app_string(env, id, first, second);
}

/* decoder: stream handles are file descriptors */

JNIEXPORT jint JNICALL Java_com_dallemex_mylio_decoder_NativeInputStream_readBytes(JNIEnv *env, jobject self, jlong handle, jobject buffer) {
    void *address = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    ssize_t n;
    do {
        n = read((int) handle, address, (size_t) capacity);
    } while (n < 0 && errno == EINTR);
    return n < 0 ? 0 : (jint) n;
}

JNIEXPORT jint JNICALL Java_com_dallemex_mylio_decoder_NativeInputStream_availableBytes(JNIEnv *env, jobject self, jlong handle) {
    struct stat st;
    off_t position = lseek((int) handle, 0, SEEK_CUR);
    if (fstat((int) handle, &st) != 0 || position < 0 || st.st_size < position) return 0;
    return (jint) (st.st_size - position);
}

JNIEXPORT jint JNICALL Java_com_dallemex_mylio_decoder_NativeMediaStream_readAt(JNIEnv *env, jobject self, jlong handle, jlong position, jbyteArray buffer, jint offset, jint size) {
    if (size <= 0) return 0;
    jbyte *bytes = malloc((size_t) size);
    ssize_t n = pread((int) handle, bytes, (size_t) size, (off_t) position);
    if (n > 0) (*env)->SetByteArrayRegion(env, buffer, offset, (jsize) n, bytes);
    free(bytes);
    return n > 0 ? (jint) n : -1;
}

JNIEXPORT jlong JNICALL Java_com_dallemex_mylio_decoder_NativeMediaStream_getSize(JNIEnv *env, jobject self, jlong handle) {
    struct stat st;
    return fstat((int) handle, &st) == 0 ? (jlong) st.st_size : -1;
}

JNIEXPORT void JNICALL Java_com_dallemex_mylio_decoder_MediaDecoder_onFrameAvailable(JNIEnv *env, jobject self, jlong handle) {
    trace(env, "onFrameAvailable %lld", (long long) handle);
}

JNIEXPORT void JNICALL Java_com_dallemex_mylio_decoder_MediaDecoder_onPlaybackComplete(JNIEnv *env, jobject self, jlong handle) {
    trace(env, "onPlaybackComplete %lld", (long long) handle);
}
