/*
 * Tests the Quran features as a user reaches them, mostly through QuranDriver. startWithData waits
 * until the Quran databases answer, and quranTab switches the Alquran tabs. viewer launches
 * ViewerActivity with PAGING, SURA and AYA, and ayaAction taps an aya and picks an item by index
 * from its dialog. Results are read back from recorded intents, toasts, default preferences, the
 * favourites database and class-level fields of ViewerActivity and QuranFragment.
 * StandInServer.start runs before each test, and the Config fields a test may change are reset
 * after it, so no value carries into the next test.
 */
package com.talderix.hijrahapp.providers.beatifulquran

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.launch
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.beatifulquran.QuranDriver.ayaAction
import com.talderix.hijrahapp.providers.beatifulquran.QuranDriver.ayas
import com.talderix.hijrahapp.providers.beatifulquran.QuranDriver.page
import com.talderix.hijrahapp.providers.beatifulquran.QuranDriver.quranTab
import com.talderix.hijrahapp.providers.beatifulquran.QuranDriver.startWithData
import com.talderix.hijrahapp.providers.beatifulquran.QuranDriver.viewer
import com.talderix.hijrahapp.providers.beatifulquran.model.MetaData
import com.talderix.hijrahapp.providers.beatifulquran.util.ListChildQuran
import com.talderix.hijrahapp.providers.beatifulquran.util.ListGroupQuran
import com.talderix.hijrahapp.providers.beatifulquran.util.Unzip
import com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna.QuranArabicUtils
import com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna.QuranColors
import com.talderix.hijrahapp.providers.fav.FavDbAdapter
import com.talderix.hijrahapp.providers.tafsir.TafsirViewer
import com.talderix.hijrahapp.providers.web.WebviewFragment
import com.talderix.hijrahapp.startedIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.StandInServer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The Quran jobs as a user reaches them: the Alquran tabs, the viewer, search, the tajwid guide. */
@RunWith(RobolectricTestRunner::class)
class QuranTest {

    /**
     * Runs before every test. The description test and the audio download helper below expect
     * answers from the server this starts.
     */
    @Before
    fun server() = StandInServer.start()

    /**
     * Config fields are shared by every test in the process. They are reset to these values after
     * each test so that tafsir mode, Quran mode, theme or night mode set by one test do not reach
     * the next.
     */
    @After
    fun configDefaults() {
        Config.MODEMALAM = false
        Config.TEMA = 3
        Config.isTafsir = false
        Config.modequran = 1
    }

    /**
     * Reads a TextView's text from a row. A null row or a missing view throws and fails the test.
     */
    private fun text(row: View?, id: Int) = row!!.findViewById<TextView>(id).text.toString()

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(App.app)

    /**
     * Checks that the intent targets ViewerActivity and carries the ints PAGING, SURA and AYA in
     * that order. An extra that is absent reads as 0. For example, assertOpens(i, 112, 3) compares
     * [1, 112, 3] with the intent's three values.
     */
    private fun assertOpens(intent: Intent, sura: Int, aya: Int, paging: Int = 1) {
        assertEquals(ViewerActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(paging, sura, aya), listOf("PAGING", "SURA", "AYA").map { intent.getIntExtra(it, 0) })
    }

    /**
     * Title of the page currently selected in ViewerActivity's class-level pager. It throws if no
     * viewer has set mPager.
     */
    private fun pageTitle() = ViewerActivity.mPager!!.adapter!!.getPageTitle(ViewerActivity.mPager!!.currentItem).toString()

    @Test
    fun suraTabListsTheSurasAndOpensOneWithItsTranslation() {
        val main = startWithData()
        val list = (quranTab(main, "Surah") as SuraFragment).listView
        // One row per sura, 114 in all. Positions start at 0, so position 111 is sura 112 and
        // position 1 is sura 2 with its 286 ayas.
        assertEquals(114, list.adapter.count)
        val row = list.adapter.getView(111, null, list)
        assertEquals("112. Al-Ikhlas", text(row, R.id.sura_name))
        assertEquals("MEKAH | 4", text(row, R.id.sura_type_count_ayas))
        assertEquals("MADINAH | 286", text(list.adapter.getView(1, null, list), R.id.sura_type_count_ayas))
        // The click must start the viewer at 112:1 with paging 1. The recorded intent is then
        // launched to read the page it shows.
        list.performItemClick(row, 111, 111)
        val intent = startedIntents().first()
        assertOpens(intent, 112, 1)
        val shown = ayas(page(launch(ViewerActivity::class.java, intent)))
        assertEquals("112. Al-Ikhlas", pageTitle())
        // ayas keys rows as "sura:aya" in list order with headers left out, so sura 112 gives
        // exactly its four ayas.
        assertEquals(listOf("112:1", "112:2", "112:3", "112:4"), shown.keys.toList())
        assertEquals("Katakanlah (Muhammad), \"Dialah Allah, Yang Maha Esa", text(shown["112:1"], R.id.ayaTranslation))
        assertTrue(text(shown["112:4"], R.id.ayaArabic).isNotBlank())
    }

