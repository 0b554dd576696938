#!/usr/bin/env python3
"""Makes the app's assets in <build>/assets: the files of src/main/assets, and the eight gzip-compressed SQLite
databases that util/Extractor.kt unpacks (<name>.jpg). The Quran ones come from the npm package quran-json
(node_modules/quran-json/dist/chapters/id/<n>.json); the others from the readable samples src/main/data/<name>.sql."""
import gzip, json, os, re, shutil, sqlite3, sys, unicodedata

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


# The four Quran databases, made as model/QArti, QIndopack, QUstmani and QPerkata query them.
TYPE = {'meccan': 'Makkiyah', 'medinan': 'Madaniyah'}

# The ayas that begin with separate letters (muqatta'at), and each letter's name as it is read out.
MUQATTAAT = {(s, 1) for s in (2, 3, 7, 10, 11, 12, 13, 14, 15, 19, 20, 26, 27, 28, 29, 30, 31, 32, 36, 38,
                              40, 41, 42, 43, 44, 45, 46, 50, 68)} | {(42, 2)}
LETTER_NAMES = {'ا': 'الف', 'ل': 'لام', 'م': 'ميم', 'ص': 'صاد', 'ر': 'راء', 'ك': 'كاف', 'ه': 'ها', 'ي': 'يا',
                'ع': 'عين', 'ط': 'طا', 'س': 'سين', 'ح': 'حا', 'ق': 'قاف', 'ن': 'نون'}


def plain_chars(text):
    """The letters and single spaces of text, each with its index in text: the vowel, recitation and
    stop marks, tatweel and the small waw/ya are dropped, alef wasla is written as alef."""
    out = []
    for i, ch in enumerate(text):
        if ch.isspace():
            if out and out[-1][0] != ' ':
                out.append((' ', i))
        elif unicodedata.category(ch) == 'Lo':
            out.append(('\u0627' if ch == '\u0671' else ch, i))
    while out and out[-1][0] == ' ':
        out.pop()
    return out


def plain(text):
    return ''.join(ch for ch, _ in plain_chars(text))


# quran-json writes the open tanwin as U+0657 (fathatan), U+065E (dammatan) and U+0656 (kasratan); QuranRegex
# colours U+064B, U+064C and U+064D. One character for one, so the mapping positions stay right.
TANWIN = str.maketrans('\u0657\u065e\u0656', '\u064b\u064c\u064d')
# The IndoPak script writes hamzat wasl as a plain alef.
INDOPAK = str.maketrans('\u0657\u065e\u0656\u0671', '\u064b\u064c\u064d\u0627')
# Words that ordinary spelling writes without the dagger alef, after an optional one-letter prefix (كذلك, ولكن).
NO_ALEF = re.compile('[وفبكل]?(ذلك|هذا|هذه|هذان|هذين|هؤلاء|لكن|أولئك|الرحمن|للرحمن|إله|اللهم)')
# Words that the Uthmani skeleton spells otherwise, after the same prefix (والليل).
SKELETON = {'اليل': 'الليل', 'شيا': 'شيئا', 'إبراهم': 'إبراهيم'}
SKELETON_WORD = re.compile('^([وفبكل]?)(' + '|'.join(SKELETON) + ')$')
LETTERS = '\u0621-\u063a\u0641-\u064a\u0671'
# Ordinary spelling's rules on an Uthmani word, in turn: the vocative ya written joined (يَـٰٓأَيُّهَا -> يا أيها),
# waw with dagger alef (ٱلصَّلَوٰةَ -> الصلاة), hamza with alef and alef hamza with madda (ءَامَنُوا۟, ٱلۡأٓخِرَةِ -> آمنوا,
# الآخرة), alef maksura with dagger alef inside a word (أَتۡقَىٰكُمۡ -> أتقاكم), and any other dagger alef but the one
# after alef maksura at a word's end (عَلَىٰ -> على).
SPELLING = [('^\u064a\u064e\u0640?\u0670\u0653?', '\u064a\u0627 '), ('\u0648\u0670', '\u0627'),
            ('\u0621\u064e\u0627|\u0623\u0653', '\u0622'), (f'\u0649\u0670(?=[^{LETTERS}]*[{LETTERS}])', '\u0627'),
            ('(?<!\u0649)\u0670', '\u0627')]


def spelled(word):
    """One Uthmani word in ordinary spelling (two for the joined vocative)."""
    if NO_ALEF.match(plain(word)):
        return plain(word)
    for pattern, letter in SPELLING:
        word = re.sub(pattern, letter, word)
    return SKELETON_WORD.sub(lambda m: m[1] + SKELETON[m[2]], plain(word))


def typed(text):
    """text in the ordinary spelling that a user types or a recognizer returns: the letters and single spaces of
    plain(), each word spelled()."""
    return ' '.join(w for w in map(spelled, text.split()) if w)


