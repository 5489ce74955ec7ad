#!/usr/bin/env bash
# Build step (run by maven-antrun in target/): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path and makes R and the resource table with Debian's aapt.
# Arguments: project folder, framework-res.apk, folder for Robolectric's test_config.properties.
set -e
base=$1 framework=$2 config=$3
unpack() {
  for a in aars/$1/*.aar; do
    d=aars/x/$(basename "$a" .aar)
    mkdir -p "$d" "$2"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then
        unzip -qqo "$j" -d "$2" -x 'META-INF/*' || [ $? = 11 ]  # 11: nothing outside META-INF
      fi
    done
  done
}
unpack main classes
unpack test test-aar-classes
res=() pkgs=()
for d in aars/x/*; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p generated-sources/r "$config/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J generated-sources/r --custom-package com.rm.flashlight.revol \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.rm.flashlight.revol\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > "$config/com/android/tools/test_config.properties"
