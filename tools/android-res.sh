#!/bin/bash
# Usage: android-res.sh <project root> <builddir>
# 1) explode every AAR copied to $B/aars (res, R.txt, manifest)
# 2) merge all res/ with aapt (API-29 framework-res) -> R.java for app + every library package, resources apk
# 3) write com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
BASE=$1; B=$2
FW=/usr/share/android-framework-res/framework-res.apk
EX=$B/aar-exploded; RES=$B/aar-res; GEN=$B/generated-sources/r; CLS=$B/classes
rm -rf "$EX" "$RES" "$GEN"; mkdir -p "$EX" "$RES" "$GEN" "$CLS" "$B/test-classes/com/android/tools"
PKGS=(); SARGS=()
for aar in "$B"/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$EX/$n; mkdir -p "$d"; unzip -q -o "$aar" -d "$d" -x "classes.jar" "libs/*" || [ $? -eq 11 ]
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS+=("$pkg"); cp -r "$d/res" "$RES/$n"; SARGS+=(-S "$RES/$n")
  fi
done
# aapt (API 29 framework) does not know attributes added later (android:lStar = API 31 ...): drop those entries
python3 - "$RES" <<'PY'
import os, re, sys
NEW = ('lStar',)  # android: attrs unknown to API-29 framework-res
pat_item = re.compile(r'\s*<item name="android:(%s)"[^>]*>[^<]*</item>' % '|'.join(NEW))
pat_attrdecl = re.compile(r'\s*<attr name="android:(%s)"\s*/>' % '|'.join(NEW))
pat_id = re.compile(r'<id name="([^"]+)"\s*/>')
pat_xmlattr = re.compile(r'\s+android:(%s)="[^"]*"' % '|'.join(NEW))
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if not f.endswith('.xml'): continue
        p = os.path.join(root, f); s = open(p, encoding='utf-8').read()
        t = pat_xmlattr.sub('', pat_attrdecl.sub('', pat_item.sub('', s)))
        t = pat_id.sub(r'<item name="\1" type="id"/>', t)   # aapt2-only shorthand
        if t != s: open(p, 'w', encoding='utf-8').write(t)
PY
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -v '^it.brarotix.app$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${SARGS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$EXTRA" \
  --output-text-symbols "$B" -F "$B/resources.ap_"
# library R.txt may name symbols that were dropped above (e.g. styleable X_android_lStar): add them to the
# generated R so library bytecode never hits NoSuchFieldError (alias X_android_Y -> X_Y when that exists, else 0)
python3 - "$EX" "$GEN" <<'PY'
import os, re, sys
ex, gen = sys.argv[1:]
for lib in os.listdir(ex):
    rtxt = os.path.join(ex, lib, 'R.txt'); man = os.path.join(ex, lib, 'AndroidManifest.xml')
    if not (os.path.isfile(rtxt) and os.path.getsize(rtxt)): continue
    m = re.search(r'package="([^"]+)"', open(man).read())
    rj = os.path.join(gen, *m.group(1).split('.'), 'R.java')
    if not os.path.isfile(rj): continue
    src = open(rj).read(); added = 0
    for line in open(rtxt):
        p = line.split()
        if len(p) < 4 or p[0] != 'int': continue
        typ, name = p[1], p[2]
        cls = re.search(r'public static final class %s \{(.*?)\n    \}' % typ, src, re.S)
        if cls and re.search(r'\b%s\b' % re.escape(name), cls.group(1)): continue
        alias = name.replace('_android_', '_', 1) if typ == 'styleable' else None
        hit = alias and cls and re.search(r'\b%s\s*=\s*([^;]+);' % re.escape(alias), cls.group(1))
        val = hit.group(1) if hit else '0'
        decl = '        public static int %s = %s;\n' % (name, val)
        if cls: src = src.replace('public static final class %s {\n' % typ, 'public static final class %s {\n' % typ + decl, 1)
        else: src = src.rstrip()[:-1] + '    public static final class %s {\n%s    }\n}\n' % (typ, decl)
        added += 1
    if added: open(rj, 'w').write(src); print('R patch: %s +%d' % (m.group(1), added))
PY
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=it.brarotix.app
P
echo "android-res: $(ls "$B"/aars | wc -l) aars, $(echo "$EXTRA" | tr : '\n' | wc -l) R packages"
