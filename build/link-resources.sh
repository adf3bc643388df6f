#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven listed (target/aars-*.txt) and links the app's resources
# with theirs through Debian's aapt: R classes for the app and each library package, and the
# resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get install -y -qq aapt android-framework-res unzip >/dev/null 2>&1 \
    || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
fi

unpack() { # zip dest: unzip's exit status 1 is only a warning
  local rc=0
  unzip -qo "$1" -d "$2" || rc=$?
  [ "$rc" -le 1 ] || { echo "unzip failed: $1" >&2; exit 1; }
}

rm -rf "$T/aars" "$T/merged-assets" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/merged-assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
main_aars=$(tr ':' '\n' < "$T/aars-main.txt" | sed '/^$/d')
test_aars=$(tr ':' '\n' < "$T/aars-test.txt" | sed '/^$/d')

res_args=()
packages=()
for aar in $test_aars; do
  name=$(basename "$aar" .aar)
  dir="$T/aars/$name"
  unpack "$aar" "$dir"
  if grep -qxF "$aar" <<<"$main_aars"; then out="$T/classes"; else out="$T/test-classes"; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unpack "$jar" "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/merged-assets/"
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/merged-assets/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$T/merged-assets" -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
