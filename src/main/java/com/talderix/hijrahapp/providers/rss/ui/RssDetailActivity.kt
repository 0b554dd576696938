package com.talderix.hijrahapp.providers.rss.ui

import com.talderix.hijrahapp.providers.wordpress.ui.WordpressDetailActivity

/**
 * A saved feed article (favourite provider "rss"): the "postitem" extra is shown like a post.
 */
class RssDetailActivity : WordpressDetailActivity() {
    override fun favProvider(): String = "rss"
}
