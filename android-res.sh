#!/bin/sh
# Build step run by Maven (exec-maven-plugin) after the AARs are copied to target/dependency: unpacks
# their classes into target/classes, links their resources with the app's through Debian's aapt
# into target/res.apk, compiles the libraries' R classes, and points Robolectric at the apk.
set -e
cd target
rm -rf aar-res gen
mkdir -p classes gen test-classes/com/android/tools
res= packages=
for aar in dependency/*.aar; do
  dir=aar-res/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
# Debian's aapt (API 29) knows no <id> element and no android:lStar attribute (API 31).
find aar-res -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk
# The checked-in R.java stays the app's R.
rm gen/com/dravovex/app/R.java
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/res.apk" "$(dirname "$PWD")/src/main/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
