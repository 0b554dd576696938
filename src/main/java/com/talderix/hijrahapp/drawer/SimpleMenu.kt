/*
 * Stores an Android Menu and a click callback in the inherited SimpleAbstractMenu fields when
 * constructed. Each add overload forwards to the inherited add with that stored menu as the
 * target. The overloads differ only in whether a purchase flag, an action-view layout or both are
 * passed along. getMenuPublic hands the stored menu to SimpleSubMenu, which builds submenus on it.
 */
package com.talderix.hijrahapp.drawer

import android.view.Menu
import android.view.MenuItem
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes

class SimpleMenu(menu: Menu, callback: MenuItemCallback) : SimpleAbstractMenu() {

    /**
     * Runs before any add call can happen, so every overload finds menuAbstract already set.
     */
    init {
        menuAbstract = menu
        this.callback = callback
    }

    fun add(title: String, @DrawableRes drawable: Int, action: List<NavItem>): MenuItem {
        return add(menuAbstract, title, drawable, action)
    }

    fun add(
        title: String,
        @DrawableRes drawable: Int,
        action: List<NavItem>,
        requiresPurchase: Boolean
    ): MenuItem {
        return add(menuAbstract, title, drawable, action, requiresPurchase)
    }

    /**
     * Differs from the Boolean overload only by the fourth argument's type, so an Int there
     * selects this one.
     */
    fun add(
        title: String,
        @DrawableRes drawable: Int,
        action: List<NavItem>,
        @LayoutRes actionViewRes: Int
    ): MenuItem {
        return add(menuAbstract, title, drawable, action, actionViewRes)
    }

    fun add(
        title: String,
        @DrawableRes drawable: Int,
        action: List<NavItem>,
        requiresPurchase: Boolean,
        @LayoutRes actionViewRes: Int
    ): MenuItem {
        return add(
            menuAbstract,
            title,
            drawable,
            action,
            requiresPurchase,
            actionViewRes
        )
    }

    fun getMenuPublic(): Menu? {
        return menuAbstract
    }
}
