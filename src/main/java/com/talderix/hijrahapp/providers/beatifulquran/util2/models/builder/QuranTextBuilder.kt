package com.talderix.hijrahapp.providers.beatifulquran.util2.models.builder

import com.talderix.hijrahapp.providers.beatifulquran.util2.models.QuranText

/**
 * Collects the fields of a QuranText; getInstance gives a new, empty builder each time.
 */
class QuranTextBuilder {
    var docId = 0
    var text = ""
    var pos = ""
    var fullLength = 0
    var shortLength = 0
    var subsequence = ByteArray(0)

    fun build() = QuranText(docId, text, pos, fullLength, shortLength, subsequence)

    companion object {
        @JvmStatic
        fun getInstance() = QuranTextBuilder()
    }
}
