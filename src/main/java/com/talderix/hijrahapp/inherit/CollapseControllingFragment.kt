package com.talderix.hijrahapp.inherit

/**
 * Indicates that fragment want to control collapsing toolbar flags
 */
interface CollapseControllingFragment {
    /**
     * @return if toolbar should collapse - add scroll flag to collapsing toolbar
     */
    fun supportsCollapse(): Boolean

    /**
     * @return if toolbar should have dynamic elevation - fragment should have toolbar.
     */
    fun dynamicToolbarElevation(): Boolean
}
