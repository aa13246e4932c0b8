#!/bin/bash
# Unpacks the Android libraries (AARs) that Maven copied into target/aar, then makes R and the
# resources APK (target/resources.ap_) that Robolectric loads, with Debian's aapt.
# Usage: tools/android-res.sh TARGET_DIR EXTRA_PACKAGES
set -e
T=$1
unpack() { # $1 = aar folder, $2 = where the classes go
    for aar in $(find "$T/aar/$1" -name '*.aar' | sort); do
        rel=${aar#"$T/aar/$1/"}
        d=$T/aar-x/${rel//\//_}
        [ -d "$d" ] && continue
        mkdir -p "$d"
        (cd "$d" && unzip -qo "$aar")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$2" && unzip -qo "$j" -x 'META-INF/*' || [ $? = 11 ]); fi
        done
    done
}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-x"
unpack main "$T/classes"
unpack test "$T/test-classes"
# A library's resources come before those of the libraries it depends on: the longest R.txt first.
res=()
for d in $(for r in "$T"/aar-x/*/R.txt; do echo "$(wc -l < "$r") $(dirname "$r")"; done | sort -rn | cut -d' ' -f2); do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$2" -F "$T/resources.ap_"
