#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aars
# (their classes into target/classes) and compiles the app's, Capacitor's and the AARs' resources
# with Debian's aapt into target/app.ap_, with R sources for Capacitor and the AARs in target/r.
set -euo pipefail
cd "$(dirname "$0")"
# Capacitor comes from npm, as package-lock.json pins it.
if [ ! -d node_modules/@capacitor/android ]; then npm ci --no-audit --no-fund; fi
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/r target/assets
mkdir -p target/aar target/r target/classes
cp -r "$cap/assets" target/assets
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt 1 takes neither <id name=".."/> in values nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.viewpager's R is the one in src/main/java.
    if [ -n "$package" ] && [ "$package" != androidx.viewpager ]; then packages+=":$package"; fi
done
framework=$(dpkg -L android-framework-res | grep '/framework-res\.apk$')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
    -I "$framework" -F target/app.ap_ -J target/r --extra-packages "$packages"
# The app's R is the one in src/main/java.
rm target/r/ru/syvilix/chat/R.java
