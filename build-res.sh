#!/bin/sh
# Links the app's resources with the AndroidX libraries' ones (R.java for every package, the resource
# APK and the test config that Robolectric reads), jetifies the support-library AARs and Glide, and builds the
# native stand-in library.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/flat $T/generated-sources/r; mkdir -p $T/flat $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/native
for n in expandablerecyclerview library; do
  [ -f $T/aars/$n.aar ] && [ ! -f $T/aars/$n.jetified ] && java -cp "$T/jetifier/*" tools/Jetify.java $T/aars/$n.aar $T/aars/$n.aar && touch $T/aars/$n.jetified
done
if [ ! -f $T/jars/glide.jetified.jar ]; then java -cp "$T/jetifier/*" tools/Jetify.java $T/jars/glide.jar $T/jars/glide.jetified.jar; fi
(cd $T/classes && unzip -qo ../jars/glide.jetified.jar -x 'META-INF/*')
pkgs=""
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aars/$n; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$n.aar)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../aars/$n/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    sed -i '/<attr name="android:lStar"\/>/d' $d/res/values/values.xml 2>/dev/null || true
    aapt2 compile --dir $d/res -o $T/flat/$n.zip
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt2 compile --dir src/main/res -o $T/app.zip
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml --java $T/generated-sources/r \
  -A src/main/assets --extra-packages ${pkgs#:} --auto-add-overlay $(for f in $T/flat/*.zip $T/app.zip; do printf ' -R %s' $f; done)
J=$(dirname $(dirname $(readlink -f $(which javac))))
gcc -shared -fPIC -I$J/include -I$J/include/linux stubs/native/keyslib.c -o $T/native/libkeyslib.so
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=ru.taldenix.pocketschool
P
