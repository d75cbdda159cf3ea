#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: unpacks the AARs that maven-dependency-plugin copied into
# target/aars, puts their classes (and their libs/ jars) into target/classes, then makes R for the
# app and every library package and the resources apk with aapt, and tells Robolectric where it is.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes
gen=$target/generated-sources/r
config=$target/test-classes/com/android/tools
mkdir -p "$classes" "$gen" "$config" "$target/aar"

resources=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
  done
  rm -rf "$classes/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  --custom-package com.google.rtl.player.demo --extra-packages "$extra"

cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.google.rtl.player.demo
PROPS
