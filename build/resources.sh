#!/usr/bin/env bash
# Unpacks the AARs that Maven copied under target/aar and builds one resource table, the app's and
# the libraries', with Debian's aapt; writes the R classes of the libraries and Robolectric's
# test_config.properties. Called by the pom in generate-sources; $1 is framework-res.apk.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar/res" "$t/generated-sources/r" "$t/public-res"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar/res" "$t/generated-sources/r" "$t/public-res/values"

unpack_classes() { # aar, destination
  local dir=$t/aar/res/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; done
  return 0
}

resdirs=() packages=()
for aar in "$t"/aar/main/*.aar; do
  unpack_classes "$aar" "$t/classes"
  dir=$t/aar/res/$(basename "$aar" .aar)
  [ -d "$dir/res" ] || continue
  # aapt v1 reads neither <id name=".."/> nor the android:lStar attribute of current AARs.
  find "$dir/res" -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|g' {} +
  resdirs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$t/test-classes"
done

# Pin the table to the ids of the hand-written R classes: a public entry for each resource that
# src/main/res defines, and for every id.
defined() { # type, name
  case $1 in
    id) return 0 ;;
    string|color|style) grep -qs "name=\"$2\"" src/main/res/values*/*.xml ;;
    *) compgen -G "src/main/res/$1*/$2.*" >/dev/null ;;
  esac
}
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for r in src/main/java/com/norvazo/attendancewidget/R.java src/main/java/androidx/lifecycle/runtime/R.java; do
    awk '/class [a-z]+ \{/ { type = $5 } / int [A-Za-z0-9_]+ = 0x7f/ { sub(";", "", $6); print type, $4, $6 }' "$r"
  done | while read -r type name id; do
    [ "$type" = style ] && name=${name//_/.}
    defined "$type" "$name" || continue
    [ "$type" = id ] && echo "  <item type=\"id\" name=\"$name\"/>"
    echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
  done
  echo '</resources>'
} > "$t/public-res/values/public.xml"

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res -S "$t/public-res" "${resdirs[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$t/generated-sources/r" -F "$t/attendancewidget.ap_"
# The first commit holds these two R classes itself.
rm -f "$t/generated-sources/r/com/norvazo/attendancewidget/R.java" "$t/generated-sources/r/androidx/lifecycle/runtime/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/attendancewidget.ap_
android_custom_package=com.norvazo.attendancewidget
PROPS
