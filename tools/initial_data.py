#!/usr/bin/env python3
"""Builds the app's assets: src/main/assets plus the initial data built from src/main/data.

OUT/initialData/downloaded.jar (a plain ZIP) holds, for each code of language_list_server,
localized/<LANG>/sqlite3.db and sqlite3_user.db (from sqlite3.sql with {LANG} replaced, {RECENT} by the
time four days before the build, and sqlite3_user.sql),
localized/<LANG>/icons/** (files/localized/icons) and localized/<LANG>/jtbmap/jtbmap_<LANG>.xml (jtbmap.xml),
and shared/slideshow/** (files/shared/slideshow). OUT/kochizu/mapping.db is built from mapping.sql.
usage: initial_data.py REPO_ROOT OUT_DIR
"""
import datetime, os, re, shutil, sqlite3, sys, tempfile, zipfile

root, out = sys.argv[1:3]
data = os.path.join(root, "src", "main", "data")
arrays = open(os.path.join(root, "src", "main", "res", "values", "arrays.xml"), encoding="utf-8").read()
servers = re.search(r'<string-array\s+name="language_list_server"\s*>(.*?)</string-array>', arrays, re.S).group(1)
langs = [item.strip() for item in re.findall(r"<item>(.*?)</item>", servers, re.S)]


def read(name):
    return open(os.path.join(data, name), encoding="utf-8").read()


def build_db(path, sql):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript(sql)
    db.commit()
    db.close()
    return path


def add(jar, name, path):
    # Fixed timestamps keep the archive identical from build to build.
    info = zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0))
    info.compress_type = zipfile.ZIP_DEFLATED
    with open(path, "rb") as f:
        jar.writestr(info, f.read())


def add_tree(jar, prefix, folder):
    for dirpath, dirnames, filenames in os.walk(folder):
        dirnames.sort()
        for name in sorted(filenames):
            path = os.path.join(dirpath, name)
            add(jar, prefix + os.path.relpath(path, folder).replace(os.sep, "/"), path)


shutil.copytree(os.path.join(root, "src", "main", "assets"), out, dirs_exist_ok=True)
os.makedirs(os.path.join(out, "initialData"), exist_ok=True)
os.makedirs(os.path.join(out, "kochizu"), exist_ok=True)
build_db(os.path.join(out, "kochizu", "mapping.db"), read("mapping.sql"))

app_sql, user_sql = read("sqlite3.sql"), read("sqlite3_user.sql")
recent = datetime.datetime.now() - datetime.timedelta(days=4)
app_sql = app_sql.replace("{RECENT}", recent.strftime("%Y-%m-%d 09:00:00"))
with tempfile.TemporaryDirectory() as tmp, \
        zipfile.ZipFile(os.path.join(out, "initialData", "downloaded.jar"), "w") as jar:
    jtbmap = os.path.join(data, "jtbmap.xml")
    for lang in langs:
        base = "localized/%s/" % lang
        add(jar, base + "sqlite3.db", build_db(os.path.join(tmp, "app.db"), app_sql.replace("{LANG}", lang)))
        add(jar, base + "sqlite3_user.db", build_db(os.path.join(tmp, "user.db"), user_sql))
        add_tree(jar, base + "icons/", os.path.join(data, "files", "localized", "icons"))
        add(jar, base + "jtbmap/jtbmap_%s.xml" % lang, jtbmap)
    add_tree(jar, "shared/slideshow/", os.path.join(data, "files", "shared", "slideshow"))
