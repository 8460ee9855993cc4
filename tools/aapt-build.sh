#!/usr/bin/env bash
# aapt-build.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK: AAR res + app res -> resources.ap_ + R.java (Debian aapt)
set -euo pipefail; base=$1; target=$2; framework=$3; aars=$target/aar; gen=$target/generated-sources/r
rm -rf "$gen" "$aars"; mkdir -p "$gen" "$aars" "$target/classes" "$target/test-classes/com/android/tools"
for f in "$target"/aar-files/*.aar; do n=$(basename "$f" .aar); mkdir -p "$aars/$n"; unzip -qo "$f" -d "$aars/$n"; done
sargs=(-S "$base/src/main/res"); pkgs=()          # first -S wins, the rest are overlays
for d in "$aars"/*/; do d=${d%/}
  # the class-path trick: AAR classes go into target/classes (on javac's and surefire's class path)
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$target/classes"; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1); [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
    sargs+=(-S "$d/res"); fi; done
manifest=$base/src/main/AndroidManifest.xml
apppkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" "${sargs[@]}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$manifest" "$target/resources.ap_" "$apppkg" > "$target/test-classes/com/android/tools/test_config.properties"
