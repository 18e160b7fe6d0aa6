#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and links the resources with Debian's aapt:
# R for the app and for every library package, the linked resources, and Robolectric's test config.
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"
for aar in "$build"/aars/*.aar "$build"/test-aars/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done
for jar in "$build"/aars/*/classes.jar "$build"/aars/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$build/classes" >/dev/null 2>&1
done
for jar in "$build"/test-aars/*/classes.jar; do
    unzip -qo "$jar" -x "META-INF/*" -d "$build/test-classes" >/dev/null 2>&1
done
res=() packages=()
for aar in "$build"/aars/*/; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$build/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$build/resources.ap_"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.minotor.birdsillustration
PROPS
