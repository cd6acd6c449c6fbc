#!/bin/bash
# Run by Maven: links the resources and compiles the app
set -e
T=target; C=$T/classes; mkdir -p $C $T/gen $T/aar $C/com/android/tools
S=""; P=""
for a in $(tr : '\n' <<<"$DEPS" | grep '\.aar$'); do
  d=$T/aar/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $C
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_ --extra-packages ${P#:}
SRC="src/main/java stubs $T/gen"
java -cp "$KOTLINC" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -Xskip-metadata-version-check -no-stdlib -no-reflect -Xnullability-annotations=@android.annotation:warn \
  -Xplugin=$(tr : '\n' <<<"$KOTLINC" | grep android-extensions) \
  -P plugin:org.jetbrains.kotlin.android:package=com.unblock.proxy.freevpn \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;src/main/res" -cp "$C:$CP" -d $C $SRC
javac -nowarn -encoding UTF-8 -d $C -cp "$C:$CP" $(find $SRC -name '*.java')
cat > $C/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.ap_
android_merged_assets=$PWD/src/main/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.unblock.proxy.freevpn
P
