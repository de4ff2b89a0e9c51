#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into target/aar: its classes.jar goes onto the class path
# (target/classes, or for test AARs target/aar-test-classes, which surefire adds to the test class
# path) and its res/ to aapt, which writes R for the app and for each library package, and the
# resource file that Robolectric reads.
set -e
aars=$1 rdir=$2 apk=$3 framework=$4
mkdir -p target/classes target/aar-test-classes target/test-classes/com/android/tools "$rdir"
res=() pkgs=()
for a in "$aars"/main/*.aar "$aars"/test/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    case $a in */test/*) out=target/aar-test-classes ;; *) out=target/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
    --extra-packages "$extra" -I "$framework" -J "$rdir" -F "$apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.dalvenia.money\n' \
    "$apk" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
