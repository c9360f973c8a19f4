#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the support library AARs onto the class paths and makes R
# and the resource apk with Debian's aapt. Everything it writes lives under target/.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aars" "$target/generated-sources/aapt" "$target/android"

read_list() { tr ':' '\n' < "$1" | grep -v '^$' || true; }
compile_aars=$(read_list "$target/aars-compile.txt")
test_aars=$(read_list "$target/aars-test.txt")

# unpack one AAR into its own folder (two different AARs are both named runtime-1.1.1.aar)
unpack() {
  local aar=$1 dir
  dir="$target/aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
  if [[ ! -d $dir ]]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  echo "$dir"
}

# classes of an unpacked AAR onto a class path folder
add_classes() {
  local dir=$1 out=$2 jar
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    # exit code 11: the jar holds nothing but META-INF
    [[ -f $jar ]] && { unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [[ $? -eq 11 ]]; }
  done
  return 0
}

res_args=()
packages=()
for aar in $compile_aars; do
  dir=$(unpack "$aar")
  add_classes "$dir" "$target/classes"
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in $test_aars; do
  case " $compile_aars " in *" $aar "*) continue ;; esac
  add_classes "$(unpack "$aar")" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/android/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.valvatia.lookaround
EOF
