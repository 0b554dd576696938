/*
 * Holds four distinct int codes, 1 through 4, for selecting a paging mode.
 */
package com.talderix.hijrahapp.providers.beatifulquran.model;

public class Paging {
    public static final int SURA = 1;
    public static final int PAGE = 2;
    public static final int JUZ = 3;
    public static final int HIZB = 4;
}
