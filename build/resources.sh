#!/bin/sh
# Puts the support libraries' classes into the build's classes, and compiles src/main/res with their resources
# by Debian's aapt: the R classes of the app and of each support package that has resources, the resource
# package Robolectric reads, and its test config.
# Usage: sh build/resources.sh <maven target directory>
set -e
target=$(cd "$1" && pwd)
main=$(pwd)/src/main
gen=$target/generated-sources/r
config=$target/classes/com/android/tools
mkdir -p "$gen" "$config"
res="" packages=""
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  mkdir -p "$aar" && (cd "$aar" && jar xf "$file") && (cd "$target/classes" && jar xf "$aar/classes.jar")
  [ -d "$aar/res" ] && res="$res -S $aar/res"
  [ -s "$aar/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")"
done
assets=""
[ -d "$main/assets" ] && assets="-A $main/assets"
aapt package -f -m --auto-add-overlay -0 "" -M "$main/AndroidManifest.xml" -S "$main/res" $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "${packages#:}" \
  -F "$target/resources.ap_"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.cytavel.lagumandarin.offline
PROPS
