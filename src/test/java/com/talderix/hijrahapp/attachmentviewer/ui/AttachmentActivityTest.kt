/*
 * Launches AttachmentActivity through its static starter from a bare host activity and checks what
 * the started screen shows. The image case waits for the loaded bitmap in the image view. The
 * video case checks that the image view is gone, that the player was given the attachment's URL,
 * and waits until playback runs.
 */
package com.talderix.hijrahapp.attachmentviewer.ui

import com.talderix.hijrahapp.AppDriver
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.google.android.exoplayer2.ui.PlayerView
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.MediaDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The attachment viewer: an image by URL, or a video played from its URL. */
@RunWith(RobolectricTestRunner::class)
class AttachmentActivityTest {

    private fun open(attachment: MediaAttachment): AttachmentActivity {
        MediaDriver.start()
        AttachmentActivity.startActivity(Robolectric.buildActivity(Activity::class.java).setup().get(), attachment)
        return openStarted(AttachmentActivity::class.java)
    }

    @Test
    fun anImageAttachmentShowsTheImage() {
        val image = open(MediaAttachment.withImage("https://i.ytimg.com/vi/Hq7xQ2mLp01/hqdefault.jpg")).findViewById<ImageView>(R.id.attachment_image)
        // Loading is asynchronous, so the check polls until the drawable is a bitmap 480 pixels
        // wide instead of asserting once.
        AppDriver.until("the image") { (image.drawable as? BitmapDrawable)?.bitmap?.width == 480 }
    }

    @Test
    fun aVideoAttachmentPlaysTheVideo() {
        val screen = open(MediaAttachment.withVideo("https://content.example/stream/sunnah-tv"))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.attachment_image).visibility)
        val player = screen.findViewById<PlayerView>(R.id.attachment_video).player!!
        assertEquals("https://content.example/stream/sunnah-tv", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        AppDriver.until("the video plays") { player.isPlaying }
    }
}
