#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: unpacks the AARs into $TARGET/aars, puts their classes in
# $TARGET/classes, and makes R.java and resources.ap_ with aapt v1 for Robolectric.
set -euo pipefail
A=$TARGET/aars
mkdir -p "$A" "$TARGET/classes" "$GEN" "$TARGET/test-classes/com/android/tools"
for f in $AARS; do
  d=$A/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  if [[ $f == *android-viewpager-transformers* ]]; then
    java -cp "$JETIFIER_CP" src/build/Jetify.java "$f" "$A/jetified.aar"
    f=$A/jetified.aar
  fi
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$TARGET/classes"; done
  [ -d "$d/res" ] || continue
  # aapt v1 rejects three forms that newer library resources use.
  find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's/<id name=/<item type="id" name=/g; s/(<attr [^>]*name="android:[^"]*"[^>]*?) format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
done
res=() pkgs=()
for d in "$A"/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$TARGET/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$TARGET/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$APP_PACKAGE" \
  > "$TARGET/test-classes/com/android/tools/test_config.properties"
