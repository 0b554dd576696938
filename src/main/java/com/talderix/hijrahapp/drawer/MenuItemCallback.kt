/*
 * Callback through which menu items report a click, passing their actions, item id and purchase
 * flag.
 */
package com.talderix.hijrahapp.drawer

interface MenuItemCallback {
    fun menuItemClicked(action: List<NavItem>, menuItemId: Int, requiresPurchase: Boolean)
}
