#!/bin/bash
# Android resources for the Maven build: unpacks the AARs that Maven copied to target/aars, puts their classes in
# target/classes, runs Debian's aapt to write the R classes and the resource package, and writes Robolectric's
# test config. Run by maven-antrun-plugin from the project root.
set -euo pipefail
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aars-unpacked" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# The project's own R packages; each AAR adds its own.
packages=(bratania.android.fad7 com.pririrex.libs.commons com.pririrex.libs.app_widgets.digital_clock
          com.pririrex.libs.app_widgets.material_battery_widget com.pririrex.libs.app_widgets.weather)
res_dirs=()
for aar in "$T"/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aars-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# The support library (beside AndroidX for material-dialogs) defines the same enum and flag attrs as AndroidX, and
# aapt rejects an attr whose values come twice. aapt reads the last -S first: that copy stays, the others become
# bare references.
printf '%s\n' "$T"/aars-unpacked/*/res/values*/*.xml | sort -r | xargs perl -0pi -e \
    's{<attr\b[^>]*?\bname="([^"]+)"[^>]*(?<!/)>(?:(?!</attr>).)*?<(?:enum|flag)\b.*?</attr>}{$seen{$1}++ ? "<attr name=\"$1\"/>" : $&}gse'
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"

# dashboard/Manifest.java is committed; aapt's copy would be a duplicate.
rm -f "$T/generated-sources/r/com/pririrex/dashboard/Manifest.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.pririrex.dashboard
PROPS
