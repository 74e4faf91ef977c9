#!/usr/bin/env bash
# Called by pom.xml in generate-sources. Maven puts no AAR on a class path: this unpacks each AAR's
# classes (main ones into target/classes, test-only ones into target/test-classes) and packages the
# app's and the libraries' resources with aapt into target/resources.ap_, which Robolectric reads
# through com/android/tools/test_config.properties. aapt also writes the libraries' R classes; the
# app's own R stays the hand-written src/main/java/com/pelvavia/pelvavia/R.java.
# $1: the framework-res.apk that aapt links against (Debian's, API 29).
set -euo pipefail
fw=$1
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/assets"
pkgs=()
res=()
fresh=0
[ "$t/aar-x/.done" -nt pom.xml ] || { rm -rf "$t/aar-x"; mkdir -p "$t/aar-x"; fresh=1; }
for aar in "$t"/aars/all/*.aar; do
    n=$(basename "$aar" .aar)
    d=$t/aar-x/$n
    if [ "$fresh" = 1 ]; then
        unzip -qo "$aar" -d "$d"
        out=$t/test-classes
        [ -f "$t/aars/main/$n.aar" ] && out=$t/classes
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] || continue
            rm -rf "$t/jar-x" && unzip -qo "$j" -d "$t/jar-x"
            # Service files of several AARs share names: append instead of overwriting.
            if [ -d "$t/jar-x/META-INF/services" ]; then
                mkdir -p "$out/META-INF/services"
                for s in "$t"/jar-x/META-INF/services/*; do
                    cat "$s" >> "$out/META-INF/services/$(basename "$s")"
                done
                rm -rf "$t/jar-x/META-INF/services"
            fi
            cp -r "$t"/jar-x/. "$out"/
        done
        if [ -d "$d/res" ]; then
            # aapt (v1) links against API 29: folders of newer APIs and their attributes go, and
            # <id name="x"/> becomes the older <item type="id" name="x"/>.
            rm -rf "$d"/res/*-v3[0-9]*
            find "$d/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' -e '/android:lStar/d' {} +
        fi
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -f "$d/AndroidManifest.xml" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$t/jar-x"
touch "$t/aar-x/.done"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
rm -rf "$t/r-gen" && mkdir -p "$t/r-gen"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$t/r-gen" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$fw" -F "$t/resources.ap_"
rm -f "$t/r-gen/com/pelvavia/pelvavia/R.java"
cfg=$t/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=com.pelvavia.pelvavia
PROPS
