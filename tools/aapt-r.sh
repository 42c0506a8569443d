#!/usr/bin/env bash
# Generates R.java (app package + every AAR's package) and a binary resource APK
# with Debian's aapt v1, from src/main/AndroidManifest.xml, src/main/res and the
# res/ folders of the AARs unpacked by maven-dependency-plugin into target/aar/.
# Args: <basedir> <builddir> <framework-apk>
set -euo pipefail
BASE=$1; OUT=$2; FW=${3:-/usr/share/android-framework-res/framework-res.apk}
AARS=$OUT/aar
GEN=$OUT/generated-sources/r
APK=$OUT/resources.ap_
MANIFEST=$BASE/src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "framework apk $FW missing" >&2; exit 1; }
rm -rf "$GEN" "$AARS"; mkdir -p "$GEN" "$AARS"
for f in "$OUT"/aar-files/*.aar; do            # unzip each AAR into its own folder
  d="$AARS/$(basename "$f" .aar)"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
done
S=(-S "$BASE/src/main/res")
PKGS=()
# order: material first so that its overrides win over appcompat etc. (aapt: leftmost -S wins)
for d in $(ls -d "$AARS"/material* 2>/dev/null; ls -d "$AARS"/* | grep -v "/material"); do
  [ -f "$d/AndroidManifest.xml" ] || continue
  case "$(basename "$d")" in monitor-*|espresso-idling-resource-*) continue;; esac   # test-only AARs: no res needed
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# names of the android:attr/* the framework apk knows (cached per framework apk)
KNOWN=$OUT/known-android-attrs.txt
[ -s "$KNOWN" ] || aapt dump resources "$FW" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$KNOWN"
# drop res folders qualified for API 30+ (-v30 ... -v99): they reference framework resources
# (e.g. @android:color/system_neutral1_1000, API 31) that the API-29 framework-res.apk lacks
V30=$(find "$AARS"/*/res -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$')
if [ -n "$V30" ]; then echo "dropping API30+ res dirs:" $V30; rm -rf $V30; fi
# rewrite aapt2-isms in the AARs' res/ (never in the app's own res/)
RESDIRS=(); for ((i=3; i<${#S[@]}; i+=2)); do RESDIRS+=("${S[$i]}"); done
rm -rf "$OUT/aar-compat-res"
java "$BASE/tools/AarResFix.java" "${RESDIRS[@]}" --known-attrs "$KNOWN" --compat-res "$OUT/aar-compat-res"
S+=(-S "$OUT/aar-compat-res")
A=()
[ -d "$BASE/src/main/assets" ] && A=(-A "$BASE/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" "${S[@]}" "${A[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$APK"
