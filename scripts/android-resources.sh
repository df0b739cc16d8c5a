#!/bin/sh
# Unpacks the AAR libraries that Maven copied to target/aar (main) and target/aar-test (test):
# their classes go beside the app's and the tests' classes, their res folders and package names
# go to Debian's aapt, which writes R.java for the app and every library package, and
# target/resources.ap_ for Robolectric.
set -e
BASE="$1"
TARGET="$2"
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r" "$TARGET/aar-unpacked"
RES_ARGS=""
PACKAGES=""
for dir in aar aar-test; do
    [ -d "$TARGET/$dir" ] || continue
    if [ "$dir" = aar ]; then CLASSES="$TARGET/classes"; else CLASSES="$TARGET/test-classes"; fi
    for aar in "$TARGET/$dir"/*.aar; do
        [ -f "$aar" ] || continue
        lib="$TARGET/aar-unpacked/$(basename "$aar" .aar)"
        rm -rf "$lib"
        unzip -q -o "$aar" -d "$lib"
        if [ -f "$lib/classes.jar" ]; then
            unzip -q -o "$lib/classes.jar" -d "$CLASSES" -x 'META-INF/*'
        fi
        if [ "$dir" = aar ] && [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
            RES_ARGS="$RES_ARGS -S $lib/res"
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
            PACKAGES="${PACKAGES:+$PACKAGES:}$pkg"
        fi
    done
done
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" \
    -A "$BASE/src/main/assets" \
    $RES_ARGS \
    --extra-packages "$PACKAGES" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$TARGET/generated-sources/r" \
    -F "$TARGET/resources.ap_"
