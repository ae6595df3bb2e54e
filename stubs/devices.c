/*
 * Stand-in for the devices of the real-time host (not a part of the library): a library preloaded
 * with LD_PRELOAD=target/libdevices.so that sends opens of /dev/mem and /proc/rk/self/name to plain
 * files in the folder named by RT_DEVICES_DIR, and leaves every other path alone. Without that
 * variable those two paths cannot be opened; a real /dev/mem is never touched.
 *   /dev/mem            -> DIR/mem, the stand-in's physical memory (physical address = offset).
 *   /proc/rk/self/name  -> DIR/rk-name.TID, one file per calling OS thread; opening it for writing
 *                          replaces the name, as the resource kernel's file does.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <unistd.h>

typedef int (*open_fn)(const char *, int, ...);
typedef int (*openat_fn)(int, const char *, int, ...);

/*
 * Gives the stand-in file for path in buffer and adjusts flags, or returns NULL for a path that
 * is not a stand-in. Sets errno and returns "" when the stand-in folder is not set.
 */
static const char *redirect(const char *path, int *flags, char *buffer, size_t length) {
    const char *dir;
    int is_mem = strcmp(path, "/dev/mem") == 0;
    if (!is_mem && strcmp(path, "/proc/rk/self/name") != 0)
        return NULL;
    dir = getenv("RT_DEVICES_DIR");
    if (dir == NULL || *dir == 0) {
        errno = ENOENT;
        return "";
    }
    mkdir(dir, 0755);
    if (is_mem) {
        snprintf(buffer, length, "%s/mem", dir);
    } else {
        snprintf(buffer, length, "%s/rk-name.%ld", dir, (long) syscall(SYS_gettid));
        if ((*flags & O_ACCMODE) != O_RDONLY)
            *flags = (*flags & ~O_APPEND) | O_TRUNC;
    }
    *flags |= O_CREAT;
    return buffer;
}

/* The mode argument, present when flags create a file. */
#define MODE(flags, mode)                  \
    if ((flags) & (O_CREAT | O_TMPFILE)) { \
        va_list ap;                        \
        va_start(ap, flags);               \
        mode = va_arg(ap, mode_t);         \
        va_end(ap);                        \
    }

static int open_at(const char *name, int dirfd, const char *path, int flags, mode_t mode) {
    char buffer[4096];
    const char *target = redirect(path, &flags, buffer, sizeof buffer);
    if (target != NULL) {
        if (*target == 0)
            return -1;
        path = target;
        mode = 0644;
    }
    if (dirfd == AT_FDCWD - 1)
        return ((open_fn) dlsym(RTLD_NEXT, name))(path, flags, mode);
    return ((openat_fn) dlsym(RTLD_NEXT, name))(dirfd, path, flags, mode);
}

int open(const char *path, int flags, ...) {
    mode_t mode = 0;
    MODE(flags, mode)
    return open_at("open", AT_FDCWD - 1, path, flags, mode);
}

int open64(const char *path, int flags, ...) {
    mode_t mode = 0;
    MODE(flags, mode)
    return open_at("open64", AT_FDCWD - 1, path, flags, mode);
}

int openat(int dirfd, const char *path, int flags, ...) {
    mode_t mode = 0;
    MODE(flags, mode)
    return open_at("openat", dirfd, path, flags, mode);
}

int openat64(int dirfd, const char *path, int flags, ...) {
    mode_t mode = 0;
    MODE(flags, mode)
    return open_at("openat64", dirfd, path, flags, mode);
}
