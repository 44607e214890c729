#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths and
# makes R (and the packed resources Robolectric loads) with aapt.
set -euo pipefail
target=target
extra=()
res=()
rm -rf "$target/aar-unpacked" "$target/aar-test-classes" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r"
for scope_dir in "$target"/aar/*/; do
  scope=$(basename "$scope_dir")
  for aar in "$scope_dir"*.aar; do
    [ -f "$aar" ] || continue
    dir="$target/aar-unpacked/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$(realpath "$OLDPWD/$aar")")
    if [ "$scope" = test ]; then out="$target/aar-test-classes"; else out="$target/classes"; fi
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$(realpath "$OLDPWD/$j")")
    done
    rm -rf "$out/META-INF/MANIFEST.MF"
    [ "$scope" = test ] && continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  done
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F "$target/resources.ap_"
find "$target/generated-sources/r" -name Manifest.java -delete
