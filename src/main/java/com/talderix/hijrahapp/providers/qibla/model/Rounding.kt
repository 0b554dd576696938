/*
 * Three rounding choices: nearest, up, or none.
 */
package com.talderix.hijrahapp.providers.qibla.model

enum class Rounding {
    NEAREST,
    UP,
    NONE
}
