/*
 * Turns one prayer's title, Arabic text, translation and source into a shareable JPEG. A caller
 * first goes through requestPermissionWritePublicStorage, then calls loadBitmapFromView, which
 * inflates an offscreen layout through generateView, measures it and draws it to a bitmap.
 * saveBitmap then writes that bitmap into the app's external Pictures folder and returns a
 * FileProvider content URI, or null when the write fails. The share preferences decide which text
 * blocks appear, and the font preference decides the Arabic typeface.
 */
package com.talderix.hijrahapp.providers.hisnulmuslim.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

object BitmapHelperHisnulmuslim {
    /**
     * Request code for the permission dialog; the result arrives in the Activity's
     * onRequestPermissionsResult.
     */
    private const val MY_REQUEST_PERMISSION = 999
    /**
     * Asks for the permission only on API 28 or lower when it is not yet granted, and in that case
     * returns without running the runnable, so the caller has to retry after the grant. Otherwise
     * the runnable is posted to the current thread's looper and runs after the current message,
     * not inline.
     */
    fun requestPermissionWritePublicStorage(context: Context, runnable: Runnable) {
        val askPermission = (ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
        if (askPermission) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                MY_REQUEST_PERMISSION
            )
            return
        }
        Handler().post(runnable)
    }

    fun loadBitmapFromView(
        judulText: String,
        doaText: String,
        terjemahanText: String,
        sumberText: String,
        context: Context,
        prefs: SharedPreferences
    ): Bitmap {
        val view = generateView(judulText, doaText, terjemahanText, sumberText, context,prefs)
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        // The width is at least 720 px; a 480 px wide screen still renders at 720.
        val width = (outMetrics.widthPixels).coerceAtLeast(720)
        view.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // An exact width with an unspecified height lets the view grow to fit all of its text;
        // layout() is then needed so that width and height are non-zero before createBitmap, which
        // throws on zero.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    private fun generateView(
        judulText: String,
        doaText: String,
        terjemahanText: String,
        sumberText: String,
        context: Context,
        prefs: SharedPreferences
    ): View {

        val inflaterService =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val tempLayout = LinearLayout(context)
        // Config.MODEMALAM chooses between two layouts that share the same view IDs.
        if (Config.MODEMALAM) {
            inflaterService.inflate(R.layout.dummy_layout_hm2, tempLayout, true)
        } else {
            inflaterService.inflate(R.layout.dummy_layout_hm, tempLayout, true)
        }
        val judul = tempLayout.findViewById<TextView>(R.id.judul)
        val doa = tempLayout.findViewById<TextView>(R.id.dummy_ayat_arab)
        val terjemahan = tempLayout.findViewById<TextView>(R.id.dummy_ayat_indo)
        val sumber = tempLayout.findViewById<TextView>(R.id.dummy_surat_ayat)

        // The keys prasharehm0, prasharehm1 and prasharehm2 hide the title, translation and
        // source, and each defaults to shown; the Arabic text is always shown.
        judul.visibility = if (prefs.getBoolean("prasharehm0", true)) View.VISIBLE else View.GONE
        if (judul.visibility == View.VISIBLE) judul.text = judulText
        doa.text = doaText
        terjemahan.visibility =
            if (prefs.getBoolean("prasharehm1", true)) View.VISIBLE else View.GONE
        if (terjemahan.visibility == View.VISIBLE) terjemahan.text = terjemahanText
        sumber.visibility = if (prefs.getBoolean("prasharehm2", true)) View.VISIBLE else View.GONE
        if (sumber.visibility == View.VISIBLE) sumber.text = sumberText

        val app = context.applicationContext as App
        val isUstmani = prefs.getBoolean("isustmani", false)

        val fontquran = prefs.getString("fontquran", "3")
        // "0" selects faceIndopak and "2" selects faceIndopak2; any other value, including the
        // default "3", selects Uthmani when isustmani is set and Indopak otherwise. A missing
        // typeface falls back to DEFAULT, and a non-numeric value makes toInt() throw.
        val typeface = when ((fontquran ?: "3").toInt()) {
            0 -> app.faceIndopak ?: Typeface.DEFAULT
            2 -> app.faceIndopak2 ?: Typeface.DEFAULT

            else -> if (isUstmani) {
                app.faceUthmani ?: Typeface.DEFAULT
            } else {
                app.faceIndopak ?: Typeface.DEFAULT
            }
        }

        doa.typeface = typeface


        return tempLayout
    }

    fun saveBitmap(source: Bitmap, context: Context): Uri? {
        // The millisecond timestamp gives each save its own name, in the form HA_<millis>.jpg.
        val filename = "HA_" + System.currentTimeMillis() + ".jpg"
        try {
            val f = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename)
            val fo: OutputStream = FileOutputStream(f)
            // Quality 80; JPEG keeps no alpha channel.
            source.compress(Bitmap.CompressFormat.JPEG, 80, fo)
            fo.close()
            // The authority must match a FileProvider declared in the manifest whose paths include
            // this directory.
            return FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                f
            )
        } catch (e: IOException) {
            // Returns null on an I/O failure, so callers must handle the absence of a URI.
            return null
        }
    }
}
