#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (main/ and test/ under $1) onto the class paths ($2, $3), then runs
# Debian's aapt over the app's manifest, res and assets and each AAR's res: R sources for the app and
# every library package go to $4, the linked resources (read by Robolectric) to $5.
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 r_dir=$4 apk=$5
res_args=() packages=()
mkdir -p "$classes" "$test_classes" "$r_dir"
for scope in main test; do
  dest=$classes; [ "$scope" = test ] && dest=$test_classes
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r_dir" -F "$apk"
