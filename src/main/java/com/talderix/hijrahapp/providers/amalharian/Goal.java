/*
 * Holds a deed's fixed text and a mutable checked flag. BatAdapter sets the flag through
 * setChecked when the row's checkbox changes, and the text never changes after construction.
 */
package com.talderix.hijrahapp.providers.amalharian;

import com.talderix.hijrahapp.providers.amalharian.interfaces.BatModel;

/**
 * One daily deed of the checklist.
 */
public class Goal implements BatModel {

    private final String mText;
    private boolean mChecked;

    public Goal(String text, boolean checked) {
        mText = text;
        mChecked = checked;
    }

    @Override
    public String getText() {
        return mText;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
