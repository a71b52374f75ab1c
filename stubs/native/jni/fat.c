/*
 * Stand-in for the app's native FAT library (the FAT part of libnativefs.so): the JNI functions of
 * every `external fun` of com.torbera.filesystems.fs.fat.Fat. Each one hands its arguments on to the
 * same-named static method of nativefs.FatLib (stubs/java/nativefs/FatLib.kt), which runs
 * de.waldheinz:fat32-lib over Fat's readData/writeData callbacks. A Java exception thrown there stays
 * pending and reaches Fat's own catch, as a native failure does.
 */
#include <jni.h>

static jclass fat_lib(JNIEnv *env) {
    static jclass cls;
    if (!cls) {
        jclass c = (*env)->FindClass(env, "nativefs/FatLib");
        if (!c) return NULL;
        cls = (*env)->NewGlobalRef(env, c);
    }
    return cls;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_torbera_filesystems_fs_fat_Fat_fatNative##name
#define CALL(kind, name, sig, ...) \
    jclass c = fat_lib(env); \
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL; \
    if (!m) return 0; \
    return (*env)->CallStatic##kind##Method(env, c, m, ##__VA_ARGS__)

FN(jboolean, InitJni)(JNIEnv *env, jclass k, jint blockSize, jlong sectorCount) { CALL(Boolean, "initJni", "(IJ)Z", blockSize, sectorCount); }
FN(jboolean, Mount)(JNIEnv *env, jclass k) { CALL(Boolean, "mount", "()Z"); }
FN(jboolean, Umount)(JNIEnv *env, jclass k) { CALL(Boolean, "umount", "()Z"); }
FN(jboolean, Format)(JNIEnv *env, jclass k, jstring label, jint fsType, jint cluster) { CALL(Boolean, "format", "(Ljava/lang/String;II)Z", label, fsType, cluster); }
FN(jint, ListDir)(JNIEnv *env, jclass k, jobject result, jstring path) { CALL(Int, "listDir", "(Ljava/util/List;Ljava/lang/String;)I", result, path); }
FN(jlong, CreateFile)(JNIEnv *env, jclass k, jstring path, jlong size) { CALL(Long, "createFile", "(Ljava/lang/String;J)J", path, size); }
FN(jlong, OpenFile)(JNIEnv *env, jclass k, jstring path) { CALL(Long, "openFile", "(Ljava/lang/String;)J", path); }
FN(jboolean, CloseFile)(JNIEnv *env, jclass k, jlong ref) { CALL(Boolean, "closeFile", "(J)Z", ref); }
FN(jint, ReadFromFile)(JNIEnv *env, jclass k, jbyteArray data, jstring path, jlong offset, jint size, jlong ref) {
    CALL(Int, "readFromFile", "([BLjava/lang/String;JIJ)I", data, path, offset, size, ref);
}
FN(jint, WriteToFile)(JNIEnv *env, jclass k, jbyteArray data, jstring path, jlong offset, jint size, jlong ref) {
    CALL(Int, "writeToFile", "([BLjava/lang/String;JIJ)I", data, path, offset, size, ref);
}
FN(jboolean, Delete)(JNIEnv *env, jclass k, jstring path) { CALL(Boolean, "delete", "(Ljava/lang/String;)Z", path); }
FN(jboolean, Rename)(JNIEnv *env, jclass k, jstring from, jstring to) { CALL(Boolean, "rename", "(Ljava/lang/String;Ljava/lang/String;)Z", from, to); }
FN(jboolean, CreateDir)(JNIEnv *env, jclass k, jstring path) { CALL(Boolean, "createDir", "(Ljava/lang/String;)Z", path); }
FN(jlong, AvailableSpace)(JNIEnv *env, jclass k) { CALL(Long, "availableSpace", "()J"); }
FN(jlong, VolumeSize)(JNIEnv *env, jclass k) { CALL(Long, "volumeSize", "()J"); }
FN(jboolean, IsExist)(JNIEnv *env, jclass k, jstring path, jboolean isDir) { CALL(Boolean, "isExist", "(Ljava/lang/String;Z)Z", path, isDir); }
FN(jboolean, IsFileFragmented)(JNIEnv *env, jclass k, jstring path) { CALL(Boolean, "isFileFragmented", "(Ljava/lang/String;)Z", path); }
FN(jboolean, DefragmentFile)(JNIEnv *env, jclass k, jstring path) { CALL(Boolean, "defragmentFile", "(Ljava/lang/String;)Z", path); }
FN(jint, GetFileStat)(JNIEnv *env, jclass k, jlongArray result, jstring path) { CALL(Int, "getFileStat", "([JLjava/lang/String;)I", result, path); }
FN(jint, GetVolumeName)(JNIEnv *env, jclass k, jbyteArray buffer) { CALL(Int, "getVolumeName", "([B)I", buffer); }
FN(jboolean, SetVolumeName)(JNIEnv *env, jclass k, jstring name) { CALL(Boolean, "setVolumeName", "(Ljava/lang/String;)Z", name); }
FN(jboolean, SetFileLength)(JNIEnv *env, jclass k, jlong ref, jlong length) { CALL(Boolean, "setFileLength", "(JJ)Z", ref, length); }

FN(void, ClearFileReference)(JNIEnv *env, jclass k, jlong ref) {
    jclass c = fat_lib(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "clearFileReference", "(J)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, c, m, ref);
}
FN(void, CancelDefrag)(JNIEnv *env, jclass k) {
    jclass c = fat_lib(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "cancelDefrag", "()V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, c, m);
}
