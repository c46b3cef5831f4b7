#!/usr/bin/env bash
# Android part of the Maven build (run in generate-sources):
# unpacks the AARs that dependency:copy-dependencies left in target/aar/{main,test},
# puts their classes on the class path (target/classes, test-only ones in target/test-classes),
# links the app's resources with theirs in one aapt run, and writes Robolectric's test config.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
gen="$t/generated-sources/aapt"
rm -rf "$t/aar/unpacked" "$t/aar/res" "$gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar/unpacked" "$t/aar/res" "$gen"

resdirs=()
packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  scope=$(basename "$(dirname "$aar")")
  [ "$scope" = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
  dir="$t/aar/unpacked/$name"
  [ -d "$dir" ] && continue
  unzip -q -o "$aar" -d "$dir"
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$t/aar/res/$name"
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar
    find "$t/aar/res/$name" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resdirs+=(-S "$t/aar/res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resdirs[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" \
  -F "$t/resources.ap_"
# The app's own R.java stays as the project wrote it (res/values/public.xml pins its ids).
rm -f "$gen/com/evvator/ai/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.evvator.ai
EOF
