/*
 * Supplies one DzikirSliderFragment per page. The page count comes from the normalized zikir name.
 * Each fragment receives its 1-based position, the total and the name as arguments. Live fragments
 * are kept by position so that getFragmentForPosition can reach them, and it returns null once a
 * page is destroyed.
 */
package com.talderix.hijrahapp.providers.dzikir

import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

internal class DzikirPagerAdapter(fm: FragmentManager, zikir: String) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val normalizedZikir = ZikirUtil.normalizeZikir(zikir)

    private var registeredFragments = SparseArray<DzikirSliderFragment>()

    /**
     * "pagi" gives 20 pages, and any name not listed falls through to 13.
     */
    private var pageCount = when (normalizedZikir) {
        "pagi" -> 20
        "petang" -> 17
        "tidur" -> 16
        else -> 13
    }

    override fun getCount() = pageCount

    override fun getItem(position: Int): Fragment {
        val fragment = DzikirSliderFragment()
        val args = Bundle()
        // Pager position 0 is stored as 1.
        args.putInt(DzikirSliderFragment.POSITION_PAGER, position + 1)
        args.putInt(DzikirSliderFragment.JUMLAH_PAGER, pageCount)
        args.putString(DzikirSliderFragment.ZIKIR, normalizedZikir)
        fragment.arguments = args
        registeredFragments.put(position, fragment)
        return fragment
    }

    fun getFragmentForPosition(position: Int): DzikirSliderFragment? {
        return registeredFragments[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The entry is dropped before super runs, so lookups never return a destroyed fragment.
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }
}
