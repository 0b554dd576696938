#!/usr/bin/env python3
"""Makes the app's assets in <build>/assets: the files of src/main/assets, and the eight gzip-compressed SQLite
databases that util/Extractor.kt unpacks (<name>.jpg). The Quran ones come from the npm package quran-json
(node_modules/quran-json/dist/chapters/id/<n>.json); the others from the readable samples src/main/data/<name>.sql."""
import gzip, json, os, shutil, sqlite3, sys

build = sys.argv[1] if len(sys.argv) > 1 else 'target'
out = os.path.join(build, 'assets')
if os.path.isdir(out):
    shutil.rmtree(out)
shutil.copytree('src/main/assets', out) if os.path.isdir('src/main/assets') else os.makedirs(out)
tmp = os.path.join(build, 'db')
os.makedirs(tmp, exist_ok=True)


def chapters():
    for n in range(1, 115):
        with open(f'node_modules/quran-json/dist/chapters/id/{n}.json', encoding='utf-8') as f:
            yield json.load(f)


def make(name, fill):
    path = os.path.join(tmp, name)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    fill(db)
    db.commit()
    db.close()
    with open(path, 'rb') as src, gzip.open(os.path.join(out, name + '.jpg'), 'wb') as dst:
        shutil.copyfileobj(src, dst)


def qarti(db):
    db.execute('CREATE TABLE quran (sura INTEGER, aya INTEGER, arti TEXT, tafsir TEXT, transliterasi TEXT)')
    for c in chapters():
        for v in c['verses']:
            db.execute('INSERT INTO quran VALUES (?,?,?,?,?)',
                       (c['id'], v['id'], v['translation'], v['translation'], v['transliteration']))


def qindopack(db):
    db.execute('CREATE TABLE quran (sura INTEGER, aya INTEGER, text TEXT)')
    for c in chapters():
        for v in c['verses']:
            db.execute('INSERT INTO quran VALUES (?,?,?)', (c['id'], v['id'], v['text']))


def from_sql(name):
    def fill(db):
        with open(f'src/main/data/{name}.sql', encoding='utf-8') as f:
            db.executescript(f.read())
    return fill


quran = {'qarti': qarti, 'qindopack': qindopack}
for name in ['qarti', 'qindopack', 'quranustmani', 'quranword', 'fus', 'kamus', 'dzikir', 'hisnulmuslim']:
    if name in quran:
        make(name, quran[name])
    elif os.path.exists(f'src/main/data/{name}.sql'):
        make(name, from_sql(name))
