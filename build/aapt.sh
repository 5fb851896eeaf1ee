#!/bin/bash
# Called by maven-antrun-plugin in generate-sources, after dependency:copy-dependencies
# has put every AAR into target/aars/. Uses Debian's aapt (v1).
#  - target/aar/<name>/          : each AAR unzipped (res/, AndroidManifest.xml, classes.jar, libs/)
#  - target/classes/             : classes.jar + libs/*.jar of every AAR, extracted (so javac,
#                                  kotlinc and surefire see them: Maven puts no AAR on a class path)
#  - target/generated-sources/r/ : R.java for the app package and every library package with res
#  - target/app.ap_              : binary resources package (resources.arsc, compiled xml, manifest)
#  - target/test-classes/com/android/tools/test_config.properties : tells Robolectric about it
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$target/aar" "$target/classes"
for f in "$target"/aars/*.aar; do
  d=$target/aar/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  # aapt v1 vs. aapt2-era AAR resources: rewrite <id name=".."/> to <item type="id" .../>,
  # and drop format= on re-declared android: attrs (constraintlayout 2.x), which aapt v1 rejects.
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' {} +
    # aapt v1 has no forward references to ids inside a file (material 1.4.0 layouts): use @+id
    find "$d/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$target/classes"; fi
  done
  touch "$d"
done

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] || continue
  res_args+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/app.ap_"

cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
PROPS
