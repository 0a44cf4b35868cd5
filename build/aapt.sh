#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied into target/aar/:
# unpacks them, puts each AAR's classes onto the class path (target/classes), links the app's and the AARs'
# resources with Debian's aapt into target/resources.ap_ and R classes, and tells Robolectric
# where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/robolectric/com/android/tools

res_args=(-S src/main/res)
packages=()
for file in $T/aar/*.aar; do
    aar=${file%.aar}/
    if [ ! -e "$aar.extracted" ]; then
        mkdir -p "$aar" && (cd "$aar" && jar xf "../$(basename "$file")")
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            [ -f "$jar" ] && (cd $T/classes && jar xf "../../$jar")
        done
        rm -rf $T/classes/META-INF
        # API 29's framework (the one aapt links against) has no android:lStar; aapt 1 reads
        # <id> only as <item type="id">
        find "$aar" -path '*/res/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        touch "$aar.extracted"
    fi
    [ -d "${aar}res" ] && res_args+=(-S "${aar}res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I $FRAMEWORK \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# aapt writes a Manifest.java per package for the declared permission; src/main has the app's.
find $T/generated-sources/r -name Manifest.java -delete

cat > $T/robolectric/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dorriro.plugmusic
EOF

# the stand-in theme packs of stubs/
mkdir -p $T/themepacks
for pack in stubs/themepacks/*/; do
    aapt package -f -M "${pack}AndroidManifest.xml" -S "${pack}res" -I $FRAMEWORK -F "$T/themepacks/$(basename "$pack").apk"
done
