/*
 * Shows a list of Doa entries in a RecyclerView, formatting the Arabic text and choosing its
 * typeface and text sizes from shared preferences on each bind. Tapping a row either opens the
 * dzikir viewer, for four fixed meaning texts, or opens a bottom sheet to play, favourite, copy or
 * share that entry. Playback reads one local .dat file per entry. When that file is missing, the
 * whole audio archive is fetched with DownloadManager, and a one-shot receiver unpacks it and then
 * plays the requested entry. The media player and progress dialog live in the companion object, so
 * every adapter instance shares them.
 */
package com.talderix.hijrahapp.providers.hisnulmuslim

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.beatifulquran.util.BitmapHelperQuran
import com.talderix.hijrahapp.providers.beatifulquran.util.Unzip
import com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna.ArabicCleaner
import com.talderix.hijrahapp.providers.dzikir.DzikirViewerFragment
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import com.talderix.hijrahapp.providers.hisnulmuslim.util.BitmapHelperHisnulmuslim
import com.talderix.hijrahapp.util.Helper
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.io.File
import java.io.IOException

/**
 * Adapter for one list of duas; judul is the section title reused as the bottom-sheet title, the
 * favourite title and the heading of shared text and images.
 */
class ChildAdapter(
    private val doaList: List<Doa>,
    val context: Context,
    private val judul: String
) : RecyclerView.Adapter<ChildAdapter.ViewHolder>() {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val app: App = context.applicationContext as App

    companion object {
        /**
         * Companion-level, so at most one player is tracked across all adapter instances; play and
         * the download receiver call killMediaPlayer before creating a new one so the previous
         * player is released.
         */
        private var mediaPlayer: MediaPlayer? = null
        /**
         * Shared progress dialog, assigned when a download starts and dismissed by that download's
         * receiver.
         */
        var pDialog: ProgressDialog? = null

        /**
         * Stops the tracked player if it is playing and releases it. An IllegalStateException from
         * a player in a bad state is swallowed, and the reference is cleared in finally either
         * way.
         */
        fun killMediaPlayer() {
            try {
                if (mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.stop()
                }
                mediaPlayer?.release()
            } catch (_: IllegalStateException) {
            } finally {
                mediaPlayer = null
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.doa_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val doa = doaList[position]
        val ayatRaw = doa.ayat

        // Ambil preferensi font
        val preferenceFont = prefs.getString("fontquran", "3")?.toIntOrNull() ?: 3

        // Font 1 is normalized for the Hafs font and then passed to fixArabic with true. In the
        // fallback branch with isustmani on, the text is only normalized, without fixArabic.
        val ayatText = when (preferenceFont) {
            0 -> ArabicCleaner.fixArabic(ayatRaw, false) // INDOPAK
            1 -> ArabicCleaner.fixArabic(ArabicCleaner.normalizeForHafsFont(ayatRaw), true) // UTHMANI
            2 -> ArabicCleaner.fixArabic(ayatRaw, false)
            else -> if (prefs.getBoolean("isustmani", false)) {
                ArabicCleaner.normalizeForHafsFont(ayatRaw) // pake Uthmani
            } else {
                ArabicCleaner.fixArabic(ayatRaw, false) // pake Indopak
            }
        }

        holder.tvAyat.text = ayatText
        holder.tvTransliterasi.text = doa.transliterasi
        holder.tvArti.text = doa.arti
        holder.sumber.text = doa.sumber
        holder.audio.text = doa.audio

        // Visibility checks the raw doa.ayat, not the formatted ayatText.
        holder.tvAyat.visibility = if (doa.ayat.isNotEmpty()) TextView.VISIBLE else TextView.GONE

        // Transliteration needs both the hisnulmuslim0 setting and non-empty text. The meaning and
        // source below depend only on their settings, defaulting to shown.
        holder.tvTransliterasi.visibility =
            if (prefs.getBoolean("hisnulmuslim0", true) && doa.transliterasi.isNotEmpty()) TextView.VISIBLE else TextView.GONE

        holder.tvArti.visibility =
            if (prefs.getBoolean("hisnulmuslim1", true)) TextView.VISIBLE else TextView.GONE

        holder.sumber.visibility =
            if (prefs.getBoolean("hisnulmuslim2", true)) TextView.VISIBLE else TextView.GONE

        // Sizes are stored as strings and parsed as floats, so "22" becomes 22f. TextView.textSize
        // treats the value as sp.
        val sizeArabic = prefs.getString("sizearabicdzikir", "22")!!.toFloat()
        val sizeLatin = prefs.getString("sizelatindzikir", "16")!!.toFloat()
        holder.tvAyat.textSize = sizeArabic
        holder.tvArti.textSize = sizeLatin


       // Ambil preferensi user (0 = INDOPAK, 1 = UTHMANI, 2 = INDOPAK 2, lainnya = sesuai isustmani)
        val typeface = when (preferenceFont) {
            0 -> app.faceIndopak
            1 -> app.faceUthmani
            2 -> app.faceIndopak2
            else -> if (prefs.getBoolean("isustmani", false)) {
                app.faceUthmani
            } else {
                app.faceIndopak
            }
        }

        holder.tvAyat.typeface = typeface


        // The meaning text is read once at bind time and captured by the listener along with
        // position.
        val arti = holder.tvArti.text.toString()
        holder.itemView.setOnClickListener {
            // These four exact meaning strings turn a row into a link that opens
            // DzikirViewerFragment with the matching category argument. Any other text opens the
            // options sheet for this row.
            when (arti) {
                "Buka Dzikir Petang" -> HolderActivity.startActivity(context, DzikirViewerFragment::class.java, "zikir", arrayOf("petang"))
                "Buka Dzikir Pagi" -> HolderActivity.startActivity(context, DzikirViewerFragment::class.java, "zikir", arrayOf("pagi"))
                "Buka Dzikir Sebelum Tidur" -> HolderActivity.startActivity(context, DzikirViewerFragment::class.java, "zikir", arrayOf("tidur"))
                "Buka Dzikir Setelah Shalat" -> HolderActivity.startActivity(context, DzikirViewerFragment::class.java, "zikir", arrayOf("shalat"))
                else -> showOptionsDialog(position)
            }
        }
    }

    /**
     * Builds the bottom sheet for one entry. Each option runs its action and closes the sheet.
     * Play keeps the sheet open only when the entry has no audio name.
     */
    private fun showOptionsDialog(position: Int) {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_options, null)
        dialog.setContentView(view)

        view.findViewById<TextView>(R.id.actTitle).text = judul

        view.findViewById<LinearLayout>(R.id.option_play).setOnClickListener {
            val audio = doaList[position].audio
            if (audio.isEmpty()) {
                Toast.makeText(context, "Audio tidak tersedia", Toast.LENGTH_SHORT).show()
            } else {
                play(audio)
                dialog.dismiss()
            }
        }

        view.findViewById<LinearLayout>(R.id.option_save).setOnClickListener {
            fav(position)
            dialog.dismiss()
        }

        view.findViewById<LinearLayout>(R.id.option_copy).setOnClickListener {
            salin(position)
            dialog.dismiss()
        }

        view.findViewById<LinearLayout>(R.id.option_share).setOnClickListener {
            share(position)
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun play(audio: String) {
        // Each entry's audio is expected at <external files
        // dir>/data/HijrahApp/hisnul/<audio>.dat; for audio "12" that is .../hisnul/12.dat. That
        // folder is where the download receiver unpacks the archive.
        val fullPath = File(context.getExternalFilesDir(null), "data/HijrahApp/hisnul/$audio.dat")
        if (fullPath.exists()) {
            killMediaPlayer()
            try {
                // Errors from loading or preparing the file surface here as exceptions and are
                // only printed.
                playAudio(audio)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // With no local file, a confirmation is asked only while online. Confirming downloads
            // the whole archive rather than the single file.
            if (Helper.isOnline(context)) {
                AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setTitle("DOWNLOAD")
                    .setMessage("Audio Hisnul Muslim (24MB) akan didownload terlebih dahulu?")
                    .setPositiveButton(R.string.ok) { _, _ -> download("https://audio-host.example/hisnul/hisnul.zip", audio) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else {
                Toast.makeText(context, "Anda tidak terkoneksi internet", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Prepares synchronously from the local file and starts playback. setDataSource and prepare
     * are outside the try, so their exceptions propagate to the caller. The new player is stored
     * as the shared one even if start failed.
     */
    internal fun playAudio(audio: String) {
        val path = File(context.getExternalFilesDir(null), "data/HijrahApp/hisnul/$audio.dat").absolutePath
        val mp = MediaPlayer()
        mp.setDataSource(path)
        mp.prepare()
        try {
            mp.start()
        } catch (e: Exception) {
            Toast.makeText(context, "Server tidak terjangkau", Toast.LENGTH_SHORT).show()
        }
        mediaPlayer = mp
    }

    private fun download(url: String?, audio: String) {
        // A null URL shows the unavailable message and enqueues nothing.
        if (url == null) {
            Toast.makeText(context, context.getString(R.string.download_unavailable), Toast.LENGTH_LONG).show()
            return
        }

        // Cancelling the dialog only hides it; the DownloadManager request keeps running and its
        // notification still appears.
        pDialog = ProgressDialog(context).apply {
            setMessage("Mendownload...")
            setCancelable(true)
            setOnCancelListener {
                Toast.makeText(context, "download berjalan di background, cek notif", Toast.LENGTH_SHORT).show()
            }
            show()
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The archive lands in the app-specific external cache folder as hisnul.zip. The
            // receiver looks for it at that same path.
            setDestinationInExternalFilesDir(context, "data/HijrahApp/cache/", "hisnul.zip")
        }

        val downloadId = downloadManager.enqueue(request)

        // Receives every download-complete broadcast and acts only on the one whose id matches
        // this request.
        val onDownloadComplete = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // A broadcast without the id extra yields 0.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                if (id == downloadId) {
                    // Unregistering first means this receiver handles the matching completion once
                    // and is not kept registered afterwards.
                    ctx.unregisterReceiver(this)
                    val cursor: Cursor = downloadManager.query(DownloadManager.Query().setFilterById(id))
                    // An empty cursor skips both the success and the failure handling; the dialog
                    // is still dismissed below.
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            val zipFile = File(context.getExternalFilesDir(null), "data/HijrahApp/cache/hisnul.zip")
                            val destination = File(context.getExternalFilesDir(null), "data/HijrahApp/hisnul/").absolutePath
                            // If the zip is missing or extraction fails, a message is shown, but
                            // the code still goes on to try playback, and playAudio's exception is
                            // then only printed.
                            if (zipFile.exists()) {
                                try {
                                    Unzip(zipFile.absolutePath, destination).unzip()
                                } catch (e: IOException) {
                                    Toast.makeText(context, "Gagal mengekstrak hisnul.zip", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Toast.makeText(context, "File belum tersedia, silakan coba lagi.", Toast.LENGTH_SHORT).show()
                            }

                            pDialog?.dismiss()
                            Toast.makeText(context, "download selesai, memutar audio", Toast.LENGTH_LONG).show()
                            killMediaPlayer()
                            try {
                                playAudio(audio)
                            } catch (e: Exception) { e.printStackTrace() }
                        } else {
                            Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_LONG).show()
                        }
                    }
                    cursor.close()
                    // Runs for every matching completion, so the progress dialog is dismissed on
                    // failure as well as on success.
                    pDialog?.dismiss()
                }
            }
        }

        // From API 33 the registration call takes an export flag. Exported lets the system
        // download service's broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
    }

    private fun fav(position: Int) {
        val favDbAdapter = FavDbAdapter(context).apply { open() }
        // Ayat, transliteration, meaning and audio name are joined with blank lines into one entry
        // stored under the "hisnulmuslim" category, in the order FavFragment reads them back.
        favDbAdapter.addFavorite(judul, doaList[position].ayat + "\n\n" + doaList[position].transliterasi + "\n\n" + doaList[position].arti + "\n\n" + doaList[position].audio, "hisnulmuslim")
        Toast.makeText(context, "Ditambahkan ke Favorit", Toast.LENGTH_SHORT).show()
    }

    private fun salin(position: Int) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard gets only the Arabic text and the meaning, separated by one newline;
        // transliteration and source are left out.
        val clip = ClipData.newPlainText("salin", doaList[position].ayat + "\n" + doaList[position].arti)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Text berhasil disalin", Toast.LENGTH_SHORT).show()
    }

    /**
     * Asks which parts (title, meaning, source) go on the shared image. The ticks start from
     * prasharehm0 to prasharehm2, defaulting to checked, and are edited in the local array.
     */
    private fun praShare(position: Int) {
        val items = arrayOf<CharSequence>("Judul Doa", "Arti", "Sumber")
        val checked = BooleanArray(items.size) { i -> prefs.getBoolean("prasharehm$i", true) }
        AlertDialog.Builder(context)
            .setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton("Bagikan") { _, _ ->
                checked.forEachIndexed { idx, value -> prefs.edit().putBoolean("prasharehm$idx", value).apply() }
                val bitmap = BitmapHelperHisnulmuslim.loadBitmapFromView(judul, doaList[position].ayat, doaList[position].arti, doaList[position].sumber, context, prefs)
                // The saved image's URI is sent as a JPEG stream with temporary read permission
                // for the receiving app.
                val uri = BitmapHelperQuran.saveBitmap(bitmap, context)
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(share, "bagi menggunakan"))
            }
            .create().show()
    }

    private fun share(position: Int) {
        // Choice 0 shares plain text as title, blank line, ayat and meaning; choice 1 goes through
        // praShare to build an image.
        AlertDialog.Builder(context).setItems(arrayOf("Bagikan sebagai Text", "Bagikan sebagai Gambar")) { _, choice ->
            when (choice) {
                0 -> {
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Bagikan ke:")
                        putExtra(Intent.EXTRA_TEXT, "$judul:\n\n${doaList[position].ayat}\n${doaList[position].arti}")
                    }
                    context.startActivity(Intent.createChooser(share, "Bagikan"))
                }
                1 -> praShare(position)
            }
        }.show()
    }

    override fun getItemCount(): Int = doaList.size

    /**
     * Looks up the five row views once per holder; the audio view shows the entry's audio name.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAyat: TextView = itemView.findViewById(R.id.tvAyat)
        val tvTransliterasi: TextView = itemView.findViewById(R.id.tvTransliterasi)
        val tvArti: TextView = itemView.findViewById(R.id.tvArti)
        val sumber: TextView = itemView.findViewById(R.id.sumber)
        val audio: TextView = itemView.findViewById(R.id.audio)
    }
}
