# Run by Maven in target/aar: unpacks the AARs' classes into target/classes and links the app's and
# every AAR's resources into R classes and the resource APK that Robolectric reads.
set -e
target=$(cd .. && pwd)
res="" packages=""
for a in *.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf ../$a classes.jar res AndroidManifest.xml)
  [ -f $d/classes.jar ] && (cd $target/classes && jar xf ../aar/$d/classes.jar)
  if [ -d $d/res ]; then
    # aapt 1 knows ids only as <item type="id">
    sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' $d/res/values*/*.xml 2>/dev/null || true
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M $target/../src/main/AndroidManifest.xml -S $target/../src/main/res $res \
  -A $target/../src/main/assets --extra-packages ${packages#:} -I /usr/share/android-framework-res/framework-res.apk \
  -J $target/generated-sources/r -F $target/resources.ap_
