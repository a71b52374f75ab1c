#!/bin/bash
# Builds the native file-system stand-in of stubs/native with gcc:
#   jni/*.c    -> $2/libnativefs.so (the JNI functions of Fat, Ext and Ntfs)
#   worker/*.c -> $2/libutils.so    (the NTFS worker executable that Ntfs starts)
set -e
src=$1; out=$2
mkdir -p "$out"
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
cflags="-O2 -fPIC -Wall -I$jh/include -I$jh/include/linux"
if ls "$src"/jni/*.c >/dev/null 2>&1; then
  gcc $cflags -shared -o "$out/libnativefs.so" "$src"/jni/*.c \
    $(pkg-config --cflags --libs ext2fs com_err 2>/dev/null) $(pkg-config --cflags --libs libntfs-3g 2>/dev/null)
fi
if ls "$src"/worker/*.c >/dev/null 2>&1; then
  gcc -O2 -Wall -o "$out/libutils.so" "$src"/worker/*.c $(pkg-config --cflags --libs libntfs-3g 2>/dev/null)
fi
