package com.talderix.hijrahapp.inherit

/**
 * Indicates that fragment has SOMETHING TO DO on back press.
 * E.g for handling custom backstack.
 */
interface BackPressFragment {
    fun handleBackPress(): Boolean
}
