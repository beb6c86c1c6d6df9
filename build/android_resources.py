#!/usr/bin/env python3
"""Android part of the Maven build, run in generate-sources.

Unpacks each aar (classes into target/classes, res into target/android/res), compiles the app's and
the libraries' resources with Debian's aapt, writes an R class for the app and for every library
package, merges the assets, and points Robolectric at the result (test_config.properties).

Usage: android_resources.py <basedir> <aar list file> <framework-res.apk> <capacitor src/main dir>
Aars listed in <aar list file> with a "test-" prefix and not in the first list are test-only: their
classes go into target/test-classes.
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, aar_list, framework_res, capacitor = sys.argv[1:5]
target = os.path.join(base, "target")
work = os.path.join(target, "android")
classes = os.path.join(target, "classes")
gen = os.path.join(work, "gen")
app_res = os.path.join(base, "src", "main", "res")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")

# R classes that the first commit ships as source keep their own values.
SOURCE_R_PACKAGES = {
    pkg for pkg in (
        os.path.relpath(os.path.dirname(p), os.path.join(base, "src", "main", "java")).replace(os.sep, ".")
        for p in glob.glob(os.path.join(base, "src", "main", "java", "**", "R.java"), recursive=True)
    )
}

def read_aars(path):
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


aars = read_aars(aar_list)
test_aars = [p for p in read_aars(os.path.join(os.path.dirname(aar_list), "test-" + os.path.basename(aar_list)))
             if p not in aars]


def fix_values(text):
    """Rewrites newer resource syntax into what aapt 10 reads."""
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]+"', r"\1", text)
    text = re.sub(r'<attr format="[^"]+" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="lStar" format="float"/>')
    return text


def copy_res(src, dst):
    macros = {}
    for values in glob.glob(os.path.join(src, "values*", "*.xml")):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()))
    for folder in sorted(os.listdir(src)):
        m = re.search(r"-v(\d+)(-|$)", folder)
        if m and int(m.group(1)) > 29:
            continue
        for f in os.listdir(os.path.join(src, folder)):
            s = os.path.join(src, folder, f)
            d = os.path.join(dst, folder, f)
            os.makedirs(os.path.dirname(d), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            if folder.startswith("values"):
                text = fix_values(text)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
                for name, value in macros.items():
                    text = text.replace("@macro/" + name, value)
                text = text.replace("android:lStar=", "app:lStar=")
                if "app:lStar=" in text and "xmlns:app=" not in text:
                    text = re.sub(r"(<\w+)", r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
            open(d, "w", encoding="utf-8").write(text)


def extract_classes(z, output):
    jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
    for j in jars:
        tmp = os.path.join(work, "tmp.jar")
        open(tmp, "wb").write(z.read(j))
        with zipfile.ZipFile(tmp) as jar:
            for entry in jar.namelist():
                if not entry.endswith("/") and not entry.startswith("META-INF/versions/"):
                    jar.extract(entry, output)
        os.remove(tmp)


def unpack():
    """Unpacks the aars once for each set of them."""
    stamp = os.path.join(work, "aars.stamp")
    digest = hashlib.sha1("\n".join(aars + test_aars).encode()).hexdigest()
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.isdir(classes):
        return
    shutil.rmtree(os.path.join(work, "res"), ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            extract_classes(z, classes)
            res_entries = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            r_txt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
            if res_entries:
                tmp_dir = os.path.join(work, "tmp-res", name)
                for n in res_entries:
                    z.extract(n, tmp_dir)
                copy_res(os.path.join(tmp_dir, "res"), os.path.join(work, "res", name))
                shutil.rmtree(tmp_dir)
        libs.append("%s\t%s\t%s" % (name, package, os.path.join(work, "rtxt", name + ".txt")))
        os.makedirs(os.path.join(work, "rtxt"), exist_ok=True)
        open(os.path.join(work, "rtxt", name + ".txt"), "w").write(r_txt)
    for aar in test_aars:
        with zipfile.ZipFile(aar) as z:
            extract_classes(z, os.path.join(target, "test-classes"))
    open(os.path.join(work, "libs.txt"), "w").write("\n".join(libs))
    open(stamp, "w").write(digest)


def parse_r_txt(text):
    entries = {}
    for line in text.splitlines():
        m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)$", line.strip())
        if m:
            entries[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return entries


def write_r(package, names, values, final):
    by_type = {}
    for (rtype, name) in names:
        value = values.get((rtype, name))
        if value is None and name.endswith("_android_lStar"):
            value = values.get((rtype, name.replace("_android_lStar", "_lStar")))
        if value is None:
            continue
        by_type.setdefault(rtype, []).append((name, value))
    modifier = "public static final" if final else "public static"
    out = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        out.append("    public static final class %s {" % rtype)
        for name, (kind, value) in sorted(by_type[rtype]):
            out.append("        %s %s %s = %s;" % (modifier, kind, name, value))
        out.append("    }")
    out.append("}")
    path = os.path.join(gen + ".new", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write("\n".join(out) + "\n")


def sync(fresh, old):
    """Moves the new sources in place, leaving unchanged files untouched so javac can skip them."""
    kept = set()
    for root, _, files in os.walk(fresh):
        for f in files:
            source = os.path.join(root, f)
            rel = os.path.relpath(source, fresh)
            dest = os.path.join(old, rel)
            kept.add(rel)
            if not os.path.exists(dest) or open(dest, "rb").read() != open(source, "rb").read():
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copyfile(source, dest)
    for root, _, files in os.walk(old):
        for f in files:
            if os.path.relpath(os.path.join(root, f), old) not in kept:
                os.remove(os.path.join(root, f))
    shutil.rmtree(fresh)


def main():
    os.makedirs(work, exist_ok=True)
    unpack()
    libs = [line.split("\t") for line in open(os.path.join(work, "libs.txt")).read().splitlines() if line]

    assets = os.path.join(work, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(capacitor, "assets"), assets)
    if os.path.isdir(os.path.join(base, "src", "main", "assets")):
        shutil.copytree(os.path.join(base, "src", "main", "assets"), assets, dirs_exist_ok=True)

    fresh = gen + ".new"
    shutil.rmtree(fresh, ignore_errors=True)
    os.makedirs(fresh)
    capacitor_res = os.path.join(work, "capacitor-res")
    shutil.rmtree(capacitor_res, ignore_errors=True)
    copy_res(os.path.join(capacitor, "res"), capacitor_res)

    res_dirs = [app_res, capacitor_res] + [
        os.path.join(work, "res", name) for name, _, _ in libs if os.path.isdir(os.path.join(work, "res", name))
    ]
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework_res,
               "-J", fresh, "--output-text-symbols", work, "-F", os.path.join(work, "resources.ap_"),
               "-A", assets]
    for d in res_dirs:
        command += ["-S", d]
    subprocess.run(command, check=True)

    app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    values = parse_r_txt(open(os.path.join(work, "R.txt")).read())
    write_r("com.getcapacitor.android", list(values), values, True)
    names = {}
    for name, package, r_txt in libs:
        if package not in SOURCE_R_PACKAGES and package != app_package:
            names.setdefault(package, set()).update(parse_r_txt(open(r_txt).read()))
    for package, package_names in names.items():
        write_r(package, package_names, values, False)

    sync(fresh, gen)

    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w").write("\n".join([
        "android_merged_manifest=" + manifest,
        "android_resource_apk=" + os.path.join(work, "resources.ap_"),
        "android_custom_package=" + app_package,
        "android_merged_assets=" + assets,
    ]) + "\n")


main()
