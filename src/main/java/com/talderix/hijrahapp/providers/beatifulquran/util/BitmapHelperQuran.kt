/*
 * Renders an aya to a shareable bitmap offscreen. It inflates a template into an unattached
 * LinearLayout and fills the Arabic, meaning and label views. It then measures the layout at the
 * screen width, lays it out and draws it onto a Canvas. Permission requests and saving to storage
 * are passed straight to the Hisnul Muslim helper.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.net.Uri
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna.QuranArabicUtils
import com.talderix.hijrahapp.providers.hisnulmuslim.util.BitmapHelperHisnulmuslim

/**
 * Makes the picture of an aya that is shared: Arabic text, Indonesian meaning and "QS. sura Ayat n".
 * Storage permission and saving are the same as for the Hisnul Muslim pictures.
 */
object BitmapHelperQuran {
    @JvmStatic
    fun requestPermissionWritePublicStorage(context: Context, runnable: Runnable) =
        BitmapHelperHisnulmuslim.requestPermissionWritePublicStorage(context, runnable)

    @JvmStatic
    fun saveBitmap(source: Bitmap, context: Context): Uri? = BitmapHelperHisnulmuslim.saveBitmap(source, context)

    /**
     * isUstmani tells the script of ayat.ayatArabic (Uthmani or Indopak), which picks its cleaning
     * and, with "fontquran", its font.
     */
    @JvmStatic
    fun loadBitmapFromView(ayat: AyatQuran, context: Context, prefs: SharedPreferences, isUstmani: Boolean): Bitmap {
        val layout = LinearLayout(context)
        // attachToRoot is true, so the template's views become children of layout and findViewById
        // can reach them.
        LayoutInflater.from(context).inflate(R.layout.dummy_layout_quran, layout, true)
        val app = context.applicationContext as App
        val arabic = layout.findViewById<TextView>(R.id.dummy_ayat_arab)
        arabic.text = QuranArabicUtils.fixArabic(ayat.ayatArabic, isUstmani)
        // "fontquran" is stored as text. A missing or non-numeric value falls back to 3, which
        // picks the face for the aya's own script, and a null face gives Typeface.DEFAULT.
        arabic.typeface = when (prefs.getString("fontquran", "3")?.toIntOrNull() ?: 3) {
            0 -> app.faceIndopak
            2 -> app.faceIndopak2
            else -> if (isUstmani) app.faceUthmani else app.faceIndopak
        } ?: Typeface.DEFAULT
        layout.findViewById<TextView>(R.id.dummy_ayat_indo).text = ayat.ayatIndonesian
        layout.findViewById<TextView>(R.id.dummy_surat_ayat).text = "QS. " + ayat.surahName

        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
        // The width is exact and never below 720 px, so a 480 px screen still renders 720 px wide;
        // the height is left to the content.
        layout.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels.coerceAtLeast(720), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // layout() must follow measure(), because only then do width and height hold the measured
        // size that createBitmap needs.
        layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
        val bitmap = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)
        layout.draw(Canvas(bitmap))
        return bitmap
    }
}
