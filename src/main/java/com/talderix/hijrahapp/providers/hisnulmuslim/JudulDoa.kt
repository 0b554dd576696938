package com.talderix.hijrahapp.providers.hisnulmuslim

/**
 * One Hisnul Muslim chapter: its title and the doas under it.
 */
data class JudulDoa(
    var name: String,
    var doaList: ArrayList<Doa>
)
