/* The memory page's check: fill memory block by block until it runs out (bustMemory). */
#include "byakugan.h"

#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define MEM_BLOCK (16L << 20)

/* Keeps the running total where getLastMemtestResult reads it, so that it survives when the
 * system ends the app mid-fill. */
static void mem_store(const char *path, long long total) {
    FILE *f = path ? fopen(path, "w") : NULL;
    if (f != NULL) {
        fprintf(f, "%lld", total);
        fclose(f);
    }
}

static void mem_fill(JNIEnv *env, struct bk_job *job) {
    char *path = bk_sdcard_file(env, MEMTEST_FILE);
    long page = sysconf(_SC_PAGESIZE);
    char **blocks = NULL;
    size_t n = 0, cap = 0;
    long long total = 0;
    char text[128];
    bk_log(env, job, "内存测试开始，每块%ldMB", MEM_BLOCK >> 20);
    while (!bk_stop) {
        if (n == cap) {
            char **more = realloc(blocks, (cap + 256) * sizeof(*blocks));
            if (more == NULL)
                break;
            blocks = more;
            cap += 256;
        }
        char *b = malloc(MEM_BLOCK);
        if (b == NULL)
            break;
        for (long off = 0; off < MEM_BLOCK; off += page)
            b[off] = (char) (n + off / page);
        blocks[n++] = b;
        total += MEM_BLOCK;
        mem_store(path, total);
        bk_progress_text(env, job, "%lldMB", total >> 20);
    }
    for (size_t i = 0; i < n; i++)
        free(blocks[i]);
    free(blocks);
    free(path);
    bk_log(env, job, "内存测试结束，共填充%lldMB", total >> 20);
    snprintf(text, sizeof(text), "有效填充内存：\n%.2f GB", total / 1073741824.0);
    bk_finish(env, job, text);
}

JNIEXPORT void JNICALL
Java_org_soldanex_memory_MainActivity_bustMemory(JNIEnv *env, jobject thiz) {
    bk_start(env, mem_fill, NULL);
}
