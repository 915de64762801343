#!/usr/bin/env bash
# Prépare ce que Gradle ferait pour l'appli : le code de Capacitor (paquet npm),
# les classes des AAR dans target/classes, puis R et le paquet de ressources
# (target/lorvitia.ap_, lu par Robolectric) avec l'aapt de Debian.
set -euo pipefail
cd "$(dirname "$0")/.."
CAP_VERSION="${1:?version de @capacitor/android}"
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# Capacitor n'est pas sur Maven Central : son paquet npm, décompressé une fois.
if [ ! -d "$T/capacitor/package/capacitor/src/main/java" ]; then
  mkdir -p "$T/capacitor"
  (cd "$T/capacitor" && npm pack --silent "@capacitor/android@$CAP_VERSION" >/dev/null && tar xzf capacitor-android-*.tgz)
fi
CAP="$T/capacitor/package/capacitor/src/main"

# Les AAR : classes.jar (et libs/*.jar) dans target/classes, res/ à part.
rm -rf "$T/aar-x" "$T/assets" && mkdir -p "$T/aar-x" "$T/classes" "$T/assets"
RES=(-S src/main/res -S "$CAP/res")
PKGS=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  rm -rf "$T/classes/META-INF" "$T/classes/module-info.class"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 ne connaît pas la forme courte <id name="x"/>.
    { grep -rl '<id name=' "$x/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    RES+=(-S "$x/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then PKGS="$PKGS:$pkg"; fi
done

# android:lStar (API 31) manque au framework-res de Debian (API 29) : un petit paquet « android » le donne.
L="$T/lstar"
mkdir -p "$L/res/values"
cat > "$L/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$L/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FW" -F "$L/lstar.apk"

cp -r "$CAP/assets/." "$T/assets/"
cp -r src/main/assets/. "$T/assets/"

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FW" -I "$L/lstar.apk" \
  "${RES[@]}" -A "$T/assets" --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/lorvitia.ap_" 2>&1 | grep -v 'is beyond type entryCount\|entry count inconsistent' || true
[ -f "$T/lorvitia.ap_" ]
# Les R écrits à la main (et leurs numéros) restent ceux du projet.
rm -f "$T/generated-sources/r/app/lorvitia/R.java" "$T/generated-sources/r/androidx/viewpager/R.java"
