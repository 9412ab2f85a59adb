/* The disk page's checks (bustEMMC): the speed test and the capacity check. */
#include "byakugan.h"

#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define DISK_CHUNK (1 << 20)
#define SPEED_CHUNKS 64             /* the speed test's file, in chunks */
#define FILL_FILE_CHUNKS 256        /* the capacity check writes files of at most this many chunks */
#define FILL_RESERVE_KB (8 << 10)   /* room the capacity check leaves free */

/* Syncs a written file to the disk and drops it from the cache, so that reading it back reads
 * the disk. */
static void disk_flush(int fd) {
    fsync(fd);
    posix_fadvise(fd, 0, 0, POSIX_FADV_DONTNEED);
    close(fd);
}

static void disk_progress(JNIEnv *env, struct bk_job *job, int *last, int p) {
    if (p != *last)
        bk_progress(env, job, *last = p);
}

static void disk_finish(JNIEnv *env, struct bk_job *job, const char *text) {
    if (bk_stop) {
        bk_log(env, job, "硬盘测试已停止，测试文件已删除");
        text = "已停止";
    }
    bk_finish(env, job, text);
}

static void disk_speed(JNIEnv *env, struct bk_job *job) {
    char *path = bk_disktest_file(env, "byakugan_speed.tmp");
    char *buf = malloc(DISK_CHUNK);
    int written = 0, readn = 0, last = -1;
    double wt = 0, rt = 0;
    char text[256] = "测试文件读写失败";
    for (int i = 0; buf != NULL && i < DISK_CHUNK; i++)
        buf[i] = (char) (i * 31 + 7);
    bk_progress(env, job, 0);
    bk_log(env, job, "硬盘速度测试开始：写入%dMB测试文件", SPEED_CHUNKS);
    int fd = (path && buf) ? open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600) : -1;
    if (fd >= 0) {
        double t0 = bk_now();
        while (written < SPEED_CHUNKS && !bk_stop && write(fd, buf, DISK_CHUNK) == DISK_CHUNK)
            disk_progress(env, job, &last, 50 * ++written / SPEED_CHUNKS);
        disk_flush(fd);
        wt = bk_now() - t0;
        fd = open(path, O_RDONLY);
    }
    if (fd >= 0 && written == SPEED_CHUNKS && !bk_stop) {
        bk_log(env, job, "写入完成，读取中…");
        double t0 = bk_now();
        while (readn < written && !bk_stop && read(fd, buf, DISK_CHUNK) == DISK_CHUNK)
            disk_progress(env, job, &last, 50 + 50 * ++readn / written);
        rt = bk_now() - t0;
    }
    if (fd >= 0)
        close(fd);
    if (path != NULL)
        unlink(path);
    if (readn == SPEED_CHUNKS) {
        snprintf(text, sizeof(text), "写入速度\n%.1f MB/s\n读取速度\n%.1f MB/s", written / wt, readn / rt);
        bk_log(env, job, "硬盘速度测试完成");
    }
    free(path);
    free(buf);
    disk_finish(env, job, text);
}

/* Chunk number n holds, in each 8-byte word, that word's offset in the whole fill. */
static void fill_chunk(uint64_t *w, long long n) {
    for (int j = 0; j < DISK_CHUNK / 8; j++)
        w[j] = (uint64_t) n * DISK_CHUNK + j * 8;
}

static void fill_path(char *path, size_t size, const char *base, int file) {
    snprintf(path, size, "%s%d.tmp", base, file);
}

static int fill_open(const char *base, int file, int flags) {
    char path[4096];
    fill_path(path, sizeof(path), base, file);
    return open(path, flags, 0600);
}

static void disk_capacity(JNIEnv *env, struct bk_job *job) {
    long long chunks = (bk_free_space(env, job) - FILL_RESERVE_KB) / 1024;
    char *base = bk_disktest_file(env, "byakugan_fill_");
    uint64_t *buf = malloc(DISK_CHUNK), *want = malloc(DISK_CHUNK);
    long long written = 0, intact = 0, bad = -1, n;
    int files = 0, fd = -1, last = -1;
    char text[256];
    if (chunks < 0 || base == NULL || buf == NULL || want == NULL)
        chunks = 0;
    bk_progress(env, job, 0);
    bk_log(env, job, "硬盘容量检测开始：写入%lldMB", chunks);
    for (n = 0; n < chunks && !bk_stop; n++) {
        if (n % FILL_FILE_CHUNKS == 0) {
            if (fd >= 0)
                disk_flush(fd);
            if ((fd = fill_open(base, files, O_WRONLY | O_CREAT | O_TRUNC)) < 0)
                break;
            files++;
        }
        fill_chunk(buf, n);
        if (write(fd, buf, DISK_CHUNK) != DISK_CHUNK)
            break;
        disk_progress(env, job, &last, 50 * ++written / chunks);
    }
    if (fd >= 0)
        disk_flush(fd);
    fd = -1;
    if (!bk_stop)
        bk_log(env, job, "写入%lldMB，读回校验中…", written);
    for (n = 0; n < written && !bk_stop; n++) {
        if (n % FILL_FILE_CHUNKS == 0) {
            if (fd >= 0)
                close(fd);
            fd = fill_open(base, n / FILL_FILE_CHUNKS, O_RDONLY);
        }
        fill_chunk(want, n);
        if (fd >= 0 && read(fd, buf, DISK_CHUNK) == DISK_CHUNK) {
            int j = 0;
            while (j < DISK_CHUNK / 8 && buf[j] == want[j])
                j++;
            if (j == DISK_CHUNK / 8)
                intact++;
            else if (bad < 0)
                bad = n * DISK_CHUNK + j * 8LL;
        } else if (bad < 0) {
            bad = n * DISK_CHUNK;
        }
        disk_progress(env, job, &last, 50 + 50 * (n + 1) / written);
    }
    if (fd >= 0)
        close(fd);
    for (int f = 0; f < files; f++) {
        char path[4096];
        fill_path(path, sizeof(path), base, f);
        unlink(path);
    }
    int len = snprintf(text, sizeof(text), "写入\n%lld MB\n读回完好\n%lld MB", written, intact);
    if (bad >= 0)
        snprintf(text + len, sizeof(text) - len, "\n首个错误位置\n%lld", bad);
    if (!bk_stop) {
        bk_progress(env, job, 100);
        bk_log(env, job, intact == written ? "硬盘容量检测完成：数据全部完好" : "硬盘容量检测完成：发现损坏数据");
    }
    free(base);
    free(buf);
    free(want);
    disk_finish(env, job, text);
}

JNIEXPORT void JNICALL
Java_org_soldanex_memory_MainActivity_bustEMMC(JNIEnv *env, jobject thiz, jboolean isOK) {
    bk_start(env, isOK ? disk_capacity : disk_speed, NULL);
}
