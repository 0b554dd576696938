/*
 * Shows the pages of one dzikir in a ViewPager with dot tabs and plays audio for them. The dzikir
 * is picked by the first string in the fragment's argument array, after normalizing. The ViewModel
 * supplies the total page count, which builds the adapter, and the current page, which moves the
 * pager. The start page comes from saved state or preferences. A menu, active only while resumed,
 * toggles AudioPlayerManager playback; its callbacks advance pages, bump counters and reset the
 * play icon and keep-screen-on flag. onPause stops audio and stores the page.
 */
package com.talderix.hijrahapp.providers.dzikir

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.edit
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.google.android.material.tabs.TabLayout
import java.io.File
import com.talderix.hijrahapp.providers.tafsir.DepthPageTransformer

class DzikirViewerFragment : Fragment(), AudioPlayerManager.AudioPlayerCallback {

    private lateinit var mPager: ViewPager
    private lateinit var pagerAdapter: DzikirPagerAdapter
    /**
     * Normalized key, reused in the preference key, the audio folder name and the adapter.
     */
    private var zikirKey: String = ""
    private var totalPages = 0
    private var lastReadPage = 0

    private var audioPlayer: AudioPlayerManager? = null
    private var playMenuItem: MenuItem? = null
    /**
     * True only between a started playback and the next stop, error or pause.
     */
    var isPlaying = false

