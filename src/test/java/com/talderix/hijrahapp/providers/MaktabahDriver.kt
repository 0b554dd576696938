package com.talderix.hijrahapp.providers

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.view.Menu
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.util.Extractor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** How the Maktabah tests reach their screens: the first start that unpacks the databases, tabs, menus, downloads. */
internal object MaktabahDriver {

    /** MainActivity once its first start has unpacked the databases. */
    fun startWithData(): MainActivity {
        val main = AppDriver.startMain()
        AppDriver.until("the databases") { !Extractor.isExtractionRequired(RuntimeEnvironment.getApplication()) }
        return main
    }

    /** The drawer entry with this title, on its tab with this title. */
    fun openTab(main: MainActivity, entry: String, tab: String): Fragment? {
        AppDriver.openDrawerEntry(main, entry)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString() == tab }.select()
        AppDriver.idle()
        return AppDriver.shownPage(main)
    }

    /** The activity the last started intent names, started as Android would. */
    fun <T : Activity> next(from: Activity): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        AppDriver.idle()
        return activity
    }

    /** Taps the row of an overview list (OverviewFragment) with this title and opens the screen it starts. */
    fun openOverviewEntry(overview: Fragment, title: String): HolderActivity {
        val list = overview.requireView().findViewById<RecyclerView>(R.id.list)
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title).text.toString() == title }
        AppDriver.until("the entry $title") { row() != null }
        row()!!.performClick()
        return next(overview.requireActivity())
    }

    fun menu(activity: Activity): Menu =
        activity.findViewById<Toolbar>(if (activity is MainActivity) R.id.toolbar else R.id.toolbar_actionbar).menu

    /** Types into the action bar's search box. */
    fun search(activity: Activity, text: String) {
        (menu(activity).findItem(R.id.app_bar_menu_search).actionView as SearchView).setQuery(text, false)
        AppDriver.idle()
    }

    fun tapMenu(activity: Activity, id: Int) {
        menu(activity).performIdentifierAction(id, 0)
        AppDriver.idle()
    }

    /** Does what Android's download service does for each request made: fetches it into its destination and says so. */
    fun completeDownloads() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        for (id in 0L until manager.requestCount) {
            val request = shadowOf(manager.getRequest(id))
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
            request.status = DownloadManager.STATUS_SUCCESSFUL
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
        AppDriver.idle()
    }
}