    @Test
    fun goToDialogRefusesAnAyaBeyondTheSuraAndOpensTheChosenOne() {
        val main = startWithData()
        quranTab(main, "Surah")
        // Opens the go-to dialog from the menu. Spinner position 111 is sura 112, whose 4 ayas
        // make the hint read 1 - 4.
        shadowOf(main).clickMenuItem(R.id.buttonGoToSura)
        AppDriver.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<Spinner>(R.id.txt_sura).setSelection(111)
        AppDriver.idleFor(100)
        assertEquals("Masukkan nomor ayat antara 1 - 4", dialog.findViewById<TextView>(R.id.rentangayat).text.toString())
        val aya = dialog.findViewById<EditText>(R.id.txt_ayat)
        // 5 is above the 4 ayas of sura 112, so the field refuses it and stays empty.
        aya.setText("5")
        assertEquals("", aya.text.toString())
        // a digit typed over the selected one is weighed in its place
        aya.setText("3")
        // Over "3", replacing the first character with "4" leaves "4". That is within 1 to 4, so
        // it is kept.
        aya.text.replace(0, 1, "4")
        assertEquals("4", aya.text.toString())
        aya.setText("3")
        // Enter on the aya field accepts 3 and opens the viewer at 112:3.
        aya.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertOpens(startedIntents().first(), 112, 3)
    }

    @Test
    fun keteranganShowsTheServersTextOrSaysItIsMissing() {
        val main = startWithData()
        val sura = quranTab(main, "Surah") as SuraFragment
        val list = sura.listView
        // The row's action button loads the sura's description in the background. The test polls
        // until an activity is queued, then opens the HolderActivity, whose provider extra holds
        // the title.
        list.adapter.getView(111, null, list).findViewById<ImageButton>(R.id.sura_action).performClick()
        AppDriver.until("the viewer") { shadowOf(main).peekNextStartedActivity() != null }
        val holder = openStarted(HolderActivity::class.java)
        assertEquals("Keterangan QS Al-Ikhlas", holder.intent.getStringExtra(MainActivity.FRAGMENT_PROVIDER))
        // The description's views sit in the first child fragment of the container fragment, not
        // in the container itself.
        val page = holder.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments.first().requireView()
        assertEquals("Keterangan", text(page, R.id.dibaca))
        assertTrue(text(page, R.id.tafsir).contains("Surah ini menegaskan keesaan Allah"))

        // sura 113 has no description on the server
        list.adapter.getView(112, null, list).findViewById<ImageButton>(R.id.sura_action).performClick()
        // The toast comes from background work, so it is polled. Afterwards no activity may have
        // been queued for sura 113.
        AppDriver.until("the toast") { ShadowToast.getTextOfLatestToast() == "Tafsir tidak tersedia" }
        assertEquals("Tafsir tidak tersedia", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).peekNextStartedActivity())

