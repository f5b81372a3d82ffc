#!/usr/bin/env python3
"""Runs at generate-sources: lays out the sources to compile and makes the R classes.

- target/farm, target/test-farm: a link to each file under src/main/java and src/test/java that
  out-of-build.txt does not list, and the stand-ins of stubs/java.
- target/generated-sources/r: R.java for the manifest package and for every package the code
  takes R from (an `import x.R` or a bare `R.` in a file of package x), all with the same ids,
  made by Debian's aapt from AndroidManifest.xml, res/ and each AAR's resources.
- target/resources.apk, and target/test-config/com/android/tools/test_config.properties, which
  tells Robolectric where the manifest and the resources are.
"""
import os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src', 'main', 'java')
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def out_of_build():
    paths = set()
    with open(os.environ.get('OUT_OF_BUILD', os.path.join(ROOT, 'out-of-build.txt'))) as f:
        for line in f:
            line = line.split('#', 1)[0].strip()
            if line:
                paths.add(line.split()[0])
    return paths


def farm(src=SRC, name='farm'):
    skip = out_of_build()
    dest = os.path.join(TARGET, name)
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    packages = set()
    for dp, _, fs in os.walk(src):
        for fn in fs:
            full = os.path.join(dp, fn)
            rel = os.path.relpath(full, ROOT)
            if rel in skip or not fn.endswith(('.kt', '.java')):
                continue
            link = os.path.join(dest, os.path.relpath(full, src))
            os.makedirs(os.path.dirname(link), exist_ok=True)
            os.symlink(full, link)
            with open(full, encoding='utf-8', errors='replace') as f:
                text = f.read()
            packages.update(re.findall(r'^import\s+([\w.]+)\.R\s*;?\s*$', text, re.M))
            packages.update(re.findall(r'^import\s+([\w.]+)\.R\.\w+\s*;?\s*$', text, re.M))
            if re.search(r'(?<![\w.])R\.\w+\.', text) and not re.search(r'^import\s+[\w.]+\.R\b', text, re.M):
                m = re.search(r'^\s*package\s+([\w.]+)', text, re.M)
                if m:
                    packages.add(m.group(1))
    return packages


def manifest_package():
    with open(os.path.join(ROOT, 'AndroidManifest.xml')) as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def aapt(code_packages):
    build = os.path.join(ROOT, 'build')
    aars = []
    with open(os.path.join(build, 'aar-packages.txt')) as f:
        for line in f:
            pkg, res = line.split()
            aars.append((pkg, res))
    main = manifest_package()
    extra = sorted(({p for p, _ in aars} | code_packages) - {main})
    rdir = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'AndroidManifest.xml'),
           '-I', FRAMEWORK, '-I', os.path.join(build, 'android-stub.apk'),
           '-S', os.path.join(ROOT, 'res')]
    for _, res in aars:
        cmd += ['-S', res]
    assets = os.path.join(TARGET, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    for d in (os.path.join(build, 'aar-assets'), os.path.join(ROOT, 'assets')):
        if os.path.isdir(d):
            shutil.copytree(d, assets, dirs_exist_ok=True)
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--extra-packages', ':'.join(extra), '-J', rdir,
            '-F', os.path.join(TARGET, 'resources.apk')]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stderr)
        sys.exit(r.returncode)
    conf = os.path.join(TARGET, 'test-config', 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={os.path.join(ROOT, "AndroidManifest.xml")}\n'
                f'android_resource_apk={os.path.join(TARGET, "resources.apk")}\n'
                f'android_custom_package={main}\n'
                + (f'android_merged_assets={assets}\n' if os.path.isdir(assets) else ''))


if __name__ == '__main__':
    farm(os.path.join(ROOT, 'src', 'test', 'java'), 'test-farm')
    packages = farm()
    # The stand-ins for outside SDKs (stubs/java) compile with the app.
    stubs = os.path.join(ROOT, 'stubs', 'java')
    if os.path.isdir(stubs):
        for dp, _, fs in os.walk(stubs):
            for fn in fs:
                if fn.endswith(('.kt', '.java')):
                    link = os.path.join(TARGET, 'farm', os.path.relpath(os.path.join(dp, fn), stubs))
                    os.makedirs(os.path.dirname(link), exist_ok=True)
                    os.symlink(os.path.join(dp, fn), link)
    aapt(packages)
