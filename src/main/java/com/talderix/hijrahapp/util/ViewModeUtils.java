package com.talderix.hijrahapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.preference.PreferenceManager;

import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.R;

/**
 * The list view mode of one screen (0 compact, 1 normal, 2 large rows without slider), kept in
 * the default preferences under the screen's class name. The menu to change it is only offered
 * when Config.EDITABLE_VIEWMODE is set.
 */
public class ViewModeUtils {

    public interface ChangeListener {
        void modeChanged();
    }

    private static final int DEFAULT_MODE = 1;
    private final SharedPreferences prefs;
    private final String key;

    public ViewModeUtils(Context context, Class<?> screen) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        key = "viewmode_" + screen.getSimpleName();
    }

    public int getViewMode() {
        return prefs.getInt(key, DEFAULT_MODE);
    }

    public void inflateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!Config.EDITABLE_VIEWMODE) return;
        inflater.inflate(R.menu.menu_viewmode, menu);
        int[] ids = {R.id.viewmode_compact, R.id.viewmode_normal, R.id.viewmode_large};
        menu.findItem(ids[getViewMode()]).setChecked(true);
    }

    public void handleSelection(MenuItem item, ChangeListener listener) {
        int mode;
        if (item.getItemId() == R.id.viewmode_compact) mode = 0;
        else if (item.getItemId() == R.id.viewmode_normal) mode = 1;
        else if (item.getItemId() == R.id.viewmode_large) mode = 2;
        else return;
        prefs.edit().putInt(key, mode).apply();
        item.setChecked(true);
        listener.modeChanged();
    }
}
