package com.talderix.hijrahapp.providers.ngajikitab

/**
 * One kajian group: its header text and its talks.
 */
data class ListGroup(
    var name: String,
    var childList: ArrayList<ListChild>
)
