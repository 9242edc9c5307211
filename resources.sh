#!/usr/bin/env bash
# generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into
# target/classes, where compiler and tests find them), then runs Debian's aapt on the manifest, src/main/res
# and each AAR's res: R classes to target/generated-sources/r, the resource package to target/resources.ap_
set -eu
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(); pkgs=atws.shared
for aar in $t/aars/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
