#!/usr/bin/env bash
# Does for Maven what the Android build would: unpacks the support library's AARs (their classes
# onto the class path, their res/ for aapt), makes R and the resource APK with Debian's aapt, tells
# Robolectric where they are, and builds the native decoder stand-in in stubs/jni for this machine.
# Usage: prepare-android.sh <project dir> <build dir> <JDK home>
set -euo pipefail
base=$1 target=$2 jdk=$3
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r" "$target/native"

resdirs=() packages=()
for aar in "$target"/aar-main/*.aar "$target"/aar-test/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  case $aar in
    */aar-test/*) classes=$target/test-classes ;;
    *) classes=$target/classes
       if [ -d "$dir/res" ]; then resdirs+=(-S "$dir/res"); fi
       if [ -s "$dir/R.txt" ]; then
         packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
       fi ;;
  esac
  (cd "$classes" && jar xf "$dir/classes.jar")
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalrefen.audiotrimmer
PROPS

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libwavdecoder.so" "$base/stubs/jni/wav_decoder.c"
