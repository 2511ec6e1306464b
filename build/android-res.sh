#!/usr/bin/env bash
# Android steps Maven cannot do, run by exec-maven-plugin at generate-sources:
#  1. unpack each AAR's classes.jar and libs/*.jar into the output dirs (main AARs into
#     classes/, test-only AARs into test-classes/), so kotlinc, javac and Surefire see them;
#  2. fix library res/ for Debian's aapt (framework API 29), then build the R classes
#     (generated-sources/r) and the resource apk Robolectric loads;
#  3. write com/android/tools/test_config.properties onto the test class path.
# Usage: android-res.sh <project dir> <build dir>
set -euo pipefail
base=$1 out=$2
aars=$out/aars work=$out/android pkg=com.mivilin.transidentity
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] ||
  { echo "android-res.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }
# Up to date: nothing newer than the last run and its outputs still there.
if [ -f "$work/.done" ] && [ -f "$out/classes/androidx/core/app/ActivityCompat.class" ] &&
   [ -f "$out/test-classes/com/android/tools/test_config.properties" ] &&
   [ -z "$(find "$aars" "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$0" -newer "$work/.done" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work/lib" "$work/assets" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=(-S "$base/src/main/res") extra=()
for aar in "$aars"/all/*.aar; do
  name=$(basename "$aar" .aar); d=$work/lib/$name
  unzip -q -o "$aar" -d "$d"
  if [ -f "$aars/main/$name.aar" ]; then cls=$out/classes; else cls=$out/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$cls"; fi
  done
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$work/assets/"; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# Debian's aapt rejects <id name=".."/> and API 30+ framework attributes (android:lStar):
# the id becomes an <item type="id">, lStar a local attr of the same R.styleable name.
find "$work/lib" -path '*/res/*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#\s+android:lStar="[^"]*"##g' {} +
# Merged manifest: the app's (library components merged in by hand) plus, for tests,
# the activity that androidx.compose.ui:ui-test-manifest brings.
sed -e "s/\${applicationId}/$pkg/g" \
    -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
    "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-crunch --custom-package "$pkg" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -I "$fw" -M "$work/AndroidManifest.xml" \
  "${res[@]}" -A "$work/assets" -J "$out/generated-sources/r" -F "$work/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$work/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_merged_assets=$work/assets
android_custom_package=$pkg
PROPS
touch "$work/.done"
