package com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna

/**
 * Stateless singleton: every method returns a new string and leaves its argument as it was.
 */
object ArabicCleaner {

    // Strips waqf marks and joins split words so the text can be transcribed
    fun fixArabicTranscribe(s: String) : String {
        return s
            .replace("\u06da".toRegex(), " ") // Small High Jeem
            .replace("\u06d9".toRegex(), " ")
            .replace("\u06d8".toRegex(), " ")
            .replace("\u06db".toRegex(), " ")
            .replace("\u06d7".toRegex(), " ")
            .replace("\u06d6".toRegex(), " ")
            .replace("\u200f".toRegex(), " ")
            .replace(" \u06e2 ".toRegex(), " ")
            .replace(" \u06dc".toRegex(), "")
            .replace("\u06e9".toRegex(), "") // Place of Sajdah
            .replace("\u06d0".toRegex(), "")
            .replace("الف لام ميم صاد".toRegex(), "الفلامميمصاد")
            .replace("الف لام راء".toRegex(), "الفلامراء")
            .replace("الف لام ميم راء".toRegex(), "الفلامميمراء")
            .replace("كاف ها يا عين صاد".toRegex(), "كافهاياعينصاد")
            .replace("طا سين ميم".toRegex(), "طاسينميم")
            .replace("طا سين".toRegex(), "طاسين")
            .replace("عين سين قاف".toRegex(), "عينسينقاف")
            .replace("الف لام ميم".toRegex(), "الفلامميم")
            .replace("\u066aوَ ".toRegex(), "وَ")
            .replace(" وَ ".toRegex(), " وَ")
            .replace(" \u0648\u0651\u064e ".toRegex(), " \u0648\u0651\u064e")
            .replace("\u066aيا ".toRegex(), "ي")
            .replace("\u066aها ".toRegex(), "ه")
            .replace("\u06de".toRegex(), "")
            .replace(" \u06e4 ".toRegex(), "\u06e4 ")
            .replace("يا ابن ام".toRegex(), "ياابنام")
            .replace(" يا ".toRegex(), " ي")
            .replace("اين ما ".toRegex(), "اينما ")
            .replace("كل ما".toRegex(), "كلما")
            .replace("ويا ادم".toRegex(), "وياادم")
            .replace("\u066aويا ".toRegex(), "ويا")
            .replace(" ويا ".toRegex(), " ويا")
            .replace(" \u06a9\u064f\u0645\u0652 ".toRegex(), "\u06a9\u064f\u0645\u0652 ")
            .replace("\u0630\u0670 \u0644\u0650\u0643\u064f\u0645\u0652".toRegex(), "\u0630\u0670\u0644\u0650\u0643\u064f\u0645\u0652")
            .replace("\u06e6".toRegex(), "")
            .replace("\u066a\u0627\u064e ".toRegex(), " \u0627\u064e")
            .replace(" \u0627\u064e ".toRegex(), " \u0627\u064e")
            .replace("\u0627\u064e\u064a\u0652\u0646\u064e \u0645\u064e\u0627".toRegex(), "\u0627\u064e\u064a\u0652\u0646\u064e\u0645\u064e\u0627")
            .replace("\u0648\u064e\u0644\u0650\u0649\u0651\u0650 \u064a\u064e".toRegex(), "\u0648\u064e\u0644\u0650\u0649\u0651\u0650\u064a\u064e")
            .replace(" \u0627\u064e\u0646\u0651\u064e \u0645\u064e\u0627 ".toRegex(), " \u0627\u064e\u0646\u0651\u064e\u0645\u064e\u0627 ")
            .replace("بَعْدَ مَا".toRegex(), "بَعْدَمَا")
            .replace("أَيْنَ مَا".toRegex(), "أَيْنَمَا")
            .replace("\u0643\u064f\u0644\u0651\u064e \u0645\u064e\u0627".toRegex(), "\u0643\u064f\u0644\u0651\u064e\u0645\u064e\u0627")
            .replace("\u0643\u064f\u0644\u0651\u0650 \u0645\u064e\u0627".toRegex(), "\u0643\u064f\u0644\u0651\u0650\u0645\u064e\u0627")
            .replace("ت ".toRegex(), "ه ")
            .replace("\u066a".toRegex(), "")
    }

