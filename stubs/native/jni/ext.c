/*
 * Stand-in for the app's native ext2/3/4 engine: the JNI functions of every `external fun extNative*`
 * of com.torbera.filesystems.fs.ext.Ext, handing on to Debian's libext2fs. All device I/O goes through
 * Ext's static callbacks (readData, writeData, clearSectors, getBlockSize, getSectorCount) by a custom
 * libext2fs io_manager. A file handle is the file's inode number. Formatting runs Debian's mke2fs on a
 * sparse temporary file in java.io.tmpdir (the app's cache dir on Android) and copies the blocks that
 * the new file system uses into the device.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>
#include <ext2fs/ext2fs.h>

extern char **environ;

#define BUF_SIZE (1 << 20)

static JNIEnv *g_env;
static jclass g_cls;
static jmethodID g_read, g_write, g_clear, g_blk_size, g_sec_count;
static jbyteArray g_buf;
static ext2_filsys g_fs;

static void enter(JNIEnv *env, jclass cls) {
    g_env = env;
    if (g_cls) return;
    g_cls = (*env)->NewGlobalRef(env, cls);
    g_read = (*env)->GetStaticMethodID(env, cls, "readData", "(J[BI)I");
    g_write = (*env)->GetStaticMethodID(env, cls, "writeData", "(J[BI)I");
    g_clear = (*env)->GetStaticMethodID(env, cls, "clearSectors", "(JI)I");
    g_blk_size = (*env)->GetStaticMethodID(env, cls, "getBlockSize", "()I");
    g_sec_count = (*env)->GetStaticMethodID(env, cls, "getSectorCount", "()J");
    g_buf = (*env)->NewGlobalRef(env, (*env)->NewByteArray(env, BUF_SIZE));
}

static int failed_call(void) {
    if (!(*g_env)->ExceptionCheck(g_env)) return 0;
    (*g_env)->ExceptionClear(g_env);
    return 1;
}

/* ---- device I/O through Ext's callbacks ---- */

static errcode_t dev_read(long long off, void *data, size_t size) {
    while (size > 0) {
        jint n = size > BUF_SIZE ? BUF_SIZE : (jint) size;
        jint r = (*g_env)->CallStaticIntMethod(g_env, g_cls, g_read, (jlong) off, g_buf, n);
        if (failed_call() || r != n) return EXT2_ET_SHORT_READ;
        (*g_env)->GetByteArrayRegion(g_env, g_buf, 0, n, data);
        data = (char *) data + n; off += n; size -= n;
    }
    return 0;
}

static errcode_t dev_write(long long off, const void *data, size_t size) {
    while (size > 0) {
        jint n = size > BUF_SIZE ? BUF_SIZE : (jint) size;
        (*g_env)->SetByteArrayRegion(g_env, g_buf, 0, n, data);
        jint r = (*g_env)->CallStaticIntMethod(g_env, g_cls, g_write, (jlong) off, g_buf, n);
        if (failed_call() || r != n) return EXT2_ET_SHORT_WRITE;
        data = (const char *) data + n; off += n; size -= n;
    }
    return 0;
}

static struct struct_io_manager jio_manager;

static errcode_t jio_open(const char *name, int flags, io_channel *channel) {
    io_channel io;
    errcode_t err = ext2fs_get_memzero(sizeof(struct struct_io_channel), &io);
    if (err) return err;
    io->magic = EXT2_ET_MAGIC_IO_CHANNEL;
    io->manager = &jio_manager;
    io->block_size = 1024;
    io->refcount = 1;
    ext2fs_get_mem(strlen(name) + 1, &io->name);
    strcpy(io->name, name);
    *channel = io;
    return 0;
}

static errcode_t jio_close(io_channel io) {
    if (--io->refcount > 0) return 0;
    ext2fs_free_mem(&io->name);
    ext2fs_free_mem(&io);
    return 0;
}

static errcode_t jio_set_blksize(io_channel io, int blksize) {
    io->block_size = blksize;
    return 0;
}

static size_t io_bytes(io_channel io, int count) {
    return count < 0 ? (size_t) -count : (size_t) count * io->block_size;
}

static errcode_t jio_read64(io_channel io, unsigned long long block, int count, void *data) {
    return dev_read((long long) block * io->block_size, data, io_bytes(io, count));
}

