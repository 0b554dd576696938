/*
 * Hosts a screen that inflates its layout into a window allowed to extend past the screen bounds;
 * callers get the Intent that starts it from launchIntent.
 */
package com.talderix.hijrahapp.providers.alarm.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.talderix.hijrahapp.R

class AlarmLandingPageActivity : AppCompatActivity() {

    companion object {
        /**
         * Fungsi ini mengembalikan intent dari AlarmLandingPageActivity
         */
        fun launchIntent(context: Context): Intent {
            // With FLAG_ACTIVITY_CLEAR_TOP, if an instance is already in the task, the activities
            // above it are closed instead of another copy being stacked on top.
            return Intent(context, AlarmLandingPageActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Let the window extend outside the screen bounds.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_landing_page)
    }
}
