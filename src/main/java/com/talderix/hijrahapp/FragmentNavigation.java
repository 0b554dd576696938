package com.talderix.hijrahapp;

import com.talderix.hijrahapp.drawer.NavItem;

import java.util.List;

/**
 * Implemented by the activities that host fragments: opens the given drawer actions.
 */
public interface FragmentNavigation {
    void navigateTo(List<NavItem> actions, int menuItemIndex, boolean requiresPurchase);
}
