#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven leaves off the class
# path and makes R and target/resources.ap_ with aapt.
# Arguments: runtime AARs, test AARs (each ':'-joined, as maven-dependency-plugin lists them), the
# framework-res.apk that aapt links against.
set -euo pipefail
cd "$(dirname "$0")"
runtime_aars=$1
test_aars=$2
framework=$3
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
rm -rf "$target/aar"
mkdir -p "$target/aar"

# unpack AAR INTO_DIR WORK_DIR: the AAR is unzipped into WORK_DIR (its res/ stays there), its classes and libs into INTO_DIR
unpack() {
    local aar=$1 into=$2 work=$3
    mkdir -p "$work"
    unzip -q -o "$aar" -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$into"
    done
    return 0
}

res_args=()
packages=()
n=0
IFS=: read -r -a runtime_list <<< "$runtime_aars"
IFS=: read -r -a test_list <<< "$test_aars"
for aar in "${runtime_list[@]}"; do
    n=$((n + 1))
    work="$target/aar/$n-$(basename "$aar" .aar)"
    unpack "$aar" "$target/classes" "$work"
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
        res_args+=(-S "$work/res")
    fi
    if [ -s "$work/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "${test_list[@]}"; do
    [[ ":$runtime_aars:" == *":$aar:"* ]] && continue
    n=$((n + 1))
    unpack "$aar" "$target/test-classes" "$target/aar/$n-$(basename "$aar" .aar)"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    "${assets[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
