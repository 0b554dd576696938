/*
 * Holds one child entry's title and link for the expandable list.
 */
package com.talderix.hijrahapp.providers.ngajikitab

data class ListChild(
    var judul: String = "",
    var link: String = ""
)
