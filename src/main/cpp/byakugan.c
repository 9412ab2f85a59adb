/* The start of the native library byakugan: it keeps the activity and its callbacks, and holds
 * what the checks share (worker threads, the callbacks, the stop flag). */
#include "byakugan.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

volatile int bk_stop = 0;

static JavaVM *vm;
static jobject activity;
static jclass helper;
static jmethodID cb_progress, cb_progress_text, cb_log, cb_finish, cb_free_space;
static jmethodID helper_sdcard, helper_disktest;

struct bk_worker {
    void (*fn)(JNIEnv *, struct bk_job *);
    struct bk_job job;
};

double bk_now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void *bk_run(void *arg) {
    struct bk_worker *w = arg;
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK) {
        w->fn(env, &w->job);
        (*env)->DeleteGlobalRef(env, w->job.activity);
        (*vm)->DetachCurrentThread(vm);
    }
    free(w);
    return NULL;
}

int bk_start(JNIEnv *env, void (*fn)(JNIEnv *, struct bk_job *), const char *extra) {
    pthread_t tid;
    pthread_attr_t attr;
    struct bk_worker *w = calloc(1, sizeof(*w));
    if (w == NULL || activity == NULL) {
        free(w);
        return -1;
    }
    w->fn = fn;
    w->job.activity = (*env)->NewGlobalRef(env, activity);
    if (extra != NULL)
        snprintf(w->job.extra, sizeof(w->job.extra), "%s", extra);
    bk_stop = 0;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&tid, &attr, bk_run, w);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        (*env)->DeleteGlobalRef(env, w->job.activity);
        free(w);
    }
    return rc;
}

static void bk_call_string(JNIEnv *env, jobject obj, jmethodID m, const char *fmt, va_list ap) {
    char buf[4096];
    vsnprintf(buf, sizeof(buf), fmt, ap);
    jstring s = (*env)->NewStringUTF(env, buf);
    (*env)->CallVoidMethod(env, obj, m, s);
    (*env)->DeleteLocalRef(env, s);
}

void bk_progress(JNIEnv *env, struct bk_job *job, int pos) {
    (*env)->CallVoidMethod(env, job->activity, cb_progress, (jint) pos);
}

void bk_progress_text(JNIEnv *env, struct bk_job *job, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    bk_call_string(env, job->activity, cb_progress_text, fmt, ap);
    va_end(ap);
}

void bk_log(JNIEnv *env, struct bk_job *job, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    bk_call_string(env, job->activity, cb_log, fmt, ap);
    va_end(ap);
}

void bk_finish(JNIEnv *env, struct bk_job *job, const char *text) {
    jstring t = (*env)->NewStringUTF(env, text);
    jstring x = (*env)->NewStringUTF(env, job->extra);
    (*env)->CallVoidMethod(env, job->activity, cb_finish, t, x);
    (*env)->DeleteLocalRef(env, t);
    (*env)->DeleteLocalRef(env, x);
}

jlong bk_free_space(JNIEnv *env, struct bk_job *job) {
    return (*env)->CallLongMethod(env, job->activity, cb_free_space);
}

static char *bk_helper_file(JNIEnv *env, jmethodID m, const char *name) {
    jstring dir = (jstring) (*env)->CallStaticObjectMethod(env, helper, m);
    if (dir == NULL)
        return NULL;
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    size_t n = strlen(d) + strlen(name) + 2;
    char *path = malloc(n);
    if (path != NULL)
        snprintf(path, n, "%s/%s", d, name);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    (*env)->DeleteLocalRef(env, dir);
    return path;
}

char *bk_sdcard_file(JNIEnv *env, const char *name) {
    return bk_helper_file(env, helper_sdcard, name);
}

char *bk_disktest_file(JNIEnv *env, const char *name) {
    return bk_helper_file(env, helper_disktest, name);
}

/* Keeps the activity and looks up its callbacks here: a worker thread's FindClass would not see
 * the app's classes. */
JNIEXPORT void JNICALL
Java_org_soldanex_memory_MainActivity_stringFromJNI(JNIEnv *env, jobject thiz, jobject obj) {
    (*env)->GetJavaVM(env, &vm);
    if (activity != NULL)
        (*env)->DeleteGlobalRef(env, activity);
    activity = (*env)->NewGlobalRef(env, obj);
    jclass cls = (*env)->GetObjectClass(env, obj);
    cb_progress = (*env)->GetMethodID(env, cls, "CallBackProgressChange", "(I)V");
    cb_progress_text = (*env)->GetMethodID(env, cls, "CallBackProgressTextChange", "(Ljava/lang/String;)V");
    cb_log = (*env)->GetMethodID(env, cls, "CallBackLogtxt", "(Ljava/lang/String;)V");
    cb_finish = (*env)->GetMethodID(env, cls, "CallBackFinish", "(Ljava/lang/String;Ljava/lang/String;)V");
    cb_free_space = (*env)->GetMethodID(env, cls, "getFreeSpace", "()J");
    (*env)->DeleteLocalRef(env, cls);
    if (helper == NULL) {
        jclass h = (*env)->FindClass(env, "org/soldanex/memory/Helper");
        helper = (*env)->NewGlobalRef(env, h);
        (*env)->DeleteLocalRef(env, h);
    }
    helper_sdcard = (*env)->GetStaticMethodID(env, helper, "getSDCardPath", "()Ljava/lang/String;");
    helper_disktest = (*env)->GetStaticMethodID(env, helper, "getDiskTestPath", "()Ljava/lang/String;");
}

JNIEXPORT jlong JNICALL
Java_org_soldanex_memory_MainActivity_getLastMemtestResult(JNIEnv *env, jobject thiz) {
    long long total = 0;
    char *path = bk_sdcard_file(env, MEMTEST_FILE);
    FILE *f = path ? fopen(path, "r") : NULL;
    if (f != NULL) {
        if (fscanf(f, "%lld", &total) != 1)
            total = 0;
        fclose(f);
    }
    free(path);
    return (jlong) total;
}

JNIEXPORT void JNICALL
Java_org_soldanex_memory_MainActivity_clearMemTestFile(JNIEnv *env, jobject thiz) {
    char *path = bk_sdcard_file(env, MEMTEST_FILE);
    if (path != NULL)
        unlink(path);
    free(path);
}

JNIEXPORT void JNICALL
Java_org_soldanex_memory_MainActivity_quitNotification(JNIEnv *env, jobject thiz) {
    bk_stop = 1;
}
