/*
 * Subclasses provide the Menu and a MenuItemCallback. Each add overload passes on to the last one,
 * which creates the item, wires its click to the callback and records it. getMenuItems lists the
 * items in id order. The first added item's actions are kept as the default, which
 * getFirstMenuItemPublic returns.
 */
package com.talderix.hijrahapp.drawer;

import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds drawer items to a Menu. Every item gets the next id of one counter starting at 0, is
 * checkable, and on a click hands its actions and id to the callback.
 */
public abstract class SimpleAbstractMenu {
    protected Menu menuAbstract;
    protected MenuItemCallback callback;

    /**
     * A list index equals the item id, because each id is the list size just before the item is
     * added.
     */
    private final List<MenuItem> menuItems = new ArrayList<>();
    private List<NavItem> firstMenuItem;

    public MenuItem add(Menu menu, String title, @DrawableRes int drawable, List<NavItem> actions) {
        return add(menu, title, drawable, actions, false, 0);
    }

    public MenuItem add(Menu menu, String title, @DrawableRes int drawable, List<NavItem> actions, boolean requiresPurchase) {
        return add(menu, title, drawable, actions, requiresPurchase, 0);
    }

    public MenuItem add(Menu menu, String title, @DrawableRes int drawable, List<NavItem> actions, @LayoutRes int actionViewRes) {
        return add(menu, title, drawable, actions, false, actionViewRes);
    }

    public MenuItem add(Menu menu, String title, @DrawableRes int drawable, final List<NavItem> actions,
                        final boolean requiresPurchase, @LayoutRes int actionViewRes) {
        // For example, the third add gets id 2.
        MenuItem item = menu.add(Menu.NONE, menuItems.size(), Menu.NONE, title);
        item.setCheckable(true);
        // A value of 0 means no icon here, and on the next line no action view.
        if (drawable != 0) item.setIcon(drawable);
        if (actionViewRes != 0) item.setActionView(actionViewRes);
        item.setOnMenuItemClickListener(clicked -> {
            // callback is read at click time, not when the item is added, so it may be assigned
            // after the items are built.
            callback.menuItemClicked(actions, clicked.getItemId(), requiresPurchase);
            // Returning true consumes the click.
            return true;
        });
        menuItems.add(item);
        // Only the first add sets this; later items never replace it.
        if (firstMenuItem == null) firstMenuItem = actions;
        return item;
    }

    public List<MenuItem> getMenuItems() {
        return menuItems;
    }

    public List<NavItem> getFirstMenuItemPublic() {
        return firstMenuItem;
    }
}
