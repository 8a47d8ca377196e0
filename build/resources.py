#!/usr/bin/env python3
"""Build steps that Maven has no plugin for, run at generate-sources:
unpacks the AAR libraries (classes for kotlinc, javac and the tests, res for aapt), links the
app's and the libraries' resources with Debian's aapt into R classes and the resource package
that Robolectric loads, and copies android-all without the Kotlin 1.9 module files that
Kotlin 1.7 refuses.

Usage: build/resources.py TARGET_DIR ANDROID_ALL_JAR"""
import glob, os, re, subprocess, sys, zipfile

target, android_all = sys.argv[1:3]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
manifest, app_res = f"{base}/src/main/AndroidManifest.xml", f"{base}/src/main/res"


def listed(name):
    return [p for p in open(f"{target}/{name}").read().strip().split(os.pathsep) if p]


def fix_resources(res):
    """aapt 1 can't read some forms that newer tools write."""
    for path in glob.glob(f"{res}/**/*.xml", recursive=True):
        text = old = open(path, encoding="utf-8").read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', "", m[0]), text)
        if "/layout" in path:
            text = text.replace('"@id/', '"@+id/')
        if text != old:
            open(path, "w", encoding="utf-8").write(text)


main = listed("aars.txt")
res_dirs, libraries = [app_res], []
for aar in main + [a for a in listed("aars-test.txt") if a not in main]:
    out = f"{target}/aar/{os.path.basename(aar)[:-4]}"
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    classes = f"{target}/aar-classes" if aar in main else f"{target}/aar-test-classes"
    for jar in glob.glob(f"{out}/classes.jar") + glob.glob(f"{out}/libs/*.jar"):
        with zipfile.ZipFile(jar) as z:  # test AARs' Kotlin 1.9 module files: as android-all's
            z.extractall(classes, [n for n in z.namelist() if aar in main or not n.endswith(".kotlin_module")])
    if aar in main and glob.glob(f"{out}/res/*/*"):
        fix_resources(f"{out}/res")
        res_dirs.append(f"{out}/res")
        package = re.search(r'package="([^"]+)"', open(f"{out}/AndroidManifest.xml").read()).group(1)
        libraries.append((package, f"{out}/R.txt"))

r_dir = f"{target}/generated-sources/r"
os.makedirs(r_dir, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest, *sum((["-S", d] for d in res_dirs), []),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", r_dir, "-F", f"{target}/resources.ap_", "--output-text-symbols", target],
               check=True)

# Each library's R holds its own symbols (its R.txt) with the ids that the app's link gave them.
ids = {}
for line in open(f"{target}/R.txt"):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    ids[(rtype, name)] = (kind, value)
for package, symbols in libraries:
    classes = {}
    for line in open(symbols):
        rtype, name = line.split(" ", 3)[1:3]
        if (rtype, name) in ids:
            kind, value = ids[(rtype, name)]
            classes.setdefault(rtype, []).append(f"    public static final {kind} {name} = {value};")
    folder = f"{r_dir}/{package.replace('.', '/')}"
    os.makedirs(folder, exist_ok=True)
    with open(f"{folder}/R.java", "w") as java:
        java.write(f"package {package};\npublic final class R {{\n")
        for rtype, fields in classes.items():
            java.write(f"  public static final class {rtype} {{\n" + "\n".join(fields) + "\n  }\n")
        java.write("}\n")

os.makedirs(f"{target}/robolectric/com/android/tools", exist_ok=True)
with open(f"{target}/robolectric/com/android/tools/test_config.properties", "w") as config:
    config.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={target}/resources.ap_\n"
                 "android_custom_package=pl.zenbetra.wlodawa\n")

kotlin_copy = f"{target}/android-all-kotlin.jar"
if not os.path.exists(kotlin_copy):
    with zipfile.ZipFile(android_all) as source, zipfile.ZipFile(kotlin_copy + ".tmp", "w") as copy:
        for item in source.infolist():
            if not item.filename.endswith(".kotlin_module"):
                copy.writestr(item, source.read(item.filename))
    os.rename(kotlin_copy + ".tmp", kotlin_copy)
