#!/bin/bash
# Unzips each AAR of $1 into $2/<name>/ and makes its res/ readable by Debian's aapt 1 (API 29):
# <id name="x"/> becomes <item type="id" name="x"/>, android: attributes lose their format, and
# folders qualified -v30 and above are dropped. Writes $2/res-dirs (one res folder a line) and
# $2/packages (the manifests' packages, colon-separated) for the app's aapt call.
set -e
src=$1; out=$2
rm -rf "$out"; mkdir -p "$out"
: > "$out/res-dirs"; pkgs=""
for aar in "$src"/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$out/$name"
  [ -f "$out/$name/classes.jar" ] || (cd "$out/$name" && mkdir -p empty && jar cf classes.jar -C empty .)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)
  res="$out/$name/res"
  if [ -d "$res" ] && [ -n "$(ls -A "$res")" ]; then
    find "$res" -maxdepth 1 -type d -name '*-v[0-9]*' | while read -r d; do
      v=$(echo "$d" | sed -n 's/.*-v\([0-9][0-9]*\)$/\1/p')
      if [ -n "$v" ] && [ "$v" -ge 30 ]; then rm -rf "$d"; fi
    done
    find "$res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
    echo "$res" >> "$out/res-dirs"
    pkgs="$pkgs:$pkg"
  fi
done
echo "${pkgs#:}" > "$out/packages"
