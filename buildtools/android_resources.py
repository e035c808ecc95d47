#!/usr/bin/env python3
"""Android side of the Maven build (run in generate-sources by exec-maven-plugin).

Maven puts no AAR on a class path, so this unzips every AAR's classes into target/classes
(test-only AARs into target/test-classes), copies each AAR's res/ with the edits that Debian's
aapt 1 needs, runs aapt once over the app's res and the AARs' res to make R for the app and every
library package, and writes Robolectric's test_config.properties.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
CLASSES = os.path.join(TARGET, "classes")
TEST_CLASSES = os.path.join(TARGET, "test-classes")
AAR_RES = os.path.join(TARGET, "aar-res")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "android", "resources.ap_")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.evralio.play"


def read_paths(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unzip_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.startswith("META-INF/") and entry.endswith((".SF", ".RSA", ".DSA")):
                continue
            out = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)
    in_styleable = False
    lines = []
    for line in text.split("\n"):
        if "<declare-styleable" in line:
            in_styleable = True
        if in_styleable and 'name="android:' in line and "<attr" in line:
            line = re.sub(r'\s+format="[^"]*"', '', line)
        if "</declare-styleable>" in line:
            in_styleable = False
        lines.append(line)
    return "\n".join(lines)


def copy_res(aar, name):
    dest = os.path.join(AAR_RES, name)
    entries = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
    if not entries:
        return None
    for entry in entries:
        out = os.path.join(dest, entry)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        data = aar.read(entry)
        parts = entry.split("/")
        if parts[1].startswith("values") and entry.endswith(".xml"):
            data = fix_values(data.decode("utf-8")).encode("utf-8")
        elif entry.endswith(".xml"):
            data = re.sub(rb'\s+android:lStar="[^"]*"', b'', data)
        with open(out, "wb") as f:
            f.write(data)
    return os.path.join(dest, "res")


def aar_package(aar):
    manifest = aar.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', manifest).group(1)


def main():
    runtime = read_paths("aar-runtime.txt")
    test_only = [p for p in read_paths("aar-test.txt") if p not in runtime]

    shutil.rmtree(CLASSES, ignore_errors=True)
    shutil.rmtree(AAR_RES, ignore_errors=True)
    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(CLASSES)
    os.makedirs(R_DIR)
    os.makedirs(os.path.dirname(APK), exist_ok=True)

    res_dirs = []
    packages = []
    for path, dest in [(p, CLASSES) for p in runtime] + [(p, TEST_CLASSES) for p in test_only]:
        name = os.path.basename(path)[:-len(".aar")]
        with zipfile.ZipFile(path) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unzip_jar(aar.read(entry), dest)
            if dest != CLASSES:
                continue
            res = copy_res(aar, name)
            if res:
                res_dirs.append(res)
            if "R.txt" in aar.namelist() and aar.read("R.txt").strip():
                packages.append(aar_package(aar))

    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    if packages:
        cmd += ["--extra-packages", ":".join(sorted(set(p for p in packages if p != APP_PACKAGE)))]
    cmd += ["-J", R_DIR, "-F", APK]
    result = subprocess.run(cmd)
    if result.returncode != 0:
        sys.exit(result.returncode)

    config_dir = os.path.join(TEST_CLASSES, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % APK)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