static errcode_t jio_write64(io_channel io, unsigned long long block, int count, const void *data) {
    return dev_write((long long) block * io->block_size, data, io_bytes(io, count));
}

static errcode_t jio_read(io_channel io, unsigned long block, int count, void *data) {
    return jio_read64(io, block, count, data);
}

static errcode_t jio_write(io_channel io, unsigned long block, int count, const void *data) {
    return jio_write64(io, block, count, data);
}

static errcode_t jio_flush(io_channel io) { return 0; }

static struct struct_io_manager jio_manager = {
    .magic = EXT2_ET_MAGIC_IO_MANAGER,
    .name = "Ext callbacks",
    .open = jio_open,
    .close = jio_close,
    .set_blksize = jio_set_blksize,
    .read_blk = jio_read,
    .write_blk = jio_write,
    .flush = jio_flush,
    .read_blk64 = jio_read64,
    .write_blk64 = jio_write64,
};

/* ---- helpers ---- */

static char *utf8(JNIEnv *env, jstring s) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray b = (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, b);
    char *r = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) r);
    r[n] = 0;
    return r;
}

static jstring jstr(JNIEnv *env, const char *s, int len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray b = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *) s);
    jstring r = (*env)->NewObject(env, cls, ctor, b, (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

/* Writes the bitmaps, the primary superblock and group descriptors, so the device is consistent after
 * each change even if it is pulled before the unmount. */
static void sync_fs(void) {
    g_fs->flags |= EXT2_FLAG_MASTER_SB_ONLY;
    ext2fs_flush(g_fs);
    g_fs->flags &= ~EXT2_FLAG_MASTER_SB_ONLY;
}

static int lookup(const char *path, ext2_ino_t *ino, struct ext2_inode *inode) {
    if (!g_fs || ext2fs_namei(g_fs, EXT2_ROOT_INO, EXT2_ROOT_INO, path, ino)) return -1;
    return inode && ext2fs_read_inode(g_fs, *ino, inode) ? -1 : 0;
}

/* Splits "/a/b/c" into the inode of "/a/b" and the name "c". */
static int split(const char *path, ext2_ino_t *dir, const char **name) {
    const char *slash = strrchr(path, '/');
    if (!g_fs || !slash || !slash[1] || strlen(slash + 1) > EXT2_NAME_LEN) return -1;
    *name = slash + 1;
    if (slash == path) { *dir = EXT2_ROOT_INO; return 0; }
    char *parent = strndup(path, slash - path);
    int r = lookup(parent, dir, NULL);
    free(parent);
    return r;
}

static errcode_t link_entry(ext2_ino_t dir, const char *name, ext2_ino_t ino, int type) {
    errcode_t err = ext2fs_link(g_fs, dir, name, ino, type);
    if (err == EXT2_ET_DIR_NO_SPACE && !(err = ext2fs_expand_dir(g_fs, dir)))
        err = ext2fs_link(g_fs, dir, name, ino, type);
    return err;
}

static void adjust_links(ext2_ino_t ino, int delta) {
    struct ext2_inode inode;
    if (ext2fs_read_inode(g_fs, ino, &inode)) return;
    if (delta > 0 || inode.i_links_count > 1) inode.i_links_count += delta;
    ext2fs_write_inode(g_fs, ino, &inode);
}

/* Frees an inode whose last name is gone: its blocks, its extended-attribute block and the inode. */
static void release_inode(ext2_ino_t ino) {
    struct ext2_inode inode;
    if (ext2fs_read_inode(g_fs, ino, &inode)) return;
    if (ext2fs_inode_has_valid_blocks2(g_fs, &inode))
        ext2fs_punch(g_fs, ino, &inode, NULL, 0, ~0ULL);
    blk64_t ea = ext2fs_file_acl_block(g_fs, &inode);
    if (ea) {
        __u32 count = 0;
        ext2fs_adjust_ea_refcount3(g_fs, ea, NULL, -1, &count, ino);
        if (count == 0) ext2fs_block_alloc_stats2(g_fs, ea, -1);
        ext2fs_file_acl_block_set(g_fs, &inode, 0);
    }
    inode.i_links_count = 0;
    inode.i_dtime = time(NULL);
    ext2fs_write_inode(g_fs, ino, &inode);
    ext2fs_inode_alloc_stats2(g_fs, ino, -1, LINUX_S_ISDIR(inode.i_mode));
}

/* ---- JNI ---- */

#define EXT(name) Java_com_torbera_filesystems_fs_ext_Ext_##name

JNIEXPORT jboolean JNICALL EXT(extNativeInitJni)(JNIEnv *env, jclass cls, jint blockSize, jlong blockCount) {
    enter(env, cls);
    /* A file system left from an earlier device is dropped without writing to the new one. */
    if (g_fs) { ext2fs_free(g_fs); g_fs = NULL; }
    return blockSize > 0 && blockCount > 0;
}

JNIEXPORT jboolean JNICALL EXT(extNativeMount)(JNIEnv *env, jclass cls) {
    enter(env, cls);
    if (g_fs) { ext2fs_free(g_fs); g_fs = NULL; }
    ext2_filsys fs;
    if (ext2fs_open2("ext", NULL, EXT2_FLAG_RW | EXT2_FLAG_64BITS, 0, 0, &jio_manager, &fs)) return JNI_FALSE;
    if (ext2fs_read_bitmaps(fs)) { ext2fs_free(fs); return JNI_FALSE; }
    g_fs = fs;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EXT(extNativeUmount)(JNIEnv *env, jclass cls) {
    enter(env, cls);
    if (!g_fs) return JNI_TRUE;
    errcode_t err = ext2fs_close_free(&g_fs);
    return err == 0;
}

JNIEXPORT jboolean JNICALL EXT(extNativeIsExist)(JNIEnv *env, jclass cls, jstring jpath, jboolean isDir) {
    enter(env, cls);
    char *path = utf8(env, jpath);
    ext2_ino_t ino;
    struct ext2_inode inode;
    int ok = lookup(path, &ino, &inode) == 0 && (LINUX_S_ISDIR(inode.i_mode) != 0) == (isDir != 0);
    free(path);
    return ok;
}

JNIEXPORT jlong JNICALL EXT(extNativeOpenFile)(JNIEnv *env, jclass cls, jstring jpath) {
    enter(env, cls);
    char *path = utf8(env, jpath);
    ext2_ino_t ino;
    struct ext2_inode inode;
    int ok = lookup(path, &ino, &inode) == 0 && LINUX_S_ISREG(inode.i_mode);
    free(path);
    return ok ? ino : 0;
}

JNIEXPORT jboolean JNICALL EXT(extNativeCloseFile)(JNIEnv *env, jclass cls, jstring jpath, jlong handle) {
    enter(env, cls);
    if (g_fs) sync_fs();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL EXT(extNativeClearFileReference)(JNIEnv *env, jclass cls, jlong handle) {
    /* A handle is an inode number: there is no native state to drop. */
}

struct list_ctx { JNIEnv *env; jobject files; jmethodID add, ctor; jclass file_cls; int count; };

static int list_entry(struct ext2_dir_entry *d, int offset, int blocksize, char *buf, void *priv) {
    struct list_ctx *c = priv;
    int len = ext2fs_dirent_name_len(d);
    if ((len == 1 && d->name[0] == '.') || (len == 2 && d->name[0] == '.' && d->name[1] == '.')) return 0;
    struct ext2_inode inode;
    if (ext2fs_read_inode(g_fs, d->inode, &inode)) return 0;
    JNIEnv *env = c->env;
    jstring name = jstr(env, d->name, len);
    jobject file = (*env)->NewObject(env, c->file_cls, c->ctor, name, (jboolean) (LINUX_S_ISDIR(inode.i_mode) != 0),
                                     (jlong) EXT2_I_SIZE(&inode), (jlong) inode.i_mtime * 1000);
    (*env)->CallBooleanMethod(env, c->files, c->add, file);
    (*env)->DeleteLocalRef(env, file);
    (*env)->DeleteLocalRef(env, name);
    c->count++;
    return 0;
}

JNIEXPORT jint JNICALL EXT(extNativeListDir)(JNIEnv *env, jclass cls, jobject files, jstring jdir) {
    enter(env, cls);
    char *path = utf8(env, jdir);
    ext2_ino_t ino;
    struct ext2_inode inode;
    int r = lookup(path, &ino, &inode);
    free(path);
    if (r || !LINUX_S_ISDIR(inode.i_mode)) return -1;
    struct list_ctx c = { env, files };
    jclass list = (*env)->FindClass(env, "java/util/List");
    c.add = (*env)->GetMethodID(env, list, "add", "(Ljava/lang/Object;)Z");
    c.file_cls = (*env)->FindClass(env, "com/torbera/filesystems/fs/ext/ExtFile");
    c.ctor = (*env)->GetMethodID(env, c.file_cls, "<init>", "(Ljava/lang/String;ZJJ)V");
    if (ext2fs_dir_iterate(g_fs, ino, 0, NULL, list_entry, &c)) return -1;
    return c.count;
}

JNIEXPORT jint JNICALL EXT(extNativeGetFileStat)(JNIEnv *env, jclass cls, jlongArray dest, jstring jpath) {
    enter(env, cls);
    char *path = utf8(env, jpath);
    ext2_ino_t ino;
    struct ext2_inode inode;
    int r = lookup(path, &ino, &inode);
    free(path);
    if (r) return -1;
    jlong st[2] = { EXT2_I_SIZE(&inode), (jlong) inode.i_mtime * 1000 };
    (*env)->SetLongArrayRegion(env, dest, 0, 2, st);
    return 0;
}

JNIEXPORT jint JNICALL EXT(extNativeReadFromFile)(JNIEnv *env, jclass cls, jbyteArray dest, jstring jpath,
                                                   jlong offset, jint length, jlong handle) {
    enter(env, cls);
    ext2_file_t f;
    if (!g_fs || handle <= 0 || ext2fs_file_open(g_fs, (ext2_ino_t) handle, 0, &f)) return -1;
    jsize n = (*env)->GetArrayLength(env, dest);
    if (length < n) n = length;
    char *buf = malloc(n > 0 ? n : 1);
    unsigned int got = 0;
    errcode_t err = ext2fs_file_llseek(f, offset, EXT2_SEEK_SET, NULL);
    if (!err) err = ext2fs_file_read(f, buf, n, &got);
    ext2fs_file_close(f);
    if (!err) (*env)->SetByteArrayRegion(env, dest, 0, got, (jbyte *) buf);
    free(buf);
    return err ? -1 : (jint) got;
}

JNIEXPORT jint JNICALL EXT(extNativeWriteToFile)(JNIEnv *env, jclass cls, jbyteArray src, jstring jpath,
                                                  jlong offset, jint length, jlong handle) {
    enter(env, cls);
    ext2_file_t f;
    if (!g_fs || handle <= 0 || ext2fs_file_open(g_fs, (ext2_ino_t) handle, EXT2_FILE_WRITE, &f)) return -1;
    jsize n = (*env)->GetArrayLength(env, src);
    if (length < n) n = length;
    char *buf = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, src, 0, n, (jbyte *) buf);
    unsigned int put = 0;
    errcode_t err = ext2fs_file_llseek(f, offset, EXT2_SEEK_SET, NULL);
    if (!err) err = ext2fs_file_write(f, buf, n, &put);
    /* The modification time is written at most once a second. */
    struct ext2_inode *inode = ext2fs_file_get_inode(f);
    __u32 now = time(NULL);
    if (!err && inode->i_mtime != now) {
        inode->i_mtime = inode->i_ctime = now;
        ext2fs_write_inode(g_fs, (ext2_ino_t) handle, inode);
    }
    if (ext2fs_file_close(f)) err = 1;
    free(buf);
    return err ? -1 : (jint) put;
}

static int set_size(ext2_ino_t ino, long long size) {
    ext2_file_t f;
    if (ext2fs_file_open(g_fs, ino, EXT2_FILE_WRITE, &f)) return -1;
    errcode_t err = ext2fs_file_set_size2(f, size);
    if (ext2fs_file_close(f)) err = 1;
    sync_fs();
    return err ? -1 : 0;
}

JNIEXPORT jboolean JNICALL EXT(extNativeSetFileSize)(JNIEnv *env, jclass cls, jlong handle, jlong size) {
    enter(env, cls);
    return g_fs && handle > 0 && set_size((ext2_ino_t) handle, size) == 0;
}

/* Creates the file, or empties an existing one, and gives it the size; returns its handle. */
JNIEXPORT jlong JNICALL EXT(extNativeCreateFile)(JNIEnv *env, jclass cls, jstring jpath, jlong size) {
    enter(env, cls);
    char *path = utf8(env, jpath);
    ext2_ino_t dir, ino = 0;
    const char *name;
    struct ext2_inode inode;
    if (split(path, &dir, &name)) goto out;
    if (!ext2fs_lookup(g_fs, dir, name, strlen(name), NULL, &ino)) {
        if (ext2fs_read_inode(g_fs, ino, &inode) || !LINUX_S_ISREG(inode.i_mode) || set_size(ino, 0)) ino = 0;
    } else if (!ext2fs_new_inode(g_fs, dir, LINUX_S_IFREG | 0644, NULL, &ino)) {
        if (link_entry(dir, name, ino, EXT2_FT_REG_FILE)) { ino = 0; goto out; }
        ext2fs_inode_alloc_stats2(g_fs, ino, +1, 0);
        memset(&inode, 0, sizeof(inode));
        inode.i_mode = LINUX_S_IFREG | 0644;
        inode.i_links_count = 1;
        inode.i_atime = inode.i_ctime = inode.i_mtime = time(NULL);
        if (ext2fs_has_feature_extents(g_fs->super)) {
            ext2_extent_handle_t h;
            if (!ext2fs_extent_open2(g_fs, ino, &inode, &h)) ext2fs_extent_free(h);
        }
        if (ext2fs_write_new_inode(g_fs, ino, &inode)) ino = 0;
    } else {
        ino = 0;
    }
    if (ino && set_size(ino, size)) ino = 0;
out:
    free(path);
    return ino;
}

JNIEXPORT jboolean JNICALL EXT(extNativeCreateDir)(JNIEnv *env, jclass cls, jstring jpath) {
    enter(env, cls);
    char *path = utf8(env, jpath);
    ext2_ino_t dir, ino;
    const char *name;
    struct ext2_inode inode;
    int ok = 0;
    if (!split(path, &dir, &name)) {
        errcode_t err = ext2fs_mkdir(g_fs, dir, 0, name);
        if (err == EXT2_ET_DIR_NO_SPACE && !ext2fs_expand_dir(g_fs, dir)) err = ext2fs_mkdir(g_fs, dir, 0, name);
        /* An existing directory counts as created. */
        ok = !err || (err == EXT2_ET_DIR_EXISTS && !lookup(path, &ino, &inode) && LINUX_S_ISDIR(inode.i_mode));
        sync_fs();
    }
    free(path);
    return ok;
}

JNIEXPORT jboolean JNICALL EXT(extNativeDeleteFile)(JNIEnv *env, jclass cls, jstring jpath) {
    enter(env, cls);
    char *path = utf8(env, jpath);
    ext2_ino_t dir, ino;
    const char *name;
    struct ext2_inode inode;
    int ok = !split(path, &dir, &name) && !ext2fs_lookup(g_fs, dir, name, strlen(name), NULL, &ino)
             && !ext2fs_read_inode(g_fs, ino, &inode) && !LINUX_S_ISDIR(inode.i_mode)
             && !ext2fs_unlink(g_fs, dir, name, ino, 0);
    if (ok) {
        if (inode.i_links_count > 1) adjust_links(ino, -1); else release_inode(ino);
        sync_fs();
    }
    free(path);
    return ok;
}

static int count_entry(struct ext2_dir_entry *d, int offset, int blocksize, char *buf, void *priv) {
    int len = ext2fs_dirent_name_len(d);
    if (!((len == 1 && d->name[0] == '.') || (len == 2 && d->name[0] == '.' && d->name[1] == '.')))
        ++*(int *) priv;
    return 0;
}

/* Deletes an empty directory. */
JNIEXPORT jboolean JNICALL EXT(extNativeDeleteDir)(JNIEnv *env, jclass cls, jstring jpath) {
    enter(env, cls);
    char *path = utf8(env, jpath);
    ext2_ino_t dir, ino;
    const char *name;
    struct ext2_inode inode;
    int entries = 0;
    int ok = !split(path, &dir, &name) && !ext2fs_lookup(g_fs, dir, name, strlen(name), NULL, &ino)
             && !ext2fs_read_inode(g_fs, ino, &inode) && LINUX_S_ISDIR(inode.i_mode)
             && !ext2fs_dir_iterate(g_fs, ino, 0, NULL, count_entry, &entries) && entries == 0
             && !ext2fs_unlink(g_fs, dir, name, ino, 0);
    if (ok) {
        release_inode(ino);
        adjust_links(dir, -1);
        sync_fs();
    }
    free(path);
    return ok;
}

static int file_type(__u16 mode) {
    if (LINUX_S_ISDIR(mode)) return EXT2_FT_DIR;
    if (LINUX_S_ISLNK(mode)) return EXT2_FT_SYMLINK;
    if (LINUX_S_ISCHR(mode)) return EXT2_FT_CHRDEV;
    if (LINUX_S_ISBLK(mode)) return EXT2_FT_BLKDEV;
    if (LINUX_S_ISFIFO(mode)) return EXT2_FT_FIFO;
    if (LINUX_S_ISSOCK(mode)) return EXT2_FT_SOCK;
    return EXT2_FT_REG_FILE;
}

static int set_dotdot(struct ext2_dir_entry *d, int offset, int blocksize, char *buf, void *priv) {
    if (ext2fs_dirent_name_len(d) != 2 || d->name[0] != '.' || d->name[1] != '.') return 0;
    d->inode = *(ext2_ino_t *) priv;
    return DIRENT_CHANGED | DIRENT_ABORT;
}

/* Moves an entry to a new full path; the target must not exist. */
JNIEXPORT jboolean JNICALL EXT(extNativeRename)(JNIEnv *env, jclass cls, jstring joldPath, jstring jnewPath) {
    enter(env, cls);
    char *from = utf8(env, joldPath), *to = utf8(env, jnewPath);
    ext2_ino_t odir, ndir, ino, other;
    const char *oname, *nname;
    struct ext2_inode inode;
    int ok = 0;
    if (!strcmp(from, to)) { ok = 1; goto out; }
    if (split(from, &odir, &oname) || split(to, &ndir, &nname)
        || ext2fs_lookup(g_fs, odir, oname, strlen(oname), NULL, &ino) || ext2fs_read_inode(g_fs, ino, &inode)
        || !ext2fs_lookup(g_fs, ndir, nname, strlen(nname), NULL, &other))
        goto out;
    int isdir = LINUX_S_ISDIR(inode.i_mode);
    /* A directory cannot move into itself or below itself. */
    for (ext2_ino_t up = ndir; isdir && up != EXT2_ROOT_INO; ) {
        if (up == ino || ext2fs_lookup(g_fs, up, "..", 2, NULL, &up)) goto out;
    }
    if (link_entry(ndir, nname, ino, file_type(inode.i_mode))) goto out;
    ext2fs_unlink(g_fs, odir, oname, ino, 0);
    if (isdir && odir != ndir) {
        ext2fs_dir_iterate(g_fs, ino, 0, NULL, set_dotdot, &ndir);
        adjust_links(odir, -1);
        adjust_links(ndir, +1);
    }
    sync_fs();
    ok = 1;
out:
    free(from);
    free(to);
    return ok;
}

JNIEXPORT jlong JNICALL EXT(extNativeVolumeSize)(JNIEnv *env, jclass cls) {
    enter(env, cls);
    return g_fs ? (jlong) ext2fs_blocks_count(g_fs->super) * g_fs->blocksize : 0;
}

JNIEXPORT jlong JNICALL EXT(extNativeAvailableSpace)(JNIEnv *env, jclass cls) {
    enter(env, cls);
    return g_fs ? (jlong) ext2fs_free_blocks_count(g_fs->super) * g_fs->blocksize : 0;
}

JNIEXPORT jboolean JNICALL EXT(extNativeSetVolumeName)(JNIEnv *env, jclass cls, jstring jname) {
    enter(env, cls);
    if (!g_fs) return JNI_FALSE;
    char *name = utf8(env, jname);
    memset(g_fs->super->s_volume_name, 0, sizeof(g_fs->super->s_volume_name));
    strncpy((char *) g_fs->super->s_volume_name, name, sizeof(g_fs->super->s_volume_name));
    free(name);
    ext2fs_mark_super_dirty(g_fs);
    sync_fs();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL EXT(extNativeGetVolumeName)(JNIEnv *env, jclass cls, jbyteArray result) {
    enter(env, cls);
    if (!g_fs) return -1;
    const char *label = (const char *) g_fs->super->s_volume_name;
    jint n = strnlen(label, sizeof(g_fs->super->s_volume_name));
    if (n > (*env)->GetArrayLength(env, result)) n = (*env)->GetArrayLength(env, result);
    (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) label);
    return n;
}

/* Copies bytes [off, end) of the image file into the device; runs of zeros go through clearSectors
 * (first sector, sector count). */
static int copy_range(int fd, long long off, long long end, int sector, char *buf) {
    static char zeros[BUF_SIZE];
    while (off < end) {
        size_t n = end - off > BUF_SIZE ? BUF_SIZE : end - off;
        if (pread(fd, buf, n, off) != (ssize_t) n) return -1;
        if (!memcmp(buf, zeros, n) && n % sector == 0 && off % sector == 0) {
            jint r = (*g_env)->CallStaticIntMethod(g_env, g_cls, g_clear, (jlong) (off / sector), (jint) (n / sector));
            if (failed_call() || r < 0) return -1;
        } else if (dev_write(off, buf, n)) {
            return -1;
        }
        off += n;
    }
    return 0;
}

/* Writes the blocks in use of the image's file system into the device. */
static int copy_image(const char *image, int fd, int sector) {
    ext2_filsys fs;
    if (ext2fs_open2(image, NULL, EXT2_FLAG_64BITS, 0, 0, unix_io_manager, &fs)) return -1;
    int r = ext2fs_read_block_bitmap(fs);
    char *buf = malloc(BUF_SIZE);
    long long bs = fs->blocksize;
    blk64_t total = ext2fs_blocks_count(fs->super), first = fs->super->s_first_data_block;
    if (!r && first) r = copy_range(fd, 0, first * bs, sector, buf);
    for (blk64_t b = first; !r && b < total; ) {
        if (!ext2fs_test_block_bitmap2(fs->block_map, b)) { b++; continue; }
        blk64_t e = b;
        while (e < total && ext2fs_test_block_bitmap2(fs->block_map, e)) e++;
        r = copy_range(fd, b * bs, e * bs, sector, buf);
        b = e;
    }
    free(buf);
    ext2fs_free(fs);
    return r;
}

static char *tmp_dir(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring dir = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "java.io.tmpdir"));
    return dir ? utf8(env, dir) : strdup("/tmp");
}

JNIEXPORT jboolean JNICALL EXT(extNativeFormat)(JNIEnv *env, jclass cls, jstring jlabel, jint type, jint inodeSize) {
    enter(env, cls);
    if (g_fs) { ext2fs_free(g_fs); g_fs = NULL; }
    static const char *types[] = { "ext2", "ext3", "ext4" };
    jint sector = (*env)->CallStaticIntMethod(env, cls, g_blk_size);
    jlong sectors = (*env)->CallStaticLongMethod(env, cls, g_sec_count);
    if (failed_call() || type < 0 || type > 2 || sector <= 0 || sectors <= 0) return JNI_FALSE;
    char *dir = tmp_dir(env), *label = utf8(env, jlabel), image[4096], isize[16];
    snprintf(image, sizeof(image), "%s/ext-format-XXXXXX", dir);
    snprintf(isize, sizeof(isize), "%d", inodeSize);
    int ok = 0, fd = mkstemp(image);
    if (fd < 0) goto out;
    if (ftruncate(fd, (off_t) sector * sectors) == 0) {
        const char *exe = access("/usr/sbin/mke2fs", X_OK) == 0 ? "/usr/sbin/mke2fs" : "/sbin/mke2fs";
        char *argv[12] = { (char *) exe, "-F", "-q", "-t", (char *) types[type], "-L", label };
        int a = 7;
        if (inodeSize >= 128) { argv[a++] = "-I"; argv[a++] = isize; }
        argv[a++] = image;
        posix_spawn_file_actions_t fa;
        posix_spawn_file_actions_init(&fa);
        posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
        posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
        pid_t pid;
        int status;
        if (posix_spawn(&pid, exe, &fa, NULL, argv, environ) == 0 && waitpid(pid, &status, 0) == pid
            && WIFEXITED(status) && WEXITSTATUS(status) == 0)
            ok = copy_image(image, fd, sector) == 0;
        posix_spawn_file_actions_destroy(&fa);
    }
    close(fd);
    unlink(image);
out:
    free(dir);
    free(label);
    return ok;
}