        // the screen turns while the description loads: its answer is dropped
        list.adapter.getView(111, null, list).findViewById<ImageButton>(R.id.sura_action).performClick()
        // Recreates MainActivity while the description for sura 112 is loading.
        main.recreate()
        // Polls the SuraFragment instance taken before the recreate until textketsurah is set,
        // then drains the queue. The test only requires that nothing throws while the answer
        // arrives.
        AppDriver.until("the description") { sura.textketsurah != null }
        AppDriver.idle()
    }

    @Test
    fun tafsirAfterTheTranslationIsSavedAndSharedUnderItsOwnName() {
        // With isTafsir on and modequran 3, the holder gets the translation followed by three
        // tafsir texts as its data.
        Config.isTafsir = true
        Config.modequran = 3
        val holder = AppDriver.startHolder(TafsirViewer::class.java, "Tafsir QS. Al-Ikhlas: Ayat 1", "terjemahan", "katsir", "jalalayn", "muyassar")
        // Saving writes one favourite. Its third column, index 2, holds a serialized string with
        // the three tafsirs, each under a bold heading and separated by blank lines. The
        // translation is left out.
        shadowOf(holder).clickMenuItem(R.id.save)
        FavDbAdapter(App.app).open().getFavorites().use {
            it.moveToFirst()
            assertEquals("<b>tafsir ibnu katsir:</b><br>katsir<br><br><b>tafsir jalalayn:</b><br>jalalayn<br><br><b>tafsir muyassar:</b><br>muyassar",
                FavDbAdapter.readSerializedObject(it.getBlob(2)))
        }
        // Sharing asks which tafsir to send. Item 0 sends the Ibnu Katsir text under a capitalised
        // heading with the app signature. It arrives in a chooser whose EXTRA_INTENT carries the
        // text.
        shadowOf(holder).clickMenuItem(R.id.share)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("TAFSIR IBNU KATSIR\n\nkatsir\n\nVia HijrahApp",
            startedIntents().first().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun juzTabOpensTheViewerAtTheJuzStart() {
        val main = startWithData()
        val list = (quranTab(main, "Juz") as JuzFragment).listView
        // 30 juz rows. Row 29 is juz 30, which starts at 78:1, and clicking it opens the viewer
        // there.
        assertEquals(30, list.adapter.count)
        val row = list.adapter.getView(29, null, list)
        assertEquals("QS. An-Naba': Ayat 1", text(row, android.R.id.text2))
        list.performItemClick(row, 29, 29)
        assertOpens(startedIntents().first(), 78, 1)
    }

    @Test
    fun bookmarksMadeInTheViewerAreListedNewestFirst() {
        val main = startWithData()
        val empty = quranTab(main, "Bookmark") as BookmarkFragment
        // Before any bookmark the adapter is empty, and the list's empty view shows the
        // placeholder text.
        assertEquals(0, empty.listView.adapter.count)
        assertTrue((empty.listView.emptyView as TextView).text.startsWith("Belum ada bookmark"))

        val page = page(viewer(112, 1))
        // Dialog item 4 bookmarks the aya. Bookmarking 112:2 a second time only shows a toast that
        // it is already bookmarked.
        ayaAction(page, "112:2", 4)
        ayaAction(page, "112:4", 4)
        ayaAction(page, "112:2", 4)
        assertEquals("QS. Al-Ikhlas: Ayat 2 sudah ada di Bookmark", ShadowToast.getTextOfLatestToast())

        // The Surah tab is opened before the Bookmark tab again, and the list must then hold both
        // bookmarks, newest first. 112:4 comes before 112:2, and row 0 opens 112:4.
        quranTab(main, "Surah")
        val list = (quranTab(main, "Bookmark") as BookmarkFragment).listView
        assertEquals(listOf("QS. Al-Ikhlas: Ayat 4", "QS. Al-Ikhlas: Ayat 2"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertOpens(startedIntents().first(), 112, 4)
    }

    @Test
    fun viewerPagesByJuzPageOrHizbQuarter() {
        startWithData()
        // Paging 3 is by juz. 78:1 is in juz 30, whose page runs from 78:1 to 114:6 with 564 ayas.
        var shown = ayas(page(viewer(78, 1, 3))).keys.toList()
        assertEquals("Juz 30", pageTitle())
        assertEquals(listOf("78:1", "114:6", "564"), listOf(shown.first(), shown.last(), shown.size.toString()))

        // Paging 2 is by page. 113:2 is on page 604, whose list starts at 112:1 and ends at 114:6.
        shown = ayas(page(viewer(113, 2, 2))).keys.toList()
        assertEquals("Hal 604", pageTitle())
        assertEquals(listOf("112:1", "114:6"), listOf(shown.first(), shown.last()))

        // Paging 4 is by hizb quarter. 2:30 falls in the quarter titled Hizb 1¼, which runs from
        // 2:26 to 2:43.
        shown = ayas(page(viewer(2, 30, 4))).keys.toList()
        assertEquals("Hizb 1¼", pageTitle())
        assertEquals(listOf("2:26", "2:43"), listOf(shown.first(), shown.last()))
    }

    @Test
    fun metaDataFindsTheMarkHoldingAnAya() {
        val meta = MetaData()
        // The ayas of all suras add up to 6236, and the Indonesian sura name array has one entry
        // per sura.
        assertEquals(6236, (1..meta.suraCount).sumOf { meta.getSura(it).ayas })
        assertEquals(meta.suraCount, App.app.resources.getStringArray(R.array.sura_name_id).size)
        // Mark counts by type: 2 has 604 pages, 3 has 30 juz, 4 has 240 hizb quarters, and type 1
        // has none.
        assertEquals(listOf(604, 30, 240, 0), listOf(2, 3, 4, 1).map { meta.getMarkCount(it) })
        // find gives the mark of a type that holds an aya. 78:1 is in juz 30 and 77:50 in juz 29,
        // while 1:7 is on page 1 and 2:1 on page 2.
        assertEquals(listOf(30, 29, 1, 2), listOf(meta.find(3, 78, 1), meta.find(3, 77, 50), meta.find(2, 1, 7), meta.find(2, 2, 1)))
        val start = meta.getMarkStart(3, 30)!!
        assertEquals(listOf(78, 1), listOf(start.sura, start.aya))
        // There is no start past the last juz (31) or for mark type 1, so getMarkStart returns
        // null.
        assertNull(meta.getMarkStart(3, 31))
        assertNull(meta.getMarkStart(1, 1))
    }

    @Test
    fun markingLastReadIsWhatTheSuraCardOpens() {
        // Theme "0" is committed before the start so the last-read card is drawn in that theme.
        prefs().edit().putString("tema", "0").commit()
        val main = startWithData()
        // Dialog item 3 marks 112:3 as last read. It is stored as prefSura 112, prefAya 3 and a
        // positive prefDate.
        ayaAction(page(viewer(112, 1)), "112:3", 3)
        assertEquals(listOf(112, 3), listOf(prefs().getInt("prefSura", 0), prefs().getInt("prefAya", 0)))
        assertTrue(prefs().getLong("prefDate", 0) > 0)

        val card = (quranTab(main, "Surah") as SuraFragment).requireView()
        assertEquals("QS. Al-Ikhlas: Ayat 3", text(card, R.id.suraNameLastRead))
        // the night theme's card reads on its light background
        val background = (card.findViewById<View>(R.id.layoutLastRead).background as BitmapDrawable).bitmap.getPixel(0, 0)
        for (id in listOf(R.id.suraNameLastRead, R.id.dateLastRead)) {
            // Both the name and the date need a contrast ratio above 3 against that pixel.
            assertTrue(ColorUtils.calculateContrast(card.findViewById<TextView>(id).currentTextColor, background) > 3)
        }
        // Clicking the card opens the viewer at the stored 112:3 with paging 1.
        card.findViewById<View>(R.id.layoutLastRead).performClick()
        assertOpens(startedIntents().first(), 112, 3)
    }

    @Test
    fun anAyaIsSharedAsTextAndAsAPicture() {
        startWithData()
        val viewer = viewer(112, 1)
        // Dialog item 6 shares text. It starts with the aya's Indopak script, contains the
        // translation and ends with the reference in brackets.
        ayaAction(page(viewer), "112:1", 6)
        val text = startedIntents().first().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith(App.app.qIndopack.get(112, 1)) && text.contains("Yang Maha Esa") && text.endsWith("(QS. Al-Ikhlas: Ayat 1)"))

        // Dialog item 7 shares a JPEG through the app's file provider authority. The file's last
        // path segment must name a file over 1000 bytes in the viewer's external pictures folder.
        ayaAction(page(viewer), "112:1", 7)
        AppDriver.idle()
        val picture = startedIntents().first().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", picture.type)
        val uri = picture.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.talderix.hijrahapp.provider", uri.authority)
        assertTrue(File(viewer.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!).length() > 1000)
    }

    /** The device's player keeps its playback speed; Robolectric's has no playback parameters. */
    @Implements(MediaPlayer::class)
    class SpeedPlayer : ShadowMediaPlayer() {
        /**
         * Starts as default parameters and holds whatever setPlaybackParams last stored, so a
         * speed the app sets can be read back.
         */
        private var params = PlaybackParams()

        @Implementation
        protected fun getPlaybackParams() = params

        @Implementation
        protected fun setPlaybackParams(value: PlaybackParams) {
            params = value
        }
    }

    /** Plays the aya from its dialog, downloading its sura's zip first where the sura has none; gives the sura's folder. */
    private fun play(viewer: ViewerActivity, aya: String): String {
        // The sura is the number before the colon, so "114:4" gives 114. The folder name pads it
        // to three digits, giving audio114.
        val sura = aya.substringBefore(":").toInt()
        val dir = App.app.getExternalFilesDir(null)!!.absolutePath + "/data/HijrahApp/audio%03d/".format(sura)
        // Checked before the tap. Only when the folder is missing does the helper expect a dialog,
        // confirm it and check the queued request.
        val downloaded = File(dir).exists()
        ayaAction(page(viewer), aya, 0)
        if (!downloaded) {
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppDriver.idle()
            val downloads = shadowOf(viewer.getSystemService(DownloadManager::class.java))
            // The newest queued download must be the sura's zip, padded to three digits.
            // completeDownloads then finishes it, and the tests below find the .dat files unpacked
            // afterwards.
            assertEquals("https://murattal-audio.example/murattal/%03d.zip".format(sura),
                shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri.toString())
            AppDriver.completeDownloads()
        }
        return dir
    }

    @Test
    @RoboConfig(shadows = [SpeedPlayer::class])
    fun ayaAudioIsDownloadedAsTheSuraZipThenPlayedAfterTheBismillahAndTheSettingsDecideWhatFollowsTheEnd() {
        // Every media source reports 1000 ms with no preparation delay. Each file therefore ends
        // about one second after it starts, and the timed idles below step through the ayas.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        startWithData()
        // This viewer gets only SURA 112, without AYA or PAGING extras.
        val controller = Robolectric.buildActivity(ViewerActivity::class.java, Intent(App.app, ViewerActivity::class.java).putExtra("SURA", 112)).setup()
        val viewer = controller.get()
        val dir = play(viewer, "112:2")
        // The zip unpacks to one .dat file per aya of sura 112, 001 to 004, and 002.dat plays at
        // once.
        assertEquals(listOf("001.dat", "002.dat", "003.dat", "004.dat"), File(dir).list()!!.sorted())
        assertEquals(DataSource.toDataSource(dir + "002.dat"), shadowOf(ViewerActivity.mediaPlayer).dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ViewerActivity.mediaPlayer).state)

        // Playing aya 1 first plays the raw bismillah resource. After its 1000 ms, 001.dat
        // follows.
        ayaAction(page(viewer), "112:1", 0)
        assertEquals(R.raw.bismillah, shadowOf(ViewerActivity.mediaPlayer).sourceResId)
        AppDriver.idleFor(1100)
        assertEquals(DataSource.toDataSource(dir + "001.dat"), shadowOf(ViewerActivity.mediaPlayer).dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ViewerActivity.mediaPlayer).state)

        // "Setelah murattal selesai": Berhenti, the default, stops after the sura's last aya; Lanjut goes on to the next sura
        AppDriver.idleFor(4100)
        // 4100 ms covers ayas 1 to 4 at one second each. The default ending then leaves the
        // class-level player null.
        assertNull(ViewerActivity.mediaPlayer)
        // murattalending "1" makes the player go on after the last aya. One second after 112:4
        // starts, the bismillah of the next sura plays.
        prefs().edit().putString("murattalending", "1").commit()
        ayaAction(page(viewer), "112:4", 0)
        AppDriver.idleFor(1100)
        assertEquals(R.raw.bismillah, shadowOf(ViewerActivity.mediaPlayer).sourceResId)
        // Pausing the viewer releases the player and clears the class-level reference.
        controller.pause()
        assertNull(ViewerActivity.mediaPlayer)

        // "Ulangi rentang ayat" 1: from 114:4 to the range's end, the Quran's last aya, once more, then the end
        prefs().edit().putInt("ulangayatall", 1).commit()
        val played = ArrayList<ShadowMediaPlayer>()
        // Records each player in the order it is created, so the sequence of sources can be
        // compared.
        ShadowMediaPlayer.setCreateListener { _, shadow -> played.add(shadow) }
        val last = play(viewer(114, 1), "114:4")
        // With ulangayatall 1, the range 114:4 to 114:6 plays twice. That is six one-second files,
        // each in a new player, and all six must end in END with no player left.
        AppDriver.idleFor(7000)
        assertEquals(listOf(4, 5, 6, 4, 5, 6).map { DataSource.toDataSource(last + "%03d.dat".format(it)) }, played.map { it.dataSource })
        assertNull(ViewerActivity.mediaPlayer)
        assertTrue(played.all { it.state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun aSuraZipWithItsAyasInAFolderUnpacksThem() {
        val zip = File(App.app.cacheDir, "001.zip")
        // A zip whose only entry is 001/001.dat, holding one byte, is written to the cache.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("001/001.dat")); it.write(1) }
        Unzip(zip.path, File(App.app.cacheDir, "audio").path).unzip()
        // The entry's folder is kept under the target, so the byte lands in audio/001/001.dat.
        assertEquals(1L, File(App.app.cacheDir, "audio/001/001.dat").length())
    }

    @Test
    fun closingTheViewerShutsItsSpeechEngineDown() {
        startWithData()
        val controller = Robolectric.buildActivity(ViewerActivity::class.java, Intent(App.app, ViewerActivity::class.java)).setup()
        // The speech engine is the last TextToSpeech created while the viewer was set up.
        // Destroying the viewer must shut it down.
        val speech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        controller.pause().stop().destroy()
        assertTrue(shadowOf(speech).isShutdown)
    }

    @Test
    fun viewerShowsTheScriptAndTajwidPaletteTheSettingsPick() {
        startWithData()
        // Each call launches a new viewer at 112:1, so it reads the settings committed at that
        // moment.
        fun arabic() = ayas(page(viewer(112, 1)))["112:1"]!!.findViewById<TextView>(R.id.ayaArabic).text as Spanned
        fun colours(text: Spanned) = text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { it.foregroundColor }

        val indopak = arabic()
        // By default the text is the Indopak script after fixArabic without the Uthmani flag. The
        // first colour span is textArabicLight, and more than one colour appears.
        assertEquals(QuranArabicUtils.fixArabic(App.app.qIndopack.get(112, 1), false), indopak.toString())
        assertEquals(ContextCompat.getColor(App.app, R.color.textArabicLight), colours(indopak).first())
        assertTrue(colours(indopak).distinct().size > 1)
        assertTrue("no star for the alef wasla", '\u066d' !in indopak)
        // the tanwin before waw (49:13) and before lam (2:2) is coloured
        for ((aya, words) in listOf("49:13" to "ذَكَرٍ و", "2:2" to "هُدًى ل")) {
            val (sura, number) = aya.split(":").map { it.toInt() }
            // Opened with paging 2. The word pair is found, then the first tanwin mark within it.
            // The stretch from that mark to the pair's end must carry more than one colour span.
            val text = ayas(page(viewer(sura, number, 2)))[aya]!!.findViewById<TextView>(R.id.ayaArabic).text as Spanned
            val at = text.indexOf(words)
            val tanwin = at + words.indexOfFirst { it in "\u064b\u064c\u064d" }
            assertTrue(aya, at >= 0 && colours(text.subSequence(tanwin, at + words.length) as Spanned).size > 1)
        }

        // Switching to Uthmani script with theme "0" changes the text source to getUstmani with
        // fixArabic's flag on, and makes the first colour white2.
        prefs().edit().putBoolean("isustmani", true).putString("tema", "0").commit()
        val uthmani = arabic()
        assertEquals(QuranArabicUtils.fixArabic(App.app.qUstmani.getUstmani(112, 1), true), uthmani.toString())
        assertEquals(ContextCompat.getColor(App.app, R.color.white2), colours(uthmani).first())
    }

    @Test
    fun searchListsTheAyasGroupedBySuraAndOpensOne() {
        val main = startWithData()
        quranTab(main, "Surah")
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.textsearch).actionView as SearchView
        // A two-letter query is refused with a toast and starts nothing.
        search.setQuery("Ma", true)
        assertEquals("keyword minimal 3 karakter", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).peekNextStartedActivity())

        // A valid query starts HolderActivity. There are 17 matches, grouped into 15 suras
        // numbered in ascending order, and group 14 is Al-Ikhlas with one aya, whose row opens
        // 112:1.
        search.setQuery("Maha Esa", true)
        val holder = openStarted(HolderActivity::class.java)
        assertEquals("17 hasil", ShadowToast.getTextOfLatestToast())
        val list = holder.findViewById<ExpandableListView>(R.id.expandableList)
        val results = list.expandableListAdapter
        assertEquals(listOf(2, 4, 6, 9, 12, 13, 14, 16, 18, 22, 38, 39, 40, 41, 112),
            (0 until results.groupCount).map { (results.getGroup(it) as ListGroupQuran).name })
        assertEquals("Al-Ikhlas (1 ayat)", text(results.getGroupView(14, false, null, list), R.id.heading))
        val child = results.getChildView(14, 0, true, null, list)
        assertTrue(text(child, R.id.hasil).contains("Maha Esa"))
        child.performClick()
        assertOpens(startedIntents().first(), 112, 1)
    }

    @Test
    fun searchPutsAMatchingSuraNameFirstAndSaysWhenNothingMatches() {
        startWithData()
        // A query naming a sura puts that sura as group 0, headed with "QS.", and clicking the
        // group opens 112:1.
        val byName = AppDriver.startHolder(SearchQuranFragment::class.java, "Al Ikhlas")
        val list = byName.findViewById<ExpandableListView>(R.id.expandableList)
        assertEquals(112, (list.expandableListAdapter.getGroup(0) as ListGroupQuran).name)
        assertEquals("QS. Al-Ikhlas", text(list.expandableListAdapter.getGroupView(0, false, null, list), R.id.heading))
        list.performItemClick(null, 0, 0)
        assertOpens(startedIntents().first(), 112, 1)

        // A query with no match shows notfound, hides the list and shows a toast.
        val none = AppDriver.startHolder(SearchQuranFragment::class.java, "zzqxv")
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.notfound).visibility)
        assertEquals(View.GONE, none.findViewById<View>(R.id.expandableList).visibility)
        assertEquals("Keyword salah/tidak ditemukan", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun spokenSearchListsTheAyasHoldingTheWords() {
        val main = startWithData()
        quranTab(main, "Surah")
        // Taps the voice search item and answers the recognizer request with the words as its only
        // result. It returns the result list of the HolderActivity started from that answer.
        fun spoken(words: String): ExpandableListView {
            shadowOf(main).clickMenuItem(R.id.carisuara)
            val ask = shadowOf(main).nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.intent.action)
            shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(words)))
            AppDriver.idle()
            return openStarted(HolderActivity::class.java).findViewById(R.id.expandableList)
        }
        val list = spoken("قل هو الله أحد")
        val results = list.expandableListAdapter
        // The spoken first aya of sura 112 gives a single group, sura 112, whose first row is aya
        // 1 and opens 112:1.
        assertEquals(listOf(112), (0 until results.groupCount).map { (results.getGroup(it) as ListGroupQuran).name })
        val child = results.getChildView(0, 0, true, null, list)
        assertEquals("1", text(child, R.id.ayat))
        child.performClick()
        assertOpens(startedIntents().first(), 112, 1)

        // a keyword of two letters lists its ayas too
        val short = AppDriver.startHolder(SearchQuranArabicFragment::class.java, "قل").findViewById<ExpandableListView>(R.id.expandableList)
        // The first hit's own sura and aya must be what its row shows and what its click opens.
        val hit = short.expandableListAdapter.getChild(0, 0) as ListChildQuran
        val row = short.expandableListAdapter.getChildView(0, 0, true, null, short)
        assertEquals(hit.ayat, text(row, R.id.ayat))
        row.performClick()
        assertOpens(startedIntents().first(), hit.surah, hit.ayat.toInt())

        // words in the spelling people use, where the Quran's script writes a dagger alef or none, the vocative ya
        // joined, waw or alef maksura with dagger alef, hamza and alef as آ, or another skeleton
        for ((words, ayas) in listOf("الحمد لله رب العالمين" to "1:2", "ذلك الكتاب لا ريب فيه" to "2:2",
                "مالك يوم الدين" to "1:4", "إن الإنسان لفي خسر" to "103:2", "يا أيها الذين آمنوا" to "2:104 2:153",
                "الصلاة" to "2:43", "أتقاكم" to "49:13", "واليوم الآخر" to "2:62", "والليل" to "92:1")) {
            // Each phrase must find at least the listed ayas, given as a space-separated list.
            // Extra results do not fail the check.
            val groups = spoken(words).expandableListAdapter
            val found = (0 until groups.groupCount).flatMap { g ->
                (groups.getGroup(g) as ListGroupQuran).ayatList.map { "${it.surah}:${it.ayat}" } }
            assertTrue(words, found.containsAll(ayas.split(" ")))
        }
    }

    @Test
    fun theRecitationCheckGoesOnAfterAMatchingAyaAndShowsWhatItHeardForAWrongOne() {
        startWithData()
        // Record audio is granted before the recitation check is started.
        shadowOf(App.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        /** Starts the check on the aya from its dialog, then the recognizer hears the words. */
        fun recite(viewer: ViewerActivity, aya: String, words: String) {
            // Dialog item 5 starts the check unless Config.quranAi is already on. The words are
            // then passed in as a partial recognition result.
            if (!Config.quranAi) ayaAction(page(viewer), aya, 5)
            viewer.onPartialResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
        }
        val viewer = viewer(103, 1)
        // A match on 103:2 moves the check on to 103:3, as QuranFragment's class-level fields
        // show.
        recite(viewer, "103:2", "إن الإنسان لفي خسر")
        assertEquals(listOf(103, 3), listOf(QuranFragment.suraplaying, QuranFragment.ayatplaying))
        // Words that do not match 103:3 leave the check on that aya and show the heard words in
        // its transcription view.
        recite(viewer, "103:3", "قل هو الله أحد")
        val heard = ayas(page(viewer))["103:3"]!!.findViewById<TextView>(R.id.ayaTranscribe)
        assertEquals(View.VISIBLE, heard.visibility)
        assertEquals("قل هو الله أحد", heard.text.toString())
        // Choosing item 5 again turns the check off, so quranAi is false.
        ayaAction(page(viewer), "103:3", 5)
        assertTrue(!Config.quranAi)

        // In a fresh viewer the check starts on 2:153, and the whole long aya heard at once moves
        // it to 2:154.
        recite(viewer(2, 153), "2:153", "يا أيها الذين آمنوا استعينوا بالصبر والصلاة إن الله مع الصابرين")
        assertEquals(listOf(2, 154), listOf(QuranFragment.suraplaying, QuranFragment.ayatplaying))
        // Stops the class-level recognizer at the end of the test.
        ViewerActivity.stopSpeechRecognizer()
    }

    @Test
    fun aRecitationErrorKeepsTheWordsHeardRightWhenTheLastIsSpelledOtherwise() {
        val aya = "قل هو الله أحد"
        // Two words are heard: the aya's second word, and the last word in a spelling that differs
        // from the aya's. Colour index 11 from initColors is checked against, and no background
        // span over the second word may use it.
        val shown = QuranArabicUtils.coloringError(App.app, false, false, false, aya, listOf("هو", "احد"), aya.length)
        val outside = QuranColors.initColors(App.app)[11]
        val at = aya.indexOf("هو")
        assertTrue(shown.getSpans(at, at + 2, BackgroundColorSpan::class.java).none { it.backgroundColor == outside })
    }

    @Test
    fun lainnyaTabOpensTheTajwidGuideAndTheLafadzSearch() {
        val main = startWithData()
        val list = quranTab(main, "Lainnya").requireView().findViewById<RecyclerView>(R.id.list)
        // The Lainnya list fills in the background, so the test waits for its two rows.
        AppDriver.until("the two rows") { list.adapter!!.itemCount == 2 }
        // Binds a fresh holder for the row, so its views can be read and clicked without layout.
        fun entry(i: Int): View {
            val adapter = list.adapter!!
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, i)
            return holder.itemView
        }
        assertEquals(listOf("Panduan Tajwid", "Cari Lafadz"), (0..1).map { text(entry(it), R.id.title) })

        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The first row opens the tajwid guide. Its qalqalah example is 112:1 in Indopak with more
        // than one colour, and its play button starts R.raw.qalqalah in a new player.
        entry(0).performClick()
        val guide = AppDriver.holderScreen(openStarted(HolderActivity::class.java)) as panduanTajwid
        val example = guide.requireView().findViewById<TextView>(R.id.exampleQalqalah).text as Spanned
        assertEquals(QuranArabicUtils.fixArabic(App.app.qIndopack.get(112, 1), false), example.toString())
        assertTrue(example.getSpans(0, example.length, ForegroundColorSpan::class.java).size > 1)
        assertTrue(text(guide.requireView(), R.id.infoQalqalah).isNotBlank())
        guide.requireView().findViewById<ImageButton>(R.id.playQalqalah).performClick()
        assertEquals(R.raw.qalqalah, players.last().sourceResId)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)

        // The second row opens a WebviewFragment, whose WebView must have last loaded the lafadz
        // search page.
        entry(1).performClick()
        val web = AppDriver.holderScreen(openStarted(HolderActivity::class.java)) as WebviewFragment
        assertEquals("https://sura-reader.example/lafzi/landing.html",
            shadowOf(web.requireView().findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
    }
}
