/*
 * Holds a mutable, Serializable pair of strings: judulKajian and linkKajian.
 */
package com.talderix.hijrahapp.providers.murattal.model

import java.io.Serializable

data class JudulKajian(
    var judulKajian: String,
    var linkKajian: String
) : Serializable
