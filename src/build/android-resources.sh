#!/usr/bin/env bash
# Turns the AARs that Maven copied to target/aar into what an Android build gives a library: their
# classes (and libs/*.jar) join target/classes, and Debian's aapt links their res with the app's and
# Capacitor's into target/resources.ap_, writing R classes for every library package at the same
# ids. The app's own R.java is committed, so the one aapt writes for media.rtmp.app is dropped.
# Usage: android-resources.sh FRAMEWORK_JAR (run from the project's root)
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
rm -rf target/aar-unpacked target/generated-sources/r target/assets
mkdir -p target/aar-unpacked target/generated-sources/r target/assets
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt1 knows no <id name="…"/> tag; it takes the older form of the same declaration.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I "$1" "${res[@]}" -F target/resources.ap_ -J target/generated-sources/r --extra-packages "$packages"
rm target/generated-sources/r/media/rtmp/app/R.java
cp -r "$cap/assets/." target/assets/
