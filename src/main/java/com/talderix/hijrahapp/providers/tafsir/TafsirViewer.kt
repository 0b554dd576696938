/*
 * Shows a surah's explanation or its tafsir texts as swipeable TafsirSlider pages, and lets the
 * user save or share them. onCreateView copies its arguments into the shared TafsirSlider.DATA and
 * the companion title, and the pages, the save action and the share action all read those values
 * later. Config.isTafsir and Config.modequran set the page count and which DATA indexes hold
 * tafsir: mode 3 puts a translation at index 0. Sharing goes through doShare, whose dialog sets
 * tafsir and tafsirTitle before shareItem builds the intent.
 */
package com.talderix.hijrahapp.providers.tafsir

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import com.google.android.material.tabs.TabLayout

class TafsirViewer : Fragment() {

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and call getItem again later, so each
     * page gets everything it needs in its argument Bundle.
     */
    private class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val tab = TafsirSlider()
            val bundle = Bundle()
            bundle.putInt(TafsirSlider.POSITION_PAGER, position)
            bundle.putString(TafsirSlider.TITLE, title)
            tab.arguments = bundle
            return tab
        }

        /**
         * Must match the title arrays in TafsirSlider.onCreateView. A higher count would make the
         * extra pages show that class's fallback text.
         */
        override fun getCount(): Int {
            return if (Config.isTafsir && Config.modequran == 3) {
                4
            } else if (Config.isTafsir) {
                3
            } else {
                1
            }
        }
    }

    companion object {
        /**
         * Kept in the companion so the nested adapter and the dialog callback can read it. Each
         * new TafsirViewer overwrites it in onCreateView.
         */
        private var title: String? = null
        private var tafsirTitle: String? = null
        /**
         * The index among the three tafsir choices, from 0 to 2. shareItem adds 1 to it in mode 3.
         */
        private var tafsir: Int = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.viewer_zikir, container, false)

        val bundle = arguments
        // Without arguments, DATA holds a single entry, so in tafsir mode every page after index 0
        // shows empty text.
        TafsirSlider.DATA = bundle?.getStringArray(MainActivity.FRAGMENT_DATA) ?: arrayOf("TAFSIR")
        title = bundle?.getString(MainActivity.FRAGMENT_PROVIDER)

        val viewPager = rootView.findViewById<ViewPager>(R.id.pager)
        viewPager.adapter = ScreenSlidePagerAdapter(childFragmentManager)
        // Passing true draws the pages from last to first, so the left page is drawn over the page
        // that DepthPageTransformer pins behind it.
        viewPager.setPageTransformer(true, DepthPageTransformer())

        val tabLayout = rootView.findViewById<TabLayout>(R.id.tabDots)
        // Passing true to setupWithViewPager makes the tab dots rebuild themselves whenever the
        // adapter changes.
        if (Config.isTafsir) {
            tabLayout.setupWithViewPager(viewPager, true)
        } else {
            tabLayout.visibility = View.GONE
        }

        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.tafsir_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save -> {
                val favDbAdapter = FavDbAdapter(requireContext())
                favDbAdapter.open()
                if (Config.isTafsir) {
                    // Saves the three tafsir entries as one HTML block under the "tafsir" category;
                    // with quran mode 3 they follow the translation at entry 0.
                    val first = if (Config.modequran == 3) 1 else 0
                    // For example, in mode 3 first is 1, so DATA[1], DATA[2] and DATA[3] are
                    // joined. In other modes the entries are DATA[0] to DATA[2].
                    val itemFav = "<b>tafsir ibnu katsir:</b><br>${TafsirSlider.DATA[first]}<br><br><b>tafsir jalalayn:</b><br>${TafsirSlider.DATA.get(first + 1)}<br><br><b>tafsir muyassar:</b><br>${TafsirSlider.DATA[first + 2]}"
                    // A true result from checkEvent leads to the add. A false result only shows
                    // the duplicate message.
                    if (favDbAdapter.checkEvent(title ?: "", itemFav, "tafsir")) {
                        favDbAdapter.addFavorite(title ?: "", itemFav, "tafsir")
                        Toast.makeText(context, getString(R.string.favorite_success), Toast.LENGTH_SHORT).show()
                    } else
                        Toast.makeText(context, getString(R.string.favorite_duplicate), Toast.LENGTH_SHORT).show()
                } else {
                    val itemFav = TafsirSlider.DATA[0]
                    if (favDbAdapter.checkEvent(title ?: "", itemFav, "ketsurah")) {
                        favDbAdapter.addFavorite(title ?: "", itemFav, "ketsurah")
                        Toast.makeText(context, getString(R.string.favorite_success), Toast.LENGTH_SHORT).show()
                    } else
                        Toast.makeText(context, getString(R.string.favorite_duplicate), Toast.LENGTH_SHORT).show()
                }
                true
            }
            R.id.share -> {
                doShare()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun doShare() {
        val pilihanTafsir = arrayOf("Tafsir Ibnu Katsir", "Tafsir Jalalayn", "Tafsir Muyassar")
        // The chosen index becomes the DATA index that shareItem sends (past the translation in
        // mode 3).
        AlertDialog.Builder(activity).setItems(pilihanTafsir) { _, pilihan ->
            when (pilihan) {
                0 -> {
                    tafsir = 0
                    tafsirTitle = "TAFSIR IBNU KATSIR"
                }
                1 -> {
                    tafsir = 1
                    tafsirTitle = "TAFSIR JALALAYN"
                }
                2 -> {
                    tafsir = 2
                    tafsirTitle = "TAFSIR MUYASSAR"
                }
            }
            // The call sits inside the click callback, so tafsir and tafsirTitle are already set
            // when the intent is built.
            shareItem()
        }.show()
    }

    private fun shareItem() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"

        // Kalau title ada, ganti ke uppercase dan potong "TAFSIR "
        val isiShare = title?.uppercase()?.replace("TAFSIR ", "")
        // For example, a title of "Tafsir Al-Fatihah" becomes "AL-FATIHAH" in the subject, under
        // the chosen tafsir name.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "$tafsirTitle\n$isiShare")

        // Ambil TafsirSlider.DATA[tafsir], satu indeks lebih jauh bila terjemahan ada di indeks 0
        // (mode 3); null kalau indeks di luar jangkauan
        val dataTafsir = TafsirSlider.DATA.getOrNull(tafsir + if (Config.isTafsir && Config.modequran == 3) 1 else 0)
        // If the index is past the end of DATA, the value is null, and removeHtml turns it into
        // the connection message.
        val cleanedText = removeHtml(dataTafsir)

        shareIntent.putExtra(Intent.EXTRA_TEXT, "$tafsirTitle\n\n$cleanedText\n\nVia HijrahApp")

        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    /**
     * Follows the same steps as TafsirSlider.removeHtml. The extra backslashes in these patterns
     * still match ">" and a newline.
     */
    private fun removeHtml(data: String?): String {
        return if (data != null) {
            data.replace(Regex("<(.*?)\\>"), " ")
                .replace(Regex("<(.*?)\\\n"), " ")
                .replaceFirst(Regex("(.*?)\\>"), " ")
                .replace("&nbsp;", " ")
                .replace("&amp;", " ")
        } else {
            "afwan, Tidak dapat memuat data. pastikan koneksi internet antum aktif.!"
        }
    }
}
