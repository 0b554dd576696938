/*
 * Holds one dictionary entry: its Arabic text, its Indonesian text and an isArabic flag.
 */
package com.talderix.hijrahapp.providers.kamus

data class KamusVariabel(
	var arabic: String = "",
	var indonesia: String = "",
	var isArabic: Boolean = false
)
