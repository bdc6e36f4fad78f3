#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts that Maven itself does not do:
# puts the AARs' classes on the class paths, links the app's and the AARs' resources with
# Debian's aapt into the resource APK that Robolectric reads, and writes the AARs' R classes.
# Usage: android-resources.sh <basedir>
set -euo pipefail
base=$1
t=$base/target
rm -rf "$t/aar-x" "$t/res-libs" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/res-libs" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools" "$t/merged-assets"

packages=()
sources=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # Main AARs go to target/classes (compile and test class paths), test-only ones to test-classes.
  dest=$t/test-classes
  [ -f "$t/aars/main/$name.aar" ] && dest=$t/classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$t/res-libs/$name"
    # aapt 1 knows no <id> tag, and android:lStar (API 31) is not in its framework.
    find "$t/res-libs/$name" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    sources+=(-S "$t/res-libs/$name")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -m -f -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${sources[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.apk" -J "$t/generated-sources/aapt" --extra-packages "$extra"
# The app's own R stays the tracked R.java.
rm -f "$t/generated-sources/aapt/com/ralrafen/healthassistant/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/merged-assets
android_custom_package=com.ralrafen.healthassistant
PROPS
