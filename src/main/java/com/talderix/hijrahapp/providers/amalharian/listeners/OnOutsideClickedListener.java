package com.talderix.hijrahapp.providers.amalharian.listeners;

/**
 * Told when a row is tapped outside its text.
 */
public interface OnOutsideClickedListener {

    void onOutsideClicked();
}
