/*
 * Stand-in (written for this build, not the product's native code): the NTFS worker executable
 * that com.torbera.filesystems.fs.ntfs.Ntfs starts as <nativeLibraryDir>/libutils.so with the
 * arguments "<cmd socket> <hw socket> <29 ids>". It runs Debian's libntfs-3g on a device whose
 * sectors stay in the app: every device access goes over the hw socket to Ntfs' callbacks (see
 * ntfs_proto.h). A format runs Debian's mkntfs on a sparse temporary file and copies what mkntfs
 * wrote into the device. Socket names starting with '/' are paths, the others abstract names.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <sys/wait.h>
#include <unistd.h>
#include <ntfs-3g/types.h>
#include <ntfs-3g/attrib.h>
#include <ntfs-3g/device.h>
#include <ntfs-3g/dir.h>
#include <ntfs-3g/inode.h>
#include <ntfs-3g/ntfstime.h>
#include <ntfs-3g/unistr.h>
#include <ntfs-3g/volume.h>
#include "ntfs_proto.h"

#define CHUNK (4 << 20)

static int cmd_fd = -1, hw_fd = -1;
static int32_t ids[OP_COUNT];
static ntfs_volume *vol;

/* An open file or directory: what the app holds as a file reference. */
struct handle { int64_t id; ntfs_inode *ni; ntfs_attr *na; struct handle *next; };
static struct handle *handles;
static int64_t last_id;

struct out { char *data; uint32_t len, cap; };

static void put(struct out *o, const void *p, uint32_t n)
{
    if (o->len + n > o->cap) {
        o->cap = (o->len + n) * 2;
        o->data = realloc(o->data, o->cap);
    }
    memcpy(o->data + o->len, p, n);
    o->len += n;
}

/* One device request to the app; the app gone means this process is done. */
static int64_t hw_call(int op, int64_t a, int64_t b, const void *data, uint32_t len, void *in, uint32_t max)
{
    struct ntfs_req q = { ids[op], len, a, b, 0 };
    struct ntfs_rep r;
    if (ntfs_send_msg(hw_fd, &q, sizeof q, data, len) || ntfs_xfer(hw_fd, &r, sizeof r, 0) || r.len > max
            || (r.len && ntfs_xfer(hw_fd, in, r.len, 0)))
        _exit(1);
    return r.result;
}

static s64 dev_io(int op, void *buf, s64 count, s64 pos)
{
    int wr = op == HW_PWRITE || op == HW_WRITE;
    s64 done = 0;
    while (done < count) {
        s64 n = count - done > CHUNK ? CHUNK : count - done;
        s64 r = hw_call(op, pos + done, n, wr ? (char *)buf + done : NULL, wr ? n : 0,
                wr ? NULL : (char *)buf + done, wr ? 0 : n);
        if (r <= 0) {
            if (done) break;
            errno = EIO;
            return -1;
        }
        done += r;
        if (r < n) break;
    }
    return done;
}

static int dev_open(struct ntfs_device *dev, int flags)
{
    NDevSetOpen(dev);
    if ((flags & O_ACCMODE) == O_RDONLY) NDevSetReadOnly(dev);
    return 0;
}

static int dev_close(struct ntfs_device *dev)
{
    NDevClearOpen(dev);
    return 0;
}

/* Ntfs.seek counts SEEK_END offsets back from the end (size - offset). */
static s64 dev_seek(struct ntfs_device *dev, s64 off, int whence)
{
    return hw_call(HW_SEEK, whence == SEEK_END ? -off : off, whence, NULL, 0, NULL, 0);
}

static s64 dev_read(struct ntfs_device *dev, void *buf, s64 n) { return dev_io(HW_READ, buf, n, 0); }
static s64 dev_write(struct ntfs_device *dev, const void *buf, s64 n) { return dev_io(HW_WRITE, (void *)buf, n, 0); }
static s64 dev_pread(struct ntfs_device *dev, void *buf, s64 n, s64 pos) { return dev_io(HW_PREAD, buf, n, pos); }
static s64 dev_pwrite(struct ntfs_device *dev, const void *buf, s64 n, s64 pos) { return dev_io(HW_PWRITE, (void *)buf, n, pos); }
static int dev_sync(struct ntfs_device *dev) { return 0; }

static int dev_stat(struct ntfs_device *dev, struct stat *st)
{
    memset(st, 0, sizeof *st);
    st->st_mode = S_IFREG;
    st->st_size = hw_call(HW_SECTOR_COUNT, 0, 0, NULL, 0, NULL, 0) * hw_call(HW_BLOCK_SIZE, 0, 0, NULL, 0, NULL, 0);
    return 0;
}