    private val viewModel: DzikirViewModel by viewModels()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("current_page", mPager.currentItem)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.viewer_zikir, container, false)
        // Ambil indeks ke-0 dari String Array sebagai ID Zikir (Key)
        val rawArgument = arguments?.getStringArray(MainActivity.FRAGMENT_DATA)?.get(0) ?: ""
        zikirKey = ZikirUtil.normalizeZikir(rawArgument)
        viewModel.setZikir(zikirKey)

        mPager = view.findViewById(R.id.pager)
        view.findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(mPager, true)
        val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Saved state wins over preferences, and "shalat" always opens at page 0; e.g. stored
        // last_read_pagi = 3 opens page 3 on a fresh entry.
        lastReadPage = if (savedInstanceState != null) {
            // Jika kembali dari background/rotasi, pakai page terakhir yang disimpan
            savedInstanceState.getInt("current_page", 0)
        } else {
            // Jika awal masuk, cek Preferences (kecuali zikir shalat)
            if (zikirKey == "shalat") 0 else defaultSharedPrefs.getInt("last_read_$zikirKey", 0)
        }

        // Seeded before the observers attach, so the currentPage observer has a page to apply.
        viewModel.setCurrentPage(lastReadPage)

        // Each emission builds a new adapter, so the pager's pages are replaced whenever the count
        // changes.
        viewModel.totalPages.observe(viewLifecycleOwner) { total ->
            totalPages = total
            pagerAdapter = DzikirPagerAdapter(childFragmentManager, zikirKey)
            mPager.adapter = pagerAdapter
            mPager.setPageTransformer(true, DepthPageTransformer())
        }

        // Observer navigasi halaman
        viewModel.currentPage.observe(viewLifecycleOwner) { page ->
            if (mPager.currentItem != page) mPager.currentItem = page
        }

        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // The menu is skipped while detached; ctx is captured by the click listeners
                // below.
                val ctx: Context = context ?: return
                menuInflater.inflate(R.menu.zikir_menu, menu)
                playMenuItem = menu.findItem(R.id.play)
                updatePlayIcon()
                playMenuItem?.setOnMenuItemClickListener {
                    val audioFolder = File(ctx.getExternalFilesDir(null), "data/HijrahApp/z$zikirKey")
                    // Audio counts as present only if the z<key> folder exists and has at least
                    // one entry; otherwise a download is offered.
                    val isReady = audioFolder.exists() && !audioFolder.listFiles().isNullOrEmpty()
                    if (isReady) {
                        // Created once on first use and reused, with the page count known at that
                        // moment.
                        if (audioPlayer == null) audioPlayer = AudioPlayerManager(ctx, zikirKey, totalPages, this@DzikirViewerFragment)
                        togglePlay()
                    } else {
                        AlertDialog.Builder(ctx)
                            .setTitle("Download Audio")
                            .setMessage("File audio belum tersedia. Apakah Anda ingin mengunduhnya sekarang?")
                            .setPositiveButton("Ya") { _, _ ->
                                AudioDownloader(ctx, zikirKey) {
                                    // After a download, a fresh player replaces any earlier one
                                    // before playback starts.
                                    audioPlayer = AudioPlayerManager(ctx, zikirKey, totalPages, this@DzikirViewerFragment)
                                    togglePlay()
                                }.download()
                            }
                           .setNegativeButton("Batal", null).show()
                    }
                    // Returning true consumes the click.
                    true }

                menu.findItem(R.id.opsidzikir).setOnMenuItemClickListener {
                    DzikirOptionDialog(ctx, mPager, zikirKey, childFragmentManager).show()
                    true }
            }

            // Both items are handled by their own click listeners, so nothing is handled here.
            override fun onMenuItemSelected(menuItem: MenuItem) = false
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        return view
    }
    private fun togglePlay() {
        // Does nothing until a player has been created from the menu.
        val player = audioPlayer ?: return
        if (isPlaying) {
            player.stopAudioFully()
            isPlaying = false
            updateScreenState(false)
        } else {
            val currentPos = mPager.currentItem
            pagerAdapter.getFragmentForPosition(currentPos)?.resetCounter()
            val ctx = requireContext()
            // The repeat limit is this page's count after the minimal-count adjustment, or 1 when
            // the list is shorter; e.g. counts [3, 1, 33] on page 2 give 33.
            val limit = ZikirUtil.applyMinimalCount(
                ZikirUtil.getDzikirFromDatabase(ctx, zikirKey),
                zikirKey,
                Config.isDzikirMinimal
            ).count.getOrNull(currentPos) ?: 1
            // The player takes 1-based positions, so page 0 is sent as 1.
            player.togglePlay(currentPos + 1, limit)
            isPlaying = true
            updateScreenState(true)
        }
        updatePlayIcon()
    }

    private fun updatePlayIcon() {
        playMenuItem?.setIcon(if (isPlaying) R.drawable.ic_stop else R.drawable.exo_icon_play)
    }

    override fun onPause() {
        super.onPause()

        audioPlayer?.stopAudioFully()
        isPlaying = false
        updatePlayIcon()
        updateScreenState(false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Finishing on the last page stores 0 so the next visit starts over; with 5 pages, leaving
        // on page 4 saves 0, on page 2 saves 2.
        if (mPager.currentItem == totalPages - 1) {
            prefs.edit {
                putInt("last_read_$zikirKey", 0)
            }
        } else {
            prefs.edit {
                putInt("last_read_$zikirKey", mPager.currentItem)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (isPlaying) updateScreenState(true)
    }

    /**
     * nextPosition is 1-based; the page is routed through the ViewModel so the currentPage
     * observer moves the pager.
     */
    override fun onPlaybackNext(nextPosition: Int) {
        if (mPager.currentItem != nextPosition - 1) {
            viewModel.setCurrentPage(nextPosition - 1)
        }
    }

    override fun onPlaybackStopped() {
        isPlaying = false; updatePlayIcon(); updateScreenState(false)
    }

    override fun onPlaybackError(e: Exception) {
        Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
        isPlaying = false; updatePlayIcon(); updateScreenState(false)
    }

    override fun onTick(audioPosition: Int) {
        // The counter bumped is the one on the page shown now, before the pager is moved.
        pagerAdapter.getFragmentForPosition(mPager.currentItem)?.incrementDzikir(audioPosition)
        // Posted so the smooth scroll to the 1-based audioPosition runs on the pager's message
        // queue, and only when the page differs.
        mPager.post { if (mPager.currentItem != audioPosition - 1) mPager.setCurrentItem(audioPosition - 1, true) }
    }

    /**
     * The window stays awake only while playback runs, and the flag is cleared on every stop path.
     */
    private fun updateScreenState(keep: Boolean) {
        activity?.window?.apply { if (keep) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}
