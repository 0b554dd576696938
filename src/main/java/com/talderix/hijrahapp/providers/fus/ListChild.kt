/*
 * Holds one list entry's fatwa text, with ayat and arti defaulting to empty.
 */
package com.talderix.hijrahapp.providers.fus

data class ListChild(var fatwa : String, var ayat : String = "",var arti : String = "")
