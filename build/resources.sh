#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and
# compiles the app's res/ with the AARs' res/ in one Debian aapt (aapt1) run.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p $T/classes $T/test-classes $T/aar-x $T/aapt $T/generated-sources/aapt

# Each AAR: classes.jar and libs/*.jar into the main (or test) class folder.
explode() { # $1 aar, $2 class folder
  local d=$T/aar-x/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null
  done
  # aapt1 does not know aapt2's <id name="x"/> shorthand.
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
}
for a in $T/aars/main/*.aar; do explode "$a" $T/classes; done
for a in $T/aars/test/*.aar; do [ -f "$a" ] && explode "$a" $T/test-classes; done

# android:lStar (API 31) is unknown to the API 29 framework-res.apk: a one-attribute package adds it.
L=$T/lstar; mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
cat > $L/res/values/values.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk

RES=(-S src/main/res); PKGS=()
for a in $T/aars/main/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf $T/generated-sources/aapt/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I $FW -I $L/lstar.apk --extra-packages "$EXTRA" \
  -J $T/generated-sources/aapt --output-text-symbols $T/aapt -F $T/resources.ap_ 2>&1 \
  | grep -v 'is beyond type entryCount' || true
[ -f $T/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }
# src/main/java/com/quadalix/bx/R.java is the app's R: the generated one is not compiled.
rm -f $T/generated-sources/aapt/com/quadalix/bx/R.java

# Every resource that exists must carry the id that R.java gives it.
awk '
  function num(h,  i, n) { n = 0; h = tolower(substr(h, 3))
    for (i = 1; i <= length(h); i++) n = n * 16 + index("0123456789abcdef", substr(h, i, 1)) - 1
    return n }
  FNR == NR { if ($1 == "int") ids[$2 "/" $3] = $4; next }
  /static final class/ { t = $5 }
  /public static int/ { n = $4; v = $6; sub(/;/, "", v)
    if ((t "/" n) in ids) { got = num(ids[t "/" n])
      if (got != v) { printf "R.java %s.%s = %d but aapt gave %d\n", t, n, v, got; bad = 1 } } }
  END { exit bad }' $T/aapt/R.txt src/main/java/com/quadalix/bx/R.java \
  || { echo "resource ids differ from R.java: pin them in src/main/res/values/public.xml" >&2; exit 1; }

# Robolectric reads the compiled resources and manifest through this file.
mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
