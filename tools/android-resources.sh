#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the aar dependencies that maven-dependency-plugin
# copied to target/aar, puts their classes.jar into target/classes, and runs aapt once to make R for the
# app and every aar package, the resource package target/resources.ap_ and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -f "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$target/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
# the first commit holds com.misabex.econtact.Manifest already
rm -f "$target/generated-sources/r/com/misabex/econtact/Manifest.java"
# the tests' class path copy of android-all, without android.os.Build (see pom.xml)
android_all="$1/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar"
if [ ! -f "$target/android-all-without-build.jar" ]; then
  cp "$android_all" "$target/android-all-without-build.jar.tmp"
  zip -q -d "$target/android-all-without-build.jar.tmp" 'android/os/Build.class' 'android/os/Build$*.class'
  mv "$target/android-all-without-build.jar.tmp" "$target/android-all-without-build.jar"
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.misabex.econtact
PROPS
