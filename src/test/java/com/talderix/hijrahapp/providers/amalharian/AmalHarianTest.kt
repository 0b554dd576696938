/*
 * Tests the Amal Harian screen of MainActivity under Robolectric. start opens the screen from the
 * drawer. list and items read the RecyclerView rows, and restart tears the activity down before
 * calling start again. The first test adds a deed and restarts on the same day. It then moves the
 * "dayserver" value in the "amalharian" preferences back one day, which must bring back the
 * default list. The second test ticks and unticks a deed and opens the dzikir screen from one row.
 * Each test keeps one controller and replaces it only through restart.
 */
package com.talderix.hijrahapp.providers.amalharian

import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.MaktabahDriver
import com.talderix.hijrahapp.providers.dzikir.DzikirViewerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AmalHarianTest {

    /**
     * Builds and sets up MainActivity and lets queued work run. It then opens the "Amal Harian"
     * drawer entry and waits 100 ms so the page is on screen before a caller reads it. Every call
     * builds a new activity, so callers must go on with the controller it returns.
     */
    private fun start(): ActivityController<MainActivity> {
        AppDriver.grantAll()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppDriver.idle()
        AppDriver.openDrawerEntry(controller.get(), "Amal Harian")
        AppDriver.idleFor(100)
        return controller
    }

    /**
     * Finds bat_list in the page the activity currently shows. The !! fails the test at once when
     * no page is shown yet.
     */
    private fun list(main: MainActivity): RecyclerView = AppDriver.shownPage(main)!!.requireView().findViewById(R.id.bat_list)

    /**
     * Reads each row's text1 label in adapter order. It creates and binds a fresh holder for each
     * position instead of reading laid-out children, so rows off screen count too. With 5 items it
     * creates and binds 5 holders.
     */
    private fun items(main: MainActivity): List<String> {
        val adapter = list(main).adapter!!
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list(main), 0).also { adapter.bindViewHolder(it, i) }.itemView
                .findViewById<TextView>(android.R.id.text1).text.toString()
        }
    }

    /**
     * Pauses, stops and destroys the old activity before starting another. Anything the new list
     * shows must therefore come from storage, not from the old instance.
     */
    private fun restart(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        controller.pause().stop().destroy()
        return start()
    }

    @Test
    fun anAddedDeedSurvivesARestartAndANewDayStartsAFreshList() {
        var controller = start()
        val fresh = items(controller.get())
        // The default list must contain both named deeds. The message prints the whole list when
        // the check fails.
        assertTrue(fresh.toString(), "Shalat Tahajud" in fresh && "Membaca Dzikir Pagi" in fresh)
        val page = AppDriver.shownPage(controller.get())!!.requireView()
        page.findViewById<EditText>(R.id.bat_edit_text).setText("Membaca kitab fiqih")
        page.findViewById<Button>(R.id.bat_add).performClick()
        AppDriver.idleFor(100)
        // A deed added from the edit field goes to the top, position 0.
        assertEquals("Membaca kitab fiqih", items(controller.get())[0])

        controller = restart(controller)
        // After a restart on the same day, the added deed stays first and the defaults follow in
        // their first order.
        assertEquals(listOf("Membaca kitab fiqih") + fresh, items(controller.get()))

        // Moving the stored day back one day makes the next start see a new day. Only the default
        // deeds come back, without the added one.
        RuntimeEnvironment.getApplication().getSharedPreferences("amalharian", Context.MODE_PRIVATE).edit()
            .putString("dayserver", LocalDate.now().minusDays(1).toString()).commit()
        controller = restart(controller)
        assertEquals(fresh, items(controller.get()))
    }

    @Test
    fun aCheckedDeedMovesToTheBottomAndBackWhenUncheckedAndADzikirDeedOpensItsDzikir() {
        val main = start().get()
        val rows = list(main)
        val first = items(main)[0]
        // Ticks the first laid-out row. Its deed must then be last in adapter order.
        rows.getChildAt(0).findViewById<CheckBox>(android.R.id.checkbox).performClick()
        AppDriver.idleFor(100)
        assertEquals(first, items(main).last())

        // Takes the laid-out row whose label is the morning dzikir. first throws if that row is
        // not laid out.
        val dzikir = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(android.R.id.text1) }
            .first { it.text.toString() == "Membaca Dzikir Pagi" }
        dzikir.performClick()
        // The click must start HolderActivity with DzikirViewerFragment and "pagi" as the first
        // FRAGMENT_DATA entry.
        val holder = openStarted(HolderActivity::class.java)
        assertTrue(AppDriver.holderScreen(holder) is DzikirViewerFragment)
        assertEquals("pagi", AppDriver.holderScreen(holder)!!.requireArguments().getStringArray(MainActivity.FRAGMENT_DATA)!![0])

        // untick it at the bottom and scroll while it moves back up
        AppDriver.idleFor(400)
        // Scrolls to the end so the ticked row is laid out. Then it unticks the first checked box
        // found among the list's views.
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)
        AppDriver.idle()
        AppDriver.views(rows).filterIsInstance<CheckBox>().first { it.isChecked }.performClick()
        AppDriver.idle()
        // Six scrolls of 300 px, with 20 ms between them, keep the list moving while the row
        // travels. After 400 ms more the deed must be back at position 0.
        repeat(6) {
            rows.scrollBy(0, 300)
            AppDriver.idleFor(20)
        }
        AppDriver.idleFor(400)
        assertEquals(first, items(main)[0])
    }
}
