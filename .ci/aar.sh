#!/usr/bin/env bash
# Unpacks the .aar libraries (classes into target/classes, res/ and package names for aapt),
# then makes R and target/resources.ap_ with one aapt call.
set -eu
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-x
RES=(); PKGS=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; (cd "$d" && jar xf "../../../$aar")
  fi
  (cd $T/classes && jar xf "../../$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && jar xf "../../$j"); done
  rm -rf $T/classes/META-INF
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# androidx.test libraries of Robolectric: classes only, for the tests
mkdir -p $T/test-classes
for aar in $T/aar-test/*.aar; do
  (cd $T/test-classes && unzip -o -q "../../$aar" classes.jar && jar xf classes.jar && rm -rf classes.jar META-INF)
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
MYRES=(); [ -d src/main/res ] && MYRES=(-S src/main/res)
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml "${MYRES[@]}" "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
