/*
 * Shows a compass screen that turns a dial against the device heading and points a second arrow
 * toward a stored qibla bearing. onCreate reads the saved bearing, address and distance from
 * default shared preferences and fills the labels. setupCompass then wires a Compass whose
 * listener passes each new azimuth to adjustGambarDial and then adjustArrowQiblat. Both animations
 * start from the last azimuth kept in currentAzimuth, which only adjustArrowQiblat updates, so the
 * dial has to be turned first. The compass is started in onStart and onResume and stopped in
 * onPause and onStop.
 */
package com.talderix.hijrahapp.providers.qibla

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.util.ThemeUtils

class CompassActivity : AppCompatActivity() {

    /**
     * Last azimuth in degrees that the listener handled, used as the start angle for the next pair
     * of animations; it is 0 until the first reading arrives.
     */
    private var currentAzimuth = 0f
    private lateinit var prefs: SharedPreferences
    private lateinit var qiblatIndicator: ImageView
    private lateinit var imageDial: ImageView
    private lateinit var compass: Compass

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeUtils.setTheme(this)
        setContentView(R.layout.compass)

        prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)

        //mencegah layar mati
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        qiblatIndicator = findViewById(R.id.qibla_indicator)
        imageDial = findViewById(R.id.dial)

        val textLokasi = findViewById<TextView>(R.id.lokasi)
        val textDerajat = findViewById<TextView>(R.id.derajat)
        val textJarak = findViewById<TextView>(R.id.jarak)

        // Qibla bearing in degrees, which is 0 when the key has never been saved.
        val derajat = prefs.getFloat("kiblat_derajat", 0f)
        // Whole degrees, e.g. 295.47 is shown as "295" and 95.3 as "95".
        val derajatBulat = derajat.toInt()

        textLokasi.text = prefs.getString("alamatv2", "ID")
        textDerajat.text = "$derajatBulat" + "\u00b0"
        textJarak.text = prefs.getString("jarak", "unknown")
        // The arrow stays hidden until adjustArrowQiblat sees a bearing above 0.
        qiblatIndicator.visibility = View.GONE

        setupCompass()

    }

    override fun onStart() {
        super.onStart()
        compass.start(this)
    }

    override fun onResume() {
        super.onResume()
        compass.start(this)
    }

    override fun onPause() {
        super.onPause()
        compass.stop()
    }

    override fun onStop() {
        super.onStop()
        compass.stop()
    }

    private fun setupCompass() {
        compass = Compass(this)
        val cl = object : Compass.CompassListener {
            override fun onNewAzimuth(azimuth: Float) {
                adjustGambarDial(azimuth)
                adjustArrowQiblat(azimuth)
            }
        }
        compass.setListener(cl)
    }

    private fun adjustGambarDial(azimuth: Float) {
        // Rotates by the negated azimuth about the view's centre, so the dial's north stays on
        // true north as the device turns; for example, moving from 30 to 45 animates from -30 to
        // -45 degrees.
        val an = RotateAnimation(
            -currentAzimuth,
            -azimuth,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )

        an.duration = 500
        an.repeatCount = 0
        // Keeps the final rotation after the 500 ms run; without it the dial would snap back to 0.
        an.fillAfter = true

        imageDial.startAnimation(an)
    }

    private fun adjustArrowQiblat(azimuth: Float) {
        val kiblat = prefs.getFloat("kiblat_derajat", 0f)
        // Offsets the dial's angle by the bearing: with azimuth 90 and bearing 295, the arrow ends
        // at 205 degrees.
        val an = RotateAnimation(
            -currentAzimuth + kiblat,
            -azimuth + kiblat,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        // Saved after both turns, so the dial's and the arrow's next animations start where these end.
        currentAzimuth = azimuth

        an.duration = 500
        an.repeatCount = 0
        an.fillAfter = true

        qiblatIndicator.startAnimation(an)

        // A bearing of exactly 0, which is the unset default, keeps the arrow hidden.
        if (kiblat > 0f)
            qiblatIndicator.visibility = View.VISIBLE
        else
            qiblatIndicator.visibility = View.GONE
    }

    /**
     * Looks up a drawable by resource name in the given context's package and returns null when no
     * such resource exists (id 0) or the lookup throws.
     */
    fun getDrawable(context: Context, resourceName: String): Drawable? {
        try {
            val resourceId = context.resources.getIdentifier(resourceName, "drawable", context.packageName)
            return if (resourceId != 0) {
                ContextCompat.getDrawable(context, resourceId)
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
