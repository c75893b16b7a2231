#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the androidx AARs that Maven fetched, puts their classes on
# the class path, packages the app's and their resources with Debian's aapt into target/resources.ap_,
# writes the libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aar-test/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar-x/$n out=$t/test-classes
  unzip -qo "$a" -d "$d"
  if [ -f "$t/aar/$n.aar" ]; then
    out=$t/classes
    if [ -d "$d/res" ]; then
      # aapt v1 does not read the <id name="x"/> form
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# the checked-in R.java is the app's R
rm "$t/generated-sources/r/com/quadatia/webmail/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quadatia.webmail\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
