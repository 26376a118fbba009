#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources). Unpacks the aars that Maven copied to target/aars,
# puts each one's classes.jar where javac and the tests find them (target/classes, and
# target/test-classes for the test aars), and runs Debian's aapt over the app's res and theirs:
# R.java for com.ralvono and each aar's package, and the resources apk that Robolectric reads
# through com/android/tools/test_config.properties, written here too.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
res=(-S src/main/res)
pkgs=()
for kind in main test; do
  classes=$t/classes
  [ $kind = test ] && classes=$t/test-classes
  mkdir -p "$classes"
  for aar in "$t"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$classes"
    [ $kind = main ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
done
mkdir -p "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.ralvono
PROPS
