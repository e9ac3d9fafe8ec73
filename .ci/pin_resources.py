#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml and public.xml so that aapt gives every resource under
src/main/res the id that the committed active/R.java gives it. Run it after adding a resource."""
import os, re, sys

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'src/main/res')
rjava = open(os.path.join(top, 'src/main/java/com/quaranix/android/school/active/R.java'), encoding='utf-8').read()
ids = {}
kind = None
for line in rjava.splitlines():
    m = re.search(r'static final class (\w+)', line) or re.search(r'int (\w+)\s*=\s*(-?\d+);', line)
    if m and m.lastindex == 1:
        kind = m.group(1)
    elif m:
        ids[(kind, m.group(1))] = int(m.group(2))

found, view_ids = set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        text = open(os.path.join(res, folder, f), encoding='utf-8', errors='ignore').read()
        view_ids.update(re.findall(r'"@\+?id/(\w+)"', text))
        if kind != 'values':
            found.add((kind, f.split('.')[0]))
        elif f not in ('ids.xml', 'public.xml'):
            for tag, name in re.findall(r'<(string|style|color|dimen|string-array|integer-array|array)\s+name="([\w.]+)"', text):
                found.add(({'string-array': 'array', 'integer-array': 'array'}.get(tag, tag), name.replace('.', '_')))
found.update(('id', name) for name in view_ids)
missing = sorted(r for r in found if r not in ids)
if missing:
    sys.exit('not in R.java: %s' % missing)
with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('\t<item type="id" name="%s"/>\n' % n for n in sorted(view_ids))
    out.write('</resources>\n')
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('\t<public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, ids[(t, n)]) for t, n in sorted(found))
    out.write('</resources>\n')
