/*
 * Supplies ViewPager2 with one page per NavItem in actions, in list order. createFragment builds
 * each page by instantiating the item's fragment class and passing its data and provider in the
 * arguments bundle. When attached, the adapter remembers the enclosing pager so getCurrentFragment
 * can find the visible page's fragment in the activity's fragment manager. Layout direction is
 * read once, from the configuration at construction.
 */
package com.talderix.hijrahapp.drawer

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.util.Log

class TabAdapter(
    private val activity: FragmentActivity,
    val actions: List<NavItem>,
    val context: Context
) :
    FragmentStateAdapter(activity) {
    val isRtl: Boolean
    var mCurrentFragment: Fragment? = null
    private var pager: ViewPager2? = null

    init {
        val config = context.resources.configuration
        isRtl = (config.layoutDirection == View.LAYOUT_DIRECTION_RTL)
    }

    override fun createFragment(position: Int): Fragment {
        return fragmentFromAction(actions[position])
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The RecyclerView's parent is the ViewPager2 that hosts it; the safe cast leaves pager
        // null for any other parent, and getCurrentFragment then returns null.
        pager = recyclerView.parent as? ViewPager2
    }

    /**
     * The page fragment shown now; FragmentStateAdapter tags each page fragment "f" + its item id.
     */
    fun getCurrentFragment(): Fragment? {
        // With the default item id equal to the position, page 2 is found under tag "f2"; before
        // attachment this resets mCurrentFragment to null.
        mCurrentFragment = pager?.let { activity.supportFragmentManager.findFragmentByTag("f" + getItemId(it.currentItem)) }
        return mCurrentFragment
    }

    fun getPageTitle(position: Int): CharSequence? {
        // Not mirrored in RTL: ViewPager2 keeps pages in list order there too.
        return actions[position].getText(context)
    }

    private fun fragmentFromAction(action: NavItem): Fragment {
        try {
            // Needs an accessible no-argument constructor; if reflection fails, the error is
            // logged and an empty Fragment is returned so the pager still gets a page.
            val fragment = action.fragment.newInstance()
            val args = Bundle()
            args.putStringArray(MainActivity.FRAGMENT_DATA, action.data)
            args.putString(MainActivity.FRAGMENT_PROVIDER, action.provider)
            fragment.arguments = args
            return fragment
        } catch (e: InstantiationException) {
            Log.printStackTrace(e)
        } catch (e: IllegalAccessException) {
            Log.printStackTrace(e)
        }
        return Fragment()
    }

    fun getActionsTab(): List<NavItem> {
        return actions
    }
}
