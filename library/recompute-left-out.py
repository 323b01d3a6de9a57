#!/usr/bin/env python3
"""Recompute library/left-out.txt in the git checkout at cwd: start from an empty list (or, with --keep,
from the current one), compile the library, add every file with an error, repeat until it compiles.
Needs the parent and aars modules installed in ~/.m2 (mvn -B -q install -DskipTests)."""
import os, re, subprocess, sys
root = subprocess.run(['git','rev-parse','--show-toplevel'],capture_output=True,text=True).stdout.strip()
lo = root + '/library/left-out.txt'
pat = re.compile(r'\[ERROR\] ' + re.escape(root) + r'/library/target/included-src/([^:]+\.(?:kt|java)):')
cur = [l.strip() for l in open(lo) if l.strip()] if '--keep' in sys.argv else []
for it in range(40):
    open(lo, 'w').write(''.join(x + '\n' for x in sorted(set(cur))))
    subprocess.run(['rm','-rf',root+'/library/target/classes'])  # stale classes would hide errors
    r = subprocess.run(['mvn','-B','-q','-o','-pl','stubs,library','compile'], cwd=root, capture_output=True, text=True)
    out = r.stdout + r.stderr
    open('/tmp/leftout-last-%d.log' % os.getpid(), 'w').write(out)
    bad = sorted(set(pat.findall(out)))
    print(it, 'rc', r.returncode, 'new bad', len(bad), 'left out', len(cur), flush=True)
    if r.returncode == 0: break
    if not bad:
        print(out[-3000:]); sys.exit(1)
    cur = cur + bad
print('left out:', len(set(cur)))
