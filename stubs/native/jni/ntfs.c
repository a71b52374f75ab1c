/*
 * Stand-in (written for this build, not the product's native code): the JNI functions of
 * com.torbera.filesystems.fs.ntfs.Ntfs, the app's end of the NTFS worker (../worker/). initServer,
 * acceptConnection and closeFd make the two sockets that the worker joins; ntfsNativeInitJni takes
 * the joined pair and the 29 ids (the protocol's opcodes, see ../worker/ntfs_proto.h). Each
 * ntfsNative* call then sends one command to the worker and, until its answer comes, serves the
 * worker's device requests through Ntfs' static callbacks (pread, pwrite, read, write, seek,
 * getBlockSize, getSectorCount, clearSectors, printMemory). Ntfs' native methods are synchronized,
 * so one call runs at a time. killServers lets the worker unmount and end.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <poll.h>
#include <stdlib.h>
#include <unistd.h>
#include "../worker/ntfs_proto.h"

#define NTFS_FN(name) JNICALL Java_com_torbera_filesystems_fs_ntfs_Ntfs_##name

static int cmd_fd = -1, hw_fd = -1;
static jint ids[OP_COUNT];

static void close_link(void)
{
    if (cmd_fd >= 0) close(cmd_fd);
    if (hw_fd >= 0) close(hw_fd);
    cmd_fd = hw_fd = -1;
}

static jmethodID callback(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    return (*env)->GetStaticMethodID(env, cls, name, sig);
}

/* Answers one device request of the worker through Ntfs' callbacks. */
static int serve_device(JNIEnv *env, jclass cls)
{
    struct ntfs_req q;
    if (ntfs_xfer(hw_fd, &q, sizeof q, 0)) return -1;
    char *in = malloc(q.len + 1);
    if (q.len && ntfs_xfer(hw_fd, in, q.len, 0)) { free(in); return -1; }
    in[q.len] = 0;
    int op = 0;
    while (op < OP_COUNT && ids[op] != q.op) op++;
    jbyteArray arr = NULL;
    jlong r = -1;
    uint32_t out = 0;
    if (op == HW_PWRITE || op == HW_WRITE) {
        arr = (*env)->NewByteArray(env, q.len);
        (*env)->SetByteArrayRegion(env, arr, 0, q.len, (jbyte *)in);
    } else if (op == HW_PREAD || op == HW_READ) {
        arr = (*env)->NewByteArray(env, (jsize)q.b);
    }
    static const char *names[] = { "pread", "pwrite", "read", "write", "seek", "getBlockSize",
        "getSectorCount", "clearSectors", "printMemory" };
    static const char *sigs[] = { "(J[BI)I", "(J[BI)I", "([BI)I", "([BI)I", "(JI)J", "()I", "()J", "(JI)I",
        "(Ljava/lang/String;)V" };
    jmethodID m = op >= HW_PREAD && op < OP_COUNT ? callback(env, cls, names[op - HW_PREAD], sigs[op - HW_PREAD]) : NULL;
    if (m) switch (op) {
    case HW_PREAD: r = (*env)->CallStaticIntMethod(env, cls, m, q.a, arr, (jint)q.b); break;
    case HW_READ: r = (*env)->CallStaticIntMethod(env, cls, m, arr, (jint)q.b); break;
    case HW_PWRITE: r = (*env)->CallStaticIntMethod(env, cls, m, q.a, arr, (jint)q.len); break;
    case HW_WRITE: r = (*env)->CallStaticIntMethod(env, cls, m, arr, (jint)q.len); break;
    case HW_SEEK: r = (*env)->CallStaticLongMethod(env, cls, m, q.a, (jint)q.b); break;
    case HW_BLOCK_SIZE: r = (*env)->CallStaticIntMethod(env, cls, m); break;
    case HW_SECTOR_COUNT: r = (*env)->CallStaticLongMethod(env, cls, m); break;
    case HW_CLEAR: r = (*env)->CallStaticIntMethod(env, cls, m, q.a, (jint)q.b); break;
    case HW_PRINT_MEMORY: {
        jstring s = (*env)->NewStringUTF(env, in);
        (*env)->CallStaticVoidMethod(env, cls, m, s);
        (*env)->DeleteLocalRef(env, s);
        r = 0;
        break;
    }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        r = -1;
    }
    if ((op == HW_PREAD || op == HW_READ) && r > 0) {
        out = r;
        in = realloc(in, out);
        (*env)->GetByteArrayRegion(env, arr, 0, out, (jbyte *)in);
    }
    if (arr) (*env)->DeleteLocalRef(env, arr);
    struct ntfs_rep rep = { r, out, 0 };
    int err = ntfs_send_msg(hw_fd, &rep, sizeof rep, in, out);
    free(in);
    return err;
}

