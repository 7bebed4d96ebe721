#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes) and links
# the app's, Capacitor's and the AARs' resources with aapt, as the Android build does. Robolectric
# finds the result through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/generated-sources/r
mkdir -p $T/classes $T/assets $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
packages=()
for aar in $T/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$dir/res" ]; then
        # This aapt takes ids only as <item type="id"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets -I $T/android-link.jar \
    -m -J $T/generated-sources/r -F $T/resources.ap_ --auto-add-overlay \
    --custom-package com.getcapacitor.android \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=br.com.fensavia.rotas
PROPS
