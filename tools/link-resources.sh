#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs (Debian's aapt v1), writes the R classes,
# puts each AAR's classes on the class path (target/classes) and tells Robolectric where the linked resources are.
set -euo pipefail
base=$1; target=${2:-$base/target}; aars=$target/aars
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() pkgs=(); mkdir -p "$aars"
for f in "$target"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar); [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for d in "$aars"/*/; do
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$target/classes"
  for j in "$d"libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$target/classes"; done
  case $d in */support-compat-*|*/recyclerview-v7-*) continue;; esac  # built on the old support library: not linked
  [ -d "$d/res" ] || continue
  rm -rf "$d/res/values-v31"   # API 31 attributes that aapt v1 doesn't know
  find "$d/res" -name 'values*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$target/classes/META-INF"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$target/generated-sources/r" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.torlenex.android.pedometer
EOT
