#!/usr/bin/env bash
# Runs aapt once over the app's and the AARs' resources: R.java for the app and for every library
# package, the compiled resource file, and the config that tells Robolectric where they are.
set -e
app=$(cd "$(dirname "$0")" && pwd); root=$(dirname "$app"); t=${1:-$app/target}; aar=$root/aars/target/aar
gen=$t/generated-sources/r; conf=$t/test-config/com/android/tools
mkdir -p "$gen" "$conf"
res=(); pkgs=()
for d in "$aar"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
pkgs+=(com.jpbrothers.android.engine)   # the maker engine's R (ids from the app's resources)
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  "${assets[@]}" -F "$t/resources.ap_"
cat > "$conf/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.garreza.selfie.cameras20.s20camera.camera.s20
END
