package com.talderix.hijrahapp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.R;

/**
 * Applies the theme chosen in the settings ("tema": Config.TEMA, with Config.MODEMALAM for the
 * night theme) and answers questions about the active theme's colours.
 */
public class ThemeUtils {

    /**
     * Must run before setContentView.
     */
    public static void setTheme(Activity activity) {
        int theme;
        if (Config.MODEMALAM || Config.TEMA == 0) {
            theme = R.style.AppTheme_Malam;
        } else if (Config.TEMA == 1) {
            theme = R.style.AppTheme_Terang;
        } else if (Config.TEMA == 2) {
            theme = R.style.AppTheme_Biru;
        } else {
            theme = R.style.AppTheme;
        }
        activity.setTheme(theme);
    }

    private static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static int getPrimaryDarkColor(Context context) {
        return resolveColor(context, R.attr.colorPrimaryDark);
    }

    /**
     * True when the toolbar (drawn in colorPrimary) is light, so it needs dark icons and text.
     */
    public static boolean lightToolbarThemeActive(Context context) {
        return Config.LIGHT_TOOLBAR_THEME
                && ColorUtils.calculateLuminance(resolveColor(context, R.attr.colorPrimary)) > 0.5;
    }

    /**
     * Tints every icon of the menu (and its sub-menus) to stand out on the toolbar.
     */
    public static void tintAllIcons(Menu menu, Activity activity) {
        int color = lightToolbarThemeActive(activity) ? Color.DKGRAY : Color.WHITE;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, color);
                item.setIcon(icon);
            }
            if (item.hasSubMenu()) {
                tintAllIcons(item.getSubMenu(), activity);
            }
        }
    }
}
