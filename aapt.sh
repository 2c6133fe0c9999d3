#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class paths, and makes res.R, each AAR's R and the resource apk that
# Robolectric reads, with Debian's aapt.
set -e
t=target
res=(-S src/main/res)
pkgs=()
unpack() { # aar, classes dir
    local d=$t/aar/unpacked/$(basename "$1" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ -d "$d/res" ]; then
        # aapt1 wants <item type="id"> where newer AARs write <id>
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
mkdir -p $t/classes $t/test-classes $t/generated-sources/aapt
for aar in $t/aar/main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" $t/test-classes; done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    "${res[@]}" -J $t/generated-sources/aapt --custom-package res \
    --extra-packages "$extra" -F $t/sdk.ap_
