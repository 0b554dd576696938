/*
 * Creates one titled submenu inside a SimpleMenu's Android menu when constructed, then adds items
 * to it through the parent's inherited add, so submenu items are built the same way as top-level
 * ones.
 */
package com.talderix.hijrahapp.drawer

import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import androidx.annotation.DrawableRes

class SimpleSubMenu(private val menu: SimpleMenu, subMenuTitle: String) {
    private val subMenu: SubMenu?
    val subMenuTitle: String

    init {
        this.subMenuTitle = subMenuTitle
        val menuPublic: Menu? = menu.getMenuPublic()
        // If the parent has no menu, subMenu stays null and each add returns null instead of
        // failing.
        subMenu = menuPublic?.addSubMenu(subMenuTitle)
    }

    fun add(title: String, @DrawableRes drawable: Int, action: List<NavItem>): MenuItem? {
        return if (subMenu != null) menu.add(subMenu, title, drawable, action) else null
    }

    fun add(
        title: String,
        @DrawableRes drawable: Int,
        action: List<NavItem>,
        requiresPurchase: Boolean
    ): MenuItem? {
        return if (subMenu != null) menu.add(subMenu, title, drawable, action, requiresPurchase) else null
    }
}
