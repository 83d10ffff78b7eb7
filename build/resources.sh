#!/bin/sh
# Unpacks the AAR dependencies (classes into target/classes, resources beside them) and
# compiles the resources with aapt into the R classes and the resource package Robolectric loads.
set -e
T=target
APP_PACKAGES=com.weldario.app.note:com.weldario.app.unit:com.weldario.mark.common:com.weldario.webeditor:com.weldario.multiphoto
mkdir -p $T/classes $T/generated-sources/r
RES="" PKGS=$APP_PACKAGES
for a in $T/aar/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$a")" classes.jar res AndroidManifest.xml R.txt)
    [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "../../$d/classes.jar")
  fi
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $RES -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$PKGS" -F $T/resources.ap_
