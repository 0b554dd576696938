/*
 * Shows the fixed instruction string in the single-text layout when the activity is created, and
 * does nothing else.
 */
package com.talderix.hijrahapp.providers.kuis.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talderix.hijrahapp.R

/** How the quiz is played (extra "type" = "instruction"). */
class InstructionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kuis_text)
        findViewById<TextView>(R.id.kuisText).setText(R.string.kuis_instruction)
    }
}
