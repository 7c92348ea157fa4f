#!/usr/bin/env bash
# Does what the Android Gradle plug-in would do, for Maven: unpacks the AARs that
# maven-dependency-plugin copied to <target>/aar, puts their classes on the class paths, links
# every resource with aapt2 into one .ap_ with R classes, and writes Robolectric's test config.
set -euo pipefail
target=$1
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/aapt
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out/flat" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=net.dalrezo.aidetect
res_args=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/unpacked/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  # AARs that only tests use go to the test class path
  classes=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages="$packages:$package"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/flat/$name.flata"
    res_args+=(-R "$out/flat/$name.flata")
  fi
done

aapt2 compile --dir "$root/src/main/res" -o "$out/flat/app.flata"
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" \
  --auto-add-overlay --java "$target/generated-sources/r" --extra-packages "$packages" \
  -o "$out/resources.ap_" "${res_args[@]}" -R "$out/flat/app.flata"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$root/src/main/AndroidManifest.xml" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$package
EOF
