#!/usr/bin/env bash
# Unpacks the AndroidX and Cordova libraries into the class folders and builds the app's resource
# APK and R classes with Debian's aapt (Android SDK platform 29's framework-res.apk).
# Usage: build/resources.sh CAPACITOR_SRC_MAIN (run by Maven from the project's root).
set -euo pipefail
capacitor=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r" "$target/assets" "$target/resources.ap_"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"

for archive in "$target"/libs/*.jar; do unzip -qo "$archive" -d "$target/classes"; done
res_args=()
for archive in "$target"/libs/*.aar "$target"/test-libs/*.aar; do
  dir="$target/aar/$(basename "$archive" .aar)"
  unzip -qo "$archive" -d "$dir"
  classes="$target/classes"
  case "$archive" in "$target"/test-libs/*) classes="$target/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done
# aapt 1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
find "$target/aar" -name '*.xml' -path '*/values*' -exec sed -i \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res -S "$capacitor/res" "${res_args[@]}" \
  -A "$target/assets" -J "$target/generated-sources/r" \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  -F "$target/resources.ap_"
[ -f "$target/resources.ap_" ] || { echo "aapt wrote no resource APK" >&2; exit 1; }
# The app's own R.java is committed with the ids that res/values/public.xml pins.
rm "$target/generated-sources/r/com/dorrelin/app/R.java"

# Robolectric finds the resource APK and manifest through this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dorrelin.app
PROPS
