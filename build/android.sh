#!/bin/bash
# Android's build steps for Maven: unpack the AARs, compile the AIDL interfaces with Debian's aidl,
# and compile the resources with Debian's aapt into the R classes and the .ap_ that Robolectric loads.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/android
rm -rf "$target/src"
mkdir -p "$target/aar" "$target/classes" "$gen"

res_args=()
packages=com.dylan.uiparts
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes" -x META-INF/MANIFEST.MF; fi
  fi
  if [ -d "$dir/res" ] && [[ ! $(basename "$dir") =~ ^(support-|recyclerview-v7-|viewpager-28|customview-28|coordinatorlayout-28|design-28) ]]; then
    res_args+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done

if [ -d "$base/src/main/aidl" ]; then
  find "$base/src/main/aidl" -name '*.aidl' -print0 | xargs -0 -r -n1 aidl -I"$base/src/main/aidl" -o"$gen"
fi

res_dirs=()
if [ -d "$base/src/main/res" ]; then res_dirs=(-S "$base/src/main/res"); fi
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_dirs[@]}" "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"
