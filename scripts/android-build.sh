#!/bin/bash
# Stands in for the Android Gradle plugin: unpacks the AndroidX AARs (fetched by the pom into
# target/aar and target/aar-test) onto the class paths and links the resources with Debian's aapt,
# giving the AAR packages' R classes (target/aapt/gen) and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/aapt
mkdir -p $t/aar-x $t/aapt/gen $t/aapt/android/res/values $t/classes $t/test-classes/com/android/tools
resources=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  dir=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in $t/aar-test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no aapt2-style <id name="x"/>.
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item name="\1" type="id"/>#g' || true
    resources+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

# framework-res is API 29: attributes of newer APIs that the app or an AAR uses, at their ids.
cat > $t/aapt/android/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
echo '<manifest package="android"/>' > $t/aapt/android/AndroidManifest.xml
aapt package -f -x -M $t/aapt/android/AndroidManifest.xml -S $t/aapt/android/res -I $framework -F $t/aapt/android.apk 2> /dev/null

# Tests add the activity that compose ui-test hosts its content in.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx de.elrorix.appstore | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M $t/aapt/AndroidManifest.xml "${resources[@]}" \
  -I $framework -I $t/aapt/android.apk -J $t/aapt/gen -F $t/aapt/resources.apk 2> $t/aapt/link.log \
  || { cat $t/aapt/link.log; exit 1; }
# The committed R.java is the app's own; public.xml gives it the same ids.
rm $t/aapt/gen/de/elrorix/appstore/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$t/aapt/AndroidManifest.xml
android_resource_apk=$PWD/$t/aapt/resources.apk
android_custom_package=de.elrorix.appstore
PROPS
