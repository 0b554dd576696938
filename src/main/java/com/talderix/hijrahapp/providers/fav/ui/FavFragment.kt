/*
 * Lists the titles of saved favorites from FavDbAdapter and opens each one in the screen that
 * matches the provider stored with it. onViewCreated opens the adapter, fills the list, registers
 * the long-press menu and adds an options menu bound to the view lifecycle. The list order comes
 * from the "order_desc" shared preference. A click or a delete moves a getFavorites() cursor to
 * the row's id. Clearing, deleting, toggling the sort and returning from a started activity all
 * reload the list through fillData. The mediaPlayer field holds audio started for hisnulmuslim
 * items and is released before each open, on resume and when the view is destroyed.
 */
package com.talderix.hijrahapp.providers.fav.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.ListFragment
import androidx.lifecycle.Lifecycle
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import com.talderix.hijrahapp.providers.rss.ui.RssDetailActivity
import com.talderix.hijrahapp.providers.videos.player.YoutubeFullScreen
import com.talderix.hijrahapp.providers.videos.ui.VideoDetailActivity
import com.talderix.hijrahapp.providers.wordpress.ui.WordpressDetailActivity
import com.talderix.hijrahapp.util.Helper
import com.talderix.hijrahapp.util.ThemeUtils
import java.io.File

