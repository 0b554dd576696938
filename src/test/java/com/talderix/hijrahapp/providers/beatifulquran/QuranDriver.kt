package com.talderix.hijrahapp.providers.beatifulquran

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.launch
import com.talderix.hijrahapp.startedIntents
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** How the Quran tests reach the Quran screens: the first start that unpacks the databases, the tabs, the viewer. */
internal object QuranDriver {

    /** MainActivity once the first start has unpacked and opened the Quran databases. */
    fun startWithData(): MainActivity {
        val main = AppDriver.startMain()
        // the databases are unpacked before loadAllData has opened them: wait for a translation to read
        AppDriver.until("the Quran databases") { App.app.qarti.getArti(112, 1).isNotEmpty() }
        startedIntents()
        return main
    }

    /** The Alquran drawer entry, on the tab with this title. */
    fun quranTab(main: MainActivity, title: String): Fragment {
        val page = AppDriver.openTab(main, "Alquran", title)
        AppDriver.idleFor(1000)
        return page
    }

    fun viewer(sura: Int, aya: Int, paging: Int = 1): ViewerActivity = launch(ViewerActivity::class.java,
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
