package com.talderix.hijrahapp.providers.beatifulquran.util2.models

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One full-text hit of QUstmani.searchArabic: the aya id (docId), its text, the offsets() of the
 * matched terms, the text lengths and the matchinfo 's' blob.
 */
class QuranText(
    val docId: Int,
    val text: String,
    val pos: String,
    val fullLength: Int,
    val shortLength: Int,
    val subsequence: ByteArray
) {
    /**
     * The longest run of query phrases found in order (matchinfo 's', a 32-bit integer in the
     * machine's byte order), so hits that hold more of the query in order rank higher.
     */
    val score: Int
        get() = if (subsequence.size < 4) 0 else ByteBuffer.wrap(subsequence).order(ByteOrder.nativeOrder()).int
}
