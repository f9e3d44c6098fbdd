#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied, puts their
# classes on the class path (test-only ones on the test class path), and makes R and the resource
# apk for Robolectric with Debian's aapt in one run, so that the ids match.
set -euo pipefail
out=target
aars=$out/aar
rm -rf "$aars/unpacked" "$out/generated-sources/aapt"
mkdir -p "$aars/unpacked" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/aapt"
res=()
packages=()
for aar in "$aars"/main/*/*.aar "$aars"/test/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/unpacked/$name
    [ -d "$dir" ] && continue
    case "$aar" in
        "$aars"/main/*) classes=$out/classes ;;
        *) classes=$out/test-classes ;;
    esac
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads neither <id name="x"/> in values files nor android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=live.copilot.client
PROPS
