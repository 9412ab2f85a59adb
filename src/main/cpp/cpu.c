/* The CPU page's checks: the benchmark (bustCPU) and the exam (bustCPUExam). */
#include "byakugan.h"

#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define UNIT_ITERS 100000   /* one unit of the fixed integer and floating-point workload */
#define BENCH_UNITS 2000    /* units a thread runs in each part of the benchmark */
#define EXAM_UNITS 3000     /* units a thread runs in each round of the exam */
#define EXAM_ROUNDS 12

static unsigned long long cpu_sink;

struct cpu_run {
    int units;
    int done;               /* units finished by all threads */
};

static unsigned long long cpu_unit(unsigned long long x) {
    double f = 1.0;
    x |= 1;
    for (int i = 0; i < UNIT_ITERS; i++) {
        x ^= x << 13;
        x ^= x >> 7;
        x ^= x << 17;
        f = f * 1.000001 + (double) (x & 0xff) / 256.0;
        if (f > 1e6)
            f = sqrt(f);
    }
    return x + (unsigned long long) f;
}

static void *cpu_worker(void *arg) {
    struct cpu_run *run = arg;
    unsigned long long acc = 0;
    for (int u = 0; u < run->units && !bk_stop; u++) {
        acc += cpu_unit(acc + u);
        __atomic_add_fetch(&run->done, 1, __ATOMIC_RELAXED);
    }
    __atomic_add_fetch(&cpu_sink, acc, __ATOMIC_RELAXED);
    return NULL;
}

static int cpu_cores(void) {
    long n = sysconf(_SC_NPROCESSORS_ONLN);
    return n > 0 ? (int) n : 1;
}

/* Runs units on each of threads threads, reporting progress from p0 to p1. The score is the work
 * done over the time it took; 0 when the stop flag ended it. */
static long cpu_score(JNIEnv *env, struct bk_job *job, int threads, int units, int p0, int p1) {
    pthread_t tid[threads];
    struct cpu_run run = {units, 0};
    int started = 0, last = -1;
    double t0 = bk_now();
    while (started < threads && pthread_create(&tid[started], NULL, cpu_worker, &run) == 0)
        started++;
    int total = units * started;
    int done;
    while ((done = __atomic_load_n(&run.done, __ATOMIC_RELAXED)) < total && !bk_stop) {
        int p = p0 + (p1 - p0) * done / total;
        if (p != last)
            bk_progress(env, job, last = p);
        usleep(20000);
    }
    for (int i = 0; i < started; i++)
        pthread_join(tid[i], NULL);
    if (bk_stop || total == 0)
        return 0;
    bk_progress(env, job, p1);
    return (long) (total / (bk_now() - t0));
}

static void cpu_stopped(JNIEnv *env, struct bk_job *job, const char *what) {
    bk_log(env, job, "%s已停止", what);
    bk_finish(env, job, "已停止");
}

static void cpu_bench(JNIEnv *env, struct bk_job *job) {
    int cores = cpu_cores();
    char text[256];
    bk_progress(env, job, 0);
    bk_log(env, job, "CPU跑分开始，核心数：%d\n单核测试中…", cores);
    long single = cpu_score(env, job, 1, BENCH_UNITS, 0, 50);
    if (bk_stop) {
        cpu_stopped(env, job, "CPU跑分");
        return;
    }
    bk_log(env, job, "单核成绩：%ld\n多核测试中…", single);
    long multi = cpu_score(env, job, cores, BENCH_UNITS, 50, 100);
    if (bk_stop) {
        cpu_stopped(env, job, "CPU跑分");
        return;
    }
    bk_log(env, job, "多核成绩：%ld", multi);

    char *path = bk_sdcard_file(env, "cputestresult.txt");
    FILE *f = path ? fopen(path, "w") : NULL;
    if (f != NULL) {
        fprintf(f, "%ld,%ld,%d", single, multi, cores);
        fclose(f);
    } else {
        bk_log(env, job, "无法保存成绩：%s", path ? path : "");
    }
    free(path);
    snprintf(text, sizeof(text), "单核\n%ld\n多核\n%ld\n核心数\n%d", single, multi, cores);
    bk_finish(env, job, text);
}

static void cpu_exam(JNIEnv *env, struct bk_job *job) {
    int cores = cpu_cores();
    long first = 0, last = 0, low = 0;
    int lowround = 0;
    char text[512];
    bk_progress(env, job, 0);
    bk_log(env, job, "CPU体检开始：%d核满负载，共%d轮", cores, EXAM_ROUNDS);
    for (int r = 0; r < EXAM_ROUNDS; r++) {
        last = cpu_score(env, job, cores, EXAM_UNITS, 100 * r / EXAM_ROUNDS, 100 * (r + 1) / EXAM_ROUNDS);
        if (bk_stop) {
            cpu_stopped(env, job, "CPU体检");
            return;
        }
        if (r == 0)
            first = last;
        if (r == 0 || last < low) {
            low = last;
            lowround = r + 1;
        }
        bk_log(env, job, "第%d轮多核成绩：%ld", r + 1, last);
    }
    snprintf(text, sizeof(text), "首轮\n%ld||%.2f\n末轮\n%ld||%.2f\n最低（第%d轮）\n%ld||%.2f",
             first, 1.0, last, (double) last / first, lowround, low, (double) low / first);
    bk_finish(env, job, text);
}

JNIEXPORT void JNICALL
Java_org_soldanex_memory_MainActivity_bustCPU(JNIEnv *env, jobject thiz, jstring extra) {
    const char *x = extra ? (*env)->GetStringUTFChars(env, extra, NULL) : NULL;
    bk_start(env, cpu_bench, x);
    if (x != NULL)
        (*env)->ReleaseStringUTFChars(env, extra, x);
}

JNIEXPORT void JNICALL
Java_org_soldanex_memory_MainActivity_bustCPUExam(JNIEnv *env, jobject thiz) {
    bk_start(env, cpu_exam, NULL);
}