    /**
     * Most of these steps reappear in the else branch of fixArabic, which lacks the comma-spacing
     * step and pads six marks earlier. A change made here is therefore not picked up there.
     */
    fun fixArabicDzikir(s: String): String {
        var fixed = s

        // remove place of sajdah
        fixed = fixed.replace("\u06e9".toRegex(), "")

        fixed = fixed.replace("\\s{2,}".toRegex(), " ")
        // The predicate it <= ' ' trims leading and trailing characters whose code is at or below
        // the ASCII space, including tab, newline and other control characters.
        fixed = fixed.trim { it <= ' ' }

        fixed = fixed.replace("\u06d5".toRegex(), "")
        // Runs after the collapse step, so the space it adds is kept exactly as inserted.
        fixed = fixed.replace("\u060c".toRegex(), "\u060c ")

        // hamzah
        fixed = fixed.replace("\u066e\u0655", "\u0626")
        // Three different two-character sequences all become the same single character, so each
        // match shortens the text by one character.
        fixed = fixed.replace("\u0640\u0655", "\u0626")
        fixed = fixed.replace("\u0640\u0654", "\u0626")

        // Each of the next ten steps swaps only the base letter in front of one specific mark and
        // keeps the mark. A base letter followed by any other mark, or by none, is left unchanged.
        fixed = fixed.replace("\u0649\u0652", "\u064a\u0652")
        fixed = fixed.replace("\u0649\u0651", "\u064a\u0651")
        fixed = fixed.replace("\u0649\u0650", "\u064a\u0650")
        fixed = fixed.replace("\u0649\u064f", "\u064a\u064f")

        fixed = fixed.replace("\u0649\u064e", "\u064a\u064e")

        fixed = fixed.replace("\u0649\u064d", "\u064a\u064d")
        fixed = fixed.replace("\u0649\u064c", "\u064a\u064c")

        fixed = fixed.replace("\u0649\u064b", "\u064a\u064b")

        fixed = fixed.replace("\u0649\u0656", "\u064a\u0656")
        fixed = fixed.replace("\u0649\u0670", "\u064a\u0670")

        // Splits one five-character sequence into two parts, with a space after its second
        // character.
        fixed = fixed.replace("\u0627\u064e\u0644\u064e\u0627", "\u0627\u064e \u0644\u064e\u0627")

        fixed = fixed.replace("\u06e4\u0624", "\u0653 \u0624")
        fixed = fixed.replace("\u0647\u0670\u0653 \u0624\u064f", "\u0647\u0670\u06e4\u0624\u064f")

        fixed = fixed.replace("\u06e4\u0621", "\u0653\u0621")
        fixed = fixed.replace("\u06e4\u0627\u0621", "\u0622\u0621")
        fixed = fixed.replace("\u06e4\u0626", "\u0653\u0626")

        // Inserts a space before the final character of a four-character sequence, and that
        // character may come from the step above.
        fixed = fixed.replace("\u0644\u064e\u0622\u0621".toRegex(), "\u0644\u064e\u0622 \u0621")

        // tashkeel agar muncul
        fixed = fixed.replace("\u06e4([\u0628-\u063a]|[\u0641-\u064a]|$)\u0651".toRegex(), "\u0653$1\u0651")
        // As in the line above, but with a space between the mark and the letter. $1 carries the
        // captured letter through unchanged, so only the leading mark is replaced.
        fixed = fixed.replace("\u06e4 ([\u0628-\u063a]|[\u0641-\u064a]|$)\u0651".toRegex(), "\u0653 $1\u0651")

        // Pemisah Alef Garis Dan Alef Biasa
        fixed = fixed.replace("([\u0628-\u064a])([\u064b-\u0650]|\u0653|\u0659|\u0670)\u0627([\u064b-\u0650]|\u0653|\u0659|\u0670)([\u0641-\u0646]|\u0637|\u0638|\u06a9|\u0628|\u062a|\u062b)".toRegex(), "$1$2\u0627$3 $4")
        fixed = fixed.replace("([\u0628-\u064a])([\u064b-\u065f]|\u0670)\u0627([\u0628-\u0646])".toRegex(), "$1$2\u0627 $3")
        fixed = fixed.replace("([\u0628-\u064a])\u0651([\u064b-\u065f]|\u0670)\u0627([\u0628-\u0646])".toRegex(), "$1\u0651$2\u0627 $3")
        fixed = fixed.replace("([\u0628-\u064a])([\u064b-\u065f]|\u0670)\u0627([\u064b-\u065f]|\u0670)([\u0628-\u064a])".toRegex(), "$1$2\u0627$3 $4")

        fixed = fixed.replace("([\u0628-\u064a])\u06e2([\u064b-\u065f]|\u0670)\u0627([\u0628-\u064a])".toRegex(), "$1\u06e2$2\u0627 $3")
        fixed = fixed.replace("([\u0628-\u064a])\u0670\u06e4\u0627([\u064b-\u065f])([\u0628-\u064a])".toRegex(), "$1\u0670\u06e4\u0627$2 $3")

        fixed = fixed.replace("([\u0628-\u064a])\u06e2([\u064b-\u0650]|\u0653|\u0659|\u0670)\u0627([\u0641-\u0646]|\u0637|\u0638|\u06a9|\u0628|\u062a|\u062b)".toRegex(), "$1\u06e2$2\u0627 $3")

        fixed = fixed.replace("\u0671", "\u066d") // wasla nya titik

        fixed = fixed.replace("\u06e2\u0627", "\u0627\u06e2")

        // Inlaying Tajwid Marks
        fixed = fixed.replace("\u06da", "\u2005\u06da\u2005")
        fixed = fixed.replace("\u061e", "\u2005\u061e\u2005")
        fixed = fixed.replace("\u06db", "\u2005\u06db\u2005")
        fixed = fixed.replace("\u06d9", "\u2005\u06d9\u2005")
        fixed = fixed.replace("\u06d6", "\u2005\u06d6\u2005")
        fixed = fixed.replace("\u06d7", "\u2005\u06d7\u2005")
        fixed = fixed.replace("\u06d8", "\u2005\u06d8\u2005")
        fixed = fixed.replace("\u0617", "\u2005\u0617\u2005")
        fixed = fixed.replace("\u0616", "\u2005\u0616\u2005")
        fixed = fixed.replace("\u0604", "\u2005\u0604\u2005")

        return fixed
    }

