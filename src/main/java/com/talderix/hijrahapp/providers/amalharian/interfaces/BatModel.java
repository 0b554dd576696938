package com.talderix.hijrahapp.providers.amalharian.interfaces;

/**
 * One row of the Bat list: its text and whether it is checked.
 */
public interface BatModel {

    String getText();

    boolean isChecked();

    void setChecked(boolean checked);
}
