/*
 * Unpacks gzip-compressed assets into the app's external files directory and records a version per
 * file in private preferences, so a file is rewritten only when its stored version differs from
 * the table or the file is missing. extractAll starts a main-thread coroutine that shows or reuses
 * a progress dialog. performExtraction then walks the version table and runs extractGzipFromAsset
 * on the IO dispatcher for each stale entry. The App instance loads its data only if every
 * extraction succeeded. isExtractionRequired applies the same staleness test without writing
 * anything.
 */
package com.talderix.hijrahapp.util

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.talderix.hijrahapp.App
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Extractor {

    /**
     * Preferences file holding one version_<name> integer per extracted file; extractAll,
     * performExtraction and isExtractionRequired all read this same file.
     */
    private const val DATABASE_PREFERENCES_NAME = "db_prefs"

    /**
     * Nama file data beserta versinya; ekstraksi diulang bila versi tersimpan berbeda.
     */
    private val fileVersions: Map<String, Int> = mapOf(
        "fus" to 2,
        "kamus" to 2,
        "qarti" to 3,
        "qindopack" to 2,
        "quranustmani" to 2,
        "quranword" to 2,
        "dzikir" to 2,
        "hisnulmuslim" to 2
    )

    /**
     * extractGzipFromAsset calls this after each written chunk with the running byte count, and
     * always passes -1 as total because the uncompressed size is not known in advance.
     */
    interface ProgressListener {
        fun onProgress(progress: Long, total: Long, fileName: String)
    }

    @JvmStatic
    fun extractAll(
        context: Context,
        fragmentManager: FragmentManager,
        onFinished: (success: Boolean, errorMessages: List<String>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // Marker versi tiap file disimpan di prefs
            val preferences = context.getSharedPreferences(DATABASE_PREFERENCES_NAME, Context.MODE_PRIVATE)

            val progressDialog = showProgressDialog(fragmentManager)

            val externalFilesDir = context.getExternalFilesDir(null)
            if (externalFilesDir == null) {
                // The add was committed with state loss allowed and may not have run yet; the
                // dismiss queues its removal after it.
                progressDialog?.dismissAllowingStateLoss()
                onFinished(false, listOf("Gagal mendapatkan direktori eksternal."))
                return@launch
            }

            val (extractionSuccess, failedExtractions) =
                performExtraction(context, externalFilesDir, preferences, progressDialog)

            val dbLoader = context.applicationContext as App
            // Data loading is skipped when any file failed and then counts as a failure, so both
            // messages are reported; if only "kamus" failed, errorMessages holds the extraction
            // message naming kamus and the load message.
            val dbLoadSuccess = if (extractionSuccess) dbLoader.loadAllData() else false

            if (extractionSuccess && dbLoadSuccess) {
                Log.d("Extractor", "✅ Semua file berhasil diekstrak & dimuat.")
                onFinished(true, emptyList())
            } else {
                val errorMessages = mutableListOf<String>()
                if (!extractionSuccess) {
                    errorMessages.add("Gagal mengekstrak file: ${failedExtractions.joinToString(", ")}")
                }
                if (!dbLoadSuccess) {
                    errorMessages.add("Gagal memuat data setelah ekstraksi.")
                }
                Log.e("Extractor", "❌ ${errorMessages.joinToString(", ")}")
                onFinished(false, errorMessages)
            }
            // The dialog is dismissed after onFinished has run, and only if the fragment is
            // attached.
            if (progressDialog?.isAdded == true) progressDialog.dismissAllowingStateLoss()
        }
    }

    // ===== Ekstraksi gzip =====
    private suspend fun extractGzipFromAsset(
        context: Context,
        assetName: String,
        destFile: File,
        listener: ProgressListener?
    ): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val debugMessage = "🔍 Coba ekstrak: $assetName ke ${destFile.absolutePath}"
            Log.d("Extractor", debugMessage)
            // Only the top level of assets/ is listed, so the asset must be a root entry named
            // exactly like "qarti.jpg".
            val assetList = context.assets.list("")!!
            if (!assetList.contains(assetName)) {
                val errorMsg = "Asset tidak ditemukan di assets/: $assetName"
                Log.e("Extractor", "❌ $errorMsg")
                // Toasts must be shown from the main thread, so the IO coroutine switches briefly
                // before returning false.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Asset $assetName tidak ditemukan.", Toast.LENGTH_SHORT).show()
                }
                false
            } else {
                GZIPInputStream(context.assets.open(assetName)).use { gis ->
                    FileOutputStream(destFile).use { fos ->
                        val buffer = ByteArray(128 * 1024)
                        var bytesRead: Int
                        var totalExtracted = 0L
                        // Each read returns up to 128 KiB. The chunk is written, added to the
                        // total and reported, so the dialog text is refreshed once per chunk.
                        while (gis.read(buffer).also { bytesRead = it } != -1) {
                            fos.write(buffer, 0, bytesRead)
                            totalExtracted += bytesRead
                            listener?.onProgress(totalExtracted, -1, assetName)
                        }
                    }
                }
                true
            }
        } catch (e: Exception) {
            Log.e("Extractor", "❌ Gagal ekstraksi $assetName", e)
            // The partial output is removed, so its existence cannot later pass the staleness
            // check as a finished file.
            destFile.delete()
            false
        }
    }

    // ===== UI Progress Dialog =====
    class ProgressDialogFragment : DialogFragment() {
        /**
         * Assigned in onCreateDialog; until then it is null and setProgressSafe has no visible
         * effect.
         */
        private var textView: TextView? = null

        fun setProgressSafe(message: String) {
            // Callers run on the IO dispatcher, so the update is posted to the UI thread; if the
            // fragment has no activity, the message is dropped.
            activity?.runOnUiThread {
                textView?.text = message
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val layout = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(40, 40, 40, 40)
            }
            val progressBar = ProgressBar(requireContext())
            textView = TextView(requireContext()).apply {
                text = ""
            }
            layout.addView(textView)
            layout.addView(progressBar)

            return AlertDialog.Builder(requireContext())
                .setTitle("Extracting Files")
                .setView(layout)
                .setCancelable(false)
                .create()
        }
    }

    private fun showProgressDialog(fragmentManager: FragmentManager): ProgressDialogFragment? {
        return fragmentManager.findFragmentByTag("progress_dialog") as? ProgressDialogFragment
            ?: ProgressDialogFragment().also { newFragment ->
                fragmentManager.beginTransaction().add(newFragment, "progress_dialog").commitAllowingStateLoss()
            }
    }

    // ===== Proses Ekstraksi =====
    private suspend fun performExtraction(
        context: Context,
        externalFilesDir: File,
        preferences: SharedPreferences,
        progressDialog: ProgressDialogFragment?
    ): Pair<Boolean, List<String>> {
        val failedExtractions = mutableListOf<String>()

        val progressListener = object : ProgressListener {
            override fun onProgress(progress: Long, total: Long, fileName: String) {
                // The listener receives the asset name, so the suffix is stripped to match the
                // base-name text, e.g. "dzikir.jpg" gives "Extracting dzikir...".
                progressDialog?.setProgressSafe("Extracting ${fileName.replace(".jpg", "")}...")
            }
        }

        fileVersions.forEach { (baseName, version) ->
            val assetName = "$baseName.jpg" // aset gzip disimpan dengan ekstensi .jpg
            val destFile = File(externalFilesDir, baseName)
            val prefsKey = "version_$baseName"

            // A missing key reads as -1, which matches no table version, so a first run extracts
            // every file; a deleted output also forces extraction even when versions match.
            val needsExtraction = preferences.getInt(prefsKey, -1) != version || !destFile.exists()
            if (needsExtraction) {
                Log.w("Extractor", "⚠️ Ekstraksi diperlukan untuk: ${destFile.absolutePath}")
                destFile.delete() // bersihkan sisa ekstraksi sebelumnya
                progressDialog?.setProgressSafe("Extracting ${baseName}...")

                val result = extractGzipFromAsset(context, assetName, destFile, progressListener)
                // The version is stored only after a successful write, so a failed file keeps its
                // old marker and is retried on the next call.
                if (result) {
                    val editor = preferences.edit()
                    editor.putInt(prefsKey, version)
                    editor.apply()
                } else {
                    failedExtractions.add(baseName)
                }
            }
        }

        // Iteration continues past failures, so the list names every failed file in table order.
        return Pair(failedExtractions.isEmpty(), failedExtractions)
    }

    fun isExtractionRequired(context: Context): Boolean {
        val preferences = context.getSharedPreferences(DATABASE_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Without external storage this reports that extraction is needed; extractAll then fails
        // with its directory error.
        val externalFilesDir = context.getExternalFilesDir(null) ?: return true

        // Uses the same test as performExtraction and stops at the first stale entry, but deletes
        // or writes nothing.
        return fileVersions.any { (baseName, version) ->
            val destFile = File(externalFilesDir, baseName)
            val prefsKey = "version_$baseName"
            val versionMismatch = preferences.getInt(prefsKey, -1) != version
            val fileMissing = !destFile.exists()

            versionMismatch || fileMissing
        }
    }
}