/* One command to the worker; its answer's payload goes to *data (free it). -1 when the worker is gone. */
static jlong call(JNIEnv *env, jclass cls, int op, jlong a, jlong b, jlong c, const void *payload,
        uint32_t len, char **data, uint32_t *dlen)
{
    struct ntfs_req q = { ids[op], len, a, b, c };
    struct ntfs_rep rep;
    if (data) *data = NULL;
    if (cmd_fd < 0 || ntfs_send_msg(cmd_fd, &q, sizeof q, payload, len)) goto gone;
    for (;;) {
        struct pollfd p[2] = { { cmd_fd, POLLIN, 0 }, { hw_fd, POLLIN, 0 } };
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            goto gone;
        }
        if (p[1].revents) {
            if (serve_device(env, cls)) goto gone;
            continue;
        }
        if (ntfs_xfer(cmd_fd, &rep, sizeof rep, 0)) goto gone;
        char *d = malloc(rep.len + 1);
        if (rep.len && ntfs_xfer(cmd_fd, d, rep.len, 0)) { free(d); goto gone; }
        if (data) { *data = d; *dlen = rep.len; } else free(d);
        return rep.result;
    }
gone:
    close_link();
    return -1;
}

/* A command whose payload is one or two strings in UTF-16; c is the first one's length. */
static jlong call_str(JNIEnv *env, jclass cls, int op, jlong a, jlong b, jstring s, jstring s2,
        char **data, uint32_t *dlen)
{
    jsize n = (*env)->GetStringLength(env, s), n2 = s2 ? (*env)->GetStringLength(env, s2) : 0;
    jchar *u = malloc((n + n2 + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, s, 0, n, u);
    if (s2) (*env)->GetStringRegion(env, s2, 0, n2, u + n);
    jlong r = call(env, cls, op, a, b, n, u, (n + n2) * sizeof(jchar), data, dlen);
    free(u);
    return r;
}

JNIEXPORT jint NTFS_FN(initServer)(JNIEnv *env, jclass cls, jstring name)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    struct sockaddr_un a;
    socklen_t len = ntfs_sock_addr(&a, n);
    if (n[0] == '/') unlink(n);
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && (bind(fd, (struct sockaddr *)&a, len) || listen(fd, 1))) {
        close(fd);
        fd = -1;
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    return fd;
}

/* Waits up to 5 s, as long as Ntfs waits for the worker to join. */
JNIEXPORT jint NTFS_FN(acceptConnection)(JNIEnv *env, jclass cls, jint fd)
{
    struct pollfd p = { fd, POLLIN, 0 };
    return poll(&p, 1, 5000) == 1 && (p.revents & POLLIN) ? accept4(fd, NULL, NULL, SOCK_CLOEXEC) : -1;
}

JNIEXPORT jint NTFS_FN(closeFd)(JNIEnv *env, jclass cls, jint fd)
{
    if (fd < 0) return -1;
    if (fd == cmd_fd) cmd_fd = -1;
    if (fd == hw_fd) hw_fd = -1;
    shutdown(fd, SHUT_RDWR);
    return close(fd);
}

JNIEXPORT void NTFS_FN(killServers)(JNIEnv *env, jclass cls)
{
    if (cmd_fd >= 0) call(env, cls, OP_QUIT, 0, 0, 0, NULL, 0, NULL, NULL);
    close_link();
}

