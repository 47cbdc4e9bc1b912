#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that target/aars holds, puts
# their classes into target/classes, and runs aapt over their resources and src/main/res to write
# the R classes (target/generated-sources/r) and the resource package Robolectric reads
# (target/resources.ap_).
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")"
target=$1
framework=$2
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
done

rm -rf "$target/classes/META-INF"

# aapt v1 reads neither the short form <id name="x"/> nor android:lStar (API 31, newer than the
# framework-res it links against).
find "$unpacked" -path '*/res/values*' -name '*.xml' -exec \
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
           -e '/<attr name="android:lStar"\s*\/>/d' {} +

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar: give it the index of the app's lStar.
find "$target/generated-sources/r" -name R.java -exec \
    sed -i 's#^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' {} +
