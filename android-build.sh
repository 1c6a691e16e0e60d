#!/usr/bin/env bash
# Called by pom.xml (generate-sources) with the Capacitor version: fetches @capacitor/android from npm,
# unpacks the copied aars into target/classes and links all resources with Debian's aapt, the way
# Gradle would, so that Robolectric finds the app through com/android/tools/test_config.properties.
set -euo pipefail
root=$PWD
fw=/usr/share/android-framework-res/framework-res.apk
cd target
if [ ! -d capacitor ]; then
  npm pack -q "@capacitor/android@$1" >/dev/null && tar xzf "capacitor-android-$1.tgz" && mv package/capacitor .
fi
res=(-S "$root/src/main/res" -S capacitor/src/main/res) packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the short form <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
# android:lStar (API 31) is missing from the API 29 framework-res: a tiny package "android" adds it.
mkdir -p lstar/res/values
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
rm -rf assets && mkdir -p assets generated-sources/r classes/com/android/tools
cp -r capacitor/src/main/assets/. "$root/src/main/assets/." assets/
aapt package -f --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" -I "$fw" -I lstar.apk \
  "${res[@]}" -A assets -F resources.ap_ -m -J generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "${packages#com.getcapacitor.android:}" --min-sdk-version 23 --target-sdk-version 35
cat > classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_resource_apk=$PWD/resources.ap_
android_custom_package=de.solrerel.app.ndrmv
EOF
