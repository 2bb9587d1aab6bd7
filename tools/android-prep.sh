#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by maven-antrun-plugin in generate-sources):
#  1. collect classes.jar (+ libs/*.jar) of every unpacked AAR (target/aars/{main,test}/*)
#  2. merge the app manifest with the library manifests
#  3. aapt: R.java for the app package and every library package, plus a resources .ap_
#  4. com/android/tools/test_config.properties so Robolectric (binary resources) finds them
#  5. target/android.properties with comma-separated class paths for the POM
set -euo pipefail
BASE=$(cd "${1:?basedir}" && pwd); OUT=${2:-target}; [[ $OUT = /* ]] || OUT="$BASE/$OUT"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
AARS="$OUT/aars"; GEN="$OUT/generated-sources/r"; AND="$OUT/android"
rm -rf "$GEN" "$AND"; mkdir -p "$GEN" "$AND/res-libs" "$OUT/test-classes/com/android/tools"

# unpack target/aars-raw/{main,test}/*.aar -> target/aars/{main,test}/<name>/ (Maven's unpack has no 'aar' archiver)
python3 - "$OUT" <<'PY'
import os, sys, zipfile, shutil
out = sys.argv[1]
for scope in ('main', 'test'):
    raw, dst = os.path.join(out, 'aars-raw', scope), os.path.join(out, 'aars', scope)
    shutil.rmtree(dst, ignore_errors=True); os.makedirs(dst)
    for f in sorted(os.listdir(raw)) if os.path.isdir(raw) else []:
        if f.endswith('.aar'):
            zipfile.ZipFile(os.path.join(raw, f)).extractall(os.path.join(dst, f[:-4]))
PY

jars() { find "$AARS/$1" -mindepth 2 -maxdepth 3 \( -path '*/classes.jar' -o -path '*/libs/*.jar' \) 2>/dev/null | sort | paste -sd, -; }
MAIN_JARS=$(jars main); TEST_JARS=$(jars test)

# library manifests, packages and res dirs (main + test AARs: Robolectric loads one resource table)
LIB_MANIFESTS=(); PKGS=(); RES_ARGS=()
for d in $(find "$AARS/main" "$AARS/test" -mindepth 1 -maxdepth 1 -type d 2>/dev/null | sort); do
  [ -f "$d/AndroidManifest.xml" ] || continue
  LIB_MANIFESTS+=("$d/AndroidManifest.xml")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (platform 29) cannot link attributes newer than API 29 (e.g. android:lStar):
    # work on a copy with such references removed.
    cp -r "$d/res" "$AND/res-libs/$(basename "$d")"
    RES_ARGS+=(-S "$AND/res-libs/$(basename "$d")")
    PKGS+=("$p")
  elif [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    PKGS+=("$p")
  fi
done
python3 "$BASE/tools/merge_manifest.py" "$BASE/src/main/AndroidManifest.xml" "$AND/AndroidManifest.xml" "${LIB_MANIFESTS[@]}"
python3 "$BASE/tools/sanitize_res.py" "$FRAMEWORK_RES" "$AND/res-libs"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$AND/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$AND/resources.ap_" --extra-packages "$EXTRA"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$AND/AndroidManifest.xml
android_resource_apk=$AND/resources.ap_
android_custom_package=$APP_PKG
PROPS
{
  echo "android.main.jars=$MAIN_JARS"
  echo "android.test.jars=${MAIN_JARS}${TEST_JARS:+,$TEST_JARS}"
  echo "android.main.cp=$OUT/classes,$(cat "$OUT/cp-main.txt")${MAIN_JARS:+,$MAIN_JARS}"
  echo "android.test.cp=$OUT/test-classes,$OUT/classes,$(cat "$OUT/cp-test.txt")${MAIN_JARS:+,$MAIN_JARS}${TEST_JARS:+,$TEST_JARS}"
} > "$OUT/android.properties"
echo "android-prep: $(echo "$MAIN_JARS" | tr , '\n' | grep -c .) main jars, $(echo "$TEST_JARS" | tr , '\n' | grep -c .) test jars, R for $APP_PKG + $(echo "$EXTRA" | tr : '\n' | grep -c .) packages"
