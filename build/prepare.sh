#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the Android libraries that Maven copied to
# target/libs, generates R and the compiled resource package with aapt, and writes the
# test_config.properties through which Robolectric finds the app's manifest and resources.
set -euo pipefail
target=$1
fwres=$2
root=$(cd "$(dirname "$0")/.." && pwd)
libs=$target/libs
rm -rf "$libs/abs" "$libs/vpi"
unzip -q "$libs/actionbarsherlock.aar" -d "$libs/abs"
unzip -q "$libs/library.apklib" 'src/*' 'res/*' -d "$libs/vpi"
# VPI's private hasDividerBeforeChildAt clashes with a hidden framework method of that name
sed -i 's/hasDividerBeforeChildAt/vpiHasDividerBeforeChildAt/g' "$libs/vpi/src/com/viewpagerindicator/IcsLinearLayout.java"
# ABS and androidx.test's monitor (which Robolectric needs) ship compiled classes inside their
# aar only; they join the output folder, which is on every class path of the build
mkdir -p "$target/classes"
unzip -q -o "$libs/abs/classes.jar" -x 'META-INF/*' -d "$target/classes"
unzip -p "$libs/monitor.aar" classes.jar > "$libs/monitor.jar"
unzip -q -o "$libs/monitor.jar" -x 'META-INF/*' -d "$target/classes"
gen=$target/generated-sources/r
mkdir -p "$gen"
aapt package -f -m -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  -S "$libs/vpi/res" -S "$libs/abs/res" -A "$root/src/main/assets" -I "$fwres" \
  --auto-add-overlay --extra-packages com.actionbarsherlock:com.viewpagerindicator \
  -J "$gen" -F "$target/resources.ap_"
conf=$target/test-classes/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solbemex
PROPS
