/*
 * Each page's fragment is built from its index alone, and the page count follows the current size
 * of Config.urlVideoShorts.
 */
package com.talderix.hijrahapp.providers.shorts

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.talderix.hijrahapp.Config

/**
 * Pages through the shorts videos, one [ShortsFragment] per entry in [Config.urlVideoShorts].
 */
class ShortsAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    override fun createFragment(position: Int): Fragment {
        return ShortsFragment.newInstance(position)
    }

    /**
     * Only the video list is counted, but ShortsFragment also needs date and title entries at the
     * same index; otherwise it closes the activity.
     */
    override fun getItemCount(): Int {
        return Config.urlVideoShorts.size
    }
}
