/*
 * Holds the string keys that name each kind of content a navigation item can open. TabAdapter
 * passes a NavItem's provider value to its page fragment under MainActivity.FRAGMENT_PROVIDER. The
 * values, not the constant names, are what get stored in that bundle, so a value that items
 * already refer to has to stay unchanged, and each value is distinct from the others.
 */
package com.talderix.hijrahapp.providers

object Provider {
    const val CUSTOM = "custom"
    const val WALLPAPER = "wallpaper"
    const val TAJWID = "tajwid"
    const val TAFSIR = "tafsir"
    const val SURAH = "surah"
    const val FATWAULAMA = "fatwaulama"
    const val RECORDER: String = "recorder"
    const val LAFADZ: String = "lafadz"
    const val AMALHARIAN: String = "amalharian"
    const val JUZ: String = "juz"
    const val KETSURAH: String = "ketsurah"
    const val ZIKIR: String = "zikir"
    const val HISNULMUSLIM: String = "hisnulmuslim"
    const val MURATTAL: String = "murattal"
    const val ZAKATFITRAH: String = "zakatfitrah"
    const val ZAKATMAL: String = "zakatmal"
    const val SHALAT: String = "shalat"
    const val WARIS: String = "waris"
    const val NOTIFIKASI: String = "notifikasi"
    const val BOOKMARK: String = "bookmark"
    const val SETTING: String = "setting"
    /**
     * Name and value differ here: the stored key is "stream".
     */
    const val TV: String = "stream"
    const val RADIO: String = "radio"
    const val KAMUS: String = "kamus"
    const val KAMUSONLINE: String = "kamusonline"
    const val LOGIN: String = "login"
    const val SHORTS: String = "shorts"
    const val INBOX: String = "inbox"
    const val WEBVIEW: String = "webview"
    const val WORDPRESS: String = "wordpress"
    const val ALARM: String = "alarm"
    const val MAPS: String = "maps"
    const val RSS: String = "rss"
    const val TWITTER: String = "twitter"
    /**
     * The value reverses the word order of the name: "directyoutube".
     */
    const val YOUTUBE_DIRECT: String = "directyoutube"
    const val YOUTUBE: String = "youtube"
    const val YOUTUBE2: String = "youtube2"
    const val EBOOK: String = "ebook"
    const val BERANDA: String = "beranda"
    /**
     * Both audio study keys use values unrelated to their names: "ngajikitab" here and
     * "ngajitematik" below.
     */
    const val AUDIOKAJIAN: String = "ngajikitab"
    const val AUDIOKAJIANTEMATIK: String = "ngajitematik"
    const val OVERVIEW: String = "overview"
    const val ABOUT: String = "about"
    const val PRIVASI: String = "privasi"
    const val DAPUS: String = "dapus"
    const val KAJIAN: String = "kajian"

    /**
     * These four keys are separate values of their own, each distinct from the plain "wordpress"
     * key above.
     */
    const val WORDPRESS_VIDEO: String = "wordpress_video"
    const val WORDPRESS_IMAGES: String = "wordpress_images"
    const val WORDPRESS_AUDIO: String = "wordpress_audio"
    const val WORDPRESS_PAGE: String = "wordpress_page"
    const val QUIZ: String = "quiz"
}
