#!/bin/sh
# Rebuilds src/main/res/raw/*2019.zip from the plain texts in this directory (LF line endings, UTF-8).
# Formats are those read by the loaders in DrawHelper/Refresher: adat2019 (terv_betoltes), utvonal2019
# (loadSchedule/menetrend_betoltes), vektorterkep2019, kiegeszito2019 (jegyinfo.txt + datumkontroll.txt). First zip entry = the text.
set -e
cd "$(dirname "$0")"
RAW=../res/raw
mk() { out="$RAW/$1"; shift; rm -f "$out"; zip -q -X -j "$out" "$@"; }
mk utvonal2019.zip utvonal2019.txt
mk adat2019.zip adat2019.txt
mk vektorterkep2019.zip vektorterkep2019.txt
mk kiegeszito2019.zip jegyinfo.txt datumkontroll.txt
