#!/bin/bash
# Called by the pom (generate-sources): unpacks the AndroidX AARs that maven-dependency-plugin copied,
# puts their classes on the class path, and builds the resource package and the libraries' R classes
# with Debian's aapt. The app's own R stays src/main/java/com/ralnoza/qiyu/R.java (ids pinned by
# res/values/public.xml), so aapt's copy of it is left out.
set -e
T=$1
cd "$(dirname "$0")/.."
X=$T/aar-x
GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=()
res=()
for kind in main test; do
  for aar in "$T"/aar/$kind/*.aar; do
    d=$X/$kind/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    out=$T/classes
    [ $kind = test ] && out=$T/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ $kind = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 1 rejects <id name="x"/> and the API 31 attr android:lStar in these AARs
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
rm "$GEN/com/ralnoza/qiyu/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralnoza.qiyu
PROPS
