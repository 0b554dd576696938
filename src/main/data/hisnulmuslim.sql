-- A sample of Hisnul Muslim chapters and their duas, read by providers/hisnulmuslim/HisnulDatabase.kt:
--   SELECT id, judul FROM judul_doa                                        (rowid order = chapter order)
--   SELECT arab, latin, arti, audio, referensi FROM doa WHERE judul_id = ?  (the id is bound as text)
-- Every value is a non-null string (the Kotlin Doa/JudulDoa fields are non-null). `audio` names the clip
-- <audio>.dat inside hisnul.zip; '' means no clip. An `arti` of "Buka Dzikir Pagi/Petang/Sebelum Tidur/
-- Setelah Shalat" makes the row open that dzikir list.
CREATE TABLE judul_doa (id INTEGER PRIMARY KEY, judul TEXT NOT NULL);
CREATE TABLE doa (judul_id INTEGER NOT NULL REFERENCES judul_doa (id), arab TEXT NOT NULL, latin TEXT NOT NULL,
                  arti TEXT NOT NULL, audio TEXT NOT NULL, referensi TEXT NOT NULL);

INSERT INTO judul_doa VALUES
(1, 'Dzikir ketika bangun tidur'),
(2, 'Doa memakai pakaian'),
(3, 'Doa masuk dan keluar kamar kecil'),
(4, 'Doa keluar rumah'),
(5, 'Doa masuk dan keluar masjid'),
(6, 'Dzikir pagi dan petang'),
(7, 'Dzikir sebelum tidur'),
(8, 'Dzikir setelah salam'),
(9, 'Doa sebelum dan sesudah makan'),
(10, 'Doa ketika turun hujan');

INSERT INTO doa VALUES
(1, 'الْحَمْدُ لِلّٰهِ الَّذِيْ أَحْيَانَا بَعْدَ مَا أَمَاتَنَا وَإِلَيْهِ النُّشُوْرُ',
 'Alhamdu lillaahil ladzii ahyaanaa ba’da maa amaatanaa wa ilaihin nusyuur.',
 'Segala puji bagi Allah yang menghidupkan kami setelah mematikan kami, dan kepada-Nya kami dibangkitkan.',
 '1', 'HR. Al-Bukhari dan Muslim'),
(2, 'الْحَمْدُ لِلّٰهِ الَّذِيْ كَسَانِيْ هٰذَا الثَّوْبَ وَرَزَقَنِيْهِ مِنْ غَيْرِ حَوْلٍ مِّنِّيْ وَلَا قُوَّةٍ',
 'Alhamdu lillaahil ladzii kasaanii haadzats tsauba wa razaqaniihi min ghairi haulim minnii wa laa quwwah.',
 'Segala puji bagi Allah yang memberiku pakaian ini dan mengaruniakannya kepadaku tanpa daya dan kekuatan dariku.',
 '2', 'HR. Abu Dawud, At-Tirmidzi dan Ibnu Majah'),
(3, 'بِسْمِ اللهِ، اللّٰهُمَّ إِنِّيْ أَعُوْذُ بِكَ مِنَ الْخُبُثِ وَالْخَبَائِثِ',
 'Bismillaah, allaahumma innii a’uudzu bika minal khubutsi wal khabaa-its.',
 'Dengan nama Allah. Ya Allah, aku berlindung kepada-Mu dari setan laki-laki dan setan perempuan.',
 '3', 'HR. Al-Bukhari dan Muslim'),
(3, 'غُفْرَانَكَ',
 'Ghufraanak.',
 'Aku memohon ampunan-Mu (dibaca ketika keluar).',
 '4', 'HR. Abu Dawud, At-Tirmidzi dan Ibnu Majah'),
(4, 'بِسْمِ اللهِ، تَوَكَّلْتُ عَلَى اللهِ، وَلَا حَوْلَ وَلَا قُوَّةَ إِلَّا بِاللهِ',
 'Bismillaah, tawakkaltu ‘alallaah, wa laa haula wa laa quwwata illaa billaah.',
 'Dengan nama Allah, aku bertawakal kepada Allah, tidak ada daya dan kekuatan kecuali dengan pertolongan Allah.',
 '5', 'HR. Abu Dawud dan At-Tirmidzi'),
(4, 'اللّٰهُمَّ إِنِّيْ أَعُوْذُ بِكَ أَنْ أَضِلَّ أَوْ أُضَلَّ، أَوْ أَزِلَّ أَوْ أُزَلَّ، أَوْ أَظْلِمَ أَوْ أُظْلَمَ، أَوْ أَجْهَلَ أَوْ يُجْهَلَ عَلَيَّ',
 'Allaahumma innii a’uudzu bika an adhilla au udhalla, au azilla au uzalla, au azhlima au uzhlama, au ajhala au yujhala ‘alayya.',
 'Ya Allah, aku berlindung kepada-Mu dari tersesat atau disesatkan, tergelincir atau digelincirkan, menzalimi atau dizalimi, dan dari berbuat bodoh atau diperlakukan dengan bodoh.',
 '6', 'HR. Abu Dawud, At-Tirmidzi, An-Nasa’i dan Ibnu Majah'),
(5, 'اللّٰهُمَّ افْتَحْ لِيْ أَبْوَابَ رَحْمَتِكَ',
 'Allaahummaftah lii abwaaba rahmatik.',
 'Ya Allah, bukakanlah untukku pintu-pintu rahmat-Mu (ketika masuk masjid).',
 '7', 'HR. Muslim'),
(5, 'اللّٰهُمَّ إِنِّيْ أَسْأَلُكَ مِنْ فَضْلِكَ',
 'Allaahumma innii as-aluka min fadhlik.',
 'Ya Allah, aku memohon karunia-Mu (ketika keluar masjid).',
 '8', 'HR. Muslim'),
(6, '', '', 'Buka Dzikir Pagi', '', ''),
(6, '', '', 'Buka Dzikir Petang', '', ''),
(7, '', '', 'Buka Dzikir Sebelum Tidur', '', ''),
(8, '', '', 'Buka Dzikir Setelah Shalat', '', ''),
(9, 'بِسْمِ اللهِ',
 'Bismillaah.',
 'Dengan nama Allah. Jika lupa di awal, ucapkan: Bismillaahi fii awwalihii wa aakhirih.',
 '9', 'HR. Abu Dawud dan At-Tirmidzi'),
(9, 'الْحَمْدُ لِلّٰهِ الَّذِيْ أَطْعَمَنِيْ هٰذَا، وَرَزَقَنِيْهِ، مِنْ غَيْرِ حَوْلٍ مِّنِّيْ وَلَا قُوَّةٍ',
 'Alhamdu lillaahil ladzii ath’amanii haadzaa, wa razaqaniihi, min ghairi haulim minnii wa laa quwwah.',
 'Segala puji bagi Allah yang memberiku makanan ini dan mengaruniakannya kepadaku tanpa daya dan kekuatan dariku.',
 '10', 'HR. Abu Dawud, At-Tirmidzi dan Ibnu Majah'),
(10, 'اللّٰهُمَّ صَيِّبًا نَافِعًا',
 'Allaahumma shayyiban naafi’aa.',
 'Ya Allah, jadikanlah hujan ini hujan yang bermanfaat.',
 '11', 'HR. Al-Bukhari');
