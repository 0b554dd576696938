package com.talderix.hijrahapp.providers

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity
import com.talderix.hijrahapp.providers.about.AboutHijrahApp
import com.talderix.hijrahapp.providers.fav.ui.FavFragment
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import standin.StandInServer

/** The actions of CustomIntent, as HolderActivity runs them. */
@RunWith(RobolectricTestRunner::class)
class CustomIntentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun shareSavesTheDownloadedShareImageAndSharesItWithTheInvitation() {
        StandInServer.start()
        // Set before the holder starts, since the share action downloads its image from this link.
        Config.SHARED_LINK = "https://media.example/wp-content/uploads/2023/01/shareha.jpg"
        AppDriver.startHolder(CustomIntent::class.java, "custom", "", "shareha")
        var chooser: Intent? = null
        AppDriver.until("the chooser") {
            System.gc() // Picasso holds the target weakly; the share must not be lost to the collector
            // The first recorded activity start is the chooser, whose EXTRA_INTENT is the share
            // itself.
            shadowOf(app).nextStartedActivity?.also { chooser = it } != null
        }
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("klik: http://share-link.example/app"))
        val image = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.talderix.hijrahapp.provider", image.authority)
        // The stream URI comes from the app's file provider, and its last segment names the saved
        // file in the external Pictures directory, which must not be empty.
        assertTrue(File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), image.lastPathSegment!!).length() > 0)
        // The invitation text is also placed on the clipboard.
        assertTrue(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.startsWith("Bismillah"))
    }

    @Test
    fun theOtherActionsOpenAnAppAUrlAnActivityAScreenOrTheSavedItems() {
        // Each case pairs the target and action passed after "custom" with a function that pulls
        // the deciding value out of the started intent. The app's own package gives MainActivity,
        // a URL the intent data, an activity its component, and a fragment or "fav" the fragment
        // class handed to MainActivity.
        val cases = listOf<Pair<Array<String>, (Intent) -> Any?>>(
            arrayOf(app.packageName, "app") to { it.component?.className },
            arrayOf("https://portal.example/", "url") to { it.data },
            arrayOf(AttachmentActivity::class.java.name, "activity") to { it.component?.className },
            arrayOf(AboutHijrahApp::class.java.name, "fragment") to { it.getSerializableExtra(MainActivity.FRAGMENT_CLASS) },
            arrayOf("", "fav") to { it.getSerializableExtra(MainActivity.FRAGMENT_CLASS) })
        val opened = cases.map { (params, what) ->
            startedIntents()
            AppDriver.startHolder(CustomIntent::class.java, "custom", *params)
            // last() takes the newest recorded start, the one made by this case.
            what(startedIntents().last())
        }
        assertEquals(listOf(MainActivity::class.java.name, Uri.parse("https://portal.example/"), AttachmentActivity::class.java.name,
            AboutHijrahApp::class.java, FavFragment::class.java), opened)

        // A class name that does not exist must not crash; the action shows the intent_failed
        // toast instead.
        AppDriver.startHolder(CustomIntent::class.java, "custom", "no.such.Screen", "activity")
        assertEquals(app.getString(R.string.intent_failed), ShadowToast.getTextOfLatestToast())
    }
}
