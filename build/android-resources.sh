#!/usr/bin/env bash
# Run by the pom (maven-antrun-plugin). Maven puts no AAR on a class path, so this unpacks the AARs that
# maven-dependency-plugin copied: their classes go into the class output folder, and in the "main" step
# their res/ folders and packages go to aapt, which makes R and the resource package Robolectric loads.
#   android-resources.sh main BASEDIR BUILD_DIR FRAMEWORK_RES_APK
#   android-resources.sh test BASEDIR BUILD_DIR
set -euo pipefail
mode=$1 base=$2 out=$3

unpack() { # unpack AAR $1 into $2 (its contents) and its jars into class folder $3
    rm -rf "$2" && mkdir -p "$2" "$3"
    unzip -q -o "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"
    done
    rm -f "$3/META-INF/MANIFEST.MF"
}

if [ "$mode" = main ]; then
    framework=$4
    res_args=(-S "$base/src/main/res")
    packages=()
    for aar in "$out"/aar-files/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$out/aar/$name
        unpack "$aar" "$dir" "$out/classes"
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
    mkdir -p "$out/generated-sources/r" "$out/android"
    extra=$(IFS=:; echo "${packages[*]}")
    assets=()
    [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
    aapt package -f -m --auto-add-overlay --no-crunch \
        -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
        "${res_args[@]}" "${assets[@]}" \
        -J "$out/generated-sources/r" --extra-packages "$extra" \
        -F "$out/android/resources.ap_"
else
    for aar in "$out"/aar-test-files/*.aar; do
        name=$(basename "$aar" .aar)
        [ -f "$out/aar-files/$name.aar" ] && continue
        unpack "$aar" "$out/aar-test/$name" "$out/test-classes"
    done
fi
