/*
 * Runs a configured action from a parameter array: params[1] selects the action and params[0] is
 * its target, such as a package name, address or class name. Each action helper returns whether it
 * started something, and performIntent shows one failure toast for false. The share action copies
 * a message to the clipboard, then loads a remote image with Picasso. When the image arrives it is
 * saved as a JPEG, exposed through a FileProvider URI and sent with a second message through a
 * chooser.
 */
package com.talderix.hijrahapp.providers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.fav.ui.FavFragment
import com.talderix.hijrahapp.util.Log
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.IOException

object CustomIntent : Fragment() {
    // Open app
    const val OPEN_APP = "app"
    const val FAV = "fav"

    // Open url in external apps browser
    const val OPEN_URL = "url"

    // Open some app activity
    const val OPEN_ACTIVITY = "activity"

    // Open fragment with toolbar-root layout
    const val OPEN_FRAGMENT = "fragment"
    const val HADITS = "hadits"

    // share
    const val SHARE = "shareha"

    /** Picasso holds a Target only weakly, so the share target is kept here until it is replaced. */
    private var shareTarget: Target? = null
    /**
     * params needs at least two elements; a shorter array throws before any branch runs. For
     * example, params = [class name, "fragment"] opens that fragment class through HolderActivity.
     */
    @JvmStatic
    fun performIntent(context: Activity, params: Array<String>) {
        // Stays false for an action string that matches no branch, so unknown actions also end in
        // the failure toast.
        var success = false
        when (params[1]) {
            OPEN_APP -> success = openApp(context, params[0])
            OPEN_URL -> success = openUrl(context, params[0])
            OPEN_ACTIVITY -> success = openActivity(context, params[0])
            OPEN_FRAGMENT -> success = openFragment(context, params[0])
            HADITS -> success = openHadits(context, params[0])
            FAV -> success = openFav(context)
            // share reports success as soon as the image load is queued; a later load failure
            // shows its own toast.
            SHARE -> success = share(context)
        }
        if (!success) {
            Toast.makeText(context, context.getString(R.string.intent_failed), Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Opens app based on its package
     */
    private fun openApp(context: Activity, packageName: String): Boolean {
        // Null when the package is not installed or has no launchable activity, which counts as
        // failure.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            context.startActivity(launchIntent)
            return true
        }
        return false
    }

    /**
     * Open external url
     */
    private fun openUrl(context: Activity, url: String): Boolean {
        try {
            // Uri.parse accepts any string; only a missing handler app is caught, as
            // ActivityNotFoundException.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        } catch (e: ActivityNotFoundException) {
            Log.printStackTrace(e)
        }
        return false
    }

    /**
     * Opens activity based on ClassName
     */
    private fun openActivity(context: Activity, classname: String): Boolean {
        try {
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(classname) as Class<Activity>
            val intent = Intent(context, activityClass)
            context.startActivity(intent)
            return true
        } catch (e: ClassNotFoundException) {
            Log.printStackTrace(e)
        }
        return false
    }

    /**
     * Opens fragment with toolbar layout
     */
    private fun openFragment(context: Activity, classname: String): Boolean {
        try {
            @Suppress("UNCHECKED_CAST")
            val fragmentClass = Class.forName(classname) as Class<Fragment>
            HolderActivity.startActivity(context, fragmentClass)
            return true
        } catch (e: ClassNotFoundException) {
            Log.printStackTrace(e)
        }
        return false
    }

    private fun openHadits(context: Activity, url: String): Boolean {
        try {
            // Opens the address in the web view screen through HolderActivity; only
            // ActivityNotFoundException is turned into a failure result.
            HolderActivity.startWebViewActivity(context, url, false, false, null)
            return true
        } catch (e: ActivityNotFoundException) {
            Log.printStackTrace(e)
        }
        return false
    }

    private fun openFav(context: Activity): Boolean {
        // Needs no parameter and always reports success.
        HolderActivity.startActivity(context, FavFragment::class.java)
        return true
    }

    private fun share(context: Activity): Boolean {
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(
            "konten",
            "Bismillah\n\nIkhwah fillah,\nYuk install aplikasi HijrahApp di smartphone-mu 👍\n\nFiturnya lengkap ada Alquran, Murottal, artikel islami, kalender hijriah, video kajian, streaming TV/Radio Dakwah, serta masih banyak lagi..!\n\nselamanya *GRATIS* dan *TANPA* iklan\n\ntemukan di playstore/appstore: HijrahApp\n\nSemoga bermanfaat\n\nSyukron wa barakallahu fiikum"
        )
        // The clipboard text and the shared text are separate literals, so a wording change must
        // be made in both.
        clipboard.setPrimaryClip(clip)
        val pesanwa =
            "Bismillah\n\nIkhwah fillah,\nYuk install aplikasi HijrahApp di smartphone-mu 👍\n\nklik: http://share-link.example/app\n\nFiturnya lengkap ada Alquran, Murottal, artikel islami, kalender hijriah, video kajian, streaming TV/Radio Dakwah, serta masih banyak lagi..!\n\nselamanya *GRATIS* dan *TANPA* iklan!\n\nklik: http://share-link.example/app\natau cari playstore/appstore: HijrahApp\n\nSemoga bermanfaat\n\nSyukron wa barakallahu fiikum"

        // The load is asynchronous, so share returns before any of these callbacks run; Picasso
        // calls them on the main thread.
        Picasso.get()
            .load(Config.SHARED_LINK)
            .into(object : Target {
                override fun onBitmapLoaded(
                    bitmap: Bitmap,
                    from: Picasso.LoadedFrom
                ) {

                    // Get access to the URI for the bitmap
                    val bmpUri: Uri? = getLocalBitmapUri(context, bitmap)
                    // Construct a ShareIntent with link to image
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.type = "image/jpeg"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, pesanwa)
                    // bmpUri is null when saving the image failed, so the share then carries the
                    // text with a null stream extra.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
                    // Lets the receiving app read the FileProvider content URI, which it could not
                    // open otherwise.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Launch sharing dialog for image
                    context.startActivity(
                        Intent.createChooser(
                            shareIntent,
                            context.getString(R.string.share_header)
                        )
                    )
                }

                override fun onBitmapFailed(
                    e: java.lang.Exception?,
                    errorDrawable: Drawable?
                ) {
                    // Nothing is shared on this path, although the clipboard already holds the
                    // text.
                    Toast.makeText(context, "Gagal membagikan artikel", Toast.LENGTH_SHORT)
                        .show()
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    // Shown while the image is being fetched, before either result callback.
                    Toast.makeText(context, "Menyiapkan data..", Toast.LENGTH_SHORT).show()
                }
            }.also { shareTarget = it })

        return true
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into the app's external pictures directory and
     * returns a content URI for it, or null if writing throws IOException. The millisecond
     * timestamp gives each share its own file name, and files are not removed here.
     */
    fun getLocalBitmapUri(context: Context, bmp: Bitmap): Uri? {
        var bmpUri: Uri? = null
        // Store image in the app's external pictures directory
        try {
            val file = File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "share_image_" + System.currentTimeMillis() + ".jpg"
            )
            file.outputStream().use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            // The authority, package name plus ".provider", must match the FileProvider declared
            // for the app with a path covering this directory, or getUriForFile throws.
            bmpUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                file
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bmpUri
    }
}
