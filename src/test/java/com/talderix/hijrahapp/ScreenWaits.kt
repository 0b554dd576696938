package com.talderix.hijrahapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Helpers of the tests of the home feed, articles, galleries, overview lists, web pages, settings and sharing.

/** The view of a list row, scrolled into sight. */
internal fun RecyclerView.row(position: Int): View {
    repeat(20) {
        scrollToPosition(position)
        AppDriver.idleFor(50)
        findViewHolderForAdapterPosition(position)?.let { return it.itemView }
    }
    throw AssertionError("no row $position")
}

/** The text of the view with this id in every row that has one, from top to bottom. */
internal fun RecyclerView.texts(id: Int): List<String> =
    (0 until adapter!!.itemCount).mapNotNull { row(it).findViewById<TextView>(id)?.text?.toString() }

/** The first row whose view with this id shows the text. */
internal fun RecyclerView.rowWith(id: Int, text: String): View =
    (0 until adapter!!.itemCount).asSequence().map { row(it) }.first { it.findViewById<TextView>(id)?.text?.toString() == text }

/** A user who accepted the privacy terms before. */
internal fun agreePrivacy() {
    RuntimeEnvironment.getApplication().getSharedPreferences("PrivacyPreferences", 0).edit().putBoolean("not_agreed_yet", false).commit()
}

/** The activities started since the last call, newest first (Robolectric hands out the newest first). */
internal fun startedIntents(): List<Intent> =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

/** The last started activity, which must be of this type, created and shown as Android does; the ones before are dropped. */
internal fun <T : Activity> openStarted(type: Class<T>): T {
    val intent = startedIntents().first()
    assertEquals(type.name, intent.component?.className)
    return launch(type, intent)
}

/** Starts the activity as Android would for this intent. */
internal fun <T : Activity> launch(type: Class<T>, intent: Intent): T =
    Robolectric.buildActivity(type, intent).setup().get().also { AppDriver.idle() }

/** Waits for the next activity the app starts (after its background work) and gives its intent. */
internal fun awaitStarted(): Intent {
    var intent: Intent? = null
    AppDriver.until("an activity to start") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
    return intent!!
}
