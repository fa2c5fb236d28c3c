# Builds the stand-in's newer timetable archives from the bundled data (src/main/data): the same
# data plus one more departure of route 1 (23:20, direction a), which only the new archives hold.
import os
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "..", "..", "src", "main", "data")
OUT = os.path.join(HERE, "files", "android", "miskolc", "adat2024")


def text(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return f.read()


def archive(name, entries):
    with zipfile.ZipFile(os.path.join(OUT, name), "w", zipfile.ZIP_DEFLATED) as z:
        for entry, content in entries:
            info = zipfile.ZipInfo(entry, (2024, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, content.encode("utf-8"))


adat = text("adat2019.txt").replace(" 1380a 1380b\n", " 1380a 1380b 1400a\n", 1)
assert "1400a" in adat
archive("adat2019.zip", [("adat2019.txt", adat)])
archive("utvonal2019.zip", [("utvonal2019.txt", text("utvonal2019.txt"))])
archive("vektorterkep2019.zip", [("vektorterkep2019.txt", text("vektorterkep2019.txt"))])
archive("kiegeszito2019.zip", [("jegyinfo.txt", text("jegyinfo.txt")), ("datumkontroll.txt", text("datumkontroll.txt"))])
