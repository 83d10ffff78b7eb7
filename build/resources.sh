#!/bin/sh
# Unpacks the AAR dependencies (classes into target/classes, resources beside them), assembles
# the assets and compiles the resources with aapt into the R classes and the resource package
# Robolectric loads.
#
# Assets (target/assets): src/main/assets, plus
# - the bundled templates of src/main/templates/<Name>/, zipped where TemplateWorker looks for
#   them: a theme (a folder with theme.js) as template/<Name>.zip holding the folder <Name>/;
#   PicstorytheOne as story_template/, ExportOne as export_template/, Default as card_template/,
#   every other one as template/<Name>.zip holding the template's files at the top;
# - script/jquery-1.11.3.min.js from the org.webjars:jquery jar in the local Maven repository.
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

ASSETS=$T/assets
rm -rf $ASSETS
mkdir -p $ASSETS
cp -R src/main/assets/. $ASSETS/
rm -f $ASSETS/.keep
ROOT=$(pwd)
for dir in src/main/templates/*/; do
  name=$(basename "$dir")
  case "$name" in
    PicstorytheOne) out=story_template ;;
    ExportOne) out=export_template ;;
    Default) out=card_template ;;
    *) out=template ;;
  esac
  mkdir -p "$ASSETS/$out"
  zipfile="$ROOT/$ASSETS/$out/$name.zip"
  rm -f "$zipfile"
  if [ -f "$dir/theme.js" ]; then
    (cd src/main/templates && jar cfM "$zipfile" "$name")
  else
    jar cfM "$zipfile" -C "$dir" .
  fi
done
JQUERY_JAR=${M2_REPO:-$HOME/.m2/repository}/org/webjars/jquery/1.11.3/jquery-1.11.3.jar
rm -rf $T/jquery && mkdir -p $T/jquery $ASSETS/script
(cd $T/jquery && jar xf "$JQUERY_JAR" META-INF/resources/webjars/jquery/1.11.3/jquery.min.js)
cp $T/jquery/META-INF/resources/webjars/jquery/1.11.3/jquery.min.js $ASSETS/script/jquery-1.11.3.min.js

aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $RES -A $ASSETS -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$PKGS" -F $T/resources.ap_
