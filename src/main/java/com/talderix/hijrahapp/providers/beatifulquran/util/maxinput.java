package com.talderix.hijrahapp.providers.beatifulquran.util;

import android.text.InputFilter;
import android.text.Spanned;

public class maxinput implements InputFilter {

    // Menyimpan batas minimum dan maksimum input
    private int min, max;

    // Konstruktor untuk mengatur batas nilai
    public maxinput(int min, int max) {
        this.min = min;
        this.max = max;
    }

    // Metode untuk memfilter input ke EditText
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Empty or non-numeric text, or a value beyond int range, throws and is rejected.
        try {
            // Mendapatkan nilai hasil edit: teks lama dengan bagian dstart..dend diganti input baru
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length()));
            // Cek apakah nilai berada dalam rentang yang diperbolehkan
            if (isInRange(min, max, input)) {
                // Returning null accepts the edit as typed. Returning "" below drops it.
                return null;
            }
        } catch (NumberFormatException nfe) {
            // Tangani jika parsing gagal, anggap input tidak valid
        }
        return "";
    }

    // Metode untuk memeriksa apakah input berada dalam rentang min dan max
    private boolean isInRange(int a, int b, int c) {
        // Bounds may be given in either order: (10, 1) accepts 1 to 10.
        if (b > a) {
            return c >= a && c <= b;
        } else {
            return c >= b && c <= a;
        }
    }
}
