#!/usr/bin/env python3
"""Brings the Android libraries that the build needs into build/, before Maven runs.

AndroidX, Play Services and the other Android libraries come as AARs, and many are Kotlin
Multiplatform modules whose Android artifact only the Gradle .module file names. Plain Maven
resolution can't take them, so this script walks the graph from the top-level artifacts in
libs.txt, keeps the highest version of each artifact (as Gradle does), fetches the files through
Maven itself, and writes:
  build/libs/*.jar        classes of every library (an AAR's classes.jar and libs/*.jar)
  build/deps/pom.xml      the parent of pom.xml: one system-scoped dependency a jar
  build/aar-res/*/res     each AAR's resources, rewritten so that Debian's aapt reads them
  build/aar-packages.txt  the package of each AAR that has resources (for aapt --extra-packages)
  build/android-stub.apk  the framework resources newer than framework-res.apk that AARs use
"""
import json, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.join(ROOT, 'build')
REPO = os.path.expanduser('~/.m2/repository')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL = ('org.robolectric', 'android-all', '15-robolectric-14663667-2')


def log(*a):
    print('prep:', *a, flush=True)


# ---- versions ----
def vkey(v):
    out = []
    for t in re.split(r'[.\-]', v):
        if t.isdigit():
            out.append((1, int(t), ''))
        else:
            m = re.match(r'([a-zA-Z]+)(\d*)', t)
            if m:
                out.append((0, int(m.group(2) or 0), m.group(1)))
            else:
                out.append((0, 0, t))
    out.append((0.5, 0, ''))
    return out


def vmax(a, b):
    if a is None:
        return b
    if b is None:
        return a
    return a if vkey(a) >= vkey(b) else b


# ---- local repository files ----
def path(g, a, v, ext, classifier=None):
    name = f'{a}-{v}' + (f'-{classifier}' if classifier else '') + '.' + ext
    return os.path.join(REPO, *g.split('.'), a, v, name)


def fetch(coords, ext):
    """Fetches the files of type ext for coords in one Maven run; missing ones are left out."""
    todo = sorted({c for c in coords if not os.path.exists(path(*c, ext))
                   and not (ext == 'module' and os.path.exists(path(*c, ext) + '.lastUpdated'))})
    if not todo:
        return
    d = os.path.join(BUILD, 'fetch')
    os.makedirs(d, exist_ok=True)
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        f'<type>{ext}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
        f'</exclusion></exclusions></dependency>' for g, a, v in todo)
    with open(os.path.join(d, 'pom.xml'), 'w') as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>local.build</groupId><artifactId>fetch</artifactId><version>1</version>'
                f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    log(f'fetching {len(todo)} .{ext} files')
    subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve'],
                   stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    # A batch skips an artifact whose POM names a parent or BOM that isn't served: fetch it alone.
    if ext != 'module':
        left = [c for c in todo if not os.path.exists(path(*c, ext))]
        with ThreadPoolExecutor(4) as pool:
            list(pool.map(lambda c: subprocess.run(
                ['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'), '-U', 'dependency:get', '-Dtransitive=false',
                 f'-Dartifact={c[0]}:{c[1]}:{c[2]}:{ext}'],
                stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL), left))


# ---- POM models ----
def strip(tree):
    for e in tree.iter():
        if '}' in e.tag:
            e.tag = e.tag.split('}', 1)[1]
    return tree


def text(e, tag, default=None):
    c = e.find(tag)
    return c.text.strip() if c is not None and c.text else default


_models = {}


