"""Unpacks the androidx libraries that maven-dependency-plugin copied to target/libs: their classes go
into target/classes, their res/ folders are merged with the app's by aapt into target/resources.ap_
(which Robolectric loads), and the libraries' R classes are compiled. The app's own R.java is
committed; this checks that aapt gave each of its resources the same id."""
import glob, os, re, shutil, subprocess, sys, zipfile

TARGET = "target"
CLASSES = f"{TARGET}/classes"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# aapt v1 knows the framework up to API 29; these newer names are dropped from the libraries.
NEWER = re.compile(r'\s*<(item|attr) name="android:(clipToOutline|lStar)"[^>]*(/>|>[^<]*</\w+>)|'
                   r'\s*<\w+[^>]*>@android:(color/system_(accent|neutral)|dimen/system_app_widget_background_radius)[^<]*</\w+>|'
                   r'\s+android:(clipToOutline|lStar)="[^"]*"|'
                   r'\s+android:\w+="@android:(color/system_(accent|neutral)|dimen/system_app_widget_background_radius)[^"]*"')


def unpack_classes(jar):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if not name.startswith("META-INF/") or name.endswith(".kotlin_module") or "/services/" in name:
                z.extract(name, CLASSES)


def unpack_aar(aar, res_dirs, packages):
    lib = f"{TARGET}/aar/{os.path.basename(aar)[:-4]}"
    with zipfile.ZipFile(aar) as z:
        z.extractall(lib)
    for jar in [f"{lib}/classes.jar"] + glob.glob(f"{lib}/libs/*.jar"):
        if os.path.exists(jar):
            unpack_classes(jar)
    if os.path.isdir(f"{lib}/res"):
        for xml in glob.glob(f"{lib}/res/*/*.xml"):
            text = open(xml, encoding="utf-8").read()
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            open(xml, "w", encoding="utf-8").write(NEWER.sub("", text))
        res_dirs.append(f"{lib}/res")
    if os.path.exists(f"{lib}/R.txt") and os.path.getsize(f"{lib}/R.txt") > 0:
        packages.append(re.search(r'package="([^"]+)"', open(f"{lib}/AndroidManifest.xml").read()).group(1))


def ids(text):
    found, kind = {}, None
    for cls, name, value in re.findall(r"class (\w+)|int (\w+) ?= ?(0x[0-9a-f]+)", text):
        if cls:
            kind = cls
        else:
            found[f"{kind}.{name}"] = value
    return found


def main():
    shutil.rmtree(f"{TARGET}/aar", ignore_errors=True)
    res_dirs, packages = ["src/main/res"], []
    for lib in sorted(glob.glob(f"{TARGET}/libs/*")):
        if lib.endswith(".aar"):
            unpack_aar(lib, res_dirs, packages)
        else:
            unpack_classes(lib)
    gen = f"{TARGET}/generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", gen,
               "-F", f"{TARGET}/resources.ap_", "--extra-packages", ":".join(packages)]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)
    app_r = f"{gen}/com/galtavan/numberthydays/R.java"
    generated = ids(open(app_r).read())
    wrong = {k: v for k, v in ids(open("src/main/java/com/galtavan/numberthydays/R.java").read()).items()
             if generated.get(k) != v}
    if wrong:
        sys.exit(f"aapt gave other ids than the committed R.java: {wrong}")
    os.remove(app_r)
    subprocess.run(["javac", "-nowarn", "-d", CLASSES] + glob.glob(f"{gen}/**/R.java", recursive=True), check=True)


main()
