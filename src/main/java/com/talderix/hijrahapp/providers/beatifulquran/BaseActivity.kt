package com.talderix.hijrahapp.providers.beatifulquran

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the Quran screens.
 */
open class BaseActivity : AppCompatActivity()
