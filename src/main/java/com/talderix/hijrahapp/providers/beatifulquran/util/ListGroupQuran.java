package com.talderix.hijrahapp.providers.beatifulquran.util;

import java.util.ArrayList;

/**
 * Parent group keyed by an Integer name. The list is kept by reference, so the caller's later
 * changes show through getCountryList.
 */
public class ListGroupQuran {

    // Nama dari Parent Group
    private Integer name;

    // Daftar Child Item
    private ArrayList<ListChildQuran> countryList;

    // Contructor untuk Parent Group
    public ListGroupQuran(Integer name, ArrayList<ListChildQuran> countryList) {
        this.name = name;
        this.countryList = countryList;
    }

    // Getters
    public Integer getName() { return name; }
    public ArrayList<ListChildQuran> getCountryList() { return countryList; }

    // Setters
    public void setName(Integer name) { this.name = name; }
    public void setCountryList(ArrayList<ListChildQuran> countryList) { this.countryList = countryList; }
}
