/*
 * Shows a list of reciter recordings loaded from a remote JSON feed and, for a tapped row, opens a
 * bottom sheet with a grid of that row's surahs. onCreateView fills five parallel lists on a
 * background thread, passes them to PengurutDataMurattal and keeps the result in murattalitem. The
 * sheet's handlers then read murattalitem by the tapped row position. A grid tap copies the lists
 * and positions into Config and starts AudioPlayerActivity, while a long press offers saving a
 * favorite through FavDbAdapter or a download through Helper.
 */
package com.talderix.hijrahapp.providers.murattal.view

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.ui.AudioPlayerActivity
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import com.talderix.hijrahapp.providers.murattal.model.MurattalItem
import com.talderix.hijrahapp.providers.murattal.model.PengurutDataMurattal
import com.talderix.hijrahapp.providers.murattal.model.StringFormatter
import com.talderix.hijrahapp.util.Helper
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

class MurattalFragment : Fragment() {

    private lateinit var mListView: IndexableListView
    /**
     * Null until the background load parses at least one moshaf; while it is null the sheet shows
     * an empty grid and the play and long-press handlers return early.
     */
    private var murattalitem: MurattalItem? = null
    /**
     * Set true in onCreateView and false in onDestroy; the posted callback checks it before
     * building the adapter.
     */
    private var running = false
    private lateinit var progressBarInitial: RelativeLayout
    /**
     * Created on the first favorite save and reused after that; open() is called on every save.
     */
    private var mDbHelper: FavDbAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.listview_murattal, container, false)
        mListView = view.findViewById(R.id.listviewaudio)
        progressBarInitial = view.findViewById(R.id.progressBarHolder)
        running = true

        // Mulai eksekusi latar belakang
        val executor = Executors.newSingleThreadExecutor()
        // Results come back through this main-looper handler because views may only be touched on
        // the UI thread.
        val handler = Handler(Looper.getMainLooper())
        progressBarInitial.visibility = View.VISIBLE

        // Parallel lists: entry k of each list describes the same moshaf, so they must grow
        // together. A reciter with two moshafs adds two entries to each list, and both carry that
        // reciter's array index in index.
        val listDeskripsi = ArrayList<String>()
        val listQari = ArrayList<String>()
        val listServer = ArrayList<String>()
        val index = ArrayList<Int>()
        val listSurah = ArrayList<String>()

        executor.execute {
            try {
                // The fetch and parse run on the executor's thread; a JSONException at any step
                // leaves murattalitem null, so the list stays empty.
                val responseMurattal = Helper.getDataFromUrl("https://www.mp3quran.net/api/v3/reciters?language=id")
                val rootMurattal = JSONObject(responseMurattal)
                val recitersArray = rootMurattal.getJSONArray("reciters")

                for (i in 0 until recitersArray.length()) {
                    val reciter = recitersArray.getJSONObject(i)
                    val moshafArray = reciter.getJSONArray("moshaf")

                    for (j in 0 until moshafArray.length()) {
                        val moshaf = moshafArray.getJSONObject(j)
                        // Locale.ROOT keeps the upper-casing independent of the device language.
                        // The label is the name, a newline, then the moshaf name in parentheses;
                        // listDeskripsi keeps only the upper-cased name, which is used in titles.
                        listQari.add("${reciter.getString("name").uppercase(Locale.ROOT)}\n(${moshaf.getString("name")})")
                        listDeskripsi.add(reciter.getString("name").uppercase(Locale.ROOT))
                        listServer.add(moshaf.getString("server"))
                        // The surah list is kept as the raw comma-separated string and split again
                        // wherever it is needed.
                        listSurah.add(moshaf.getString("surah_list"))
                        index.add(i)
                    }
                }

                // When nothing was parsed, murattalitem stays null instead of holding empty lists.
                if (listQari.isNotEmpty()) {
                    // All five lists are passed together, so MurattalItem receives them with their
                    // entries still aligned by position.
                    val dataTerurut = PengurutDataMurattal.urutkanBeberapaDaftar(listQari, listDeskripsi, listServer, listSurah, index)
                    this@MurattalFragment.murattalitem = MurattalItem(
                        dataTerurut.index,
                        dataTerurut.listQari,
                        dataTerurut.listDeskripsi,
                        dataTerurut.listServer,
                        dataTerurut.listSurah
                    )
                }

            } catch (e: JSONException) {}

            // Posted after a JSONException as well, so the spinner is also hidden when parsing
            // fails.
            handler.post {
                progressBarInitial.visibility = View.GONE

                murattalitem?.let { murattal ->
                    if (running) {
                        val adapter = ContentAdapter(
                            requireContext(),
                            android.R.layout.simple_list_item_1,
                            murattal.listQari
                        )

                        mListView.adapter = adapter
                    }
                }
            }
        }

        mListView.isFastScrollEnabled = true
        ViewCompat.setNestedScrollingEnabled(mListView, true)

        // pos matches the order of murattalitem's lists, because the adapter is built from
        // murattal.listQari.
        mListView.setOnItemClickListener { _, _, pos, _ ->
            showMurattalBottomSheet(pos)
        }
        return view
    }

    private fun showMurattalBottomSheet(listPosition: Int) {
        // Inflated with no parent because the BottomSheetDialog supplies the container through
        // setContentView.
        val viewSheet = LayoutInflater.from(requireContext()).inflate(R.layout.viewer_murattal, null)
        val appBar = viewSheet.findViewById<AppBarLayout>(R.id.app_bar_layout)
        val actTitle = viewSheet.findViewById<TextView>(R.id.actTitle)
        val gridView = viewSheet.findViewById<GridView>(R.id.gridview)

        gridView.adapter = SurahArrayAdapter(requireActivity(), android.R.layout.simple_list_item_1, getSurah(listPosition))

        // The app bar starts at zero height and gets the action-bar height only when the sheet
        // expands.
        hideView(appBar)
        val displayMetrics = resources.displayMetrics
        // One column per 120 dp of width, with a minimum of two. A 411 dp wide screen gives 3.4,
        // truncated to 3 columns; a 200 dp screen gives 1, raised to 2.
        gridView.numColumns = (displayMetrics.widthPixels / displayMetrics.density / 120).toInt().coerceAtLeast(2)

        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(viewSheet)

        viewSheet.findViewById<View>(R.id.bt_close).setOnClickListener { dialog.dismiss() }
        // listPosition is the reciter row captured when the sheet opened, and position is the
        // index within the grid.
        gridView.setOnItemClickListener { _, _, position, _ ->
            playSurah(listPosition, position)
            dialog.dismiss()
        }

        gridView.setOnItemLongClickListener { _, _, gridPosition, _ ->
            handleSurahItemLongClick(listPosition, gridPosition, dialog)
            true
        }

        // The design_bottom_sheet view is looked up once the dialog is showing, and the state
        // callback is attached there.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheet?.let { sheet ->
                val behavior = BottomSheetBehavior.from(sheet)
                behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        handleBottomSheetStateChange(newState, appBar, actTitle, dialog)
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                })
            }
        }

        dialog.show()
    }

    // Fungsi terpisah untuk long click handling
    private fun handleSurahItemLongClick(listPosition: Int, gridPosition: Int, dialog: BottomSheetDialog) {
        // The id is built from the row's split surah list and the grid position; the method
        // returns without a menu when the row has no surah list.
        val surahId = murattalitem?.listSurah?.getOrNull(listPosition)?.split(",")?.let { surahList ->
            StringFormatter().formatId(surahList.toTypedArray(), gridPosition)
        } ?: return

        // Menu index 0 saves a favorite and index 1 downloads, matching the when branches below.
        val menuOptions = arrayOf("Simpan Item", "Download Murattal")
        AlertDialog.Builder(requireContext())
            .setItems(menuOptions) { _, menuPosition ->
                when (menuPosition) {
                    0 -> saveFavorite(listPosition, gridPosition, surahId)
                    1 -> downloadMurattal(listPosition, gridPosition, surahId)
                }
            }
            .show()
    }

    private fun saveFavorite(listPosition: Int, gridPosition: Int, surahId: String) {
        val title = murattalitem?.listDeskripsi?.getOrNull(listPosition) ?: return
        val surahList = murattalitem?.listSurah?.getOrNull(listPosition)?.split(",") ?: return
        val url = murattalitem?.listServer?.getOrNull(listPosition) ?: return

        // The adapter is created with the fragment's context on first use.
        if (mDbHelper == null) mDbHelper = FavDbAdapter(requireContext())
        mDbHelper?.open()

        // The title joins the reciter name and the surah name with " - ". The URL is the moshaf
        // server string followed directly by the formatted id and ".mp3", with no separator added.
        val itemTitle = "$title - ${App.getSuraName(surahList[gridPosition].toInt())}"
        val itemUrl = "$url$surahId.mp3"

        // A true result from checkEvent is treated as not yet stored: only then is the favorite
        // added; otherwise the duplicate message is shown.
        if (mDbHelper?.checkEvent(itemTitle, itemUrl, "murattal") == true) {
            mDbHelper?.addFavorite(itemTitle, itemUrl, "murattal")
            Toast.makeText(requireContext(), getString(R.string.favorite_success), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), getString(R.string.favorite_duplicate), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the same title and URL as saveFavorite and hands them to Helper.downloadAs instead of
     * the database.
     */
    private fun downloadMurattal(listPosition: Int, gridPosition: Int, surahId: String) {
        val title = murattalitem?.listDeskripsi?.getOrNull(listPosition) ?: return
        val surahList = murattalitem?.listSurah?.getOrNull(listPosition)?.split(",") ?: return
        val url = murattalitem?.listServer?.getOrNull(listPosition) ?: return

        val itemTitle = "$title - ${App.getSuraName(surahList[gridPosition].toInt())}"
        val itemUrl = "$url$surahId.mp3"

        Helper.downloadAs(requireContext(), itemUrl, itemTitle)
    }

    // Fungsi terpisah untuk handle state bottom sheet
    fun handleBottomSheetStateChange(
        newState: Int,
        appBarLayout: View,
        actTitle: TextView,
        dialog: BottomSheetDialog
    ) {
        // When expanded, the app bar gets the action-bar height and the title is hidden; when
        // collapsed, this is reversed. A hidden state dismisses the dialog, and any drag
        // immediately sets the state back to expanded.
        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                showView(appBarLayout, getActionBarSize())
                actTitle.visibility = View.GONE
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                hideView(appBarLayout)
                actTitle.visibility = View.VISIBLE
            }
            BottomSheetBehavior.STATE_HIDDEN -> {
                dialog.dismiss()
            }
            BottomSheetBehavior.STATE_DRAGGING -> {
                dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
                    BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            else -> {}
        }
    }



    /**
     * Reassigning layoutParams after changing the height makes the view lay itself out again at
     * the new size.
     */
    private fun hideView(view: View) {
        val params = view.layoutParams
        params.height = 0
        view.layoutParams = params
    }

    private fun showView(view: View, size: Int) {
        val params = view.layoutParams
        params.height = size
        view.layoutParams = params
    }

    /**
     * Reads the theme's actionBarSize in pixels. It returns 0 when there is no context or the
     * attribute resolves to nothing. The typed array is recycled after the read.
     */
    private fun getActionBarSize(): Int {
        val attrs = context?.theme?.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize)) ?: return 0
        return attrs.getDimension(0, 0f).toInt().also {
            attrs.recycle()
        }
    }

    /**
     * Returns an empty list, and so an empty grid, when murattalitem or the row is missing.
     */
    private fun getSurah(position: Int): ArrayList<String> {
        // Entries that are not numbers are dropped here. Grid positions still index the raw surah
        // list in playSurah, saveFavorite and downloadMurattal.
        return murattalitem?.listSurah?.getOrNull(position)?.split(",")?.mapNotNull {
            App.getSuraName(it.toIntOrNull() ?: return@mapNotNull null)
        }?.let { ArrayList(it) } ?: arrayListOf()
    }

    private fun playSurah(listPosition: Int, gridPosition: Int) {
        val chapterIds = murattalitem?.listSurah?.getOrNull(listPosition)?.split(",") ?: return
        val chapterId = StringFormatter().formatId(chapterIds.toTypedArray(), gridPosition)

        // Update config values
        Config.posisimurattal1 = listPosition
        Config.posisimurattal2 = gridPosition

        // Each of these lines returns early if its list is null, which skips playback.
        murattalitem?.listQari?.let { Config.listQari = it as ArrayList<String> } ?: return
        murattalitem?.listServer?.let { Config.listServer = it } ?: return
        murattalitem?.listSurah?.let { Config.listSurah = it as ArrayList<String> } ?: return

        // The player gets the full mp3 URL and a title made of the list label, then "QS." and the
        // surah name. Config.JUDULKAJIAN gets the shorter form built from the reciter name.
        murattalitem?.listServer?.getOrNull(listPosition)?.let { audioUrl ->
            murattalitem?.listQari?.getOrNull(listPosition)?.let { qari ->
                murattalitem?.listDeskripsi?.getOrNull(listPosition)?.let { reciter ->

                    AudioPlayerActivity.startActivity(
                        requireContext(),
                        "$audioUrl$chapterId.mp3",
                        "$qari\nQS. ${App.getSuraName(chapterIds[gridPosition].toInt())}"
                    )
                    Config.JUDULKAJIAN = "$reciter - ${App.getSuraName(chapterIds[gridPosition].toInt())}"
                    Config.isAudiokajian = true
                }
            }
        }
    }

    override fun onDestroy() {
        // Clearing the flag stops a pending main-thread callback from setting an adapter after the
        // fragment is destroyed.
        running = false
        super.onDestroy()
    }
}
