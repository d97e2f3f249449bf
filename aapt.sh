#!/bin/sh
# generate-sources step: AAR classes -> target/classes; app res/ + every AAR's res/ -> aapt v1 ->
# R.java for the app and each AAR package, target/resources.ap_, Robolectric's test_config.properties.
set -e
T=target; R=$T/generated-sources/r
rm -rf $T/res $R; mkdir -p $T/classes $R $T/test-classes/com/android/tools
cp -r src/main/res $T/res
for d in $T/res/navigation*; do   # aapt v1 has no navigation type: compile nav graphs as xml
  [ -d "$d" ] && x=$(echo "$d" | sed s/navigation/xml/) && mkdir -p "$x" && mv "$d"/* "$x" && rmdir "$d"
done
S=; P=
for f in $T/aar/*.aar; do
  a=${f%.aar}; rm -rf "$a"; unzip -qo "$f" -d "$a"
  [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d $T/classes
  [ -d "$a/res" ] && S="$S -S $a/res" && P="$P:$(grep -o 'package="[^"]*"' "$a/AndroidManifest.xml" | cut -d'"' -f2)"
done
# aapt v1 lacks: the <id> tag, a format on a framework attr in a styleable, forward @id/ references
find $T/res $T/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $T/res $T/aar/*/res ! -path '*/values*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' -e 's#@navigation/#@xml/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $T/res $S \
  --extra-packages "${P#:}" -J $R -F $T/resources.ap_
find $R -name R.java -exec perl -0pi -e 's/^( *public static final class )xml( \{.*?^ *\}\n)/$&$1navigation$2/ms' {} +  # R.navigation = R.xml
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mibelio.litchi.vue
PROPS
