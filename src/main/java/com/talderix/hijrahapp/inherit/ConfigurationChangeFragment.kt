package com.talderix.hijrahapp.inherit

/**
 * Indicates that fragment want NOT to be destroyed on configuration change.
 */
interface ConfigurationChangeFragment
