#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the unpacked AARs' classes where javac and surefire see them,
# and runs Debian's aapt over src/main/res and the AARs' res/, writing R and the resource APK Robolectric loads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/aapt"
res=() pkgs=()
for file in "$T"/aar/*.aar; do
  aar="${file%.aar}/"
  if [ ! -e "$aar/.unpacked" ]; then
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes"
    done
    # aapt v1 stops on the short form <id name="x"/>
    [ -d "$aar/res" ] && find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' {} +
    touch "$aar/.unpacked"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
if ! aapt package -f -m --auto-add-overlay -J "$T/generated-sources/aapt" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1; then
  grep -v -i 'libpng' "$T/aapt.log" >&2
  exit 1
fi
# The first commit's androidx/cardview/R.java is excluded from javac by its path, which also hides
# aapt's copy: that one (the ids in this resource table) is built here.
javac -nowarn -d "$T/classes" "$T/generated-sources/aapt/androidx/cardview/R.java"
