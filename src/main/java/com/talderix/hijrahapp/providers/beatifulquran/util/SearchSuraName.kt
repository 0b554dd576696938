/*
 * Ranks every surah name from the sura_name_id string array against the user's text. Both sides
 * are run through normalize first. Names are then ordered by whether they start with the input,
 * then by whether they contain it, then by levenshtein distance. No name is filtered out, so
 * callers get the full list with the closest names first.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util

import android.content.Context
import com.talderix.hijrahapp.R
import java.text.Normalizer
import java.util.Locale

/**
 * Minimal fuzzy search.
 * Urutan:
 * 1) starts-with
 * 2) contains
 * 3) levenshtein distance
 */
object SearchSuraName {

    data class MatchResult(
        val surahName: String,
        val index: Int,
        val distance: Int
    )

    /**
     * Booleans sort false before true, so negating them puts starts-with hits first. The sort is
     * stable, so ties keep array order. An empty input is a prefix of every name, which leaves the
     * shortest names first.
     */
    fun searchSurah(context: Context, userInput: String): List<MatchResult> {
        val list = context.resources.getStringArray(R.array.sura_name_id)

        val normalizedInput = normalize(userInput)

        return list
            .mapIndexed { index, surahName ->
                val normalizedSurah = normalize(surahName)

                MatchResult(
                    surahName = surahName,
                    index = index + 1,
                    distance = levenshtein(normalizedInput, normalizedSurah)
                ) to (
                    normalizedSurah.startsWith(normalizedInput) to
                        normalizedSurah.contains(normalizedInput)
                    )
            }
            .sortedWith(
                compareBy(
                    { !it.second.first },
                    { !it.second.second },
                    { it.first.distance }
                )
            )
            .map { it.first }
    }

    /**
     * Normalisasi nama surah latin
     */
    private fun normalize(input: String): String {
        // NFD splits letters from their accents, so stripping non-ASCII keeps the base letter;
        // Arabic-script input is removed entirely. "al-" must go before hyphens are stripped:
        // "Al-Fatihah" becomes "fatihah", not "alfatihah".
        return Normalizer
            .normalize(input, Normalizer.Form.NFD)
            .replace("[^\\p{ASCII}]".toRegex(), "") // hapus karakter non-ASCII (termasuk diacritics)
            .replace("al-", "", ignoreCase = true)
            .replace("[\\s'`-]".toRegex(), "")
            .lowercase(Locale.ROOT)
    }

    /**
     * Levenshtein distance (fuzzy typo tolerance)
     */
    private fun levenshtein(lhs: String, rhs: String): Int {
        val lenA = lhs.length
        val lenB = rhs.length
        if (lenA == 0) return lenB
        if (lenB == 0) return lenA

        // dp[i][j] holds the edit cost between the first i chars of lhs and the first j chars of
        // rhs; for example, "kahfi" against "kahf" ends at 1.
        val dp = Array(lenA + 1) { IntArray(lenB + 1) }

        for (i in 0..lenA) dp[i][0] = i
        for (j in 0..lenB) dp[0][j] = j

        for (i in 1..lenA) {
            for (j in 1..lenB) {
                val cost = if (lhs[i - 1] == rhs[j - 1]) 0 else 1
                dp[i][j] = minOf(
                    dp[i - 1][j] + 1,
                    dp[i][j - 1] + 1,
                    dp[i - 1][j - 1] + cost
                )
            }
        }

        return dp[lenA][lenB]
    }
}
