/*
 * Stand-in for the vendor's native stream controller (libEZStreamController): the JNI functions of
 * com.oblatix.sdk.streamctrl.StreamCtrlNativeApi that the SDK calls. It turns the Java arguments
 * (InitParam, lists of VideoStreamInfo) into calls of the stream client core in libezstreamclient
 * (ezstreamclient.c, interface in ezstreamclient.h) and passes the core's messages and data to the
 * StreamCallbackEx set on the client (onMessageCallBack(int,int), onDataCallBack(int,byte[],int)),
 * attaching the core's threads to the JVM. The two libraries are loaded separately
 * (System.loadLibrary of each), so the core is looked up among the loaded libraries at first use.
 */
#define _GNU_SOURCE
#include "ezstreamclient.h"

#include <dlfcn.h>
#include <jni.h>
#include <limits.h>
#include <link.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) Java_com_oblatix_sdk_streamctrl_StreamCtrlNativeApi_##name

typedef struct {
    jobject callback; /* global ref */
    jmethodID on_data;
    jmethodID on_msg;
} java_callback;

static JavaVM *g_vm;
static pthread_key_t g_attached;
static pthread_mutex_t g_api_mu = PTHREAD_MUTEX_INITIALIZER;
static const esc_api *g_api;

static void detach_thread(void *env)
{
    (*g_vm)->DetachCurrentThread(g_vm);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_vm = vm;
    pthread_key_create(&g_attached, detach_thread);
    return JNI_VERSION_1_6;
}

static int find_core(struct dl_phdr_info *info, size_t size, void *path)
{
    static const char suffix[] = "/libezstreamclient.so";
    size_t n = strlen(info->dlpi_name);
    size_t k = sizeof suffix - 1;
    if (n < k || strcmp(info->dlpi_name + n - k, suffix) != 0) {
        return 0;
    }
    snprintf(path, PATH_MAX, "%s", info->dlpi_name);
    return 1;
}

/* the core's interface, or NULL while libezstreamclient is not loaded */
static const esc_api *api(void)
{
    pthread_mutex_lock(&g_api_mu);
    if (g_api == NULL) {
        char path[PATH_MAX] = "";
        dl_iterate_phdr(find_core, path);
        void *lib = path[0] ? dlopen(path, RTLD_NOW | RTLD_NOLOAD) : NULL;
        void *get_api = lib ? dlsym(lib, "esc_get_api") : NULL;
        g_api = get_api ? ((const esc_api *(*)(void)) get_api)() : NULL;
        if (g_api == NULL) {
            fprintf(stderr, "EZStreamController: libezstreamclient is not loaded\n");
        }
    }
    pthread_mutex_unlock(&g_api_mu);
    return g_api;
}

/* the JNIEnv of this thread, attaching it (until it ends) if it is not a Java thread */
static JNIEnv *thread_env(void)
{
    JNIEnv *env = NULL;
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK) {
        return env;
    }
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    pthread_setspecific(g_attached, env);
    return env;
}

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void on_data(void *user, int type, const unsigned char *data, int size)
{
    java_callback *cb = user;
    JNIEnv *env = thread_env();
    if (env == NULL) {
        return;
    }
    jbyteArray array = (*env)->NewByteArray(env, size);
    if (array == NULL) {
        clear_exception(env);
        return;
    }
    (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) data);
    (*env)->CallVoidMethod(env, cb->callback, cb->on_data, type, array, size);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, array);
}

static void on_msg(void *user, int type, int code)
{
    java_callback *cb = user;
    JNIEnv *env = thread_env();
    if (env == NULL) {
        return;
    }
    (*env)->CallVoidMethod(env, cb->callback, cb->on_msg, type, code);
    clear_exception(env);
}

static void free_callback(void *user)
{
    java_callback *cb = user;
    JNIEnv *env = thread_env();
    if (env != NULL) {
        (*env)->DeleteGlobalRef(env, cb->callback);
    }
    free(cb);
}

/* a String field into buf ("" for null); -1 when the field does not exist */
static int string_field(JNIEnv *env, jobject obj, const char *name, char *buf, size_t size)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    if (field == NULL) {
        return -1;
    }
    jstring value = (jstring) (*env)->GetObjectField(env, obj, field);
    buf[0] = '\0';
    if (value != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buf, size, "%s", s);
        (*env)->ReleaseStringUTFChars(env, value, s);
        (*env)->DeleteLocalRef(env, value);
    }
    return 0;
}

static int int_field(JNIEnv *env, jobject obj, const char *name, int *value)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    if (field == NULL) {
        return -1;
    }
    *value = (*env)->GetIntField(env, obj, field);
    return 0;
}

typedef struct {
    int n;
    char begin[ESC_MAX_SEGMENTS][ESC_TIME_LEN];
    char end[ESC_MAX_SEGMENTS][ESC_TIME_LEN];
    const char *begins[ESC_MAX_SEGMENTS]; /* NULL for a null time */
    const char *ends[ESC_MAX_SEGMENTS];
} segments;

