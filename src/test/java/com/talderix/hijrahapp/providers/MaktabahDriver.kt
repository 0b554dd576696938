package com.talderix.hijrahapp.providers

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.util.Extractor
import org.robolectric.RuntimeEnvironment

/** How the Maktabah tests reach their screens: the first start that unpacks the databases, overview entries, menus. */
internal object MaktabahDriver {

    /** MainActivity once its first start has unpacked the databases. */
    fun startWithData(): MainActivity {
        val main = AppDriver.startMain()
        AppDriver.until("the databases") { !Extractor.isExtractionRequired(RuntimeEnvironment.getApplication()) }
        return main
    }

    /** Taps the row of an overview list (OverviewFragment) with this title and opens the screen it starts. */
    fun openOverviewEntry(overview: Fragment, title: String): HolderActivity {
        val list = overview.requireView().findViewById<RecyclerView>(R.id.list)
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title).text.toString() == title }
        AppDriver.until("the entry $title") { row() != null }
        row()!!.performClick()
        return openStarted(HolderActivity::class.java)
    }

    /** Types into the action bar's search box. */
    fun search(activity: Activity, text: String) {
        (AppDriver.menu(activity).findItem(R.id.app_bar_menu_search).actionView as SearchView).setQuery(text, false)
        AppDriver.idle()
    }

    /** Once the shown screen has loaded (loaded gives non-null), makes its view again for the same fragment, as coming back to it from the back stack does, and gives what it loaded again. */
    fun <T : Any> remakeView(holder: HolderActivity, loaded: () -> T?): T {
        AppDriver.until("the screen") { loaded() != null }
        val screen = AppDriver.holderScreen(holder)!!
        holder.supportFragmentManager.beginTransaction().detach(screen).commitNow()
        holder.supportFragmentManager.beginTransaction().attach(screen).commitNow()
        AppDriver.until("the screen again") { loaded() != null }
        return loaded()!!
    }
}
