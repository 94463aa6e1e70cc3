#!/usr/bin/env bash
# Build step (Maven, generate-sources): puts the classes of the AARs that Maven resolved on the
# class path, makes R with Debian's aapt from the app's and the libraries' resources, packs the
# resources and assets for Robolectric and writes its test_config.properties.
# $1: the build folder (target). Reads $1/aars/main.txt and $1/aars/test.txt.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()

unpack() { # $1 list of AARs, $2 folder their classes go to
  local aar dir
  mkdir -p "$2"
  { tr ":" "\n" < "$1"; echo; } | while IFS= read -r aar; do
    [ -n "$aar" ] || continue
    dir="$target/aars/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    echo "$dir"
  done
}

for dir in $(unpack "$target/aars/main.txt" "$target/classes") \
           $(unpack "$target/aars/test.txt" "$target/test-classes"); do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brinotor.mbscanner
PROPS