/* a List<VideoStreamInfo> (at most ESC_MAX_SEGMENTS of it); -1 on a Java error */
static int read_segments(JNIEnv *env, jobject list, segments *out)
{
    out->n = 0;
    if (list == NULL) {
        return 0;
    }
    jclass list_class = (*env)->GetObjectClass(env, list);
    jmethodID size = (*env)->GetMethodID(env, list_class, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list_class, "get", "(I)Ljava/lang/Object;");
    if (size == NULL || get == NULL) {
        return -1;
    }
    int n = (*env)->CallIntMethod(env, list, size);
    for (int i = 0; i < n && i < ESC_MAX_SEGMENTS; i++, out->n++) {
        jobject info = (*env)->CallObjectMethod(env, list, get, i);
        out->begins[i] = out->ends[i] = NULL;
        if (info == NULL) {
            continue;
        }
        if (string_field(env, info, "beginTime", out->begin[i], ESC_TIME_LEN) != 0
            || string_field(env, info, "endTime", out->end[i], ESC_TIME_LEN) != 0) {
            return -1;
        }
        out->begins[i] = out->begin[i][0] ? out->begin[i] : NULL;
        out->ends[i] = out->end[i][0] ? out->end[i] : NULL;
        (*env)->DeleteLocalRef(env, info);
    }
    return 0;
}

JNIEXPORT jlong JNICALL JNI(createClient)(JNIEnv *env, jclass cls, jobject param)
{
    char serial[64];
    char server[64];
    int channel = 0, port = 0, inhibit = 0, need_proxy = 0;
    if (param == NULL || api() == NULL
        || string_field(env, param, "szDevSerial", serial, sizeof serial) != 0
        || string_field(env, param, "szStreamServerIP", server, sizeof server) != 0
        || int_field(env, param, "iChannelNumber", &channel) != 0
        || int_field(env, param, "iStreamServerPort", &port) != 0
        || int_field(env, param, "iStreamInhibit", &inhibit) != 0
        || int_field(env, param, "iNeedProxy", &need_proxy) != 0) {
        return 0;
    }
    return api()->create(serial, channel, server, port, inhibit, need_proxy);
}

JNIEXPORT jint JNICALL JNI(destroyClient)(JNIEnv *env, jclass cls, jlong handle)
{
    return api() ? api()->destroy(handle) : -1;
}

JNIEXPORT jint JNICALL JNI(setCallback)(JNIEnv *env, jclass cls, jlong handle, jobject callback)
{
    if (api() == NULL) {
        return -1;
    }
    if (callback == NULL) {
        return api()->set_callback(handle, NULL, NULL, NULL, NULL);
    }
    jclass callback_class = (*env)->GetObjectClass(env, callback);
    jmethodID data_method = (*env)->GetMethodID(env, callback_class, "onDataCallBack", "(I[BI)V");
    jmethodID msg_method = (*env)->GetMethodID(env, callback_class, "onMessageCallBack", "(II)V");
    if (data_method == NULL || msg_method == NULL) {
        return -1;
    }
    java_callback *cb = malloc(sizeof *cb);
    cb->callback = (*env)->NewGlobalRef(env, callback);
    cb->on_data = data_method;
    cb->on_msg = msg_method;
    int ret = api()->set_callback(handle, on_data, on_msg, free_callback, cb);
    if (ret != 0) {
        free_callback(cb);
    }
    return ret;
}

JNIEXPORT void JNICALL JNI(startPlayback)(JNIEnv *env, jclass cls, jlong handle, jobject list)
{
    segments segs;
    if (api() != NULL && read_segments(env, list, &segs) == 0) {
        api()->start_playback(handle, segs.begins, segs.ends, segs.n);
    }
}

JNIEXPORT jint JNICALL JNI(stopPlayback)(JNIEnv *env, jclass cls, jlong handle)
{
    return api() ? api()->stop_playback(handle) : -1;
}

JNIEXPORT jint JNICALL JNI(getClientType)(JNIEnv *env, jclass cls, jlong handle)
{
    return api() ? api()->client_type(handle) : 0;
}

JNIEXPORT jint JNICALL JNI(seek)(JNIEnv *env, jclass cls, jlong handle, jobject list)
{
    segments segs;
    if (api() == NULL || read_segments(env, list, &segs) != 0) {
        return -1;
    }
    return api()->seek(handle, segs.begins, segs.ends, segs.n);
}

JNIEXPORT jint JNICALL JNI(setPlaybackRate)(JNIEnv *env, jclass cls, jlong handle, jint rate, jstring current_time)
{
    char time[ESC_TIME_LEN] = "";
    if (api() == NULL) {
        return -1;
    }
    if (current_time != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, current_time, NULL);
        snprintf(time, sizeof time, "%s", s);
        (*env)->ReleaseStringUTFChars(env, current_time, s);
    }
    return api()->set_rate(handle, rate, time[0] ? time : NULL);
}
