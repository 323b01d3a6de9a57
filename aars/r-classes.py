#!/usr/bin/env python3
"""Writes each AAR's R class (from its R.txt, in the package its manifest names) as Java sources under
OUT, as an app build would generate them, so the libraries' own R references resolve on the class path.
Like an app's merged resources, one resource name gets one id across all the libraries.
With RES_OUT and AAR names (e.g. work-runtime): unpacks those AARs' res/ under RES_OUT/<name> and writes
RES_OUT/public/values/public.xml pinning their resources to the ids given here, so that aapt, fed those
folders, builds a resource table whose values the R classes find (their values are read at run time)."""
import os, re, sys, zipfile
aar_dir, out = sys.argv[1], sys.argv[2]
res_out, res_aars = (sys.argv[3], sys.argv[4:]) if len(sys.argv) > 3 else (None, [])
public = []
ids, types = {}, {}
def new_id(cls, field):
    if (cls, field) not in ids:
        t = types.setdefault(cls, len(types) + 1)
        ids[(cls, field)] = 0x7f000000 | t << 16 | sum(1 for k in ids if k[0] == cls)
    return ids[(cls, field)]
for name in sorted(os.listdir(aar_dir)):
    if not name.endswith('.aar'):
        continue
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
        if 'R.txt' not in z.namelist():
            continue
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        lines = [re.match(r'(int\[\]|int) (\w+) (\w+) (.*)', l.strip()) for l in z.read('R.txt').decode().splitlines()]
    lines = [m.groups() for m in lines if m]
    res_name = next((a for a in res_aars if name.startswith(a + '-') and name[len(a) + 1:][:1].isdigit()), None)
    if res_name:
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
            z.extractall(os.path.join(res_out, res_name), [n for n in z.namelist() if n.startswith('res/')])
        public += [(c, f, new_id(c, f)) for k, c, f, v in lines if c != 'styleable']
    arrays = {f for k, c, f, v in lines if k == 'int[]'}
    members = {}
    for kind, cls, field, value in lines:
        if cls == 'styleable' and kind == 'int':
            owner = max((a for a in arrays if field.startswith(a + '_')), key=len, default=None)
            if owner:
                attr = field[len(owner) + 1:]
                members.setdefault(owner, {})[int(value)] = 0 if attr.startswith('android_') else new_id('attr', attr)
    classes = {}
    for kind, cls, field, value in lines:
        if kind == 'int[]':
            slots = members.get(field, {})
            value = 'new int[] { %s }' % ', '.join(hex(slots.get(i, 0)) for i in range(len(slots)))
        elif cls != 'styleable':
            value = hex(new_id(cls, field))
        classes.setdefault(cls, []).append('        public static %s %s = %s;' % (kind, field, value))
    if not classes:
        continue
    path = os.path.join(out, *package.split('.'))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for cls, fields in sorted(classes.items()):
            f.write('    public static final class %s {\n%s\n    }\n' % (cls, '\n'.join(fields)))
        f.write('}\n')
if res_out:
    os.makedirs(os.path.join(res_out, 'public', 'values'), exist_ok=True)
    with open(os.path.join(res_out, 'public', 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for cls, field, rid in public:
            f.write('    <public type="%s" name="%s" id="%s"/>\n' % (cls, field, hex(rid)))
        f.write('</resources>\n')
