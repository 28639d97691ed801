#!/usr/bin/env python3
"""Pins aapt's resource ids to the committed R.java.

Writes OUT/values/public.xml with a <public> entry for every resource in R.java that src/main/res defines,
and OUT/values/ids.xml declaring each id that the layouts create with @+id/ (aapt pins only declared ids).
usage: public_ids.py R.java RES_DIR OUT_DIR
"""
import os, re, sys

r_java, res_dir, out_dir = sys.argv[1:4]
ids = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"public static final int (\w+) = (\d+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = int(m.group(2))

defined, layout_ids = set(), set()
for folder in sorted(os.listdir(res_dir)):
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(res_dir, folder))):
        path = os.path.join(res_dir, folder, name)
        text = open(path, encoding="utf-8", errors="ignore").read() if name.endswith(".xml") else ""
        layout_ids.update(re.findall(r'"@\+id/(\w+)"', text))
        if kind != "values":
            defined.add((kind, name.split(".")[0]))
            continue
        for tag, attrs in re.findall(r"<([\w-]+)\s([^>]*?)/?>", text):
            m = re.search(r'name="([\w.]+)"', attrs)
            if not m or tag in ("public", "enum", "flag"):
                continue
            t = re.search(r'type="(\w+)"', attrs)
            typ = t.group(1) if t else {"string-array": "array", "integer-array": "array",
                                         "declare-styleable": None}.get(tag, tag)
            if tag == "item" and not t:
                continue
            if typ:
                defined.add((typ, m.group(1).replace(".", "_")))
        for m in re.finditer(r"<attr name=\"(\w+)\"", text):
            defined.add(("attr", m.group(1)))

declared = sorted(n for n in layout_ids if ("id", n) in ids and ("id", n) not in defined)
os.makedirs(os.path.join(out_dir, "values"), exist_ok=True)
with open(os.path.join(out_dir, "values", "ids.xml"), "w") as f:
    f.write("<resources>\n")
    f.writelines('  <item type="id" name="%s"/>\n' % n for n in declared)
    f.write("</resources>\n")
defined.update(("id", n) for n in declared)
with open(os.path.join(out_dir, "values", "public.xml"), "w") as f:
    f.write("<resources>\n")
    for (kind, name), value in sorted(ids.items(), key=lambda e: e[1]):
        if (kind, name) in defined:
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
    f.write("</resources>\n")
