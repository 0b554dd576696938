/*
 * Holds an id and a title and turns them into a WordpressConstant.
 */
package com.talderix.hijrahapp.providers.wordpress.utils;

public class WordpressBuilder {
    /**
     * There is one shared instance, and its fields persist between build calls: a value that is
     * not set again keeps its previous setting.
     */
    private static final WordpressBuilder instance = new WordpressBuilder();

    private int id;
    private String judul;

    private WordpressBuilder() {
    }


    public static WordpressBuilder getInstance() {
        return instance;
    }


    public WordpressBuilder setId(int id) {
        this.id = id;
        return this;
    }
    public WordpressBuilder setJudul(String judul) {
        this.judul = judul;
        return this;
    }

    public WordpressConstant build() {
        return new WordpressConstant(id,judul);
    }
}
