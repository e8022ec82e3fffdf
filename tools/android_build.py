#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run by pom.xml before compiling.

1. Takes classes.jar (and libs/*.jar) out of every AAR that Maven copied to target/aars and unzips
   them into target/classes (main AARs) or target/test-classes (test-only AARs), where kotlinc and
   the tests see them.
2. Packages the app's and the libraries' resources with Debian's aapt against framework-res.apk,
   generating the libraries' R classes (the app's own R.java is committed and pinned by public.xml).
3. Writes com/android/tools/test_config.properties so that Robolectric finds the packaged
   resources and a manifest that also declares ComponentActivity for createComposeRule().
Usage: android_build.py TARGET_DIR FRAMEWORK_RES_APK
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.example.hanakori"
COMMITTED_R = {APP_PACKAGE, "androidx.viewpager"}


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with z.open(name) as raw, zipfile.ZipFile(raw) as jar:
                for entry in jar.namelist():
                    if entry.endswith("/") or entry == "META-INF/MANIFEST.MF":
                        continue
                    if entry.startswith("META-INF/") and not entry.endswith(".kotlin_module"):
                        continue
                    jar.extract(entry, dest)


def aar_package(z):
    manifest = z.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', manifest).group(1)


def fix_values(text):
    # framework-res of API 29 lacks android:lStar, and aapt 1 wants the long form of id items.
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
    return text


def unpack_res(aar, dest):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = aar_package(z)
        has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
        if not has_res and "R.txt" not in names:
            return None, None
        if not has_res:
            return package, None
        res_dir = os.path.join(dest, "res")
        for n in names:
            if n.startswith("res/") and not n.endswith("/"):
                z.extract(n, dest)
        for root, _, files in os.walk(res_dir):
            for f in files:
                if root.split(os.sep)[-1].startswith("values") and f.endswith(".xml"):
                    p = os.path.join(root, f)
                    with open(p, encoding="utf-8") as fh:
                        text = fh.read()
                    fixed = fix_values(text)
                    if fixed != text:
                        with open(p, "w", encoding="utf-8") as fh:
                            fh.write(fixed)
        return package, res_dir


def restore_lstar(r_dir):
    # Gives each generated R the styleable field dropped with android:lStar back.
    for root, _, files in os.walk(r_dir):
        for f in files:
            if f != "R.java":
                continue
            p = os.path.join(root, f)
            with open(p, encoding="utf-8") as fh:
                text = fh.read()
            extra = "".join(
                f"        public static final int {m.group(1)}_android_lStar={m.group(2)};\n"
                for m in re.finditer(r"public static (?:final )?int (\w+)_lStar\s*=\s*(\w+);", text)
                if f"{m.group(1)}_android_lStar" not in text
            )
            if extra:
                text = text.replace("    public static final class styleable {\n",
                                    "    public static final class styleable {\n" + extra, 1)
                with open(p, "w", encoding="utf-8") as fh:
                    fh.write(text)


def aapt(framework, manifest, res_dirs, apk, r_dir=None, packages=()):
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", framework, "-F", apk]
    for d in res_dirs:
        cmd += ["-S", d]
    if r_dir:
        cmd += ["-m", "-J", r_dir]
        if packages:
            cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)


def main():
    target, framework = sys.argv[1], sys.argv[2]
    aars = os.path.join(target, "aars")
    main_aars = sorted(os.listdir(os.path.join(aars, "main")))
    test_aars = sorted(set(os.listdir(os.path.join(aars, "test"))) - set(main_aars))
    stamp = os.path.join(target, "aars", ".unpacked")
    if not os.path.exists(stamp):
        for a in main_aars:
            unpack_classes(os.path.join(aars, "main", a), os.path.join(target, "classes"))
        for a in test_aars:
            unpack_classes(os.path.join(aars, "test", a), os.path.join(target, "test-classes"))
        open(stamp, "w").close()

    res_root = os.path.join(target, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, packages = ["src/main/res"], []
    for a in main_aars:
        package, res_dir = unpack_res(os.path.join(aars, "main", a), os.path.join(res_root, a[:-4]))
        if package and package not in COMMITTED_R and package not in packages:
            packages.append(package)
        if res_dir:
            res_dirs.append(res_dir)

    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    manifest = "src/main/AndroidManifest.xml"
    aapt(framework, manifest, res_dirs, os.path.join(target, "hanakori-res.apk"), r_dir, packages)
    for package in COMMITTED_R:
        generated = os.path.join(r_dir, *package.split("."), "R.java")
        if os.path.exists(generated):
            os.remove(generated)
    restore_lstar(r_dir)

    # Robolectric reads activities from the manifest inside the resources apk; the test one also
    # declares ComponentActivity, which createComposeRule() launches.
    with open(manifest, encoding="utf-8") as fh:
        text = fh.read()
    test_manifest = os.path.join(target, "test-manifest", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
    with open(test_manifest, "w", encoding="utf-8") as fh:
        fh.write(text.replace("</application>",
                              '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n'
                              "    </application>"))
    test_apk = os.path.join(target, "hanakori-test-res.apk")
    aapt(framework, test_manifest, res_dirs, test_apk)
    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as fh:
        fh.write(f"android_merged_manifest={os.path.abspath(test_manifest)}\n"
                 f"android_resource_apk={os.path.abspath(test_apk)}\n"
                 f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
