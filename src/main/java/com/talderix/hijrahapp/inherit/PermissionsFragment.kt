package com.talderix.hijrahapp.inherit

/**
 * Indicates that fragment needs permission for its specific function
 */
interface PermissionsFragment {
    /**
     * @return Array of permissions that is needed by fragment
     */
    fun requiredPermissions(): Array<String>
}
