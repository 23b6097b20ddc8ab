#!/bin/bash
# Android part of the Maven build (run by the pom in generate-sources, from the project root):
# fetches Cordova's framework sources, unpacks the AARs that copy-dependencies put in target/aars,
# zips the web content into assets/www.zip and makes R and the resource apk with Debian's aapt.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/assets

if [ ! -d $T/cordova/package/framework/src ]; then
  mkdir -p $T/cordova
  (cd $T/cordova && npm pack --silent cordova-android@10.1.2 >/dev/null && tar xzf cordova-android-10.1.2.tgz)
fi

unpack() { # aar, folder its classes go into
  local d=$T/aar/$(basename "$1" .aar)
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
  done
  [ -d "$d/res/values" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
  true
}

RES=""; PKGS=""
for a in $T/aars/main/*.aar; do
  unpack "$a" $T/classes
  d=$T/aar/$(basename "$a" .aar)
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
for a in $T/aars/test/*.aar; do
  [ -f $T/aars/main/$(basename "$a") ] || unpack "$a" $T/test-classes
done

rm -rf $T/assets && cp -r src/main/assets $T/assets
(cd src/main/assets/www && python3 -m zipfile -c "$OLDPWD/$T/assets/www.zip" *)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "${PKGS#:}" -F $T/resources.ap_
