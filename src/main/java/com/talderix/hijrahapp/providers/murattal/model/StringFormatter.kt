package com.talderix.hijrahapp.providers.murattal.model

import java.util.Locale

class StringFormatter {

    /**
     * Returns "000" for an out-of-range index or a non-integer string, which is the same result as
     * for "0". Numbers are padded but never cut: 7 gives "007", 1234 gives "1234", and -5 gives
     * "-05". The digits are always ASCII, whatever the default locale.
     */
    fun formatId(idStrings: Array<String>, index: Int): String {
        return if (index in idStrings.indices) {
            try {
                // Mencoba mengonversi string pada indeks yang diberikan ke integer
                val number = idStrings[index].toInt()
                // Format angka integer menjadi tiga digit dengan leading zeros
                String.format(Locale.ROOT, "%03d", number)
            } catch (e: NumberFormatException) {
                // Penanganan error jika string tidak dapat di-parse menjadi integer
                System.err.println("Error parsing integer from idStrings at index $index: ${idStrings[index]}")
                "000" // Mengembalikan "000" jika terjadi kesalahan
            }
        } else {
            // Mengembalikan "000" jika indeks berada di luar batas array
            System.err.println("Invalid index: $index for idStrings of length ${idStrings.size}")
            "000"
        }
    }

    companion object {
        /**
         * Expected output: 001, 012, 123, 000, 045, 000.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val stringFormatter = StringFormatter()

            // idStrings berukuran 5 (indeks 0 hingga 4)
            val idStrings = arrayOf("1", "12", "123", "abc", "45")

            // Memanggil formatId dengan indeks 0
            println(stringFormatter.formatId(idStrings, 0))

            // Memanggil formatId dengan indeks 1
            println(stringFormatter.formatId(idStrings, 1))

            // Memanggil formatId dengan indeks 2
            println(stringFormatter.formatId(idStrings, 2))

            // Memanggil formatId dengan indeks 3 (ini akan menampilkan error parsing)
            println(stringFormatter.formatId(idStrings, 3))

            // Memanggil formatId dengan indeks 4
            println(stringFormatter.formatId(idStrings, 4))

            // Memanggil formatId dengan indeks 5 (ini akan menampilkan error indeks di luar batas)
            println(stringFormatter.formatId(idStrings, 5))
        }
    }
}
