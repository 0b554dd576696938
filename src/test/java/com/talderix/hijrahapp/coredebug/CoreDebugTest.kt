package com.talderix.hijrahapp.coredebug

import android.widget.TextView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.providers.wordpress.ui.WordpressFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CoreDebugTest {
    @Test
    fun debug() {
        StandInServer.start()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("DEBUG uncaught in " + t.name); e.printStackTrace() }
        val t0 = System.nanoTime()
        AppDriver.startHolder(WordpressFragment::class.java, "wordpress", "unknown.example")
        repeat(200) {
            AppDriver.idleFor(5)
            val d = ShadowDialog.getShownDialogs().map { it.javaClass.simpleName + ":" + it.isShowing + ":" + it.findViewById<TextView>(android.R.id.message)?.text }
            if (it % 20 == 0 || d.isNotEmpty()) System.err.println("DEBUG " + (System.nanoTime() - t0) / 1000000 + "ms " + d)
            if (d.isNotEmpty()) return
            Thread.sleep(25)
        }
    }
}
