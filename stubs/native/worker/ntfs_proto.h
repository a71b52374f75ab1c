/*
 * Stand-in (written for this build, not the product's native code): the wire format between the
 * JNI side of com.torbera.filesystems.fs.ntfs.Ntfs (jni/ntfs.c, in the app process) and the NTFS
 * worker executable libutils.so (worker/ntfs_worker.c), which Ntfs starts and joins over two
 * Unix sockets. The app sends commands on the "cmd" socket; while the worker runs one, it asks the
 * app for device I/O on the "hw" socket, and the app answers through Ntfs' callbacks.
 * The 29 ids that Ntfs hands to both sides are the opcodes: ids[OP_x] is the code of OP_x.
 * Strings travel as UTF-16 (jchar / ntfschar) code units.
 */
#ifndef NTFS_PROTO_H
#define NTFS_PROTO_H

#include <stdint.h>
#include <errno.h>
#include <sys/types.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <stddef.h>
#include <string.h>

enum {
    OP_MOUNT, OP_UNMOUNT, OP_LIST, OP_STAT, OP_OPEN, OP_CLOSE, OP_CREATE_FILE, OP_CREATE_DIR,
    OP_DELETE_FILE, OP_DELETE_DIR, OP_RENAME, OP_READ, OP_WRITE, OP_SET_LENGTH, OP_GET_LABEL,
    OP_SET_LABEL, OP_VOLUME_SIZE, OP_FREE_SPACE, OP_FORMAT, OP_QUIT,
    HW_PREAD, HW_PWRITE, HW_READ, HW_WRITE, HW_SEEK, HW_BLOCK_SIZE, HW_SECTOR_COUNT, HW_CLEAR,
    HW_PRINT_MEMORY,
    OP_COUNT
};

/* A request (cmd: app -> worker, hw: worker -> app), followed by len payload bytes. */
struct ntfs_req { int32_t op; uint32_t len; int64_t a, b, c; };
/* Its answer, followed by len payload bytes. */
struct ntfs_rep { int64_t result; uint32_t len; uint32_t pad; };

/* Reads or writes exactly n bytes; 0 on success, -1 when the peer is gone. */
static inline int ntfs_xfer(int fd, void *buf, size_t n, int write)
{
    char *p = buf;
    while (n > 0) {
        ssize_t r = write ? send(fd, p, n, MSG_NOSIGNAL) : recv(fd, p, n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        p += r;
        n -= r;
    }
    return 0;
}

static inline int ntfs_send_msg(int fd, const void *head, size_t hlen, const void *data, size_t dlen)
{
    if (ntfs_xfer(fd, (void *)head, hlen, 1)) return -1;
    return dlen ? ntfs_xfer(fd, (void *)data, dlen, 1) : 0;
}

/* A name starting with '/' is a socket file, any other one an abstract name. */
static inline socklen_t ntfs_sock_addr(struct sockaddr_un *a, const char *name)
{
    size_t n = strlen(name);
    memset(a, 0, sizeof *a);
    a->sun_family = AF_UNIX;
    if (n > sizeof a->sun_path - 2) n = sizeof a->sun_path - 2;
    memcpy(a->sun_path + (name[0] != '/'), name, n);
    return offsetof(struct sockaddr_un, sun_path) + n + (name[0] != '/');
}

#endif
