-- A sample of fatwa titles with short summaries, read by providers/fus/FusDB.kt:
--   SELECT fatwa as WORD FROM fatwa WHERE Source = ? AND bab LIKE ? ORDER BY fatwa ASC
--   SELECT Penjelasan FROM fatwa WHERE Fatwa = ? LIMIT 1
-- Source is fatwaalbani, fatwabinbaaz, fatwautsaimin or wanita; bab is a chapter name of FusDB's lists with
-- the spaces removed. A title opens its explanation by exact match, so titles are unique and trimmed.
-- The summaries are short plain paraphrases written for this sample.
CREATE TABLE fatwa (fatwa TEXT NOT NULL, Source TEXT NOT NULL, bab TEXT NOT NULL, Penjelasan TEXT NOT NULL);

INSERT INTO fatwa VALUES
('Mengusap leher ketika berwudhu', 'fatwaalbani', 'wudhu',
 'Syaikh Al-Albani menjelaskan bahwa tidak ada hadits shahih yang menyebutkan Nabi shallallahu ‘alaihi wa sallam mengusap leher ketika berwudhu. Karena itu mengusap leher tidak termasuk sunnah wudhu, dan cukup mengikuti tata cara wudhu yang shahih.'),
('Makan daging unta dan wudhu', 'fatwaalbani', 'pembatalwudhu',
 'Menurut Syaikh Al-Albani, memakan daging unta membatalkan wudhu, karena Nabi shallallahu ‘alaihi wa sallam ditanya apakah berwudhu karena daging unta lalu beliau menjawab ya (HR. Muslim). Adapun daging kambing tidak mewajibkan wudhu.'),
('Adzan Jumat dua kali', 'fatwaalbani', 'sholatjumat',
 'Di masa Nabi shallallahu ‘alaihi wa sallam adzan Jumat hanya sekali, yaitu ketika imam duduk di mimbar. Adzan tambahan di masa Utsman radhiyallahu ‘anhu dikumandangkan di pasar karena kebutuhan saat itu. Syaikh berpendapat mencukupkan diri dengan satu adzan lebih sesuai dengan sunnah.'),
('Itikaf di masjid selain tiga masjid', 'fatwaalbani', 'puasaitikaf',
 'Syaikh Al-Albani berpendapat itikaf hanya disyariatkan di tiga masjid: Masjidil Haram, Masjid Nabawi dan Masjidil Aqsha, berdasarkan atsar Hudzaifah radhiyallahu ‘anhu. Banyak ulama lain membolehkan itikaf di setiap masjid yang didirikan shalat jamaah.'),
('Shalat dengan sandal', 'fatwaalbani', 'syaratsholat',
 'Shalat dengan memakai sandal yang suci diperbolehkan, bahkan Nabi shallallahu ‘alaihi wa sallam pernah melakukannya. Sandal diperiksa lebih dahulu; bila ada kotoran, digosokkan ke tanah hingga bersih. Di masjid yang berkarpet hendaknya menjaga kebersihan masjid.'),
('Shalat berjamaah di masjid bagi laki-laki', 'fatwabinbaaz', 'sholat',
 'Syaikh Bin Baz menjelaskan bahwa shalat lima waktu berjamaah di masjid wajib bagi laki-laki yang mampu dan mendengar adzan, kecuali ada uzur seperti sakit atau takut. Dalilnya antara lain hadits orang buta yang tetap diperintahkan mendatangi panggilan adzan.'),
('Makmum membaca Al-Fatihah', 'fatwabinbaaz', 'sholat',
 'Menurut Syaikh Bin Baz, makmum tetap membaca Al-Fatihah, juga dalam shalat jahriyah, berdasarkan hadits: tidak ada shalat bagi yang tidak membaca Al-Fatihah. Makmum membacanya pelan, misalnya ketika imam diam sejenak.'),
('Memakai jimat untuk perlindungan', 'fatwabinbaaz', 'akidah',
 'Memakai jimat, rajah atau gelang untuk menolak bala tidak diperbolehkan karena termasuk syirik; Nabi shallallahu ‘alaihi wa sallam bersabda siapa yang menggantungkan tamimah maka ia telah berbuat syirik. Perlindungan dicari dengan doa, dzikir dan ruqyah yang syar’i.'),
