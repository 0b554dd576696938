/*
 * Shows the shorts pager: it inflates the fragment_shorts layout and gives its ViewPager2 a
 * ShortsAdapter, so each page hosts one video fragment.
 */
package com.talderix.hijrahapp.providers.shorts

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.talderix.hijrahapp.R

class ShortsActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_shorts)

        viewPager = findViewById(R.id.viewPager2)
        // FragmentStateAdapter built from this activity keeps its page fragments under this
        // activity's fragment manager and lifecycle.
        viewPager.adapter = createShortsAdapter()
    }

    private fun createShortsAdapter(): ShortsAdapter {
        return ShortsAdapter(this)
    }
}
