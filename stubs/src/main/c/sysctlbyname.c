/*
 * Stand-in for macOS's sysctlbyname, not the real one: built as libSystem.so so that JNA's
 * library "System" loads here. It reads Linux's /proc/sys, the name's dots taken as slashes.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

int sysctlbyname(const char *name, void *oldp, size_t *oldlenp, void *newp, size_t newlen) {
    char path[512];
    char text[4096];
    (void) newp;
    (void) newlen;
    int length = snprintf(path, sizeof path, "/proc/sys/%s", name);
    if (length < 0 || (size_t) length >= sizeof path) {
        errno = ENAMETOOLONG;
        return -1;
    }
    for (char *c = path + strlen("/proc/sys/"); *c; c++) {
        if (*c == '.') {
            *c = '/';
        }
    }
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        return -1;
    }
    size_t size = fread(text, 1, sizeof text - 1, file);
    fclose(file);
    if (size > 0 && text[size - 1] == '\n') {
        size--;
    }
    text[size] = '\0';

    if (oldp == NULL) {
        *oldlenp = size + 1;
        return 0;
    }
    /* A 4- or 8-byte buffer takes a whole number as int or long. */
    char *end;
    errno = 0;
    long long number = strtoll(text, &end, 10);
    if ((*oldlenp == 4 || *oldlenp == 8) && size > 0 && *end == '\0' && errno == 0) {
        if (*oldlenp == 4) {
            int value = (int) number;
            memcpy(oldp, &value, 4);
        } else {
            memcpy(oldp, &number, 8);
        }
        return 0;
    }
    if (*oldlenp < size + 1) {
        errno = ENOMEM;
        return -1;
    }
    memcpy(oldp, text, size + 1);
    *oldlenp = size + 1;
    return 0;
}