    /**
     * Maps characters one at a time through replaceMap, then rewrites each match of one letter
     * sequence to a fixed form that keeps at most one trailing mark.
     */
    fun normalizeForHafsFont(text: String): String {
        // The values mix String and Char, so lookups return Any. An empty-string value deletes the
        // character, and a Char value substitutes one character.
        val replaceMap = mapOf(
            '\u06e4' to "", // remove Alef Garis
            '\u060c' to '\u06de', // Arabic comma
            '\u06d6' to "",
            '\u06d7' to "",
            '\u06d8' to "",
            '\u06d9' to "",
            '\u06da' to "",
            '\u06db' to "",
            '\u06dc' to "",
            '\u0657' to '\u064f', // inverted damma to damma
        )
        val fixed = buildString {
            for (c in text) {
                // append(Any) writes the value's toString, so a Char appears as itself and an
                // empty string adds nothing. Characters absent from the map pass through
                // unchanged.
                append(replaceMap[c] ?: c)
            }
        }

        return fixed.replace("لل(?:\u0651)?(?:\u0670)?ه(?:[\u064b-\u0652])?".toRegex()) {
            val harekatMatch = it.value.findLast { it in '\u064b'..<'\u0653' }
            "\u0644\u0644\u0651\u0670\u0647${harekatMatch ?: ""}"
        }
    }

