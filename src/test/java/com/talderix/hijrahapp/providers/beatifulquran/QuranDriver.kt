package com.talderix.hijrahapp.providers.beatifulquran

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** How the Quran tests reach the Quran screens: the first start that unpacks the databases, the tabs, the viewer. */
internal object QuranDriver {

    /** MainActivity once the first start has unpacked and opened the Quran databases. */
    fun startWithData(): MainActivity {
        val main = AppDriver.startMain()
        for (i in 0 until 600) {
            if (App.app.qarti.getArti(112, 1).isNotEmpty()) break
            Thread.sleep(20)
            AppDriver.idleFor(100)
        }
        while (shadowOf(main).nextStartedActivity != null) continue
        return main
    }

    /** The Alquran drawer entry, on the tab with this title. */
    fun quranTab(main: MainActivity, title: String): Any? {
        AppDriver.openDrawerEntry(main, "Alquran")
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString() == title }.select()
        AppDriver.idleFor(1000)
        return AppDriver.shownPage(main)
    }

    /** The activity started last from there; the ones before are dropped. */
    fun next(from: Activity): Intent =
        shadowOf(from).nextStartedActivity.also { while (shadowOf(from).nextStartedActivity != null) continue }

    /** The activity the intent names, started as Android would. */
    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        AppDriver.idle()
        return activity
    }

    fun viewer(sura: Int, aya: Int, paging: Int = 1): ViewerActivity = start(
        Intent(App.app, ViewerActivity::class.java).putExtra("PAGING", paging).putExtra("SURA", sura).putExtra("AYA", aya)
    )

    /** The page the viewer shows. */
    fun page(viewer: ViewerActivity): QuranFragment =
        viewer.supportFragmentManager.fragments.filterIsInstance<QuranFragment>().first { it.userVisibleHint }

    /** The aya rows of the page, headers left out, as "sura:aya" to the row. */
    fun ayas(page: QuranFragment): Map<String, View> {
        val list = page.requireView().findViewById<ListView>(R.id.quranList)
        return (list.headerViewsCount until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .associateBy { it.findViewById<TextView>(R.id.ayaNumber).text.toString() }
    }

    /** Taps the aya and picks the action with this index from its dialog. */
    fun ayaAction(page: QuranFragment, ayaKey: String, action: Int) {
        val list = page.requireView().findViewById<ListView>(R.id.quranList)
        val position = (0 until list.adapter.count).first {
            list.adapter.getView(it, null, list).findViewById<TextView?>(R.id.ayaNumber)?.text?.toString() == ayaKey
        }
        list.performItemClick(null, position, position.toLong())
        AppDriver.idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(action)
        AppDriver.idle()
    }
}
