package com.talderix.hijrahapp.providers.beatifulquran.util2.models

import org.json.JSONObject

/**
 * One row of the trigram index: the term and its postings (aya id to positions) as JSON.
 */
class Index(val term: String, val post: JSONObject)
