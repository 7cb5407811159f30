#!/usr/bin/env bash
# Build step, run by Maven before compiling: unpacks the AARs that copy-dependencies put in
# target/aars (their classes into target/classes), then makes R.java and the resources apk that
# Robolectric reads with Debian's aapt. $1: framework-res.apk.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  # the support library and uCrop give classes only; the test libraries give nothing to aapt
  case $n in com.android.support.*|com.yalantis.*|androidx.test.*) continue ;; esac
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name="x"/> shorthand
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# the attribute that API 29's framework lacks (stubs/android-lstar)
aapt package -f -x -M stubs/android-lstar/AndroidManifest.xml -S stubs/android-lstar/res -F $T/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$1" -I $T/lstar.apk -J $T/generated-sources/r -F $T/resources.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>&1 | { grep -v 'beyond type entryCount' || true; }
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=ng.quantumcloud.frsc
PROPS
