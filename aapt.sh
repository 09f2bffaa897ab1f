#!/usr/bin/env bash
# AAR classes + Android resources for a plain-Maven Robolectric build, with Debian's aapt (v1), no SDK.
# Run by exec-maven-plugin (generate-sources) from the project directory, after maven-dependency-plugin
# has copied every resolved AAR to target/aar/.   Needs: aapt android-framework-res unzip (Debian).
#   $1     compile class path; must hold org.robolectric:android-all (read for android.R ids)
#   $2...  R packages the code uses besides the manifest package (':' or ' ' separated; may be none)
set -eu
CP=$1; shift; EXTRA_PKGS="$*"
B=$PWD T=$PWD/target
X=$T/aar-x GEN=$T/generated-sources/r A=$T/aapt
FW=/usr/share/android-framework-res/framework-res.apk
trap 'rm -rf "$T/aar"' EXIT  # re-copied by every build: no stale AAR after a version change
rm -rf "$X" "$GEN" "$A"; mkdir -p "$X" "$GEN" "$A/stub/res/values" "$A/ids/values" "$T/classes" \
  "$T/test-classes/com/android/tools"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
quiet() { "$@" > "$A/aapt.log" 2>&1 || { grep -v 'ResourceType W' "$A/aapt.log" >&2; return 1; }; }
# aapt v1 (framework-res is API 29) knows no foregroundServiceType flag added later (microphone):
# it links a copy without them; Robolectric reads the manifest itself (test_config.properties).
sed -E 's/(foregroundServiceType="[^"]*)microphone\|?/\1/' src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
aapt() { local a=() v; for v in "$@"; do [ "$v" = src/main/AndroidManifest.xml ] && v=$A/AndroidManifest.xml; a+=("$v"); done; command aapt "${a[@]}"; }

# 1. Unpack each AAR. classes.jar (+ libs/*.jar) go into target/classes, which javac, kotlinc and
#    surefire all have on their class path. AARs with resources add a -S dir and an R package.
res=() pkgs=${EXTRA_PKGS//:/ }
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=" $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done

# 2. Rewrite aapt2-only syntax that aapt v1 rejects: <id name=".."/>; format= on an android: attr in a
#    declare-styleable ("already defined"); <dimen>30%</dimen>; <macro> (material >= 1.9: every
#    @macro/x is replaced by its value, the definitions dropped).
grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$X"/*/res/values* 2>/dev/null \
  | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$A/macros.sed" || true
grep -rlZE '<macro |@macro/|<id |format=|%</dimen>' "$X"/*/res \
  | xargs -0 -r sed -i -E -f "$A/macros.sed" -e '/<macro /d' \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g'

# 3. framework-res.apk is API 29. Framework resources made public later (android:lStar,
#    @android:color/system_*, ...) come from a stub "android" package built from android-all's
#    android.R ids and given to aapt as a second -I; at run time Robolectric has the real ones.
aapt dump resources "$FW" 2>/dev/null \
  | sed -nE 's#.*spec resource 0x[0-9a-f]+ android:([a-z]+)/([^:]+): flags=0x4.*#\1 \2#p' | tr . _ > "$A/fw-public.txt"
javap -cp "$CP" -constants 'android.R$attr' 'android.R$bool' 'android.R$color' 'android.R$dimen' \
    'android.R$drawable' 'android.R$id' 'android.R$integer' 'android.R$string' 'android.R$style' \
  | awk 'NR == FNR { pub[$1 " " $2]; next }
      / class android\.R\$/ { t = $4; sub(/.*\$/, "", t) }
      / static final int .* = / && !((t " " $5) in pub) {
        n = $5; id = $7 + 0; if (t == "style") gsub(/_/, ".", n)
        v["attr"] = "<attr name=\"%s\"/>";            v["bool"] = "<bool name=\"%s\">false</bool>"
        v["color"] = "<color name=\"%s\">#0000</color>"; v["dimen"] = "<dimen name=\"%s\">0dp</dimen>"
        v["drawable"] = "<drawable name=\"%s\">#0000</drawable>"; v["id"] = "<item type=\"id\" name=\"%s\"/>"
        v["integer"] = "<integer name=\"%s\">0</integer>"; v["string"] = "<string name=\"%s\">x</string>"
        v["style"] = "<style name=\"%s\" parent=\"\"/>"
        printf v[t] "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", n, t, n, id }
      BEGIN { print "<resources>" } END { print "</resources>" }' "$A/fw-public.txt" - > "$A/stub/res/values/public.xml"
echo '<manifest package="android"/>' > "$A/stub/AndroidManifest.xml"
quiet aapt package -f -x -M "$A/stub/AndroidManifest.xml" -S "$A/stub/res" -F "$A/android-stub.apk"

# 4. aapt v1 rejects forward references (@id/x before the @+id/x; aapt2 allows them): declare all ids.
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$X"/*/res | sort -u \
    | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'; echo '</resources>'; } > "$A/ids/values/ids.xml"

# 5. Link the app's res (first -S wins) over all AAR res into the resource APK Robolectric loads,
#    and write the app package's R.java.
#    Assets: src/main/assets plus those unpacked from served packages (pom: unpack-assets).
rm -rf "$T/assets"; mkdir -p "$T/assets"; [ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
[ -d "$T/assets-unpacked" ] && find "$T/assets-unpacked" -type f -exec cp {} "$T/assets/" \;
assets=(-A "$T/assets")
quiet aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -I "$A/android-stub.apk" \
  -S src/main/res "${res[@]}" -S "$A/ids" "${assets[@]}" -J "$GEN" -F "$A/resources.ap_"

# 6. Every other R (extra app packages, each AAR's package) extends the app R's nested classes, so
#    R.<type>.<name> resolves to the same id (javac, kotlinc and the JVM look fields up in superclasses).
#    aapt --extra-packages would write a full copy per package instead: same ids, ~20 s slower.
R=$GEN/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$R"
types=$(sed -nE 's/^ *public static class ([a-z_]+) \{.*/\1/p' "$R")
for p in $pkgs; do
  [ "$p" = "$app" ] && continue
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static class $t extends $app.R.$t {}"; done; echo "}"; } > "$GEN/${p//.//}/R.java"
done

# 7. Robolectric's build-system API (binary resources mode) reads this from the test class path.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$app
EOF
