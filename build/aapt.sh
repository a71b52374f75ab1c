#!/bin/bash
# aapt 1 over the app's res/ and every AAR's res/: generates R for the app, for
# com.torbera.commons and for each library package, and the resource package Robolectric loads.
set -e
main=$1; aars=$2; gen=$3; out=$4
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -S "$main/res" $(sed 's/^/-S /' "$aars/res-dirs") \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(cat "$aars/packages"):com.torbera.commons" -F "$out"
