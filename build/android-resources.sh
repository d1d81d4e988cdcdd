#!/bin/bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs that the dependency
# plugin copied to target/aar, puts their classes on the class path (target/classes), and runs
# Debian's aapt over the app's and the libraries' resources. aapt writes R for the app and for
# each library package, and the resources apk that Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
BASE=$1
TARGET=$2
OUT=$TARGET/aar-unpacked
rm -rf "$OUT" "$TARGET/generated-sources/r"
mkdir -p "$OUT" "$TARGET/classes" "$TARGET/generated-sources/r" "$TARGET/tmp" \
    "$TARGET/test-classes/com/android/tools"
RES=()
PACKAGES=()
for aar in "$TARGET"/aar/*/*.aar; do
    dir=$OUT/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$TARGET/classes" -x 'META-INF/*' 2>/dev/null
    done
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt 10 refuses three forms that these libraries use; rewrite the unpacked copies.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
            -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
            -e 's|<attr format="[^"]*" \(name="android:[^"]*"\)|<attr \1|g' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
        RES+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$BASE/src/main/res" "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=com.solrovio.app1
PROPS
