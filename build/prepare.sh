#!/usr/bin/env bash
# Runs before compiling (Maven's generate-sources): stages the sources less build/excluded.txt, puts the
# AARs' classes on the class path, links src/main/res with the libraries' resources (Debian's aapt2,
# app ids pinned to R.java's values), writes the libraries' R classes and Robolectric's test_config.
set -euo pipefail
T=$1
EXCLUDED=${2:-build/excluded.txt}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
PKG=com.example.zuizhongban
cd "$ROOT"

# 1. sources: src/main/java less the files not yet brought into the build
rm -rf "$T/staged" && mkdir -p "$T/staged"
cp -r src/main/java/. "$T/staged/"
grep -v '^\s*\(#\|$\)' "$EXCLUDED" 2>/dev/null | while read -r f; do rm -f "$T/staged/$f"; done || true

# 2. the AARs' classes (with their META-INF/*.kotlin_module) and bundled jars
mkdir -p "$T/classes"
for a in "$T"/aar-files/*.aar; do
    d="$T/aars/$(basename "$a" .aar)"
    [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
done
for d in "$T"/aars/*/; do
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
done

# 3. resources
R="$T/res" && rm -rf "$R" && mkdir -p "$R/flat" "$R/fwx/res/values" "$R/r"
# framework-res here is API 29; core 1.16 needs android:attr/lStar (0x01010647 as in android-all 35)
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$R/fwx/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/></resources>' > "$R/fwx/res/values/attrs.xml"
echo '<resources><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$R/fwx/res/values/public.xml"
aapt package -f -x -M "$R/fwx/AndroidManifest.xml" -S "$R/fwx/res" -F "$R/fw-extra.apk"
# the app's ids as R.java gives them
awk -v p="$PKG" '/public static final class/ {t=$5} /public static int [A-Za-z_0-9]+ = [0-9]+;/ && t!="styleable" {
    n=$4; v=$6; sub(";","",v); printf "%s:%s/%s = 0x%08x\n", p, t, n, v }' src/main/java/com/example/zuizhongban/R.java > "$R/stable-ids.txt"
LIBS=() PKGS=()
for d in "$T"/aars/*/; do
    n=$(basename "$d")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$R/flat/$n.zip"
        LIBS+=(-R "$R/flat/$n.zip")
    fi
    if [ -s "$d/R.txt" ]; then
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
link() {
    aapt2 compile --dir src/main/res -o "$R/flat/app.zip"
    sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > "$R/AndroidManifest.xml"
    aapt2 link -I "$FW" -I "$R/fw-extra.apk" --manifest "$R/AndroidManifest.xml" -o "$R/resources.ap_" \
        --auto-add-overlay "${LIBS[@]}" -R "$R/flat/app.zip" --stable-ids "$R/stable-ids.txt" \
        --min-sdk-version 24 --target-sdk-version 34 --version-code 109 --version-name 1.5.5 \
        --java "$R/r" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" --no-version-vectors
}
# build/check.sh goes on to compile when the resources don't link yet
if ! link; then [ -n "${LINK_OPTIONAL:-}" ] && echo "RESOURCE LINK FAILED" && exit 0; exit 1; fi
# the libraries' R classes; the app's own R.java stays as written
rm -f "$R/r/com/example/zuizhongban/R.java"
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r" && cp -r "$R/r/." "$T/generated-sources/r/"
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$R/resources.ap_
android_merged_manifest=$R/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=$PKG
CFG
