#!/usr/bin/env bash
# Resources pipeline: unpacks the AARs (classes into target/classes), compiles their res and the app's res with
# Debian's aapt2, links the .ap_ that Robolectric reads, writes the app R (and its copies in the other packages
# the code imports it from) and one R per library, and the test_config.properties Robolectric looks for.
# Usage: build/res.sh BASEDIR APP_PACKAGE EXTRA_PACKAGES(colon-separated)
set -euo pipefail
base=$1 pkg=$2 extra=${3:-}
fw=/usr/share/android-framework-res/framework-res.apk
t=$base/target res=$t/res gen=$t/generated-sources/r
cd "$base"
inputs=$( { find src/main/res src/main/assets src/main/AndroidManifest.xml src/main/stable-ids.txt build/res.sh build/genr.awk \
  -type f 2>/dev/null | sort | xargs -r md5sum; ls -l "$t"/aar/*/ 2>/dev/null; } | md5sum)
if [ -f "$res/.inputs" ] && [ "$(cat "$res/.inputs")" = "$inputs" ] && [ -f "$res/resources.ap_" ] && [ -d "$t/classes/androidx" ]; then
  echo "res.sh: resources unchanged"; exit 0
fi
rm -rf "$res" "$gen"; mkdir -p "$res/aar" "$res/zip" "$res/assets" "$gen" "$t/classes" "$t/test-classes"
unjar() { unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' '*/module-info.class' 2>/dev/null || true; }
libs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar) d=$res/aar/$n
  case $aar in */aar/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$out"; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$res/assets/"
  [ "$out" = "$t/classes" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt2 and framework-res.apk are API 29: drop newer-qualified dirs, rename android:lStar to a local attr
    find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
    aapt2 compile --dir "$d/res" -o "$res/zip/$n.zip"
    libs+=(-R "$res/zip/$n.zip")
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$res/assets/"
app=()
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o "$res/zip/app.zip"; app=(-R "$res/zip/app.zip"); fi
stable=(); [ -f src/main/stable-ids.txt ] && stable=(--stable-ids src/main/stable-ids.txt)
extras=(); [ -n "$extra" ] && extras=(--extra-packages "$extra")
# --warn-manifest-validation: this aapt2 (Android 10) does not know <queries> (API 30); it is kept as written
aapt2 link -o "$res/resources.ap_" -I "$fw" --manifest src/main/AndroidManifest.xml --min-sdk-version 24 --warn-manifest-validation \
  --target-sdk-version 34 --auto-add-overlay --no-version-vectors --java "$gen" --non-final-ids \
  --output-text-symbols "$res/R.txt" "${stable[@]}" "${extras[@]}" -A "$res/assets" "${libs[@]}" "${app[@]}"
for d in "$res"/aar/*/; do
  [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$pkg" ] && [ ! -f "$gen/${p//.//}/R.java" ] || continue
  mkdir -p "$gen/${p//.//}"
  awk -v pkg="$p" -f build/genr.awk "$res/R.txt" "$d/R.txt" > "$gen/${p//.//}/R.java"
done
cp src/main/AndroidManifest.xml "$res/AndroidManifest.xml"
mkdir -p "$t/generated-test-resources/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$res/AndroidManifest.xml" "$res/resources.ap_" "$pkg" > "$t/generated-test-resources/com/android/tools/test_config.properties"
echo "$inputs" > "$res/.inputs"