('Membaca Al-Quran di kuburan', 'fatwabinbaaz', 'jenazah',
 'Syaikh Bin Baz menjelaskan bahwa membaca Al-Quran di kuburan tidak ada contohnya dari Nabi shallallahu ‘alaihi wa sallam dan para sahabat. Yang disyariatkan ketika ziarah kubur adalah mengucapkan salam dan mendoakan ampunan bagi mayit.'),
('Bunga tabungan bank', 'fatwabinbaaz', 'muamalat',
 'Bunga yang diberikan bank atas pinjaman maupun simpanan termasuk riba yang diharamkan. Seorang muslim hendaknya menjauhinya dan memilih cara menyimpan dan berusaha yang halal.'),
('Melafalkan niat sebelum shalat', 'fatwautsaimin', 'niatthaharahfitrah',
 'Syaikh Al-Utsaimin menjelaskan bahwa niat tempatnya di hati. Melafalkan niat dengan lisan sebelum shalat atau wudhu tidak pernah dicontohkan Nabi shallallahu ‘alaihi wa sallam, sehingga tidak disyariatkan.'),
('Meninggalkan shalat dengan sengaja', 'fatwautsaimin', 'sholat',
 'Syaikh Al-Utsaimin berpendapat orang yang meninggalkan shalat sama sekali karena malas telah keluar dari Islam, berdasarkan hadits: pembeda antara seseorang dan kekufuran adalah meninggalkan shalat (HR. Muslim). Wajib baginya bertaubat dan kembali menjaga shalat.'),
('Syarat taubat yang diterima', 'fatwautsaimin', 'taubat',
 'Taubat diterima bila ikhlas karena Allah, menyesali dosa, segera berhenti dari dosa itu, bertekad tidak mengulanginya, dan dilakukan sebelum ajal tiba atau matahari terbit dari barat. Jika dosa itu berkaitan dengan hak orang lain, hak tersebut dikembalikan.'),
('Berhaji dengan uang pinjaman', 'fatwautsaimin', 'haji',
 'Haji wajib bagi yang mampu. Orang yang berutang hendaknya melunasi utangnya lebih dahulu. Menurut Syaikh, berutang untuk berhaji tidak dianjurkan, karena haji belum wajib baginya selama ia belum mampu.'),
('Warisan cucu yang ayahnya telah wafat', 'fatwautsaimin', 'warisan',
 'Cucu dari anak laki-laki tidak mendapat warisan dari kakeknya bila masih ada anak laki-laki mayit. Kakek dianjurkan berwasiat untuk cucu tersebut, paling banyak sepertiga harta.'),
('Cairan kekuningan setelah suci dari haid', 'wanita', 'thaharah',
 'Cairan keruh atau kekuningan yang keluar setelah seorang wanita suci dari haid tidak dianggap haid, berdasarkan perkataan Ummu ‘Athiyyah radhiyallahu ‘anha. Ia tetap shalat dan puasa, dan cukup berwudhu setiap akan shalat.'),
('Wanita shalat di rumah atau di masjid', 'wanita', 'shalat',
 'Shalat wanita di rumahnya lebih utama. Namun ia boleh shalat di masjid dengan izin suami atau walinya, menutup aurat dan tidak memakai wewangian.'),
('Mengqadha puasa karena haid', 'wanita', 'puasa',
 'Wanita yang haid tidak berpuasa dan tidak shalat. Setelah suci ia wajib mengganti puasa Ramadhan yang ditinggalkan, tetapi tidak mengganti shalat, sebagaimana dijelaskan Aisyah radhiyallahu ‘anha.'),
('Zakat perhiasan emas yang dipakai', 'wanita', 'zakat',
 'Para ulama berbeda pendapat. Menurut pendapat yang lebih kuat, perhiasan emas yang dipakai wajib dizakati bila mencapai nisab 85 gram dan telah berlalu satu tahun, sebesar 2,5 persen dari nilainya.'),
('Wanita haid ketika berhaji', 'wanita', 'haji',
 'Wanita yang haid ketika berhaji melakukan seluruh manasik seperti wukuf, mabit dan melempar jumrah, kecuali thawaf di Ka’bah hingga ia suci, sebagaimana sabda Nabi kepada Aisyah radhiyallahu ‘anha.'),
('Menikah tanpa wali', 'wanita', 'nikah',
 'Pernikahan seorang wanita tidak sah tanpa wali, berdasarkan hadits: tidak ada nikah kecuali dengan wali. Wali adalah ayah, lalu kerabat laki-laki sesuai urutannya, dan hakim bagi yang tidak memiliki wali.');
