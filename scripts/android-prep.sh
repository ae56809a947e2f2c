#!/bin/bash
# Turns the AARs unpacked by maven-dependency-plugin into class dirs, R classes and a resources APK.
set -euo pipefail
B=${1:?basedir}; VERSION=${2:?version}; T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
for k in main all; do rm -rf $T/aar-$k; mkdir -p $T/aar-$k
  for f in $T/aar-$k-files/*.aar; do unzip -qo $f -d $T/aar-$k/$(basename $f .aar); done; done
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/android
# 1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test-only)
for d in $T/aar-all/*/; do
  n=$(basename $d); dest=$T/test-classes; [ -d $T/aar-main/$n ] && dest=$T/classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $dest || true; done
done
# 2. resources: app res first (wins), then every AAR's res; R for the app package and every AAR package
RES=(-S $B/src/main/res); PKGS=()
for d in $T/aar-all/*/; do
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && RES+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && PKGS+=($p)
done
# aapt 10 / framework API 29 cannot compile resources that use attributes newer than API 29 (e.g. android:lStar)
for d in $T/aar-all/*/res; do for q in $d/*-v3[0-9]*; do [ -d $q ] && rm -rf $q; done; done
# aapt 1 wants <item type="id" name="x"/>; AARs built by AGP contain <id name="x"/>
find $T/aar-all -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
# android:lStar (API 31) is unknown to framework-res API 29: drop the styleable reference (core's ColorStateListItem)
find $T/aar-all -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar"\s*/>##g' {} +
# git keeps no empty dir: fall back to an empty assets dir under target
A=$B/src/main/assets; [ -d $A ] || { A=$T/android/assets; mkdir -p $A; }
# framework-res API 29 has no systemExempted service type (API 34): aapt gets the manifest without it
sed 's/ android:foregroundServiceType="systemExempted"//' $B/src/main/AndroidManifest.xml > $T/android/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/android/AndroidManifest.xml "${RES[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages $(IFS=:; echo "${PKGS[*]}") \
  -F $T/android/resources.ap_ -A $A 2>&1 | grep -v -i warn || true
[ -f $T/android/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/android/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$A
android_custom_package=app.m24.connect
P
# BuildConfig, as Android's build would generate it
cat > $T/generated-sources/r/app/m24/connect/BuildConfig.java <<J
package app.m24.connect;

public final class BuildConfig {
    public static final String VERSION_NAME = "$VERSION";
    public static final int VERSION_CODE = $(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' $B/src/main/AndroidManifest.xml);
}
J
