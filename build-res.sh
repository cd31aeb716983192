#!/bin/sh
# Run by Maven (generate-resources) from the project root.
# 1. target/generated-res/values/{public,ids}.xml: the ids of the committed R.java, for the names res/ defines
# 2. aapt: res + assets + manifest -> target/resources.ap_ (no R.java generated; the committed ones stay)
# 3. classes.jar of every AAR copied to target/aars -> target/classes
set -eu
R=src/main/java/com/ralmedor/blockcalculator/R.java
V=target/generated-res/values
mkdir -p $V target/classes
# "type name" of every resource res/ defines; R.java writes a dotted style name with '_'
{
  grep -rhoE '<(string|color|dimen|bool|fraction|style|attr|string-array|array|item)( [^>]*)? name="[^"]*"[^>]*>' src/main/res/values* |
  awk '{ tag = substr($1, 2); n = $0; sub(/.* name="/, "", n); sub(/".*/, "", n)
         if (tag == "item") { if ($0 !~ / type="/) next; tag = $0; sub(/.* type="/, "", tag); sub(/".*/, "", tag) }
         if (tag == "string-array") tag = "array"
         print tag, n }'
  find src/main/res -type f ! -path '*/values*' | awk -F/ '{ t = $(NF-1); sub(/-.*/, "", t); n = $NF; sub(/[.].*/, "", n); print t, n }'
} | sort -u > target/defined-res.txt
awk -v V=$V '
  FILENAME == ARGV[1] { k = $2; gsub(/[.]/, "_", k); def[$1 " " k] = $2; next }
  /static final class/ { t = $5 }
  /static final int [A-Za-z0-9_]+ *= *0x/ {
    s = $0; sub(/.*static final int /, "", s); sub(/;.*/, "", s); gsub(/[ \t]/, "", s); split(s, a, "=")
    if (t == "id") { ids = ids "  <item type=\"id\" name=\"" a[1] "\"/>\n"; n = a[1] }
    else if ((t " " a[1]) in def) n = def[t " " a[1]]
    else next
    pub = pub "  <public type=\"" t "\" name=\"" n "\" id=\"" a[2] "\"/>\n"
  }
  END {
    printf "<resources>\n%s</resources>\n", pub > (V "/public.xml")
    printf "<resources>\n%s</resources>\n", ids > (V "/ids.xml")
  }' target/defined-res.txt $R
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S target/generated-res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
B=$(pwd)
for a in target/aars/*.aar; do
  [ -e "$a" ] || continue
  rm -rf target/aar-tmp && mkdir target/aar-tmp
  (cd target/aar-tmp && jar xf "$B/$a" classes.jar && cd "$B/target/classes" && jar xf "$B/target/aar-tmp/classes.jar")
done
rm -rf target/aar-tmp target/classes/META-INF/MANIFEST.MF
