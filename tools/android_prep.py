#!/usr/bin/env python3
"""Build step run by Maven (antrun, phase initialize): what the Android Gradle plugin would do.

Unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, or target/test-classes for
test-scope AARs, and runs Debian's aapt once over the app's res and every AAR's res: R.java for
the app and each library package (target/generated-sources/r) and the resource apk that
Robolectric loads (target/resources.ap_).
Usage: android_prep.py TARGET_DIR
"""
import io
import os
import re
import subprocess
import sys
import zipfile

target = sys.argv[1]
base = os.path.dirname(target)
res_dirs, packages = [], []
for scope in sorted(os.listdir(os.path.join(target, "aar"))):
    classes = os.path.join(target, "test-classes" if scope == "test" else "classes")
    for name in sorted(os.listdir(os.path.join(target, "aar", scope))):
        with zipfile.ZipFile(os.path.join(target, "aar", scope, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", entry):
                    zipfile.ZipFile(io.BytesIO(aar.read(entry))).extractall(classes)
            res = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
            if not res:
                continue
            packages.append(re.search(rb'package="([^"]+)"', aar.read("AndroidManifest.xml")).group(1).decode())
            # Two fix-ups for this aapt: <id name="x"/> becomes <item type="id">, and
            # android:lStar (not in the API 29 framework) is dropped.
            out = os.path.join(target, "aar-res", name[:-4])
            for entry in res:
                data = aar.read(entry)
                if entry.endswith(".xml"):
                    data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item name="\1" type="id"/>', data)
                    data = re.sub(rb'.*android:lStar.*\n', b"", data)
                path = os.path.join(out, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
            res_dirs.append(os.path.join(out, "res"))

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
os.makedirs(os.path.join(target, "merged-assets"), exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    command += ["-S", res]
command += ["--extra-packages", ":".join(sorted(set(packages))),
            "-J", r_dir, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)
