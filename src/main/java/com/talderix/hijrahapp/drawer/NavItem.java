package com.talderix.hijrahapp.drawer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

/**
 * One tab of a drawer entry: its title, the fragment class that shows it, the provider key and
 * the data handed to the fragment as arguments.
 */
public class NavItem implements Serializable {
    private final String text;
    private final Class<? extends Fragment> fragment;
    private final String provider;
    private final String[] data;

    public NavItem(String text, Class<? extends Fragment> fragment, String provider, String[] data) {
        this.text = text;
        this.fragment = fragment;
        this.provider = provider;
        this.data = data;
    }

    public String getText(Context context) {
        return text;
    }

    public Class<? extends Fragment> getFragment() {
        return fragment;
    }

    public String getProvider() {
        return provider;
    }

    public String[] getData() {
        return data;
    }
}
