#!/usr/bin/env bash
# The Android steps of the build that Maven has no plugin for here: the AARs' classes onto the
# class paths, Debian's aapt for the R classes and the resource apk that Robolectric reads, the
# test host's config file, and the TLS keystore of the server replacement in stubs/.
set -euo pipefail
base=$1
target=$2
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets"

for archive in "$target"/aars/*.aar "$target"/aars/*.apklib "$target"/test-aars/*.aar; do
  dir=${archive%.*}
  if [ ! -d "$dir" ]; then unzip -qo "$archive" -d "$dir"; fi
done

res=()
packages=()
for aar in "$target"/aars/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && unzip -qo "$jar"); fi
  done
  if [ -d "$aar"res ]; then res+=(-S "$aar"res); fi
  pkg=$(cat "$aar"AndroidManifest.xml 2>/dev/null | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
for aar in "$target"/test-aars/*/; do
  if [ -f "$aar"classes.jar ]; then (cd "$target/test-classes" && unzip -qo "$aar"classes.jar); fi
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=in.bravatia
PROPS

if [ ! -f "$target/stubs.jks" ]; then
  hosts=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$base/stubs/hosts")
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$hosts" -keystore "$target/stubs.jks" -storepass changeit -keypass changeit -noprompt 2>/dev/null
fi
