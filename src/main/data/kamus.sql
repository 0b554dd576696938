-- A sample Arabic-Indonesian dictionary, read by providers/kamus/KamusDatabase.kt:
--   SELECT arab, indonesia FROM kamus WHERE noharokah LIKE ? ORDER BY LENGTH(noharokah) ASC   (Arabic query)
--   SELECT arab, indonesia FROM kamus WHERE indonesia LIKE ? ORDER BY LENGTH(indonesia) ASC   (other query)
-- An Arabic query has its harakat, shadda, sukun, superscript/wasla alef and hamza forms stripped before the
-- search, so `noharokah` is `arab` with the same characters stripped (the UPDATE below).
CREATE TABLE kamus (arab TEXT NOT NULL, indonesia TEXT NOT NULL, noharokah TEXT NOT NULL DEFAULT '');

INSERT INTO kamus (arab, indonesia) VALUES
('كِتَابٌ', 'buku, kitab'),
('قَلَمٌ', 'pena, pulpen'),
('بَيْتٌ', 'rumah'),
('مَسْجِدٌ', 'masjid'),
('مَدْرَسَةٌ', 'sekolah'),
('مَاءٌ', 'air'),
('خُبْزٌ', 'roti'),
('طَعَامٌ', 'makanan'),
('أَكَلَ', 'makan'),
('شَرِبَ', 'minum'),
('ذَهَبَ', 'pergi'),
('جَلَسَ', 'duduk'),
('كَتَبَ', 'menulis'),
('قَرَأَ', 'membaca'),
('عِلْمٌ', 'ilmu, pengetahuan'),
('مُعَلِّمٌ', 'guru, pengajar'),
('طَالِبٌ', 'pelajar, siswa'),
('بَابٌ', 'pintu'),
('نَافِذَةٌ', 'jendela'),
('شَمْسٌ', 'matahari'),
('قَمَرٌ', 'bulan (di langit)'),
('شَهْرٌ', 'bulan (penanggalan)'),
('يَوْمٌ', 'hari'),
('لَيْلٌ', 'malam'),
('صَبَاحٌ', 'pagi'),
('مَسَاءٌ', 'petang, sore'),
('أَبٌ', 'ayah, bapak'),
('أُمٌّ', 'ibu'),
('أَخٌ', 'saudara laki-laki'),
('أُخْتٌ', 'saudara perempuan'),
('صَدِيْقٌ', 'teman, sahabat'),
('كَبِيْرٌ', 'besar'),
('صَغِيْرٌ', 'kecil'),
('جَمِيْلٌ', 'indah, cantik'),
('سَيَّارَةٌ', 'mobil'),
('سُوْقٌ', 'pasar'),
('صَلَاةٌ', 'shalat'),
('صِيَامٌ', 'puasa'),
('زَكَاةٌ', 'zakat'),
('حَجٌّ', 'haji'),
('سَلَامٌ', 'damai, keselamatan'),
('شُكْرًا', 'terima kasih'),
('نَعَمْ', 'ya'),
('أَيْنَ', 'di mana'),
('كَيْفَ', 'bagaimana'),
('مَاذَا', 'apa');

-- The same characters as KamusDatabase.ArabicNormalizer, by code point: fathatan, dammatan, kasratan, fatha,
-- damma, kasra, superscript alef, maddah above, alef wasla, shadda/sukun forms and the hamza letters.
UPDATE kamus SET noharokah =
  replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(
  replace(replace(replace(replace(arab,
    char(1611), ''), char(1612), ''), char(1613), ''), char(1614), ''), char(1615), ''),
    char(1616), ''), char(1648), ''), char(1619), ''), char(1649), ''), char(65151), ''),
    char(1617), ''), char(1574), ''), char(1572), ''), char(1573), ''), char(1571), ''),
    char(1569), ''), char(1618), '');
