package com.talderix.hijrahapp.providers.beatifulquran.util

/**
 * Collects the fields of an AyatQuran; getInstance gives a new, empty builder each time.
 */
class AyatQuranBuilder {
    var id = 0
    var surahNo = 0
    var ayatNo = 0
    var ayatArabic = ""
    var ayatMuqathaat = ""
    var mappingPositions: List<Int> = emptyList()
    var ayatIndonesian = ""
    var surahName = ""

    fun build() = AyatQuran(id, surahNo, ayatNo, ayatArabic, ayatMuqathaat, mappingPositions, ayatIndonesian, surahName)

    companion object {
        @JvmStatic
        fun getInstance() = AyatQuranBuilder()
    }
}
