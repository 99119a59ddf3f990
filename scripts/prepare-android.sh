#!/bin/sh
# Run by Maven in generate-sources: unpacks the support-library AARs that copy-dependencies put
# in target/aar, puts their classes on the class path (target/classes), and runs aapt over the
# app's and the AARs' resources to write R for each package and target/resources.ap_.
set -e
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target/classes target/generated-sources/r
res=''
pkgs=''
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    # exit status 11: the jar holds nothing but META-INF
    unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d target/classes || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${pkgs#:}" -A src/main/assets -I "$framework_res" \
  -J target/generated-sources/r -F target/resources.ap_
