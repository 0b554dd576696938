package com.talderix.hijrahapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.io.File

/**
 * The start (not a test): Android is the app's host, and here Robolectric is. Starts the stand-in server, the real
 * App and MainActivity, opens the drawer entry named by -Dentry (or the drawer itself when none is named), lets the
 * main looper run and writes a picture of the screen to <build dir>/screen.png. See the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {

    @Test
    fun start() {
        StandInServer.start()
        val activity = AppDriver.startMain()
        val entry = System.getProperty("entry", "")
        if (entry.isEmpty()) {
            activity.findViewById<DrawerLayout>(R.id.drawer)?.openDrawer(GravityCompat.START, false)
        } else {
            AppDriver.openDrawerEntry(activity, entry)
        }
        AppDriver.idleFor(3000)
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val out = File(System.getProperty("screen", "target/screen.png"))
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to ${out.absolutePath}")
    }
}
