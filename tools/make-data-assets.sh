#!/bin/bash
# Makes the app's data assets in the encrypted form that AESUtils.decryptAsset reads: each plain
# XML and JSON of DATA_DIR, and the agreement database built with sqlite3 from DATA_DIR/ble_agreement.sql
# (the tables) and then DATA_DIR/ble_agreement_*.sql (the rows),
# encrypted with AES-128-ECB (PKCS#5 padding) under the asset key of the native-lib stand-in.
# usage: make-data-assets.sh DATA_DIR NATIVE_SOURCE OUT_DIR
set -euo pipefail
DATA=$1; NATIVE=$2; OUT=$3
for tool in openssl sqlite3; do
  command -v "$tool" >/dev/null || { echo "$tool not found: apt-get install $tool" >&2; exit 1; }
done
key=$(sed -n 's/.*ASSET_KEY = "\(.*\)";/\1/p' "$NATIVE")
[ ${#key} -eq 16 ] || { echo "no 16-character ASSET_KEY in $NATIVE" >&2; exit 1; }
hexkey=$(printf '%s' "$key" | od -An -tx1 | tr -d ' \n')

rm -rf "$OUT"; mkdir -p "$OUT/data"
encrypt() { openssl enc -aes-128-ecb -K "$hexkey" -in "$1" -out "$2"; }
for xml in "$DATA"/*.xml "$DATA"/*.json; do
  encrypt "$xml" "$OUT/data/$(basename "$xml")"
done
db=$(mktemp); rm -f "$db"
cat "$DATA/ble_agreement.sql" $(LC_ALL=C ls "$DATA"/ble_agreement_*.sql 2>/dev/null) | sqlite3 "$db"
encrypt "$db" "$OUT/data/ble_agreement.db"
rm -f "$db"
echo "data assets: $(ls "$OUT/data" | wc -l) files in $OUT/data"
