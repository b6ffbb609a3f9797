#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class paths, mends their res for Debian's aapt v1 and makes R and the
# resource table with aapt. Robolectric finds both through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
PKG=de.wr.epaper.android
stamp=$T/aapt.stamp
mkdir -p $T/classes $T/test-classes $T/aars $T/generated-sources/r

unpack() { # $1 aar, $2 folder for its classes
  local name; name=$(basename "$1" .aar)
  [ -d $T/aars/$name ] && return 0
  mkdir -p $T/aars/$name
  unzip -qo "$1" -d $T/aars/$name
  for jar in $T/aars/$name/classes.jar $T/aars/$name/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qqo "$jar" -d "$2" -x 'META-INF/*' 'module-info.class' 2>/dev/null || [ $? -le 11 ] # 1, 11: warnings
  done
  return 0
}
for aar in $T/aar/runtime/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar/all/*.aar; do
  [ -f $T/aar/runtime/$(basename "$aar") ] || unpack "$aar" $T/test-classes
done

# Skip aapt when nothing it reads changed since the last run.
if [ -f $stamp ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml src/pdftest $T/aar -newer $stamp 2>/dev/null | head -1)" ]; then
  exit 0
fi

libres=() extra=com.obnomex
for dir in $T/aars/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  if [ ! -f "$dir/.fixed" ]; then
    rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]*-*
    find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
      s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
      s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;'
    touch "$dir/.fixed"
  fi
  libres+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && extra="$extra:$p"
  fi
done

# aapt v1 rejects @id/x before @+id/x: declare every id the libraries' res create.
mkdir -p $T/aapt-ids/res/values
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' $T/aars/*/res 2>/dev/null | sed 's/@+id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'; } > $T/aapt-ids/res/values/ids.xml

rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ -A src/main/assets \
  -S src/main/res "${libres[@]}" -S $T/aapt-ids/res

# The second app, the PDF test app (com.obnomex.pdftest): its manifest over the same resources
# (the same ids as R), read by its Robolectric runner (src/test: PdfTestStarter.Runner).
mkdir -p $T/pdftest
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/pdftest/AndroidManifest.xml -I "$FRAMEWORK" -F $T/pdftest/resources.ap_ -A src/main/assets \
  -S src/main/res "${libres[@]}" -S $T/aapt-ids/res

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
PROPS
cat > $T/test-classes/com/android/tools/pdftest_config.properties <<PROPS
android_merged_manifest=$PWD/src/pdftest/AndroidManifest.xml
android_resource_apk=$PWD/$T/pdftest/resources.ap_
android_custom_package=com.obnomex.p4plib
PROPS
touch $stamp
