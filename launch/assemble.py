#!/usr/bin/env python3
"""Lays out an Equinox configuration that runs the Eclipse IDE workbench with BTS installed.

usage: assemble.py <target dir> <run dir> [with-tests]
Takes the Eclipse bundles that Maven copied to <target>/eclipse and the plug-in jar (and its test
fragment), gives the plain jars that the workbench needs an OSGi manifest, and writes
<run>/plugins and <run>/configuration/config.ini anew; the rest of <run> (workspace, home) stays.
Prints the framework jar and the launcher jar that starts it.
"""
import glob, os, re, shutil, sys, zipfile

# plain Maven jars that the workbench needs as bundles: artifact prefix -> symbolic name
WRAP = {
    "batik-css": "org.apache.batik.css",
    "batik-util": "org.apache.batik.util",
    "batik-i18n": "org.apache.batik.i18n",
    "batik-constants": "org.apache.batik.constants",
    "batik-shared-resources": "org.apache.batik.shared.resources",
    "xmlgraphics-commons": "org.apache.xmlgraphics",
    "commons-logging": "org.apache.commons.logging",
    "xml-apis-ext": "org.w3c.css.sac",
}
START = {"org.apache.felix.scr": "@2:start", "org.eclipse.equinox.common": "@2:start",
         "org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start"}


def manifest(jar):
    with zipfile.ZipFile(jar) as z:
        try:
            return z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace")
        except KeyError:
            return ""


def header(mf, name):
    m = re.search(r"^%s:\s*((?:.*\r?\n(?: .*\r?\n)*))" % name, mf, re.M)
    return re.sub(r"\r?\n ", "", m.group(1)).strip() if m else None


def version(jar):
    v = re.search(r"-(\d+(?:\.\d+)*)", os.path.basename(jar)[:-4])
    return v.group(1) if v else "1.0.0"


def rewrite(src, dst, mf_text):
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst, "w", zipfile.ZIP_DEFLATED) as zout:
        for item in zin.infolist():
            n = item.filename
            if n == "META-INF/MANIFEST.MF" or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|EC)$", n):
                continue
            zout.writestr(item, zin.read(n))
        zout.writestr("META-INF/MANIFEST.MF", mf_text)


def wrap(src, dst, bsn):
    with zipfile.ZipFile(src) as z:
        pkgs = sorted({os.path.dirname(n).replace("/", ".") for n in z.namelist()
                       if n.endswith(".class") or (n.endswith(".properties") and "/" in n)})
    ver = "1.3.0" if bsn == "org.w3c.css.sac" else version(src)
    exports = ",\n ".join('%s;version="%s"' % (p, ver) for p in pkgs if p and not p.startswith("META-INF"))
    mf = ("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\n"
          "Bundle-Version: %s\n%sDynamicImport-Package: *\n\n"
          % (bsn, ver, "Export-Package: %s\n" % exports if exports else ""))
    rewrite(src, dst, mf)


def optional_imports(src, dst):
    mf = manifest(src).replace("\r\n", "\n")
    imports = header(mf, "Import-Package")
    parts = re.split(r",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", imports)
    parts = [p if "optional" in p or not re.match(r"(javax\.servlet|org\.apache\.commons\.beanutils|org\.jdom)", p)
             else p + ";resolution:=optional" for p in parts]
    body = re.sub(r"^Import-Package:.*\n(?: .*\n)*", "", mf, flags=re.M).rstrip("\n")
    rewrite(src, dst, body + "\nImport-Package: " + ",\n ".join(parts) + "\n\n")


def main():
    target, run = sys.argv[1], sys.argv[2]
    tests = len(sys.argv) > 3
    plugins = os.path.join(run, "plugins")
    shutil.rmtree(plugins, ignore_errors=True)
    shutil.rmtree(os.path.join(run, "configuration"), ignore_errors=True)
    os.makedirs(plugins)
    os.makedirs(os.path.join(run, "configuration"))
    jars = sorted(glob.glob(os.path.join(target, "eclipse", "*.jar")))
    jars += glob.glob(os.path.join(target, "jp.pritelix.bts-*[0-9].jar"))
    if tests:
        jars += glob.glob(os.path.join(target, "jp.pritelix.bts-*-tests.jar"))
    osgi, launcher, bundles = None, None, []
    for jar in jars:
        name = os.path.basename(jar)
        dst = os.path.join(plugins, name)
        prefix = re.sub(r"-\d.*$", "", name)
        if prefix == "org.eclipse.osgi":
            shutil.copy(jar, dst)
            osgi = dst
            continue
        if prefix == "org.eclipse.equinox.launcher":
            shutil.copy(jar, dst)
            launcher = dst
            continue
        if prefix in WRAP:
            wrap(jar, dst, WRAP[prefix])
        elif prefix == "commons-jxpath":
            optional_imports(jar, dst)
        elif header(manifest(jar), "Bundle-SymbolicName"):
            shutil.copy(jar, dst)
        else:
            continue  # not a bundle and not needed by the workbench
        bsn = header(manifest(dst), "Bundle-SymbolicName").split(";")[0].strip()
        fragment = header(manifest(dst), "Fragment-Host") is not None
        bundles.append("reference:file:" + os.path.abspath(dst) + ("" if fragment else START.get(bsn, "")))
    custom = os.path.abspath(os.path.join(run, "plugin_customization.ini"))
    with open(custom, "w") as f:
        f.write("org.eclipse.urischeme/skipAutoRegistration=true\n")
    with open(os.path.join(run, "configuration", "config.ini"), "w") as f:
        f.write("osgi.bundles=" + ",".join(bundles) + "\n"
                "osgi.bundles.defaultStartLevel=4\n"
                "eclipse.application=org.eclipse.ui.ide.workbench\n"
                "eclipse.ignoreApp=false\n"
                "osgi.noShutdown=false\n"
                "eclipse.pluginCustomization=" + custom + "\n")
    print(osgi, launcher)


if __name__ == "__main__":
    main()
