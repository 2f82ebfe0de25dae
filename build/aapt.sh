#!/usr/bin/env bash
# Usage: aapt.sh main|test   (run by exec-maven-plugin from the project dir)
# main: extract AAR classes.jar into target/classes; aapt-compile app res + all AAR res
# test: extract test-scope AAR classes.jar into target/test-classes; write Robolectric test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

unpack_aars() { # $1 = dir with *.aar (from dependency:copy-dependencies) -> $1/<name>/
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  done
}

extract_classes() { # $1 = aar dir root, $2 = dest
  unpack_aars "$1"
  mkdir -p "$2"
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]   # 11 = "exclude pattern not matched"
    done
  done
  return 0
}

case "$1" in
main)
  extract_classes $T/aar/main $T/classes
  res_args=(-S src/main/res)
  pkgs=()
  for d in $T/aar/main/*/; do
    m="$d/AndroidManifest.xml"
    [ -f "$m" ] || continue
    p=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_args+=(-S "$d/res")
    fi
    pkgs+=("$p")   # every library package gets an R class (classes.jar reference <pkg>.R even w/o res)
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  mkdir -p $T/generated-sources/aapt $T/aapt
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    "${res_args[@]}" \
    -I "$FRAMEWORK_RES" \
    --min-sdk-version 21 --target-sdk-version 29 \
    --extra-packages "$extra" \
    -J $T/generated-sources/aapt \
    --output-text-symbols $T/aapt \
    -F $T/aapt/resources.ap_
  ;;
test)
  extract_classes $T/aar/test $T/test-classes
  mkdir -p $T/test-classes/com/android/tools
  abs=$(pwd)/$T
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$abs/aapt/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=com.cyvetix.pdftotext
PROPS
  ;;
esac
