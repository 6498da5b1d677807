#!/usr/bin/env bash
# Unpacks the AARs and jars that Ivy retrieved (pom.xml, generate-sources) into the class folders,
# links the app's and the libraries' resources with Debian's aapt, and tells Robolectric where they are.
set -eu
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for f in $t/ivy/$scope/*; do
        name=$(basename "$f")
        [ $scope = test ] && [ -e $t/ivy/main/$name ] && continue
        jars=$f
        if [ "${f%.aar}" != "$f" ]; then
            d=$t/aar/${name%.aar}
            unzip -qo "$f" -d "$d"
            jars=$(ls "$d"/classes.jar "$d"/libs/*.jar 2>/dev/null || true)
        fi
        for j in $jars; do
            unzip -qo "$j" -d $out -x module-info.class 'META-INF/versions/*' || [ $? -eq 11 ]
        done
    done
done

# aapt1 knows neither aapt2's <id name="x"/> nor attributes newer than Debian's framework (API 29).
res=()
pkgs=()
for d in $t/aar/*; do
    [ -d "$d/res" ] && [ -e "$t/ivy/main/$(basename "$d").aar" ] || continue
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J $t/generated-sources/r \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/resources.ap_ --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -S src/main/res "${res[@]}"
# The app's own R.java is the hand-written one; res/values/public.xml keeps the ids equal.
rm $t/generated-sources/r/com/ralrobex/autofilesync/R.java

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
