package com.talderix.hijrahapp.providers.beatifulquran.util

/**
 * One aya with what is known of it: the database row (id, numbers, Arabic text, muqatta'at,
 * word mapping positions) or, for sharing, the Arabic text, its Indonesian meaning and the
 * "sura + aya" label. Built by AyatQuranBuilder.
 */
class AyatQuran(
    val id: Int,
    val surahNo: Int,
    val ayatNo: Int,
    val ayatArabic: String,
    val ayatMuqathaat: String,
    val mappingPositions: List<Int>,
    val ayatIndonesian: String,
    val surahName: String
)