static int dev_ioctl(struct ntfs_device *dev, unsigned long request, void *arg)
{
    errno = ENOTTY;
    return -1;
}

static struct ntfs_device_operations app_device = {
    dev_open, dev_close, dev_seek, dev_read, dev_write, dev_pread, dev_pwrite, dev_sync, dev_stat, dev_ioctl
};

static struct handle *by_id(int64_t id)
{
    for (struct handle *h = handles; h; h = h->next) if (h->id == id) return h;
    return NULL;
}

static struct handle *by_mft(u64 mft)
{
    for (struct handle *h = handles; h; h = h->next) if (h->ni->mft_no == mft) return h;
    return NULL;
}

static void drop(struct handle *h)
{
    for (struct handle **p = &handles; *p; p = &(*p)->next)
        if (*p == h) { *p = h->next; break; }
    if (h->na) ntfs_attr_close(h->na);
    ntfs_inode_close(h->ni);
    free(h);
}

static void drop_all(void) { while (handles) drop(handles); }

static int64_t add_handle(ntfs_inode *ni)
{
    ntfs_attr *na = NULL;
    if (!(ni->mrec->flags & MFT_RECORD_IS_DIRECTORY) && !(na = ntfs_attr_open(ni, AT_DATA, AT_UNNAMED, 0))) {
        ntfs_inode_close(ni);
        return 0;
    }
    struct handle *h = calloc(1, sizeof *h);
    h->id = ++last_id;
    h->ni = ni;
    h->na = na;
    h->next = handles;
    handles = h;
    return h->id;
}

/* The directory that holds path, opened, and the last name of path in NTFS characters. */
static ntfs_inode *open_parent(const char *path, ntfschar **name, int *len)
{
    const char *slash = strrchr(path, '/');
    if (!slash || !slash[1]) return NULL;
    char *dir = strndup(path, slash - path);
    ntfs_inode *d = ntfs_pathname_to_inode(vol, NULL, *dir ? dir : "/");
    free(dir);
    *name = NULL;
    if (d && (*len = ntfs_mbstoucs(slash + 1, name)) <= 0) {
        ntfs_inode_close(d);
        return NULL;
    }
    return d;
}

/* The inode at path: the one an open handle holds (*own = 0), else a newly opened one. */
static ntfs_inode *get_inode(const char *path, int *own)
{
    u64 mref = FILE_root;
    *own = 0;
    if (strcmp(path, "/")) {
        const char *slash = strrchr(path, '/');
        char *dir = slash ? strndup(path, slash - path) : NULL;
        ntfs_inode *d = dir ? ntfs_pathname_to_inode(vol, NULL, *dir ? dir : "/") : NULL;
        free(dir);
        if (!d) return NULL;
        ntfschar *name = NULL;
        int len = ntfs_mbstoucs(slash + 1, &name);
        mref = len > 0 ? ntfs_inode_lookup_by_name(d, name, len) : (u64)-1;
        free(name);
        ntfs_inode_close(d);
        if (mref == (u64)-1) return NULL;
    }
    struct handle *h = by_mft(MREF(mref));
    if (h) return h->ni;
    *own = 1;
    return ntfs_inode_open(vol, MREF(mref));
}

