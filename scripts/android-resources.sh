#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies, puts their classes on the
# class path, and runs aapt to write R for the app and each library package, and target/resources.ap_.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
packages=()
for f in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$dir"
  dest=$target/classes
  case $(basename "$f") in androidx.test*) dest=$target/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
