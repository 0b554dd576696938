/*
 * Fetches a zip of audio for one dzikir through the system DownloadManager, unzips it and then
 * runs onDownloaded. download enqueues the request, shows a cancellable progress dialog and
 * registers receiver. receiver waits for the completion broadcast whose id matches downloadId,
 * unregisters itself, checks the status, extracts the zip and dismisses the dialog. downloadId and
 * pDialog hold only the latest request of this instance.
 */
package com.talderix.hijrahapp.providers.dzikir

import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.beatifulquran.util.Unzip
import java.io.File
import java.io.IOException

class AudioDownloader(
    private val context: Context,
    zikir: String,
    private val onDownloaded: () -> Unit
) {

    /**
     * The same normalized name builds the remote file name, the local zip name and the extraction
     * folder, so all three stay in step.
     */
    private val normalizedZikir = ZikirUtil.normalizeZikir(zikir)
    /**
     * Stays -1 until enqueue returns. Broadcasts for any other id are ignored.
     */
    private var downloadId: Long = -1
    private var pDialog: ProgressDialog? = null

    fun download() {
        val baseUrl = "https://downloads.example/dzikir/$normalizedZikir.zip"
        val destinationPath = "/data/HijrahApp/cache/"
        val destinationFile = "z$normalizedZikir.zip"

        val request = DownloadManager.Request(Uri.parse(baseUrl)).apply {
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalFilesDir(context, destinationPath, destinationFile)
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Cancelling only hides the dialog and shows a toast. The download keeps running and the
        // receiver still handles its completion.
        pDialog = ProgressDialog(context).apply {
            setMessage("Mendownload...")
            setCancelable(true)
            setOnCancelListener {
                Toast.makeText(
                    context,
                    "Download berjalan di background, cek notif",
                    Toast.LENGTH_SHORT
                ).show()
            }
            show()
        }

        // The id is stored before the receiver is registered, so onReceive can compare against it.
        downloadId = downloadManager.enqueue(request)
        registerReceiver()
    }

    /**
     * As a property initializer this object is created at construction, before download can run.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == downloadId) {
                // Unregistering first means a repeated broadcast for this id is not handled twice.
                context.unregisterReceiver(this)

                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(id)
                val cursor = downloadManager.query(query)

                // A null cursor falls through to the file check. An empty cursor closes the dialog and
                // ends handling, because the return inside use leaves onReceive; use still closes the
                // cursor.
                if (cursor != null && cursor.use {
                        if (!it.moveToFirst()) { pDialog?.dismiss(); return }
                        // Any status other than successful, such as failed or still pending, leads
                        // to the failure toast and return below.
                        it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL
                    }
                ) {
                    pDialog?.dismiss()
                    Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show()
                    return
                }

                // Both paths sit under getExternalFilesDir(null). AudioPlayerManager reads its
                // numbered .dat clips from the targetDir folder.
                val zipFile = File(context.getExternalFilesDir(null), "data/HijrahApp/cache/z$normalizedZikir.zip")
                val targetDir = File(context.getExternalFilesDir(null), "data/HijrahApp/z$normalizedZikir")

                if (zipFile.exists()) {
                    try {
                        val unzip = Unzip(zipFile.absolutePath, targetDir.absolutePath)
                        unzip.unzip()
                    } catch (e: IOException) {
                        Toast.makeText(context, "Gagal mengekstrak audio", Toast.LENGTH_LONG).show()
                        return
                    } finally {
                        pDialog?.dismiss()
                    }

                    Toast.makeText(context, "Download selesai, memutar audio", Toast.LENGTH_LONG).show()
                    // The success toast is already showing by now, so an IllegalStateException
                    // from the callback is only printed.
                    try {
                        onDownloaded() // panggil callback saat selesai download/extract
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
                } else {
                    Toast.makeText(context, "File audio belum tersedia, silakan coba lagi.", Toast.LENGTH_LONG).show()
                    pDialog?.dismiss()
                }
            }
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From Android 13, dynamically registered receivers must state whether they are exported.
        // RECEIVER_EXPORTED lets the system's completion broadcast reach this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}