/* blockSize and sectors reach the worker through getBlockSize / getSectorCount when it asks. */
JNIEXPORT jboolean NTFS_FN(ntfsNativeInitJni)(JNIEnv *env, jclass cls, jint fd1, jint fd2, jint blockSize,
        jlong sectors, jintArray idArray)
{
    if ((*env)->GetArrayLength(env, idArray) != OP_COUNT) return JNI_FALSE;
    if (cmd_fd != fd1 && cmd_fd != fd2 && hw_fd != fd1 && hw_fd != fd2) close_link();
    cmd_fd = fd1;
    hw_fd = fd2;
    (*env)->GetIntArrayRegion(env, idArray, 0, OP_COUNT, ids);
    return call(env, cls, OP_UNMOUNT, 0, 0, 0, NULL, 0, NULL, NULL) == 1;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeMount)(JNIEnv *env, jclass cls)
{
    return call(env, cls, OP_MOUNT, 0, 0, 0, NULL, 0, NULL, NULL) == 1;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeUnmount)(JNIEnv *env, jclass cls)
{
    return call(env, cls, OP_UNMOUNT, 0, 0, 0, NULL, 0, NULL, NULL) == 1;
}

JNIEXPORT jint NTFS_FN(ntfsNativeListDir)(JNIEnv *env, jclass cls, jobject list, jstring path)
{
    char *d;
    uint32_t len;
    jlong n = call_str(env, cls, OP_LIST, 0, 0, path, NULL, &d, &len);
    if (n < 0) {
        free(d);
        return -1;
    }
    jclass fileClass = (*env)->FindClass(env, "com/torbera/filesystems/fs/ntfs/NtfsFile");
    jmethodID init = (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;ZJJ)V");
    jclass listClass = (*env)->GetObjectClass(env, list);
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    if (!init || !add) len = 0;
    for (uint32_t pos = 0; pos + 32 <= len; ) {
        int64_t h[4];
        memcpy(h, d + pos, sizeof h);
        pos += sizeof h;
        jstring name = (*env)->NewString(env, (jchar *)(d + pos), (jsize)h[3]);
        pos += h[3] * sizeof(jchar);
        jobject file = (*env)->NewObject(env, fileClass, init, name, (jboolean)(h[2] != 0), (jlong)h[0], (jlong)h[1]);
        (*env)->CallBooleanMethod(env, list, add, file);
        (*env)->DeleteLocalRef(env, file);
        (*env)->DeleteLocalRef(env, name);
    }
    free(d);
    return (jint)n;
}

JNIEXPORT jint NTFS_FN(ntfsNativeGetFileStat)(JNIEnv *env, jclass cls, jlongArray dest, jstring path)
{
    char *d;
    uint32_t len;
    jlong r = call_str(env, cls, OP_STAT, 0, 0, path, NULL, &d, &len);
    if (r == 0 && len == 3 * sizeof(jlong)) (*env)->SetLongArrayRegion(env, dest, 0, 3, (jlong *)d);
    free(d);
    return r == 0 ? 0 : -1;
}

JNIEXPORT jlong NTFS_FN(ntfsNativeOpenFile)(JNIEnv *env, jclass cls, jstring path)
{
    jlong r = call_str(env, cls, OP_OPEN, 0, 0, path, NULL, NULL, NULL);
    return r > 0 ? r : 0;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeCloseFile)(JNIEnv *env, jclass cls, jstring path, jlong ref)
{
    return call(env, cls, OP_CLOSE, ref, 0, 0, NULL, 0, NULL, NULL) == 1;
}

JNIEXPORT void NTFS_FN(ntfsNativeClearFileReference)(JNIEnv *env, jclass cls, jlong ref)
{
    call(env, cls, OP_CLOSE, ref, 0, 0, NULL, 0, NULL, NULL);
}

