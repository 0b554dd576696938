package com.talderix.hijrahapp.providers.fus

/**
 * One chapter (bab) group of the fatwa list with its fatwa rows.
 */
data class ListGroup(var name: String, var childList: ArrayList<ListChild>)
