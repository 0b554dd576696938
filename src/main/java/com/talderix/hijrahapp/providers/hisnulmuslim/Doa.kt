package com.talderix.hijrahapp.providers.hisnulmuslim

// Data class untuk representasi doa
data class Doa(
    var ayat: String,
    var transliterasi: String,
    var arti: String,
    var audio: String,
    var sumber: String
)
