#!/usr/bin/env python3
"""fixpoint.py [--move] [--quiet]  (run inside a checkout of this project)

Finds the largest set of candidate files that compiles together with the build (plugin/src/main/java), by
compiling, dropping every candidate that has an error, and compiling again until no error is left.
Candidates: every .java file under 008_antibot (but not A.N.java pieces), plus the paths listed one per line in
the files of the tracked folder .candidates.d/ (one file per branch: files renamed in place in another part).
With --move, the surviving candidates are moved (git mv) into plugin/src/main/java under their package path.
Errors of the remaining candidates are written to /tmp/fixpoint-<top-name>.err (first round's errors: .err0).
"""
import os, re, subprocess, sys, shutil, tempfile, collections

top = subprocess.run(['git', 'rev-parse', '--show-toplevel'], capture_output=True, text=True, check=True).stdout.strip()
os.chdir(top)
tag = os.path.basename(top)
move = '--move' in sys.argv
quiet = '--quiet' in sys.argv

# classpath: the plugin's dependencies, with the stubs taken from stubs/target/classes
subprocess.run(['mvn', '-B', '-q', '-o', '-pl', 'stubs', 'compile'], check=True)
cpfile = f'/tmp/fixpoint-{tag}.cp'
if not os.path.exists(cpfile):
    subprocess.run(['mvn', '-B', '-q', '-o', 'install', '-DskipTests', '-pl', 'libs,stubs'], check=True)
    subprocess.run(['mvn', '-B', '-q', '-o', '-pl', 'plugin', 'dependency:build-classpath',
                    f'-Dmdep.outputFile={cpfile}'], check=True)
cp = [p for p in open(cpfile).read().strip().split(':') if 'antibot-stubs' not in p]
lombok = [p for p in cp if 'lombok' in p]
cp = ':'.join(['stubs/target/classes'] + cp)

build = []
for d, _, fs in os.walk('plugin/src/main/java'):
    build += [os.path.join(d, f) for f in fs if f.endswith('.java')]
cands = []
for d, _, fs in os.walk('008_antibot'):
    cands += [os.path.join(d, f) for f in fs if f.endswith('.java') and not re.search(r'\.\d+\.java$', f)]
lists = ['.candidates'] + (['.candidates.d/' + f for f in os.listdir('.candidates.d')] if os.path.isdir('.candidates.d') else [])
for lst in lists:
    if os.path.exists(lst):
        cands += [l.strip() for l in open(lst) if l.strip() and os.path.exists(l.strip())]
cands = sorted(set(cands))

out = tempfile.mkdtemp()
err_re = re.compile(r'^(\S+\.java):\d+: error:', re.M)
rnd = 0
while True:
    with open(f'/tmp/fixpoint-{tag}.files', 'w') as f:
        f.write('\n'.join(build + cands))
    shutil.rmtree(out); os.mkdir(out)
    r = subprocess.run(['javac', '-d', out, '-cp', cp, '-processorpath', ':'.join(lombok), '-Xmaxerrs', '100000',
                        '-nowarn', '-encoding', 'UTF-8', '-implicit:none', f'@/tmp/fixpoint-{tag}.files'],
                       capture_output=True, text=True)
    text = r.stdout + r.stderr
    if rnd == 0:
        open(f'/tmp/fixpoint-{tag}.err0', 'w').write(text)
    bad = set(err_re.findall(text))
    badbuild = [b for b in bad if b.startswith('plugin/')]
    if badbuild:
        open(f'/tmp/fixpoint-{tag}.err', 'w').write(text)
        print('errors in built files (fix these first):', *sorted(badbuild)[:20], sep='\n  ')
        sys.exit(1)
    if not bad and r.returncode == 0:
        break
    if not bad:
        print(text[-3000:]); sys.exit(1)
    cands = [c for c in cands if c not in bad]
    rnd += 1
    if not quiet:
        print(f'round {rnd}: dropped {len(bad)}, {len(cands)} candidates left', flush=True)

print(f'{len(cands)} candidate files compile with the build')
if move:
    for c in cands:
        src = open(c, encoding='utf-8', errors='replace').read()
        m = re.search(r'^\s*package\s+([\w.]+)\s*;', src, re.M)
        pkg = m.group(1).replace('.', '/') if m else ''
        dest = os.path.join('plugin/src/main/java', pkg, os.path.basename(c))
        if os.path.exists(dest):
            print('exists already, not moved:', dest); continue
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        subprocess.run(['git', 'add', c], check=True)
        subprocess.run(['git', 'mv', c, dest], check=True)
    for lst in lists:
        if os.path.exists(lst):
            keep = [l for l in open(lst) if os.path.exists(l.strip())]
            open(lst, 'w').write(''.join(keep))
            if lst != '.candidates':
                subprocess.run(['git', 'add', lst])
    print('moved')
