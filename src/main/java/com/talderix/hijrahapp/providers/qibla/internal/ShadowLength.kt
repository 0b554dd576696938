package com.talderix.hijrahapp.providers.qibla.internal

/**
 * Shadow length types used in prayer time calculations
 */
internal enum class ShadowLength(val shadowLength: Double) {
    /**
     * shadowLength carries the factor, so callers need not rely on the enum's ordinal order.
     */
    SINGLE(1.0),
    DOUBLE(2.0)
}
