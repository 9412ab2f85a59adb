/* Shared state of the native library byakugan: the activity, its callbacks and the stop flag. */
#ifndef BYAKUGAN_H
#define BYAKUGAN_H

#include <jni.h>

#define MEMTEST_FILE "memtestresult.txt"

struct bk_job {
    jobject activity;           /* global reference, owned by the job */
    char extra[256];            /* bustCPU's extra, handed back with the result */
};

extern volatile int bk_stop;

/* Starts fn on a detached worker thread that is attached to the VM; fn gets the job, which
 * the worker frees afterwards. Returns 0 on success. */
int bk_start(JNIEnv *env, void (*fn)(JNIEnv *, struct bk_job *), const char *extra);

void bk_progress(JNIEnv *env, struct bk_job *job, int pos);
void bk_progress_text(JNIEnv *env, struct bk_job *job, const char *fmt, ...);
void bk_log(JNIEnv *env, struct bk_job *job, const char *fmt, ...);
void bk_finish(JNIEnv *env, struct bk_job *job, const char *text);
/* MainActivity.getFreeSpace(), in KB */
jlong bk_free_space(JNIEnv *env, struct bk_job *job);
/* Helper.getSDCardPath() or Helper.getDiskTestPath() joined with name; the caller frees it. */
char *bk_sdcard_file(JNIEnv *env, const char *name);
char *bk_disktest_file(JNIEnv *env, const char *name);
double bk_now(void);

#endif
