#!/bin/bash
# Runs Debian's aapt (v1) the way the old Ant build did for library projects:
# app res first, then every unpacked AAR's res/ as an auto-added overlay; R.java for the
# app package plus one copy (same ids) for each AAR package that has R symbols; a
# resources APK (resources.arsc, compiled XML, manifest, assets) for Robolectric.
#
# usage: aapt-r.sh AAR_ROOT GEN_DIR OUT_APK MANIFEST APP_RES_DIR [MORE_APP_RES_DIR...]
#   AAR_ROOT  folder holding the unpacked AARs (any depth; one AndroidManifest.xml each)
#   GEN_DIR   where R.java files go (-J); OUT_APK: the resources APK (-F)
# env: ANDROID_JAR  default /usr/share/android-framework-res/framework-res.apk (Debian's
#                   android-framework-res; aapt cannot read Robolectric's android-all jar)
#      ASSETS_DIR   added with -A if it exists (Robolectric reads assets from the APK)
#      EXTRA_PACKAGES=a.b:c.d  more packages that get a copy of the app's R
set -euo pipefail
AAR_ROOT=$1; GEN=$2; APK=$3; MANIFEST=$4; shift 4
ANDROID_JAR=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$ANDROID_JAR" ] || { echo "$ANDROID_JAR missing: apt-get install android-framework-res" >&2; exit 1; }

res=()
for r in "$@"; do res+=(-S "$r"); done            # the app's own res first: it wins
pkgs=()
while IFS= read -r m; do
  d=$(dirname "$m")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  # an AAR whose R.txt is empty has no R class to generate
  if [ -f "$d/R.txt" ] && [ ! -s "$d/R.txt" ]; then continue; fi
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$m" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done < <(find "$AAR_ROOT" -name AndroidManifest.xml | LC_ALL=C sort)
# EXTRA_PACKAGES=a.b:c.d  more packages that get the app's R (library modules of this app)
for p in ${EXTRA_PACKAGES//:/ }; do pkgs+=("$p"); done
extra=$( ((${#pkgs[@]})) && printf '%s\n' "${pkgs[@]}" | LC_ALL=C sort -u | paste -sd: - || true)

rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
cmd=(aapt package -f -m --auto-add-overlay
     -M "$MANIFEST" -I "$ANDROID_JAR" "${res[@]}" -J "$GEN" -F "$APK")
[ -n "${ASSETS_DIR:-}" ] && [ -d "$ASSETS_DIR" ] && cmd+=(-A "$ASSETS_DIR")
[ -n "$extra" ] && cmd+=(--extra-packages "$extra")
echo "${cmd[*]}"
"${cmd[@]}"
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $(stat -c %s "$APK") bytes in $APK"
