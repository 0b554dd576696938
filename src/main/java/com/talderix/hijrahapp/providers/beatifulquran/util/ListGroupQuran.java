package com.talderix.hijrahapp.providers.beatifulquran.util;

import java.util.ArrayList;

/**
 * Parent group keyed by an Integer name. The list is kept by reference, so the caller's later
 * changes show through getAyatList.
 */
public class ListGroupQuran {

    // Nama dari Parent Group
    private Integer name;

    // Daftar Child Item
    private ArrayList<ListChildQuran> ayatList;

    // Contructor untuk Parent Group
    public ListGroupQuran(Integer name, ArrayList<ListChildQuran> ayatList) {
        this.name = name;
        this.ayatList = ayatList;
    }

    // Getters
    public Integer getName() { return name; }
    public ArrayList<ListChildQuran> getAyatList() { return ayatList; }

    // Setters
    public void setName(Integer name) { this.name = name; }
    public void setAyatList(ArrayList<ListChildQuran> ayatList) { this.ayatList = ayatList; }
}
