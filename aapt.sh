#!/usr/bin/env bash
# Puts the classes of the AndroidX AARs (copied to target/aar by Maven) on the class path and makes R
# for the app and for every library package with Debian's aapt.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -eu
target=$1 framework=$2
cd "$(dirname "$0")"
out=$target/aar-unpacked
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/generated-sources/r"
res=() pkgs=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$out/$name"
  unzip -q -o "$aar" -d "$out/$name"
  for jar in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [[ -d $out/$name/res ]] && [[ -n $(ls -A "$out/$name/res") ]]; then
    # aapt1 does not know aapt2's <id name="x"/> in values
    find "$out/$name/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$out/$name/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)
  [[ -n $pkg ]] && pkgs+=("$pkg")
done
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"
