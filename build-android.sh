#!/bin/bash
# The Android build steps that Maven has no plugin for here: unpacks the AARs that Maven copied to
# target/aar (the app's) and target/aar-test (the tests'), puts their classes beside the app's and the
# tests' classes, and lets Debian's aapt make R and the resource APK that Robolectric loads.
set -e
cd target
res=() packages=()
for aar in aar/*.aar aar-test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    classes=classes; [[ $aar == aar-test/* ]] && classes=test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
    [[ $aar == aar/* && -d $dir/res ]] || continue
    # aapt v1 reads no <id name="x"/>, which aapt2 writes in some AARs.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
rm -rf r && mkdir -p r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
mkdir -p test-classes/com/android/tools
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
