#!/bin/bash
# Run by the build (pom.xml): Maven puts no AAR on a class path, so this unpacks the AARs that it
# copied into target/aar onto the class paths (main or test), and makes the libraries' R classes and
# the resource APK that Robolectric loads with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
rm -rf aar/x r && mkdir -p aar/x r classes test-classes/com/android/tools
res=() pkgs=()
for f in aar/test/*.aar; do
  n=$(basename "$f" .aar); d=aar/x/$n; out=test-classes
  [ -e "aar/main/$n.aar" ] && out=classes
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $out; done
  if [ -d "$d/res" ]; then
    # Debian's aapt (Android 10) takes no <id name=".."/> and knows no android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"/>|<item name="\1" type="id"/>|; /name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/app.apk" \
  > test-classes/com/android/tools/test_config.properties
