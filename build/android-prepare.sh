#!/usr/bin/env bash
# Puts the AAR libraries on Maven's class paths and builds the app's resources (see BUILD-NOTES.md):
# unzips each AAR's classes into target/classes (test-only AARs into target/test-classes), then runs
# aapt over the app's res and every AAR's res to make the libraries' R classes and resources.ap_,
# the resource APK that Robolectric loads.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/aar"

unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir="$t/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$dir"
}

main_dirs=()
IFS=: read -r -a main_aars < "$t/aars-main.txt" || true
IFS=: read -r -a test_aars < "$t/aars-test.txt" || true
for aar in "${main_aars[@]}"; do main_dirs+=("$(unpack "$aar" "$t/classes")"); done
for aar in "${test_aars[@]}"; do
    case " ${main_aars[*]} " in *" $aar "*) ;; *) unpack "$aar" "$t/test-classes" > /dev/null ;; esac
done

# aapt 1 with the API-29 framework: <id name=".."/> and android:lStar need rewriting in copies.
res_args=() packages=() assets=()
for dir in "${main_dirs[@]}"; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        if [ ! -d "$dir/res-fixed" ]; then
            cp -r "$dir/res" "$dir/res-fixed"
            grep -rlE '<id name=|android:lStar' "$dir/res-fixed" | xargs -r sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
                -e 's#android:lStar#android_lStar#g' || true
        fi
        res_args+=(-S "$dir/res-fixed")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
done

gen="$t/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework_res" "${assets[@]}" -J "$gen" --extra-packages "$extra" -F "$t/resources.ap_"
# The app's own R.java is the one in src/main/java.
rm -f "$gen/com/welsara/switchme/R.java"
