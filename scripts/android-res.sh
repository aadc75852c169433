#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1/aars (classes into $1/classes, resources for aapt) and
# $1/aars-test (classes into $1/test-classes),
# then compiles the app's resources with Debian's aapt into $1/resources.ap_ and the R classes,
# and writes the file through which Robolectric finds them.
set -euo pipefail
out=$(realpath -m "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/tmp" "$out/aar" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    if [ ! -d "$dir" ]; then
        rm -rf "$dir.part"
        unzip -q -o "$aar" -d "$dir.part"
        mv "$dir.part" "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 does not read some newer resource syntax: rewrite it on the copy
            rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v[4-9][0-9]*
            find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
            find "$dir"/res/layout* -name '*.xml' -print0 2>/dev/null | xargs -0 -r sed -i 's#"@id/#"@+id/#g' || true
        fi
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a "${pkg//.//}/R\\$" >/dev/null; then
        packages+=("$pkg")
    fi
done

# AARs that only the tests use (androidx.test's, through Robolectric): their classes go to the tests
for aar in "$out"/aars-test/*.aar; do
    name=$(basename "$aar")
    if [ ! -f "$out/aars/$name" ] && [ ! -f "$out/aar/$name.done" ]; then
        unzip -p "$aar" classes.jar > "$out/tmp/$name.jar"
        unzip -q -o "$out/tmp/$name.jar" -d "$out/test-classes"
        touch "$out/aar/$name.done"
    fi
done

extra="com.app.spinandwin:com.sabpaisa.gateway.android.sdk"
for p in "${packages[@]}"; do extra="$extra:$p"; done

rm -rf "$out/generated-sources/r"/*
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" --min-sdk-version 21 --target-sdk-version 34 -0 ttf -0 json -0 mpeg \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"

# aapt's R files carry long javadoc: without it javac runs several times faster
find "$out/generated-sources/r" -name R.java -print0 | xargs -0 sed -i -E -e '/^\s*\/\*.*\*\/\s*$/d' -e '/^\s*\/\*\*/,/\*\//d'

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$out/resources.ap_
android_custom_package=com.play.spinnwin
EOF
