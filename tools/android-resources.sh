#!/bin/bash
# Build step (called by pom.xml in generate-sources): unpacks the AAR dependencies into the class
# output folders, packs the app's and the libraries' resources with aapt into target/resources.ap_,
# checks aapt's ids against the committed R.java and writes the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=$1
T=target
rm -rf $T/aar $T/aar-res $T/aapt $T/lib-r
mkdir -p $T/aar $T/aar-res $T/aapt $T/lib-r $T/classes $T/test-classes

main=$(tr ':' '\n' < $T/aar-main.txt | sort -u)
test_only=$(comm -13 <(echo "$main") <(tr ':' '\n' < $T/aar-test.txt | sort -u))

unpack() {  # aar, class output folder
    local d=$T/aar/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    echo "$d"
}
res_args=()
libs=()
for a in $main; do
    d=$(unpack "$a" $T/classes)
    libs+=("$d")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        r=$T/aar-res/$(basename "$d")
        cp -r "$d/res" "$r"
        # aapt v1 reads neither aapt2's short id form nor attributes newer than its framework (API 29).
        { grep -rlE '<id name=|android:lStar' "$r" || true; } | xargs -r sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d'
        res_args+=(-S "$r")
    fi
done
for a in $test_only; do unpack "$a" $T/test-classes > /dev/null; done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J $T/aapt --output-text-symbols $T/aapt -F $T/resources.ap_

java tools/LibR.java $T/aapt/R.txt src/main/java/com/lanveren/tv/R.java $T/lib-r "${libs[@]}"
javac -nowarn -d $T/classes $(find $T/lib-r -name '*.java')
