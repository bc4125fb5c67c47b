#!/usr/bin/env bash
# Unpacks each AAR into target/aar/NAME (res/, R.txt, manifest for aapt) and its jars into target/classes.
set -e
t=$(cd "$(dirname "$0")" && pwd)/target
mkdir -p "$t/classes"
for f in "$t"/aar-files/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  [ -f "$d/AndroidManifest.xml" ] && [ "$d/AndroidManifest.xml" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && jar xf "$j"); done
done
rm -rf "$t/classes/META-INF"
