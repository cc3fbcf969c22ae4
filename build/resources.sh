#!/bin/sh
# Unpacks the Android libraries (aar, apklib) copied to target/aar, adds their classes to
# target/classes, and runs aapt over the app's and the libraries' res: R sources and
# target/resources.ap_, which Robolectric reads through test_config.properties.
set -e
FW="$1"
T="$(pwd)/target"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES="-S src/main/res"
PKGS=""
for a in "$T"/aar/*.aar "$T"/aar/*.apklib; do
  [ -f "$a" ] || continue
  d="${a%.*}"
  rm -rf "$d"
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
  # an apklib's libs/ holds an old support-v4 that the aars replace
  for j in "$d"/libs/*.jar; do
    case "$a" in *.apklib) continue ;; esac
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then PKGS="$PKGS${PKGS:+:}$p"; fi
done
# viewpagerindicator's IcsLinearLayout narrows a method that is public in current SDKs and
# doesn't compile; the app uses neither it nor the two indicators built on it.
rm -f "$T"/aar/library/src/com/viewpagerindicator/IcsLinearLayout.java \
  "$T"/aar/library/src/com/viewpagerindicator/TabPageIndicator.java \
  "$T"/aar/library/src/com/viewpagerindicator/IconPageIndicator.java
ASSETS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -I "$FW" -M src/main/AndroidManifest.xml $RES $ASSETS \
  --extra-packages "$PKGS" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.prirero.android
PROPS
