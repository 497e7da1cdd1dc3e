#!/usr/bin/env bash
# Unpack AARs, put their classes on the class path, generate R and the resource APK for Robolectric.
# usage: android-prep.sh <basedir> <build-dir>
set -euo pipefail
base=$1; out=$2
jar="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}/bin/jar"
# unzip <zip> <dir>: Info-ZIP unzip when installed (fast), else the JDK's jar tool (one JVM per call)
unz() { if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && "$jar" xf "$1"); fi; }
aar="$out/aar"; gen="$out/generated-sources/r"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$gen"

explode() {   # explode <aar-file> <class-dir>
  local f=$1 dest=$2 d="$aar/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unz "$f" "$d"
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unz "$j" "$dest"; rm -f "$dest"/META-INF/MANIFEST.MF "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
  done
  return 0
}
tr ':' '\n' < "$aar/main.txt" | sed '/^$/d' | sort -u > "$aar/main.lst"
tr ':' '\n' < "$aar/all.txt"  | sed '/^$/d' | sort -u > "$aar/all.lst"
comm -13 "$aar/main.lst" "$aar/all.lst" > "$aar/test.lst"
while read -r f; do explode "$f" "$out/classes"; done < "$aar/main.lst"
while read -r f; do explode "$f" "$out/test-classes"; done < "$aar/test.lst"

# R classes + binary resources: app res first (wins), then every main AAR's res as overlay
sargs=(-S "$base/src/main/res"); pkgs=()
while read -r f; do
  d="$aar/$(basename "$f" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then sargs+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
  if [ -n "$p" ] && [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi   # only libraries with resources need an R
done < "$aar/main.lst"
extra=$(IFS=:; echo "${pkgs[*]}:com.pridalia.dps.mobile.sdk")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${sargs[@]}" \
  -I "$aar/android-34.jar" \
  ${extra:+--extra-packages "$extra"} \
  -J "$gen" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
PROPS
