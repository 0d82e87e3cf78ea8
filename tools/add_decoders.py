#!/usr/bin/env python3
"""Adds missing string-decoder methods (String, numeric, numeric) -> String that hand the text back, to the class
named in javac's 'cannot find symbol ... location: class X' errors. Usage: add_decoders.py ERRFILE"""
import re, sys, os, collections
err = open(sys.argv[1]).read()
want = collections.defaultdict(set)
for m in re.finditer(r'symbol: +method (\w+)\(String,(?:byte|int|char|short),(?:int|char|byte|short)\)\n +location: class ([\w.]+)', err):
    want[m.group(2).split('.')[-1]].add(m.group(1))
def find(cls):
    for root in ['plugin/src/main/java', '008_antibot/src/main/java']:
        for r, _, fs in os.walk(root):
            if cls + '.java' in fs: return os.path.join(r, cls + '.java')
n = 0
for cls, ms in sorted(want.items()):
    p = find(cls)
    if not p: print('no file for', cls); continue
    s = open(p, encoding='utf-8').read()
    add = ''
    for m in sorted(ms):
        if re.search(r'static\s+String\s+' + m + r'\s*\(\s*String\s+\w+\s*,\s*int\s+\w+\s*,\s*int', s): continue
        add += f'''
    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String {m}(String text, int key, int mode) {{
        return text;
    }}
'''
    if not add: continue
    i = s.rstrip().rfind('}')
    s = s[:i].rstrip('\n') + '\n' + add + '}\n'
    open(p, 'w', encoding='utf-8').write(s); n += 1
print('classes changed', n)
