#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: fetches Capacitor from npm, puts each AAR's
# classes on the class path, and packages the app's, Capacitor's and the AARs' resources and assets
# with Debian's aapt into target/app.apk (R classes in target/gen), which Robolectric loads.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/lib-res $t/gen $t/assets
mkdir -p $t/classes $t/test-classes/com/android/tools $t/lib-res $t/gen $t/assets
res=(-S $cap/res)
pkgs=com.getcapacitor.android
unpack() { # AAR, class folder
    local d=$t/lib-res/$(basename "$1" .aar)
    unzip -qo "$1" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null || true; done
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res+=(-S "$d/res")
        pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    fi
}
for a in $t/aars/*.aar; do unpack "$a" $t/classes; done
for a in $t/test-aars/*.aar; do unpack "$a" $t/test-classes; done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f --auto-add-overlay --non-constant-id -m -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -J $t/gen \
    --extra-packages $pkgs -F $t/app.apk "${res[@]}"
# The committed R classes keep their ids.
rm $t/gen/com/dalvanex/app/R.java $t/gen/androidx/coordinatorlayout/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalvanex.app\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
