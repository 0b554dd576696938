/*
 * Sets up the same shorts pager as ShortsActivity and also reacts to orientation changes. In
 * landscape, the window is laid out edge to edge and the system bars are hidden. In portrait, the
 * bars are shown again. In both cases, hidden bars can be revealed briefly by swiping.
 */
package com.talderix.hijrahapp.providers.shorts

import android.content.res.Configuration
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewpager2.widget.ViewPager2
import com.talderix.hijrahapp.R

class VideoActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_shorts)

        viewPager = findViewById(R.id.viewPager2)
        viewPager.adapter = createShortsAdapter()
    }

    private fun createShortsAdapter(): ShortsAdapter {
        return ShortsAdapter(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val fullScreenViewContainer = findViewById<FrameLayout>(R.id.full_screen_view_container)

        // Only landscape and portrait are handled; other orientation values leave the window
        // unchanged.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                // Turning off decor fitting lets content draw into the area the system bars
                // occupied.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                WindowInsetsControllerCompat(window, fullScreenViewContainer).let { controller ->
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                // Portrait shows the bars again but leaves decor fitting as it was, so after
                // landscape the content stays laid out edge to edge.
                WindowInsetsControllerCompat(window, fullScreenViewContainer).let { controller ->
                    controller.show(WindowInsetsCompat.Type.systemBars())
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        }
    }
}
