#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the libraries' AARs (their classes into target/classes,
# those that only the tests bring into target/test-classes), packages the app's and the libraries'
# resources with Debian's aapt (v1) into target/resources.ap_, writes the libraries' R classes, and
# tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
rm -rf $t/aar/x $t/aar/res $t/aar/ids $t/aar/ids.txt $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar/res $t/aar/ids/values

# Library resources in the order aapt gives priority: material, then appcompat, then the rest.
order=()
packages=()
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/x/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    [ -e "$t/aar/main/$name.aar" ] && out=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = $t/classes ] || continue
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        # Some layouts use @id before any @+id declares it: declare every library id up front.
        awk '$2 == "id" { print $3 }' "$dir/R.txt" >> $t/aar/ids.txt
    fi
    [ -d "$dir/res" ] || continue
    # aapt v1 knows neither <id name=".."/> nor a format on an android: attribute in a styleable.
    cp -r "$dir/res" "$t/aar/res/$name"
    find "$t/aar/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
    case $name in
        material-*) order=(-S "$t/aar/res/$name" "${order[@]}") ;;
        appcompat-*) order+=(-S "$t/aar/res/$name") ;;
    esac
done
{ echo '<resources>'; sort -u $t/aar/ids.txt | sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > $t/aar/ids/values/ids.xml
for dir in $t/aar/res/*; do
    case $(basename "$dir") in material-* | appcompat-*) ;; *) order+=(-S "$dir") ;; esac
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${order[@]}" -S $t/aar/ids \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# The app's own R.java is committed and keeps its values (res/values/public.xml pins them).
rm -f $t/generated-sources/r/com/fendanix/clikto/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.fendanix.clikto
EOF