def model(g, a, v):
    key = (g, a, v)
    if key in _models:
        return _models[key]
    p = path(g, a, v, 'pom')
    if not os.path.exists(p):
        fetch([key], 'pom')
    if not os.path.exists(p):
        _models[key] = None
        return None
    root = strip(ET.parse(p).getroot())
    props, mgmt, deps = {}, {}, []
    par = root.find('parent')
    if par is not None:
        pm = model(text(par, 'groupId'), text(par, 'artifactId'), text(par, 'version'))
        if pm:
            props.update(pm['props'])
            mgmt.update(pm['mgmt'])
            deps.extend(pm['deps'])
    props.update({'project.version': v, 'pom.version': v, 'version': v, 'project.groupId': g,
                  'project.artifactId': a})
    if par is not None:
        props['project.parent.version'] = text(par, 'version')
        props['project.parent.groupId'] = text(par, 'groupId')
    pe = root.find('properties')
    if pe is not None:
        for c in pe:
            props[c.tag] = (c.text or '').strip()

    def interp(s):
        for _ in range(5):
            if not s or '${' not in s:
                break
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        return s

    for d in root.findall('dependencyManagement/dependencies/dependency'):
        dg, da, dv = (interp(text(d, t)) for t in ('groupId', 'artifactId', 'version'))
        if text(d, 'scope') == 'import':
            bm = model(dg, da, dv)
            if bm:
                for k, val in bm['mgmt'].items():
                    mgmt.setdefault(k, val)
        elif dv:
            mgmt[(dg, da)] = dv
    for d in root.findall('dependencies/dependency'):
        deps.append({'g': interp(text(d, 'groupId')), 'a': interp(text(d, 'artifactId')),
                     'v': interp(text(d, 'version')), 'scope': text(d, 'scope', 'compile'),
                     'optional': text(d, 'optional', 'false') == 'true'})
    for d in deps:
        if not d['v'] or '${' in d['v']:
            d['v'] = mgmt.get((d['g'], d['a']), d['v'])
        if d['v']:
            d['v'] = d['v'].strip('[]()').split(',')[0]
    m = {'props': props, 'mgmt': mgmt, 'deps': deps,
         'packaging': interp(text(root, 'packaging', 'jar'))}
    _models[key] = m
    return m


def module_variant(g, a, v):
    """The Android or JVM variant of a Gradle module: (redirect coordinate or None, constraints, file ext)."""
    p = path(g, a, v, 'module')
    if not os.path.exists(p):
        return None, [], None
    with open(p) as f:
        mod = json.load(f)
    best, rank = None, -1
    for var in mod.get('variants', []):
        at = var.get('attributes', {})
        if at.get('org.gradle.category', 'library') != 'library':
            continue
        usage = at.get('org.gradle.usage', '')
        if usage not in ('java-runtime', 'java-api'):
            continue
        plat = at.get('org.jetbrains.kotlin.platform.type')
        r = {'androidJvm': 3, 'jvm': 2, None: 2}.get(plat, -1)
        if r < 0:
            continue
        r = r * 2 + (usage == 'java-runtime')
        if r > rank:
            best, rank = var, r
    if not best:
        return None, [], None
    cons = [(c['group'], c['module'], c['version'].get('requires') or c['version'].get('strictly'))
            for c in best.get('dependencyConstraints', []) if 'version' in c]
    if 'available-at' in best:
        at = best['available-at']
        return (at['group'], at['module'], at['version']), cons, None
    ext = None
    for f in best.get('files', []):
        ext = f['name'].rsplit('.', 1)[-1]
    return None, cons, ext


# ---- the graph ----
def resolve(tops, excludes, pins):
    def excluded(g, a):
        return any(re.fullmatch(x.replace('.', r'\.').replace('*', '.*'), f'{g}:{a}') for x in excludes)

    def pinned(g, a, v):
        for pat, pv in pins:
            if re.fullmatch(pat.replace('.', r'\.').replace('*', '.*'), f'{g}:{a}'):
                return pv
        return v

    versions, done, redirect, exts, floors = {}, set(), {}, {}, {}
    pending = list(tops)
    while pending:
        pending = [(g, a, pinned(g, a, vmax(v, floors.get((g, a))))) for g, a, v in pending
                   if v and not excluded(g, a)]
        pending = [c for c in dict.fromkeys(pending) if c not in done
                   and vmax(versions.get(c[:2]), c[2]) == c[2]]
        fetch(pending, 'pom')
        fetch(pending, 'module')
        nxt = []
        for g, a, v in pending:
            if (g, a, v) in done or vmax(versions.get((g, a)), v) != v:
                continue
            done.add((g, a, v))
            versions[(g, a)] = v
            red, cons, ext = module_variant(g, a, v)
            for cg, ca, cv in cons:
                if cv:
                    floors[(cg, ca)] = vmax(floors.get((cg, ca)), cv)
                    if (cg, ca) in versions and vmax(versions[(cg, ca)], cv) != versions[(cg, ca)]:
                        nxt.append((cg, ca, cv))
            if red:
                redirect[(g, a)] = red
                nxt.append(red)
                continue
            m = model(g, a, v)
            if m is None:
                log('missing', f'{g}:{a}:{v}')
                continue
            exts[(g, a)] = ext or {'aar': 'aar', 'pom': None}.get(m['packaging'], 'jar')
            for d in m['deps']:
                if d['scope'] in ('compile', 'runtime') and not d['optional']:
                    nxt.append((d['g'], d['a'], d['v']))
        pending = nxt
    return {ga: v for ga, v in versions.items() if ga not in redirect and exts.get(ga)}, exts


