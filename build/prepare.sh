#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies put in target/aars (their
# classes into target/classes), runs aapt over the app's resources and every library's, packaging the
# libraries' assets with them, and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/assets
mkdir -p $T/classes $T/aar $T/assets $T/generated-sources/r $T/test-classes/com/android/tools
# unzip answers 11 when a jar has no META-INF to leave out
unjar() { unzip -qo "$1" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
res_args=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar"; done
        touch "$dir"
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ -A $T/assets \
    --extra-packages "$extra"
# The app keeps its own Manifest.java under src/main/java.
rm -f $T/generated-sources/r/com/norvarix/thoddy/Manifest.java
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.norvarix.thoddy
PROPS