def spoken(sura, aya, text):
    """The aya with its opening letters spelled out by name, as a reciter says them (الٓمٓ -> الف لام ميم)."""
    if (sura, aya) not in MUQATTAAT:
        return text
    first, _, rest = text.partition(' ')
    return ' '.join([LETTER_NAMES[ch] for ch in plain(first)] + ([rest] if rest else []))


def positions(chars):
    """Where each character of a search form stands in ayat_arabic, as "3,7,12"."""
    return ','.join(str(i) for _, i in chars)


def qarti(db):
    db.execute('CREATE TABLE quran (sura INTEGER, aya INTEGER, arti TEXT, tafsir TEXT, transliterasi TEXT)')
    db.execute('CREATE INDEX quran_sura_aya ON quran (sura, aya)')
    for c in chapters():
        for v in c['verses']:
            # quran-json has no tafsir: a short note on the aya stands in for it
            note = (f"Ayat {v['id']} dari {c['total_verses']} ayat surah {c['transliteration']} "
                    f"({c['translation']}), surah {TYPE[c['type']]}.")
            db.execute('INSERT INTO quran VALUES (?,?,?,?,?)',
                       (c['id'], v['id'], v['translation'], note, v['transliteration']))


def qindopack(db):
    # quran-json has no IndoPak script: the Uthmani text stands in for it
    db.execute('CREATE TABLE quran (sura INTEGER, aya INTEGER, text TEXT)')
    db.execute('CREATE INDEX quran_sura_aya ON quran (sura, aya)')
    for c in chapters():
        for v in c['verses']:
            db.execute('INSERT INTO quran VALUES (?,?,?)', (c['id'], v['id'], v['text'].translate(INDOPAK)))


def quranustmani(db):
    """ayat_quran: _id counts the ayas from 1 (1:1) to 6236 (114:6); ayat_muqathaat is the aya as it is
    read out (opening letters by name); ayat_reverse is that in ordinary spelling (typed), reversed, as the
    Arabic search and the recitation check compare it; the mapping positions place each character of the
    vocal form (letters and marks) and of the nonvocal form (letters only), spaces left out, in ayat_arabic; the two
    lengths are those of ayat_arabic and of its letters and spaces. The tables that only QUstmani's uncalled
    searchArabic and getIndexByTrigramTerm read (quran_text, vocal_index, nonvocal_index) are left out."""
    db.execute('CREATE TABLE ayat_quran (_id INTEGER PRIMARY KEY, surah_no INTEGER, ayat_no INTEGER, '
               'ayat_arabic TEXT, ayat_reverse TEXT, ayat_muqathaat TEXT, vocal_mapping_position TEXT, '
               'nonvocal_mapping_position TEXT, arabic_text_length INTEGER, short_arabic_text_length INTEGER)')
    db.execute('CREATE INDEX ayat_quran_surah_ayat ON ayat_quran (surah_no, ayat_no)')
    doc = 0
    for c in chapters():
        for v in c['verses']:
            doc += 1
            text = v['text'].translate(TANWIN)
            read = spoken(c['id'], v['id'], text)
            reverse = typed(read)[::-1]
            vocal = [(ch, i) for i, ch in enumerate(text) if unicodedata.category(ch) in ('Lo', 'Lm', 'Mn')]
            nonvocal = [(ch, i) for ch, i in plain_chars(text) if ch != ' ']
            db.execute('INSERT INTO ayat_quran VALUES (?,?,?,?,?,?,?,?,?,?)',
                       (doc, c['id'], v['id'], text, reverse, read, positions(vocal), positions(nonvocal),
                        len(text), len(plain(text))))


def quranword(db):
    db.execute('CREATE TABLE quran_word (sura INTEGER, aya INTEGER, word INTEGER, ar TEXT, tr TEXT)')
    db.execute('CREATE INDEX quran_word_sura_aya ON quran_word (sura, aya)')
    for c in chapters():
        for v in c['verses']:
            # quran-json has no word-by-word meaning: each word gets its part of the transliteration
            # where the two have as many words, else none
            words = [w for w in v['text'].split() if plain(w)]
            tr = v['transliteration'].split()
            if len(tr) != len(words):
                tr = [''] * len(words)
            db.executemany('INSERT INTO quran_word VALUES (?,?,?,?,?)',
                           ((c['id'], v['id'], n, w, t) for n, (w, t) in enumerate(zip(words, tr), 1)))


def from_sql(name):
    def fill(db):
        with open(f'src/main/data/{name}.sql', encoding='utf-8') as f:
            db.executescript(f.read())
    return fill


for name, fill in {'qarti': qarti, 'qindopack': qindopack, 'quranustmani': quranustmani,
                   'quranword': quranword}.items():
    make(name, fill)
for name in ['fus', 'kamus', 'dzikir', 'hisnulmuslim']:
    make(name, from_sql(name))
