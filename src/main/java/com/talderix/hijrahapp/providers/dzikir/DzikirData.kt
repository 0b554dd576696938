/*
 * Bundles six lists for dzikir entries: counts plus five text fields.
 */
package com.talderix.hijrahapp.providers.dzikir

data class DzikirData(
    val count: List<Int>,
    val dibaca: List<String>,
    val arabic: List<String>,
    val latin: List<String>,
    val terjemah: List<String>,
    val faedah: List<String>
)
