#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources phase), after maven-dependency-plugin has
# copied the resolved .aar files into <target>/aar/main (compile/runtime scope) and
# <target>/aar/test (test scope). Needs the Debian packages unzip, aapt, android-framework-res.
#
#   $1 target dir            $2 main classes dir        $3 test classes dir
#   $4 app AndroidManifest   $5 app res dir             $6 framework-res.apk (aapt -I)
#   $7 dir for R.java        $8 resources.ap_ to write  $9 app assets dir (may be absent)
set -euo pipefail
target=$1 classes=$2 test_classes=$3 manifest=$4 app_res=$5 framework=$6 gen=$7 apk=$8 assets=${9:-}
aars=$target/aar

for tool in unzip aapt; do
  command -v "$tool" >/dev/null || { echo "prepare-android: '$tool' not found (apt-get install unzip aapt android-framework-res)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "prepare-android: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

lib_res=()       # -S args for library resources
extra_pkgs=()    # library packages that need an R class

# 1. Unpack each AAR into a folder of its own, then its classes.jar (+ libs/*.jar) into the
#    output dir: Maven puts target/classes and target/test-classes on every class path.
extract() { # $1 = main|test  $2 = classes dir
  local kind=$1 out=$2 aar name dir jar pkg
  mkdir -p "$out"
  for aar in "$aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$aars/unpacked/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      touch "$dir/.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    [ "$kind" = main ] || continue
    # Library resources: aapt (v1, Android 10) needs two rewrites of what AGP's aapt2 accepts:
    #  - <id name="x"/>            -> <item name="x" type="id"/>
    #  - <attr name="android:lStar"/> (API 31, unknown to the API 29 framework-res) becomes a
    #    local attr "android_lStar", so that R.styleable.ColorStateListItem_android_lStar still
    #    exists (androidx.core's ColorStateListInflaterCompat reads it; NoSuchFieldError otherwise)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      rm -rf "$aars/res/$name" && mkdir -p "$aars/res/$name"
      cp -r "$dir/res" "$aars/res/$name/"
      find "$aars/res/$name/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      lib_res+=(-S "$aars/res/$name/res")
    fi
    # Every library whose R.txt lists symbols gets its own R class (same ids as the app's R).
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$dir/AndroidManifest.xml")
      if [ -n "$pkg" ]; then extra_pkgs+=("$pkg"); fi
    fi
  done
}
extract main "$classes"
extract test "$test_classes"

# 2. aapt: R.java for the app package and each library package, plus the compiled resources
#    (resources.arsc, binary manifest, res/) that Robolectric loads via test_config.properties.
mkdir -p "$gen" "$(dirname "$apk")"
extra=()
if [ ${#extra_pkgs[@]} -gt 0 ]; then
  extra+=(--extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")")
fi
if [ -n "$assets" ] && [ -d "$assets" ]; then
  extra+=(-A "$assets")
fi
# The API 29 framework-res knows no foregroundServiceType "microphone" (API 30): aapt gets a copy
# of the manifest without it (Robolectric reads the manifest itself).
aapt_manifest=$target/aapt/AndroidManifest.xml
mkdir -p "$(dirname "$aapt_manifest")"
sed 's/|microphone"/"/' "$manifest" > "$aapt_manifest"
aapt package -f -m --auto-add-overlay \
  --min-sdk-version 26 --target-sdk-version 34 \
  -M "$aapt_manifest" -S "$app_res" "${lib_res[@]}" -I "$framework" \
  -J "$gen" -F "$apk" "${extra[@]}"
echo "prepare-android: $(ls "$aars/main" | wc -l) main + $(ls "$aars/test" 2>/dev/null | wc -l) test AARs unpacked;" \
  "R classes for ${#extra_pkgs[@]} library packages; wrote $apk"
