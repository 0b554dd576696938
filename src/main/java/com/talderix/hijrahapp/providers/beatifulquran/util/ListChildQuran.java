/*
 * Mutable holder for one child item: a text string, a surah number and an ayat string, all set by
 * the constructor and replaceable by the setters.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util;

public class ListChildQuran {

    private String text;

    /**
     * This is a boxed Integer, so it may hold null, and unboxing it to int would then throw.
     */
    private Integer surah;

    private String ayat;

    // Constructor Childe Item
    public ListChildQuran(String text, Integer surah, String ayat) {
        this.text = text;
        this.surah = surah;
        this.ayat = ayat;
    }

    // Getters
    public String getText() { return text; }
    public Integer getSurah() { return surah; }
    public String getAyat() { return ayat; }

    //Setters
    public void setText(String text) { this.text = text; }

    public void setSurah(Integer surah) { this.surah = surah; }

    public void setAyat(String ayat) { this.ayat = ayat; }
}
