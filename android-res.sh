#!/bin/bash
# Called by Maven (antrun, process-sources). 1) unpack every AAR that maven-dependency-plugin copied:
# classes -> target/classes (app AARs) or target/test-classes (test AARs); 2) compile the app's res/ (and assets/)
# plus every AAR's res/ into one resources APK with aapt v1, generating R classes for the library packages
# (not for the app package: its R.java is hand-written, with ids pinned by res/values/public.xml, checked here);
# 3) write com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")"
B=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk   # API 29; aapt v1 cannot read android-all's resources
APP_PKG=com.dorberio.music
X=$B/aar-x; GEN=$B/android/gen
rm -rf "$X" "$B/android"; mkdir -p "$X" "$GEN" "$B/classes" "$B/test-classes/com/android/tools"

# android:attr names that API 29 defines; library res using newer ones (android:lStar, windowSplashScreen*) get them dropped
export FW_ATTRS=$B/android/fw-attrs.txt
aapt dump resources "$FW" | sed -n 's/^ *spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z_]*\):.*/\1/p' > "$FW_ATTRS"

resdirs=(); pkgs=()
for kind in aar aar-test; do
  out=$B/classes; [ $kind = aar-test ] && out=$B/test-classes
  for a in "$B/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d=$X/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || [ $? -eq 11 ]
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2-era res -> aapt v1: <id name="x"/> becomes <item type="id" name="x"/>; uses of android: attributes
      # unknown to API 29 (style items, declare-styleable entries, XML attributes) are dropped
      find "$d/res" -name '*.xml' -print0 | xargs -0 perl -0777 -i -pe '
        BEGIN { local $/ = "\n"; open F, "<", $ENV{FW_ATTRS} or die; %k = map { chomp; ($_, 1) } <F>; close F }
        s#<id\s+name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
        s#<item\s+name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)#$k{$1} ? $& : ""#gse;
        s#<attr\s+name="android:(\w+)"\s*/>#$k{$1} ? $& : ""#ge;
        s#(?<=\s)android:(\w+)="[^"]*"#$k{$1} ? $& : ""#ge;'
      resdirs+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)   # Robolectric reads assets from this APK too
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$B/android/resources.ap_"

# the app's own R is hand-written: check that aapt gave each resource pinned in public.xml the id written there, then drop aapt's copy
appR=$GEN/${APP_PKG//.//}/R.java
norm() { tr -d ' \t' < "$1" | grep -o 'int[A-Za-z0-9_]*=0x[0-9a-f]*' | sort -u; }
pinned=$(sed -n 's/.*<public .*name="\([^"]*\)" id="\(0x[0-9a-f]*\)".*/int\1=\2/p' src/main/res/values/public.xml | tr . _ | sort -u)
missing=$(comm -23 <(echo "$pinned") <(comm -12 <(norm src/main/java/${APP_PKG//.//}/R.java) <(norm "$appR")))
[ -z "$missing" ] || { echo "hand-written R ids differ from aapt's: $missing" >&2; exit 1; }
rm "$appR"
# androidx.core's code reads R.styleable.ColorStateListItem_android_lStar (dropped above): alias it to ..._lStar
find "$GEN" -name R.java -exec sed -i -E 's#(int ColorStateListItem_lStar *= *([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\2;#' {} +
find "$GEN" -name R.java > "$B/android/rfiles.txt"
javac -nowarn -proc:none -encoding UTF-8 --release 17 -d "$B/classes" @"$B/android/rfiles.txt"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/android/resources.ap_
android_custom_package=$APP_PKG
EOP
echo "android-res.sh: $(wc -l < "$B/android/rfiles.txt") R classes, ${#pkgs[@]} AARs with res"
