#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the AARs that copy-dependencies put in aars/
# onto the class paths and makes R for the app and every library package with Debian's aapt.
# Usage: prepare-android.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1
framework=$2
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=()
pkgs=()
for scope in compile runtime test; do
  [ -d "aars/$scope" ] || continue
  out=classes
  [ "$scope" = test ] && out=test-classes
  for aar in aars/"$scope"/*.aar; do
    d=aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d"
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ] && [ "$scope" != test ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J generated-sources/r -F resources.ap_
# Robolectric's binary resource mode reads the manifest and the compiled resources from here.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.qualeno.small\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