# ---- outputs ----
def fix_values(text_):
    # Old aapt knows ids only as <item type="id">, and a framework attr can't be given a format.
    text_ = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text_)
    text_ = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text_)
    text_ = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text_)
    text_ = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text_)
    # <macro> (newer than this aapt) is dropped; its uses get its value.
    return re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text_)


def expand_macros(resroot):
    macros, files = {}, []
    for dp, _, fs in os.walk(resroot):
        for fn in fs:
            if fn.endswith('.xml'):
                p = os.path.join(dp, fn)
                files.append(p)
                with open(p, encoding='utf-8') as f:
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for p in files:
        with open(p, encoding='utf-8') as f:
            t = f.read()
        n = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), t)
        if '/values' in p:
            n = fix_values(n)
        if n != t:
            with open(p, 'w', encoding='utf-8') as f:
                f.write(n)


def unpack(arts, exts):
    libs = os.path.join(BUILD, 'libs')
    resroot = os.path.join(BUILD, 'aar-res')
    for d in (libs, resroot, os.path.join(BUILD, 'aar-assets')):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    for ext in ('jar', 'aar'):
        fetch([(g, a, v) for (g, a), v in arts.items() if exts[(g, a)] == ext], ext)
    jars, packages = [], []
    for (g, a), v in sorted(arts.items()):
        ext = exts[(g, a)]
        src = path(g, a, v, ext)
        base = f'{g}__{a}-{v}'
        if not os.path.exists(src):
            log('no file for', f'{g}:{a}:{v}')
            continue
        if ext == 'jar':
            shutil.copy(src, os.path.join(libs, base + '.jar'))
            jars.append(base + '.jar')
            continue
        with zipfile.ZipFile(src) as z:
            for n in z.namelist():
                if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                    out = base + ('' if n == 'classes.jar' else '__' + os.path.basename(n)[:-4]) + '.jar'
                    with open(os.path.join(libs, out), 'wb') as f:
                        f.write(z.read(n))
                    jars.append(out)
            for n in z.namelist():
                if n.startswith('assets/') and not n.endswith('/'):
                    dest = os.path.join(BUILD, 'aar-assets', n[len('assets/'):])
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, 'wb') as f:
                        f.write(z.read(n))
            res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            if res and 'AndroidManifest.xml' in z.namelist():
                pkg = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
                rdir = os.path.join(resroot, base)
                for n in res:
                    dest = os.path.join(rdir, n)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    data = z.read(n)
                    with open(dest, 'wb') as f:
                        f.write(data)
                packages.append((pkg, os.path.join(rdir, 'res')))
    expand_macros(resroot)
    # Old aapt needs every @id/ that a layout names to be declared somewhere.
    ids = set()
    for _, rdir in packages:
        for dp, _, fs in os.walk(rdir):
            for fn in fs:
                if fn.endswith('.xml'):
                    with open(os.path.join(dp, fn), encoding='utf-8') as f:
                        ids.update(re.findall(r'"@id/(\w+)"', f.read()))
    d = os.path.join(resroot, 'ids', 'res', 'values')
    os.makedirs(d)
    with open(os.path.join(d, 'ids.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')
    packages.append((packages[0][0], os.path.dirname(d)))
    return jars, packages


def write_parent(jars):
    deps = '\n'.join(
        f'    <dependency><groupId>local.libs</groupId><artifactId>{j[:-4].replace("__", ".")}</artifactId>'
        f'<version>1</version><scope>system</scope><systemPath>${{project.basedir}}/build/libs/{j}</systemPath></dependency>'
        for j in jars)
    os.makedirs(os.path.join(BUILD, 'deps'), exist_ok=True)
    with open(os.path.join(BUILD, 'deps', 'pom.xml'), 'w') as f:
        f.write(f'''<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local.build</groupId><artifactId>deps</artifactId><version>1</version>
  <packaging>pom</packaging>
  <dependencies>
{deps}
  </dependencies>
</project>
''')


def framework_resources():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+)/([\w.]+)', out))


