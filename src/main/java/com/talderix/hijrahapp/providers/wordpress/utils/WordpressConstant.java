package com.talderix.hijrahapp.providers.wordpress.utils;

/**
 * The post title drawn on a share card by BitmapHelper.
 */
public class WordpressConstant {
    private final int id;
    private final String judul;

    public WordpressConstant(int id, String judul) {
        this.id = id;
        this.judul = judul;
    }

    public int getId() {
        return id;
    }

    public String getjudul() {
        return judul;
    }
}
