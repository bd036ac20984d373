#!/bin/bash
# Android resources for a Maven build, run by the pom after the AARs are copied to target/aar:
# unpacks each AAR, puts its classes into target/classes, compiles the app's and the AARs'
# resources with Debian's aapt into target/app.ap_, compiles the libraries' R classes, and writes
# Robolectric's test_config.properties. The committed R.java stays the app's only R.
set -e
cd "$(dirname "$0")"
T=$PWD/target
res=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 rejects <id name="x"/> in values; <item name="x" type="id"/> is the same resource.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/r"; mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_" -J "$T/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$T/r/com/garmelio/work/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.garmelio.work
PROPS