/* size, modification time (Unix ms), 1 for a directory */
static void inode_stat(ntfs_inode *ni, int64_t st[3])
{
    struct handle *h = by_mft(ni->mft_no);
    struct timespec t = ntfs2timespec(ni->last_data_change_time);
    st[2] = (ni->mrec->flags & MFT_RECORD_IS_DIRECTORY) != 0;
    st[0] = st[2] ? 0 : h && h->na ? h->na->data_size : ni->data_size;
    st[1] = t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

struct entry { u64 mref; int len; ntfschar name[]; };
struct entries { struct entry **e; int n; };

static int fill(void *ctx, const ntfschar *name, const int len, const int type, const s64 pos,
        const MFT_REF mref, const unsigned dt)
{
    struct entries *l = ctx;
    int dots = name[0] == const_cpu_to_le16('.') && (len == 1 || (len == 2 && name[1] == const_cpu_to_le16('.')));
    if (type == FILE_NAME_DOS || MREF(mref) < FILE_first_user || dots) return 0;
    struct entry *e = malloc(sizeof *e + len * sizeof(ntfschar));
    e->mref = mref;
    e->len = len;
    memcpy(e->name, name, len * sizeof(ntfschar));
    l->e = realloc(l->e, (l->n + 1) * sizeof *l->e);
    l->e[l->n++] = e;
    return 0;
}

/* Entries as {size, time, dir, name length} + UTF-16 name; the result is their count. */
static int64_t list_dir(const char *path, struct out *o)
{
    int own, n = 0;
    ntfs_inode *dir = get_inode(path, &own);
    if (!dir) return -1;
    struct entries l = { NULL, 0 };
    s64 pos = 0;
    int bad = !(dir->mrec->flags & MFT_RECORD_IS_DIRECTORY) || ntfs_readdir(dir, &pos, &l, fill);
    if (own) ntfs_inode_close(dir);
    for (int i = 0; i < l.n; i++) {
        struct entry *e = l.e[i];
        struct handle *h = by_mft(MREF(e->mref));
        ntfs_inode *ni = h ? h->ni : bad ? NULL : ntfs_inode_open(vol, MREF(e->mref));
        if (ni) {
            int64_t st[3], head[4];
            inode_stat(ni, st);
            head[0] = st[0]; head[1] = st[1]; head[2] = st[2]; head[3] = e->len;
            put(o, head, sizeof head);
            put(o, e->name, e->len * sizeof(ntfschar));
            n++;
            if (!h) ntfs_inode_close(ni);
        }
        free(e);
    }
    free(l.e);
    return bad ? -1 : n;
}

static int64_t create(const char *path, mode_t type, int64_t size)
{
    ntfschar *name = NULL;
    int len;
    ntfs_inode *dir = open_parent(path, &name, &len), *ni;
    if (!dir) return 0;
    ni = ntfs_create(dir, const_cpu_to_le32(0), name, len, type);
    int exists = !ni && errno == EEXIST;
    free(name);
    if (type == S_IFDIR) {
        int ok = ni && !ntfs_inode_close_in_dir(ni, dir);
        ntfs_inode_close(dir);
        return ok;
    }
    ntfs_inode_close(dir);
    /* An existing file is opened and given the new length, as a create over it would. */
    if (exists) {
        int own;
        ni = get_inode(path, &own);
        if (ni && (ni->mrec->flags & MFT_RECORD_IS_DIRECTORY)) {
            if (own) ntfs_inode_close(ni);
            return 0;
        }
        if (ni && !own) {
            struct handle *h = by_mft(ni->mft_no);
            return ntfs_attr_truncate(h->na, size) ? 0 : h->id;
        }
    }
    int64_t id = ni ? add_handle(ni) : 0;
    struct handle *h = id ? by_id(id) : NULL;
    /* synced, so that the new file outlives a worker that dies */
    if (h && (ntfs_attr_truncate(h->na, size) || ntfs_inode_sync(h->ni))) {
        drop(h);
        return 0;
    }
    return id;
}

/* Removes one name; the handles on that inode are closed first. */
static int remove_path(const char *path)
{
    int own;
    ntfs_inode *ni = get_inode(path, &own);
    if (!ni) return 0;
    u64 mft = ni->mft_no;
    if (own) ntfs_inode_close(ni);
    for (struct handle *h; (h = by_mft(mft));) drop(h);
    ntfschar *name = NULL;
    int len;
    ntfs_inode *dir = open_parent(path, &name, &len);
    ni = dir ? ntfs_inode_open(vol, mft) : NULL;
    int ok = ni && !ntfs_delete(vol, path, ni, dir, name, len);
    if (dir && !ni) ntfs_inode_close(dir);
    free(name);
    return ok;
}

/* A new name is linked in, then the old one removed, as ntfs-3g's own rename does. */
static int rename_path(const char *from, const char *to)
{
    int own;
    ntfs_inode *ni = get_inode(from, &own);
    if (!ni) return 0;
    u64 mft = ni->mft_no;
    if (own) ntfs_inode_close(ni);
    if ((ni = get_inode(to, &own))) {
        if (own) ntfs_inode_close(ni);
        errno = EEXIST;
        return 0;
    }
    for (struct handle *h; (h = by_mft(mft));) drop(h);
    ntfschar *name = NULL;
    int len;
    ntfs_inode *dir = open_parent(to, &name, &len);
    if (!dir) return 0;
    ni = ntfs_inode_open(vol, mft);
    int ok = ni && !ntfs_link(ni, dir, name, len);
    if (ni) ntfs_inode_close_in_dir(ni, dir);
    ntfs_inode_close(dir);
    free(name);
    return ok && remove_path(from);
}

static int mount_volume(void)
{
    if (vol) return 1;
    struct ntfs_device *dev = ntfs_device_alloc("app-device", 0, &app_device, NULL);
    if (dev && !(vol = ntfs_device_mount(dev, NTFS_MNT_RECOVER))) ntfs_device_free(dev);
    if (vol) hw_call(HW_PRINT_MEMORY, 0, 0, "mounted", 8, NULL, 0);
    return vol != NULL;
}

static void unmount_volume(void)
{
    drop_all();
    if (vol) ntfs_umount(vol, FALSE);
    vol = NULL;
}

/*
 * mkntfs on a sparse file of the volume's size, then its written extents are copied into the
 * device. With a partition table, the volume starts at 1 MiB behind an MBR that holds one NTFS
 * partition (type 0x07) to the end of the device; the MBR's 32-bit sector fields bound its size.
 */
static int format(const char *label, int cluster, int table)
{
    unmount_volume();
    int64_t bs = hw_call(HW_BLOCK_SIZE, 0, 0, NULL, 0, NULL, 0);
    int64_t count = hw_call(HW_SECTOR_COUNT, 0, 0, NULL, 0, NULL, 0);
    int64_t start = table && bs > 0 ? (1 << 20) / bs : 0;
    if (bs < 256 || count <= start || (table && count > 0xFFFFFFFFLL)) return 0;
    const char *tmpdir = getenv("TMPDIR");
    char file[4096], sector[32], first[32], csize[32];
    snprintf(file, sizeof file, "%s/ntfs-format-XXXXXX", tmpdir ? tmpdir : "/tmp");
    int fd = mkstemp(file);
    if (fd < 0) return 0;
    int ok = !ftruncate(fd, (count - start) * bs);
    snprintf(sector, sizeof sector, "%lld", (long long)bs);
    snprintf(first, sizeof first, "%lld", (long long)start);
    snprintf(csize, sizeof csize, "%d", cluster);
    const char *args[16];
    int n = 0;
    args[n++] = "mkntfs"; args[n++] = "-F"; args[n++] = "-Q"; args[n++] = "-q";
    args[n++] = "-s"; args[n++] = sector; args[n++] = "-p"; args[n++] = first; args[n++] = "-L"; args[n++] = label;
    if (cluster > 0) { args[n++] = "-c"; args[n++] = csize; }
    args[n++] = file;
    args[n] = NULL;
    pid_t pid = ok ? fork() : -1;
    if (pid == 0) {
        int null = open("/dev/null", O_WRONLY);
        dup2(null, 1);
        dup2(null, 2);
        execv("/usr/sbin/mkntfs", (char **)args);
        execvp("mkntfs", (char **)args);
        _exit(127);
    }
    int status = 0;
    ok = pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status) && !WEXITSTATUS(status);
    if (ok && table) {
        unsigned char *mbr = calloc(1, bs);
        uint32_t lba = start, sectors = count - start;
        unsigned char *e = mbr + 446;
        e[1] = 0xFE; e[2] = 0xFF; e[3] = 0xFF;      /* CHS fields: "use the LBA ones" */
        e[4] = 0x07;
        e[5] = 0xFE; e[6] = 0xFF; e[7] = 0xFF;
        memcpy(e + 8, &lba, 4);
        memcpy(e + 12, &sectors, 4);
        mbr[510] = 0x55;
        mbr[511] = 0xAA;
        ok = hw_call(HW_CLEAR, 0, start, NULL, 0, NULL, 0) >= 0 && dev_io(HW_PWRITE, mbr, bs, 0) == bs;
        free(mbr);
    }
    char *buf = malloc(1 << 20);
    for (off_t pos = 0, data; ok && (data = lseek(fd, pos, SEEK_DATA)) >= 0; ) {
        off_t hole = lseek(fd, data, SEEK_HOLE);
        for (pos = data; ok && pos < hole; ) {
            ssize_t n = pread(fd, buf, hole - pos > (1 << 20) ? (1 << 20) : hole - pos, pos);
            ok = n > 0 && dev_io(HW_PWRITE, buf, n, start * bs + pos) == n;
            pos += n;
        }
    }
    free(buf);
    close(fd);
    unlink(file);
    return ok;
}

