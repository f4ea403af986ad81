#!/usr/bin/env python3
"""The Android part of the build, run by Maven before compiling.

Unpacks the AARs that Maven fetched (target/aar: the app's, target/aar-test: with the tests'),
puts their classes into target/classes, links the app's res with theirs through Debian's aapt
into target/resources.ap_ (assets inside), compiles the library packages' R classes, and writes
the config from which Robolectric loads that apk. The app keeps its committed R.java: every app
resource that R.java names is pinned to its id by a generated values/public.xml.
"""
import glob
import os
import re
import shutil
import subprocess
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
MAIN = os.path.join(ROOT, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
R_JAVA = os.path.join(MAIN, "java", "pt", "alverix", "etprice", "R.java")
PACKAGE = "pt.alverix.etprice"


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


def unpack_aars():
    """Returns the unpacked folders of the app's AARs; every AAR's classes go to target/classes."""
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    app_aars = {os.path.basename(p) for p in glob.glob(os.path.join(TARGET, "aar", "*.aar"))}
    unpacked = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar-test", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = fresh(os.path.join(TARGET, "aar-unpacked", name))
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        if os.path.basename(aar) in app_aars:
            unpacked.append(out)
    return unpacked


def patch_library_res(res):
    """Rewrites the aapt2-era forms that aapt v1 rejects."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r"<id name=", '<item type="id" name=', text)
            new = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", new)
            new = re.sub(r'(<attr name="android:[^"]*") format="[^"]*"', r"\1", new)
        else:
            new = text.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def committed_ids():
    """(type, name) -> id, from the committed R.java."""
    ids = {}
    rtype = None
    with open(R_JAVA, encoding="utf-8") as f:
        for line in f:
            m = re.search(r"public static final class (\w+)", line)
            if m:
                rtype = m.group(1)
            m = re.search(r"public static final int (\w+) = (\d+);", line)
            if m and rtype != "styleable":
                ids[(rtype, m.group(1))] = int(m.group(2))
    return ids


VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "attr": "attr", "bool": "bool", "integer": "integer", "plurals": "plurals",
              "array": "array", "string-array": "array", "integer-array": "array",
              "fraction": "fraction"}


def resources_in(res):
    """(type, R field name) -> resource name of every resource that a res folder defines (a style's
    dots become underscores in R), and the @+id names that it makes."""
    found, new_ids = {}, set()
    for path in glob.glob(os.path.join(res, "*", "*")):
        folder = os.path.basename(os.path.dirname(path))
        rtype = folder.split("-")[0]
        if rtype != "values":
            name = os.path.basename(path).split(".")[0]
            found[(rtype, name)] = name
            if path.endswith(".xml"):
                with open(path, encoding="utf-8") as f:
                    new_ids.update(re.findall(r'"@\+id/(\w+)"', f.read()))
            continue
        for el in ET.parse(path).getroot().iter():
            name = el.get("name")
            if name is None or name.startswith("android:"):
                continue
            tag = el.tag
            if tag == "item" and el.get("type"):
                tag = el.get("type")
            if tag == "id":
                found[("id", name)] = name
            elif tag in VALUE_TAGS:
                found[(VALUE_TAGS[tag], name.replace(".", "_"))] = name
    return found, new_ids


def app_res_with_public(lib_res):
    """Copies the app's res and adds the id declarations and the public.xml that pin R.java."""
    res = os.path.join(TARGET, "app-res")
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(os.path.join(MAIN, "res"), res)
    found, new_ids = resources_in(res)
    ids = committed_ids()
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for name in sorted(new_ids - {n for t, n in found if t == "id"}):
        lines.append('    <item type="id" name="%s"/>' % name)
        found[("id", name)] = name
    pinned_types = set()
    for (rtype, name), rid in sorted(ids.items(), key=lambda e: e[1]):
        if (rtype, name) in found:
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (rtype, found[(rtype, name)], rid))
            pinned_types.add(rtype)
    # Every type present needs one pinned entry, on R.java's slot or a free one (never 0x01).
    slots = {t: (rid >> 16) & 0xFF for (t, _), rid in ids.items()}
    free = [s for s in range(2, 0x30) if s not in slots.values()]
    lib_found = {}
    for r in lib_res:
        lib_found.update(resources_in(r)[0])
    for rtype in sorted({t for t, _ in lib_found} - pinned_types):
        name = lib_found[min(k for k in lib_found if k[0] == rtype)]
        slot = slots.get(rtype) or free.pop(0)
        used = {rid & 0xFFFF for (t, _), rid in ids.items() if t == rtype}
        entry = next(i for i in range(0x10000) if i not in used)
        lines.append('    <public type="%s" name="%s" id="0x7f%02x%04x"/>' % (rtype, name, slot, entry))
    lines.append("</resources>")
    with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")
    return res


def main():
    aars = unpack_aars()
    lib_res = []
    packages = []
    for out in aars:
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            patch_library_res(res)
            lib_res.append(res)
        packages.append(ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package"))
    app_res = app_res_with_public(lib_res)
    r_src = fresh(os.path.join(TARGET, "r-src"))
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(MAIN, "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-A", os.path.join(MAIN, "assets"), "-S", app_res]
    for res in lib_res:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-J", r_src, "-F", apk]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(r_src, *PACKAGE.split("."), "R.java"))
    sources = glob.glob(os.path.join(r_src, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(TARGET, "classes")] + sources, check=True)
    config = os.path.join(TARGET, "classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (os.path.join(MAIN, "AndroidManifest.xml"), apk, PACKAGE))


if __name__ == "__main__":
    main()
