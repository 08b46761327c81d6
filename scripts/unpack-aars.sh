#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aars: their classes (classes.jar and
# libs/*.jar) into TARGET/classes, their res/ and manifest into TARGET/aar/NAME for the app's aapt run.
set -euo pipefail
target=$1
[ -f "$target/aar/.done" ] && exit 0
rm -rf "$target/aar"
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes"
  done
  rm -rf "$dir/classes.jar" "$dir/libs"
done
touch "$target/aar/.done"