static char *utf8(const void *p, int units)
{
    char *s = NULL;
    if (units == 0) return strdup("");
    return ntfs_ucstombs(p, units, &s, 0) < 0 ? NULL : s;
}

static int64_t run(int op, struct ntfs_req *q, char *in, struct out *o)
{
    char *path = NULL, *path2 = NULL;
    int64_t r = -1, st[3];
    struct handle *h = by_id(q->a);
    if (op == OP_LIST || op == OP_STAT || op == OP_OPEN || (op >= OP_CREATE_FILE && op <= OP_RENAME)
            || op == OP_FORMAT) {
        int units = op == OP_RENAME ? q->c : q->len / 2;
        if (!(path = utf8(in, units))) return -1;
        if (op == OP_RENAME && !(path2 = utf8(in + units * 2, q->len / 2 - units))) { free(path); return -1; }
    }
    if (!vol && op != OP_MOUNT && op != OP_UNMOUNT && op != OP_CLOSE && op != OP_FORMAT && op != OP_QUIT) {
        free(path);
        return -1;
    }
    switch (op) {
    case OP_MOUNT: r = mount_volume(); break;
    case OP_QUIT:
    case OP_UNMOUNT: unmount_volume(); r = 1; break;
    case OP_LIST: r = list_dir(path, o); break;
    case OP_STAT: {
        int own;
        ntfs_inode *ni = get_inode(path, &own);
        if (ni) {
            inode_stat(ni, st);
            put(o, st, sizeof st);
            r = 0;
            if (own) ntfs_inode_close(ni);
        }
        break;
    }
    case OP_OPEN: {
        int own;
        ntfs_inode *ni = get_inode(path, &own);
        r = !ni ? 0 : own ? add_handle(ni) : by_mft(ni->mft_no)->id;
        break;
    }
    case OP_CLOSE: r = h != NULL; if (h) drop(h); break;
    case OP_CREATE_FILE: r = create(path, S_IFREG, q->b); break;
    case OP_CREATE_DIR: r = create(path, S_IFDIR, 0); break;
    case OP_DELETE_FILE:
    case OP_DELETE_DIR: r = remove_path(path); break;
    case OP_RENAME: r = rename_path(path, path2); break;
    case OP_READ:
        if (h && h->na && q->b >= 0 && q->c >= 0) {
            int64_t n = q->b >= h->na->data_size ? 0 : h->na->data_size - q->b < q->c ? h->na->data_size - q->b : q->c;
            char *buf = malloc(n + 1);
            for (r = 0; r < n; ) {
                s64 got = ntfs_attr_pread(h->na, q->b + r, n - r, buf + r);
                if (got <= 0) break;
                r += got;
            }
            put(o, buf, r);
            free(buf);
        }
        break;
    case OP_WRITE:
        if (h && h->na && q->b >= 0) {
            for (r = 0; r < q->len; ) {
                s64 done = ntfs_attr_pwrite(h->na, q->b + r, q->len - r, in + r);
                if (done <= 0) break;
                r += done;
            }
            if (r == 0 && q->len) r = -1;
        }
        break;
    case OP_SET_LENGTH: r = h && h->na && !ntfs_attr_truncate(h->na, q->b); break;
    case OP_GET_LABEL:
        r = vol->vol_name ? strlen(vol->vol_name) : 0;
        put(o, vol->vol_name ? vol->vol_name : "", r);
        break;
    case OP_SET_LABEL:
        r = !ntfs_volume_rename(vol, (ntfschar *)in, q->len / 2);
        break;
    case OP_VOLUME_SIZE: r = vol->nr_clusters * vol->cluster_size; break;
    case OP_FREE_SPACE: r = ntfs_volume_get_free_space(vol) ? -1 : vol->free_clusters * vol->cluster_size; break;
    case OP_FORMAT: r = format(path, q->a, q->b); break;
    }
    free(path);
    free(path2);
    return r;
}