def android_ids(jar, kind):
    """Real ids of android.R.<kind> read from android-all."""
    out = subprocess.run(['javap', '-constants', '-cp', jar, f'android.R${kind}'],
                         capture_output=True, text=True).stdout
    return {m.group(1): int(m.group(2)) for m in re.finditer(r' int (\w+) = (-?\d+);', out)}


def build_stub(packages):
    """A small package 'android' (id 0x01) with the framework resources newer than API 29 that the AARs use."""
    have = framework_resources()
    used = set()
    for _, rdir in packages:
        for dp, _, fs in os.walk(rdir):
            for fn in fs:
                if fn.endswith('.xml'):
                    with open(os.path.join(dp, fn), encoding='utf-8', errors='replace') as f:
                        t = f.read()
                    used.update(('attr', n) for n in re.findall(r'\bandroid:(\w+)\s*=', t))
                    used.update(('attr', n) for n in re.findall(r'name="android:(\w+)"', t))
                    used.update(re.findall(r'[@?]android:(\w+)/([\w.]+)', t))
    missing = sorted(u for u in used if u not in have and u[0] in ('attr', 'color', 'dimen', 'style', 'string', 'drawable', 'id'))
    jar = path(*ANDROID_ALL, 'jar')
    fetch([ANDROID_ALL], 'jar')
    ids, res, pub = {}, [], []
    for kind, name in missing:
        if kind not in ids:
            ids[kind] = android_ids(jar, kind)
        rid = ids[kind].get(name.replace('.', '_'))
        if rid is None:
            continue
        if kind == 'attr':
            res.append(f'<attr name="{name}" format="reference|color|dimension|boolean|integer|float|string|enum|flags"/>')
        elif kind == 'style':
            res.append(f'<style name="{name}"/>')
        elif kind == 'color':
            res.append(f'<color name="{name}">#ff000000</color>')
        elif kind == 'dimen':
            res.append(f'<dimen name="{name}">0dp</dimen>')
        elif kind == 'string':
            res.append(f'<string name="{name}"></string>')
        elif kind == 'id':
            res.append(f'<item type="id" name="{name}"/>')
        else:
            continue
        pub.append(f'<public type="{kind}" name="{name}" id="0x{rid & 0xffffffff:08x}"/>')
    d = os.path.join(BUILD, 'android-stub')
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(os.path.join(d, 'res', 'values'))
    with open(os.path.join(d, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources>\n' + '\n'.join(res) + '\n</resources>\n')
    with open(os.path.join(d, 'res', 'values', 'public.xml'), 'w') as f:
        f.write('<resources>\n' + '\n'.join(pub) + '\n</resources>\n')
    with open(os.path.join(d, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'),
                    '-S', os.path.join(d, 'res'), '-F', os.path.join(BUILD, 'android-stub.apk')], check=True)
    log(f'android stub: {len(pub)} resources')


def main():
    tops, excludes, pins = [], [], []
    with open(os.path.join(ROOT, 'libs.txt')) as f:
        for line in f:
            line = line.split('#', 1)[0].strip()
            if not line:
                continue
            if line.startswith('exclude '):
                excludes.append(line.split()[1])
            elif line.startswith('pin '):
                pat, v = line.split()[1].rsplit(':', 1)
                pins.append((pat, v))
            else:
                tops.append(tuple(line.split(':')))
    arts, exts = resolve(tops, excludes, pins)
    log(f'{len(arts)} artifacts')
    with open(os.path.join(BUILD, 'resolved.txt'), 'w') as f:
        f.write(''.join(f'{g}:{a}:{v}:{exts[(g, a)]}\n' for (g, a), v in sorted(arts.items())))
    jars, packages = unpack(arts, exts)
    write_parent(jars)
    with open(os.path.join(BUILD, 'aar-packages.txt'), 'w') as f:
        f.write(''.join(f'{p} {d}\n' for p, d in packages))
    build_stub(packages)


if __name__ == '__main__':
    main()
