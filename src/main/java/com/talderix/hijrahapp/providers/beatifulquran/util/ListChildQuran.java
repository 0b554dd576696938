package com.talderix.hijrahapp.providers.beatifulquran.util;

/**
 * One child entry of a grouped list. The constructor stores its arguments as given, so any field
 * may be null.
 */
public class ListChildQuran {

    private String fatwa;

    private Integer surah;

    private String ayat;

    // Constructor Childe Item
    public ListChildQuran(String fatwa, Integer surah, String ayat) {
        this.fatwa = fatwa;
        this.surah = surah;
        this.ayat = ayat;
    }

    // Getters
    public String getFatwa() { return fatwa; }
    public Integer getSurah() { return surah; }
    public String getAyat() { return ayat; }

    //Setters
    public void setFatwa(String fatwa) { this.fatwa = fatwa; }

    public void setSurah(Integer surah) { this.surah = surah; }

    public void setAyat(String ayat) { this.ayat = ayat; }
}
