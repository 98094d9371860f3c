#!/usr/bin/env bash
# The Android part of the build that Gradle would do, run by Maven (pom.xml) from the project's root:
# each AAR's classes go onto the class path (target/classes), every res folder is linked by aapt into
# target/resources.apk with R classes for Capacitor and the AARs, and Robolectric is told where they are.
# Argument: Capacitor's Android folder (node_modules/@capacitor/android/capacitor).
set -euo pipefail
capacitor=$1
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res=(-S src/main/res -S "$capacitor/src/main/res")
paquets=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads ids only in the form <item type="id" name="…"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    paquets+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${paquets[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$capacitor/src/main/assets" \
  -F "$t/resources.apk" -m -J "$t/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$capacitor/src/main/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.ralladex.app
EOF
