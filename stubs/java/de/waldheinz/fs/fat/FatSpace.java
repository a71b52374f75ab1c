/*
 * Part of the stand-in for the native FAT library (see stubs/native/jni/fat.c): fat32-lib keeps its
 * FAT and boot sector package-private and answers -1 for free and total space, so this helper in
 * its package counts them.
 */
package de.waldheinz.fs.fat;

public final class FatSpace {
    private FatSpace() {}

    public static long free(FatFileSystem fs) {
        return (long) fs.getFat().getFreeClusterCount() * fs.getBootSector().getBytesPerCluster();
    }

    public static long total(FatFileSystem fs) {
        return fs.getBootSector().getDataClusterCount() * fs.getBootSector().getBytesPerCluster();
    }
}
