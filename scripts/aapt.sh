#!/usr/bin/env bash
# Makes, in one run of Debian's aapt, the app's R, every library's R and the resource package that
# Robolectric loads; then the test configuration that points Robolectric at them.
set -euo pipefail
root=$1
target=$2
libs="$root/libs/target/aar"
work="$target/aapt"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=()
packages=()
for dir in "$libs"/*/; do
  name=$(basename "$dir")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
  [ -d "$dir/res" ] || continue
  # This aapt reads neither <id name="x"/> nor attrs of frameworks newer than its own (android:lStar).
  cp -r "$dir/res" "$work/$name"
  find "$work/$name" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  args+=(-S "$work/$name")
done
# No manifest merger runs here: the tests' manifest adds what ui-test-manifest would bring.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$root/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
# Robolectric reads the components from the package's manifest; that framework knows neither
# foregroundServiceType nor <property>, so they are left out of this copy.
perl -0pe 's/\s*android:foregroundServiceType="[^"]*"//g; s/<property[^>]*\/>//g' \
  "$target/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$work/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.ixvelia.mobile
PROPS