static int join(const char *name)
{
    struct sockaddr_un a;
    socklen_t len = ntfs_sock_addr(&a, name);
    int fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *)&a, len)) {
        close(fd);
        fd = -1;
    }
    return fd;
}

int main(int argc, char **argv)
{
    if (argc != 3 + OP_COUNT) return 2;
    for (int i = 0; i < OP_COUNT; i++) ids[i] = atoi(argv[3 + i]);
    /* Nobody reads this process' output: it must not fill a pipe. */
    int null = open("/dev/null", O_RDWR);
    dup2(null, 0);
    dup2(null, 1);
    dup2(null, 2);
    if ((cmd_fd = join(argv[1])) < 0 || (hw_fd = join(argv[2])) < 0) return 1;
    for (;;) {
        struct ntfs_req q;
        if (ntfs_xfer(cmd_fd, &q, sizeof q, 0)) break;
        char *in = malloc(q.len + 2);
        if (q.len && ntfs_xfer(cmd_fd, in, q.len, 0)) break;
        int op = 0;
        while (op < OP_COUNT && ids[op] != q.op) op++;
        struct out o = { NULL, 0, 0 };
        struct ntfs_rep r = { op < HW_PREAD ? run(op, &q, in, &o) : -1, o.len, 0 };
        free(in);
        if (ntfs_send_msg(cmd_fd, &r, sizeof r, o.data, o.len) || op == OP_QUIT) break;
        free(o.data);
    }
    return 0;
}
