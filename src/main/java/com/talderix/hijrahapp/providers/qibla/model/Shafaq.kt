/*
 * Three shafaq choices: general, ahmer and abyad.
 */
package com.talderix.hijrahapp.providers.qibla.model

enum class Shafaq {
    GENERAL,
    AHMER,
    ABYAD
}