class FavFragment : ListFragment() {
    /**
     * Set only when a hisnulmuslim item with an existing audio file is opened; null whenever
     * nothing is held, because releaseAudio resets it after stopping.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Assigned in onViewCreated, so every method that queries favorites must run after that point
     * or it throws UninitializedPropertyAccessException.
     */
    private lateinit var mDbHelper: FavDbAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_fav, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mDbHelper = FavDbAdapter(requireActivity())
        // The adapter is opened before fillData, because fillData queries it straight away.
        mDbHelper.open()
        fillData()
        // Makes a long press on a row call onCreateContextMenu, which offers the delete item.
        registerForContextMenu(listView)
        ViewCompat.setNestedScrollingEnabled(listView, true)
        setupMenu()
    }

    private fun setupMenu() {
        // Bound to viewLifecycleOwner at RESUMED, so the clear and sort items appear only while
        // this view is resumed and go away with it.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.favorite_menu, menu)
                // Tint every item's icon to match the current theme
                ThemeUtils.tintAllIcons(menu, requireActivity())
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    R.id.clear -> {
                        AlertDialog.Builder(requireActivity())
                            .setMessage(getString(R.string.item_del_text))
                            .setPositiveButton(getString(R.string.item_del_confirmation)) { _, _ ->
                                mDbHelper.emptyDatabase()
                                // Reloads after emptying so the list shows no rows instead of
                                // stale titles.
                                fillData()
                            }
                            .setCancelable(true)
                            .show()
                        true
                    }
                    R.id.sort_toggle -> {
                        // toggle order between descending and ascending
                        val prefs = requireContext().getSharedPreferences("fav_prefs", Context.MODE_PRIVATE)
                        // The default is true, so the first toggle on a fresh install switches to
                        // ascending.
                        val current = prefs.getBoolean("order_desc", true)
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so fillData on the next line already reads the flipped value.
                        prefs.edit().putBoolean("order_desc", !current).apply()
                        fillData()
                        true
                    }
                    else -> false
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun fillData() {
        val prefs = requireContext().getSharedPreferences("fav_prefs", Context.MODE_PRIVATE)
        val descOrder = prefs.getBoolean("order_desc", true)
        val names = mutableListOf<String>()
        // use closes the cursor even if a read throws; getColumnIndexOrThrow throws
        // IllegalArgumentException when there is no "title" column.
        mDbHelper.getFavorites(descOrder).use { cursor ->
            while (cursor.moveToNext()) {
                val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
                names.add(title)
            }
        }
        // An ArrayAdapter over an array reports each item's id as its position, so the third row
        // has id 2, and both click and delete rely on this.
        listAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.fragment_fav_row,
            R.id.text1,
            names.toTypedArray()
        )
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.add(0, DELETE_ID, 0, R.string.delete)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            DELETE_ID -> {
                // ListView long presses supply AdapterContextMenuInfo, whose id is the row
                // position for this adapter.
                val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
                mDbHelper.getFavorites().use { cursor ->
                    // Position ID
                    cursor.moveToPosition(info.id.toInt())
                    val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
                    // The row is deleted by its title, read from the cursor row at that position.
                    mDbHelper.deleteFav(title)
                }
                // Rebuilds the adapter so the deleted title disappears from the list.
                fillData()
                return true
            }
        }
        return super.onContextItemSelected(item)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The id passed here equals the clicked position, because of how ArrayAdapter reports ids.
        openActivity(id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Reloads after any returning activity, whatever the request or result code.
        fillData()
    }

    private fun openActivity(position: Long) {
        // stop any previous audio when opening a new item
        releaseAudio()
        mDbHelper.open()
        mDbHelper.getFavorites().use { cursor ->
            cursor.moveToPosition(position.toInt())
            val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
            val postBlob = cursor.getBlob(cursor.getColumnIndexOrThrow("obj"))
            // The stored "obj" blob is turned back into an object whose kind depends on the
            // provider, such as a post, a video id or text.
            val favData = FavDbAdapter.readSerializedObject(postBlob)
            // A null provider returns from openActivity itself, since use is inline; the cursor is
            // still closed.
            val provider = cursor.getString(cursor.getColumnIndexOrThrow("provider")) ?: return
            // A provider not listed below opens nothing.
            when (provider) {
                "beranda", "kajian", "wordpress" -> {
                    val postintent = Intent(requireActivity(), WordpressDetailActivity::class.java)
                    postintent.putExtra("postitem", favData)
                    startActivity(postintent)
                }

                "wordpress_video", "youtube", "youtube2" -> {
                    val videointent = Intent(requireActivity(), VideoDetailActivity::class.java)
                    videointent.putExtra("videoitem", favData)
                    videointent.putExtra("provider", provider)
                    startActivity(videointent)
                }

                "kamus", "tafsir", "ketsurah", "fatwaulama", "hisnulmuslim" -> {
                    val styledHtml = when (provider) {
                        "hisnulmuslim" -> {
                            // The text is split on blank lines into Arabic, transliteration,
                            // meaning and audio name, in that order; "A\n\nB\n\nC" gives A, B and
                            // C with no audio, and any missing part becomes an empty string.
                            val parts = favData.toString()
                                .split("\n\n")

                            val arabic = parts.getOrNull(0)?.trim().orEmpty()
                            val transliteration = parts.getOrNull(1)?.trim().orEmpty()
                            val meaning = parts.getOrNull(2)?.trim().orEmpty()
                            val audio = parts.getOrNull(3)?.trim().orEmpty()

                            if (audio.isNotEmpty())
                            {
                                // The audio name is looked up as a .dat file under the app's
                                // external files directory.
                                val audioFile = File(
                                    requireContext().getExternalFilesDir(null),
                                    "data/HijrahApp/hisnul/$audio.dat"
                                )

                                if (audioFile.exists()) {
                                    // prepare is synchronous, so playback starts before the web
                                    // view opens.
                                    val mp = MediaPlayer().apply {
                                        setDataSource(audioFile.absolutePath)
                                        prepare()
                                        start()
                                    }
                                    mediaPlayer = mp
                                } else {
                                    // A missing audio file only shows a toast; the text page still
                                    // opens.
                                    Toast.makeText(
                                        requireContext(),
                                        "Audio tidak tersedia",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }

                            """
                            <html><head><meta charset='utf-8'></head><body>
                            <h2 style="text-align:center; font-family:sans-serif;">${title}</h2>
                            <p style="text-align:center; font-size:28px; font-family:Scheherazade;">$arabic</p>
                            <p style="font-size:16px; margin-top:16px;">$transliteration</p>
                            <p style="font-size:14px; color:gray;">$meaning</p>
                            <br><br></body></html>
                            """.trimIndent()
                        }

                        "kamus" ->
                            "<html><head><meta charset='utf-8'></head><body><h1 align='center'>$title</h1><br><br></body></html>"

                        "fatwaulama" ->
                            "<html><head><meta charset='utf-8'></head><body><b>$title</b><br><br>$favData<br><br></body></html>"

                        else ->
                            "<html><head><meta charset='utf-8'></head><body>$favData<br><br></body></html>"
                    }

                    // The HTML built above is handed over as the last argument.
                    HolderActivity.startWebViewActivity(
                        requireContext(), "inline", false, true, styledHtml
                    )
                }


                "webview" -> {
                    // The stored object is cast to String, so anything else throws
                    // ClassCastException.
                    HolderActivity.startWebViewActivity(
                        requireActivity(),
                        favData as String, false, false, null
                    )
                }

                "directyoutube" -> {
                    // Without a network connection only a toast is shown and nothing is started.
                    if (Helper.isOnline(requireContext())) {
                        val youtubeintent = Intent(requireActivity(), YoutubeFullScreen::class.java)
                        youtubeintent.putExtra("video_id", favData)
                        // The start time is the text after "~" with everything but digits and dots
                        // removed. For example, "Intro ~ 12.5s #video" gives 12.5; no digits give 0.
                        if (title.contains("~") && title.contains("#video")) {
                            youtubeintent.putExtra(
                                "extra_time_start",
                                title
                                    .substringAfter("~")
                                    .replace("[^\\d.]".toRegex(), "")
                                    .toFloatOrNull() ?: 0f
                            )
                        }
                        startActivity(youtubeintent)
                    } else {
                        Toast.makeText(requireContext(), "Dibutuhkan koneksi internet untuk membuka link", Toast.LENGTH_LONG).show()
                    }
                }

                "murattal" -> {
                    if (Helper.isOnline(requireContext())) {
                        // The stored object's text is passed as the audio source and the title as
                        // its label.
                        AudioPlayerActivity.startActivity(requireContext(), favData.toString(), title)
                    } else {
                        Toast.makeText(requireContext(), "Dibutuhkan koneksi internet untuk membuka link", Toast.LENGTH_LONG).show()
                    }
                }

                "rss" -> {
                    val rssintent = Intent(requireActivity(), RssDetailActivity::class.java)
                    rssintent.putExtra("postitem", favData)
                    startActivity(rssintent)
                }
            }
        }
    }

    private fun releaseAudio() {
        mediaPlayer?.apply {
            // stop is called only while playing; release then frees the player, and nulling the
            // field makes repeat calls do nothing.
            if (isPlaying) stop()
            release()
        }
        mediaPlayer = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // ensure audio is stopped/released when the fragment view is destroyed
        releaseAudio()
    }

    /**
     * Opening an item starts another screen, so coming back here stops any hisnulmuslim audio that
     * was still playing.
     */
    override fun onResume() {
        super.onResume()
        // ensure audio isn't playing when the fragment resumes
        releaseAudio()
    }


    companion object {
        /**
         * Menu.FIRST is 1, so this id is 2.
         */
        private const val DELETE_ID = Menu.FIRST + 1
    }
}