JNIEXPORT jlong NTFS_FN(ntfsNativeCreateFile)(JNIEnv *env, jclass cls, jstring path, jlong size)
{
    jlong r = call_str(env, cls, OP_CREATE_FILE, 0, size, path, NULL, NULL, NULL);
    return r > 0 ? r : 0;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeCreateDir)(JNIEnv *env, jclass cls, jstring path)
{
    return call_str(env, cls, OP_CREATE_DIR, 0, 0, path, NULL, NULL, NULL) == 1;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeDeleteFile)(JNIEnv *env, jclass cls, jstring path)
{
    return call_str(env, cls, OP_DELETE_FILE, 0, 0, path, NULL, NULL, NULL) == 1;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeDeleteDir)(JNIEnv *env, jclass cls, jstring path)
{
    return call_str(env, cls, OP_DELETE_DIR, 0, 0, path, NULL, NULL, NULL) == 1;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeRename)(JNIEnv *env, jclass cls, jstring from, jstring to)
{
    return call_str(env, cls, OP_RENAME, 0, 0, from, to, NULL, NULL) == 1;
}

JNIEXPORT jint NTFS_FN(ntfsNativeReadFromFile)(JNIEnv *env, jclass cls, jbyteArray data, jstring path,
        jlong offset, jint length, jlong ref)
{
    char *d;
    uint32_t len;
    jsize max = (*env)->GetArrayLength(env, data);
    jlong r = call(env, cls, OP_READ, ref, offset, length < max ? length : max, NULL, 0, &d, &len);
    if (r > 0) (*env)->SetByteArrayRegion(env, data, 0, len, (jbyte *)d);
    free(d);
    return (jint)r;
}

JNIEXPORT jint NTFS_FN(ntfsNativeWriteToFile)(JNIEnv *env, jclass cls, jbyteArray data, jstring path,
        jlong offset, jint length, jlong ref)
{
    jsize max = (*env)->GetArrayLength(env, data), n = length < max ? length : max;
    jbyte *buf = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, data, 0, n, buf);
    jlong r = call(env, cls, OP_WRITE, ref, offset, 0, buf, n, NULL, NULL);
    free(buf);
    return (jint)r;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeSetFileLength)(JNIEnv *env, jclass cls, jlong ref, jstring path, jlong size)
{
    return call(env, cls, OP_SET_LENGTH, ref, size, 0, NULL, 0, NULL, NULL) == 1;
}

JNIEXPORT jint NTFS_FN(ntfsNativeGetVolumeName)(JNIEnv *env, jclass cls, jbyteArray name)
{
    char *d;
    uint32_t len;
    jsize max = (*env)->GetArrayLength(env, name);
    jlong r = call(env, cls, OP_GET_LABEL, 0, 0, 0, NULL, 0, &d, &len);
    if (r >= 0) {
        r = len < (uint32_t)max ? len : max;
        (*env)->SetByteArrayRegion(env, name, 0, (jsize)r, (jbyte *)d);
    }
    free(d);
    return (jint)r;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeSetVolumeName)(JNIEnv *env, jclass cls, jstring name)
{
    return call_str(env, cls, OP_SET_LABEL, 0, 0, name, NULL, NULL, NULL) == 1;
}

JNIEXPORT jlong NTFS_FN(ntfsNativeVolumeSize)(JNIEnv *env, jclass cls)
{
    jlong r = call(env, cls, OP_VOLUME_SIZE, 0, 0, 0, NULL, 0, NULL, NULL);
    return r > 0 ? r : 0;
}

JNIEXPORT jlong NTFS_FN(ntfsNativeAvailableSpace)(JNIEnv *env, jclass cls)
{
    jlong r = call(env, cls, OP_FREE_SPACE, 0, 0, 0, NULL, 0, NULL, NULL);
    return r > 0 ? r : 0;
}

JNIEXPORT jboolean NTFS_FN(ntfsNativeFormat)(JNIEnv *env, jclass cls, jstring name, jint blockSize,
        jboolean usePartitionTable)
{
    return call_str(env, cls, OP_FORMAT, blockSize, usePartitionTable, name, NULL, NULL, NULL) == 1;
}

/* Growing a volume is not in this stand-in (libntfs-3g has no resize call; nothing calls expand). */
JNIEXPORT jboolean NTFS_FN(ntfsNativeExpand)(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}