    /**
     * isUstmani selects one of two independent pipelines. Both begin by collapsing whitespace and
     * trimming, but they share none of their later steps.
     */
    fun fixArabic(s: String, isUstmani: Boolean) : String {
        var fixed = s

        if (isUstmani) {
            fixed = fixed.replace("\\s{2,}".toRegex(), " ")
            fixed = fixed.trim { it <= ' ' }
            fixed = fixed.replace("\u06df".toRegex(), "")
            fixed = fixed.replace("\u06e9".toRegex(), "") // Place of Sajdah
            fixed = fixed.replace("\u06ed".toRegex(), "")
            fixed = fixed.replace("\u06e2".toRegex(), "")
            // small high meem before ba
            fixed = fixed.replace("\u064d \u0628".toRegex(), "\u064d\u06e2 \u0628")
            fixed = fixed.replace("\u064b \u0628".toRegex(), "\u064b\u06e2 \u0628")
            fixed = fixed.replace("\u064c \u0628".toRegex(), "\u064c\u06e2 \u0628")
            fixed = fixed.replace("\u0646\u0628".toRegex(), "\u0646\u06e2\u0628")
            // Removes the single space before each of six marks so the mark attaches to the
            // preceding word. One space is enough, since runs were collapsed at the start.
            fixed = fixed.replace(" \u06da".toRegex(), "\u06da")
            fixed = fixed.replace(" \u06d9".toRegex(), "\u06d9")
            fixed = fixed.replace(" \u06d8".toRegex(), "\u06d8")
            fixed = fixed.replace(" \u06db".toRegex(), "\u06db")
            fixed = fixed.replace(" \u06d7".toRegex(), "\u06d7")
            fixed = fixed.replace(" \u06d6".toRegex(), "\u06d6")
            fixed = fixed.replace("\u064e\u0670".toRegex(), "\u0670")

            // Inlaying Tajwid Marks
            fixed = fixed.replace("\u06da", "\u2005\u2005\u06da\u2005")
            fixed = fixed.replace("\u061e", "\u2005\u2005\u061e\u2005")
            fixed = fixed.replace("\u06db", "\u2005\u2005\u06db\u2005")
            fixed = fixed.replace("\u06d9", "\u2005\u2005\u06d9\u2005")
            fixed = fixed.replace("\u06d6", "\u2005\u2005\u06d6\u2005")
            fixed = fixed.replace("\u06d7", "\u2005\u2005\u06d7\u2005")
            fixed = fixed.replace("\u06d8", "\u2005\u2005\u06d8\u2005")
            fixed = fixed.replace("\u0617", "\u2005\u2005\u0617\u2005")
            fixed = fixed.replace("\u0616", "\u2005\u2005\u0616\u2005")
            fixed = fixed.replace("\u0604", "\u2005\u2005\u0604\u2005")
        } else {
            // From here on the steps mirror fixArabicDzikir, minus its comma-spacing step.
            fixed = fixed.replace("\\s{2,}".toRegex(), " ")
            fixed = fixed.trim { it <= ' ' }

            fixed = fixed.replace("\u06e9".toRegex(), "") // remove place of sajdah
            fixed = fixed.replace("\u06d5".toRegex(), "")

            fixed = fixed.replace("\u06da".toRegex(), "\u2005\u06da\u2005")
            fixed = fixed.replace("\u06d9".toRegex(), "\u2005\u06d9\u2005")
            fixed = fixed.replace("\u06d8".toRegex(), "\u2005\u06d8\u2005")
            fixed = fixed.replace("\u06db".toRegex(), "\u2005\u06db\u2005")
            fixed = fixed.replace("\u06d7".toRegex(), "\u2005\u06d7\u2005")
            fixed = fixed.replace("\u06d6".toRegex(), "\u2005\u06d6\u2005")

            // hamzah
            fixed = fixed.replace("\u066e\u0655", "\u0626")
            fixed = fixed.replace("\u0640\u0655", "\u0626")
            fixed = fixed.replace("\u0640\u0654", "\u0626")

            // Same ten base-letter swaps as in fixArabicDzikir, each keeping its mark.
            fixed = fixed.replace("\u0649\u0652", "\u064a\u0652")
            fixed = fixed.replace("\u0649\u0651", "\u064a\u0651")
            fixed = fixed.replace("\u0649\u0650", "\u064a\u0650")
            fixed = fixed.replace("\u0649\u064f", "\u064a\u064f")

            fixed = fixed.replace("\u0649\u064e", "\u064a\u064e")

            fixed = fixed.replace("\u0649\u064d", "\u064a\u064d")
            fixed = fixed.replace("\u0649\u064c", "\u064a\u064c")

            fixed = fixed.replace("\u0649\u064b", "\u064a\u064b")

            fixed = fixed.replace("\u0649\u0656", "\u064a\u0656")
            fixed = fixed.replace("\u0649\u0670", "\u064a\u0670")

            fixed = fixed.replace("\u0627\u064e\u0644\u064e\u0627", "\u0627\u064e \u0644\u064e\u0627")

            fixed = fixed.replace("\u06e4\u0624", "\u0653 \u0624")
            // Must stay after the line above, since it turns back the sequence that line produces.
            fixed = fixed.replace("\u0647\u0670\u0653 \u0624\u064f", "\u0647\u0670\u06e4\u0624\u064f")

            fixed = fixed.replace("\u06e4\u0621", "\u0653\u0621")
            fixed = fixed.replace("\u06e4\u0627\u0621", "\u0622\u0621")
            fixed = fixed.replace("\u06e4\u0626", "\u0653\u0626")

            fixed = fixed.replace("\u0644\u064e\u0622\u0621".toRegex(), "\u0644\u064e\u0622 \u0621")

            // tashkeel agar muncul
            fixed = fixed.replace("\u06e4([\u0628-\u063a]|[\u0641-\u064a]|$)\u0651".toRegex(), "\u0653$1\u0651")
            fixed = fixed.replace("\u06e4 ([\u0628-\u063a]|[\u0641-\u064a]|$)\u0651".toRegex(), "\u0653 $1\u0651")

            // Pemisah Alef Garis Dan Alef Biasa
            fixed = fixed.replace("([\u0628-\u064a])([\u064b-\u0650]|\u0653|\u0659|\u0670)\u0627([\u064b-\u0650]|\u0653|\u0659|\u0670)([\u0641-\u0646]|\u0637|\u0638|\u06a9|\u0628|\u062a|\u062b)".toRegex(), "$1$2\u0627$3 $4")
            fixed = fixed.replace("([\u0628-\u064a])([\u064b-\u065f]|\u0670)\u0627([\u0628-\u0646])".toRegex(), "$1$2\u0627 $3")
            fixed = fixed.replace("([\u0628-\u064a])\u0651([\u064b-\u065f]|\u0670)\u0627([\u0628-\u0646])".toRegex(), "$1\u0651$2\u0627 $3")
            // Non-overlapping scan, so a letter captured last in one match cannot begin the next
            // match.
            fixed = fixed.replace("([\u0628-\u064a])([\u064b-\u065f]|\u0670)\u0627([\u064b-\u065f]|\u0670)([\u0628-\u064a])".toRegex(), "$1$2\u0627$3 $4")

            fixed = fixed.replace("([\u0628-\u064a])\u06e2([\u064b-\u065f]|\u0670)\u0627([\u0628-\u064a])".toRegex(), "$1\u06e2$2\u0627 $3")
            fixed = fixed.replace("([\u0628-\u064a])\u0670\u06e4\u0627([\u064b-\u065f])([\u0628-\u064a])".toRegex(), "$1\u0670\u06e4\u0627$2 $3")

            fixed = fixed.replace("([\u0628-\u064a])\u06e2([\u064b-\u0650]|\u0653|\u0659|\u0670)\u0627([\u0641-\u0646]|\u0637|\u0638|\u06a9|\u0628|\u062a|\u062b)".toRegex(), "$1\u06e2$2\u0627 $3")

            fixed = fixed.replace("\u0671", "\u066d") // wasla nya titik

            // Runs after the split patterns, as in fixArabicDzikir.
            fixed = fixed.replace("\u06e2\u0627", "\u0627\u06e2")

            // Inlaying Tajwid Marks
            fixed = fixed.replace("\u061e", "\u2005\u061e\u2005")
            fixed = fixed.replace("\u0617", "\u2005\u0617\u2005")
            fixed = fixed.replace("\u0616", "\u2005\u0616\u2005")
            fixed = fixed.replace("\u0604", "\u2005\u0604\u2005")
        }

        // Returns the result of whichever branch ran; an empty input comes back empty.
        return fixed
    }
}
