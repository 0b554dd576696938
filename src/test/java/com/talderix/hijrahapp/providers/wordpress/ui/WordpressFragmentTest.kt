/*
 * Drives the WordPress post lists through Robolectric. Each test starts MainActivity or a
 * HolderActivity through AppDriver and waits with AppDriver.until for the adapter to reach an
 * expected count. It then taps rows, chips, menu items or dialog items and checks the started
 * intents, the texts of views and the saved preferences. Before each tap whose intent is checked,
 * a bare startedIntents() call runs with its result dropped; the startedIntents().last() or
 * openStarted that follows then reads what that tap started. The field main is set only by
 * beranda(), and the tests that read it call beranda() first.
 */
package com.talderix.hijrahapp.providers.wordpress.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.speech.RecognizerIntent
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.SettingsFragment
import com.talderix.hijrahapp.agreePrivacy
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity
import com.talderix.hijrahapp.awaitStarted
import com.talderix.hijrahapp.openStarted
import com.talderix.hijrahapp.providers.CustomIntent
import com.talderix.hijrahapp.providers.beatifulquran.ViewerActivity
import com.talderix.hijrahapp.providers.photos.ui.PhotosFragment
import com.talderix.hijrahapp.providers.wordpress.PostItem
import com.talderix.hijrahapp.providers.wordpress.api.JsonApiPostLoader
import com.talderix.hijrahapp.row
import com.talderix.hijrahapp.rowWith
import com.talderix.hijrahapp.startedIntents
import com.talderix.hijrahapp.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** Beranda and the other WordPress sites: the posts, paging, categories, search, and what a tap on a row opens. */
@RunWith(RobolectricTestRunner::class)
class WordpressFragmentTest {

    /**
     * Runs before each test. agreePrivacy() comes before any MainActivity start;
     * PrivacyBottomSheetTest skips it, and there the first start shows the privacy sheet and
     * MainActivity finishes on accept.
     */
    @Before
    fun setUp() {
        StandInServer.start()
        agreePrivacy()
    }

    /**
     * Set only by beranda(). A test that reads it without calling beranda() first fails with
     * UninitializedPropertyAccessException, since it is lateinit.
     */
    private lateinit var main: MainActivity

    /** Beranda as the app opens it, with its first page (15 posts under the header of slider and categories). */
    private fun beranda(): RecyclerView {
        // Starts MainActivity and takes the RecyclerView of the page that AppDriver reports as
        // shown; the !! fails the test if no page is shown.
        main = AppDriver.startMain()
        val list = AppDriver.shownPage(main)!!.requireView().findViewById<RecyclerView>(R.id.list)
        // 16 is the 15 posts plus the header row at position 0 that holds the slider and the
        // category chips, so post rows start at index 1.
        AppDriver.until("the first page") { list.adapter!!.itemCount == 16 }
        return list
    }

    /**
     * The list of the fragment a HolderActivity shows. It is used for screens opened by a chip or
     * by startHolder, and the !! fails the test if the holder shows no screen.
     */
    private fun holderList(holder: HolderActivity) = AppDriver.holderScreen(holder)!!.requireView().findViewById<RecyclerView>(R.id.list)

    /**
     * The view that rowWith finds under R.id.title with exactly this text; the tests tap or
     * long-tap it.
     */
    private fun title(list: RecyclerView, text: String) = list.rowWith(R.id.title, text)

    @Test
    fun berandaListsTheRecentPostsAndPagesToTheEnd() {
        val list = beranda()
        // Row 0 is the header, so row 1 is the newest post.
        assertEquals("Keutamaan Menuntut Ilmu", list.row(1).findViewById<TextView>(R.id.title).text.toString())
        list.row(15) // reaching the last row asks for the next page
        // 19 is the 16 rows of the first page plus 3 posts of the second.
        AppDriver.until("the second page") { list.adapter!!.itemCount == 19 }
        val titles = list.texts(R.id.title)
        assertEquals("Birrul Walidain", titles.last())
        // distinct() equals the list only when no title repeats, so the second page did not add
        // posts of the first page again.
        assertEquals(titles.distinct(), titles)
        // Waits 500 ms with the last row already reached; the count must stay at 19, so the end of
        // the second page loads nothing more.
        AppDriver.idleFor(500)
        assertEquals("no page after the last", 19, list.adapter!!.itemCount)
    }

    @Test
    fun aCategoryChipShowsOnlyThePostsOfItsCategory() {
        // The chips sit in the header row at position 0. Each child is cast to TextView, so a
        // child of another view type throws ClassCastException.
        val chips = beranda().row(0).findViewById<LinearLayout>(R.id.wp_chips)
        // first throws NoSuchElementException if no chip reads Panduan.
        val chip = (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text.toString() == "Panduan" }
        startedIntents()
        chip.performClick()
        // openStarted gives the HolderActivity that the chip tap started, so its list can be read.
        val list = holderList(openStarted(HolderActivity::class.java))
        AppDriver.until("the category's posts") { list.adapter!!.itemCount > 0 }
        // Exactly these two titles in this order; a post of another category would make the list
        // longer and fail the check.
        assertEquals(listOf("Panduan Wudhu", "Panduan Shalat Jenazah"), list.texts(R.id.title))
    }

    @Test
    fun theSearchOfAnotherSiteFindsAPostByAWordOfItsTitle() {
        // Opens WordpressFragment by itself in a HolderActivity with these two strings as its
        // data, without going through Beranda.
        val holder = AppDriver.startHolder(WordpressFragment::class.java, "wordpress", "site.example")
        val list = holderList(holder)
        // Waits for the 10 rows of the first load before searching, so the later count of 2
        // belongs to the search result.
        AppDriver.until("the site's posts") { list.adapter!!.itemCount == 10 }
        val search = holder.findViewById<Toolbar>(R.id.toolbar_actionbar).menu.findItem(R.id.action_search)
        // The SearchView is read only after the action is expanded. setQuery with submit true runs
        // the search the same way a press of the keyboard's search key would.
        search.expandActionView()
        (search.actionView as SearchView).setQuery("muharram", true)
        // The wait is for two rows but only one title is expected, so only one of the two rows
        // yields an R.id.title text.
        AppDriver.until("the search result") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Keutamaan Bulan Muharram"), list.texts(R.id.title))
    }

    @Test
    fun aTapOpensThePostTheVideosThePosterOrTheDetail() {
        val list = beranda()
        startedIntents()
        // A post with text opens WordpressDetailActivity, and its title view shows the tapped
        // post's title.
        title(list, "Hikmah Puasa Sunnah").performClick()
        val detail = openStarted(WordpressDetailActivity::class.java)
        assertEquals("Hikmah Puasa Sunnah", detail.findViewById<TextView>(R.id.detail_title).text.toString())
        // lastLoadDataWithBaseURL holds what the detail passed to loadDataWithBaseURL; the check
        // looks for a phrase from the post's body.
        assertTrue(shadowOf(detail.findViewById<WebView>(R.id.detail_web)).lastLoadDataWithBaseURL.data.contains("Puasa Senin dan Kamis"))

        title(list, "Poster Jumat Berkah").performClick() // no text: the image alone
        // The poster does not open the detail. It starts AttachmentActivity with a MediaAttachment
        // extra whose url is the post's image.
        val attachment = startedIntents().last()
        assertEquals(AttachmentActivity::class.java.name, attachment.component!!.className)
        assertTrue((attachment.getSerializableExtra("attachment") as MediaAttachment).url.endsWith("/poster-jumat.jpg"))

        // For each video row, the list that Config.urlVideoShorts must equal after its tap; the
        // lists differ in length from row to row.
        for ((row, first) in listOf("Kajian Tauhid" to listOf("Hq7xQ2mLp01", "Hq7xQ2mLp02", "Hq7xQ2mLp03", "Ks3Tr8wNa01"),
                "Doa Masuk Rumah" to listOf("Hq7xQ2mLp03", "Ks3Tr8wNa01"), "Panduan Wudhu" to listOf("Ks3Tr8wNa02", "Hq7xQ2mLp04"))) {
            title(list, row).performClick()
            val shorts = awaitStarted()
            // Videos open through MainActivity's FRAGMENT_CLASS and FRAGMENT_DATA extras, with
            // CustomIntent as the class and the VideoActivity class name as the first data string,
            // not through an intent addressed to that activity.
            assertEquals(CustomIntent::class.java, shorts.getSerializableExtra(MainActivity.FRAGMENT_CLASS))
            assertEquals("com.talderix.hijrahapp.providers.shorts.VideoActivity", shorts.getStringArrayExtra(MainActivity.FRAGMENT_DATA)!![0])
            // Config.urlVideoShorts is global state that each tap overwrites, so every pass checks
            // it right after its own tap.
            assertEquals("the tapped video first", first, Config.urlVideoShorts)
        }
    }

    @Test
    fun theLastReadAyaCardOpensTheQuranAndMarksTheNextAyaRead() {
        val list = beranda()
        // Read through main, which beranda() has just set.
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        startedIntents()
        // A tap on the card opens a dialog of three items instead of starting an activity.
        title(list, "Lanjutkan bacaan Al-Quran Anda.").performClick()
        assertEquals(listOf("Tandai Sudah Dibaca", "Buka Quran", "Bagikan Ayat"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        // Item 1, Buka Quran, starts ViewerActivity with SURA and AYA extras; with no position
        // saved beforehand they are 1 and 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val quran = startedIntents().last()
        assertEquals(ViewerActivity::class.java.name, quran.component!!.className)
        assertEquals(1 to 2, quran.getIntExtra("SURA", 0) to quran.getIntExtra("AYA", 0))

        title(list, "Lanjutkan bacaan Al-Quran Anda.").performClick()
        // Item 0, Tandai Sudah Dibaca, writes prefAya and a prefDate above 0 into the default
        // preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(1, prefs.getInt("prefAya", 0))
        assertTrue(prefs.getLong("prefDate", 0) > 0)

        // A long tap on a video row opens a dialog whose item 2 shares. The started intent carries
        // the share intent under EXTRA_INTENT, as a chooser intent does, so the text is read from
        // that inner intent.
        title(list, "Kajian Tauhid").performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        val shared = startedIntents().last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the title, a blank line, then "link: " and the youtu.be link of the
        // row's first video.
        assertEquals("Kajian Tauhid\n\nlink: https://youtu.be/Hq7xQ2mLp01", shared.getStringExtra(Intent.EXTRA_TEXT))
        title(list, "Doa Masuk Rumah").performLongClick() // its tag is the whole short link
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        // The output has the same form as for Kajian Tauhid even though this row's tag already
        // holds the full link, so the link prefix is not added twice.
        assertEquals("Doa Masuk Rumah\n\nlink: https://youtu.be/Hq7xQ2mLp03",
            startedIntents().last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun afterTheLastAyaOfTheQuranTheCardGoesOnFromTheFirstSura() {
        // Read from the application rather than main, because the position is written before
        // beranda() starts MainActivity.
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Stores 114 and 6 as the last read position; commit() writes it synchronously, so
        // MainActivity reads it when it starts.
        prefs.edit().putInt("prefSura", 114).putInt("prefAya", 6).commit()
        val list = beranda()
        startedIntents()
        title(list, "Lanjutkan bacaan Al-Quran Anda.").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val quran = startedIntents().last()
        // After 114:6, Buka Quran goes on to sura 1, aya 1 and not beyond sura 114.
        assertEquals(1 to 1, quran.getIntExtra("SURA", 0) to quran.getIntExtra("AYA", 0))
        title(list, "Lanjutkan bacaan Al-Quran Anda.").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Marking read from 114:6 stores 1:1 in both keys, the same wrap that Buka Quran makes.
        assertEquals(1 to 1, prefs.getInt("prefSura", 0) to prefs.getInt("prefAya", 0))
    }

    @Test
    fun theHomeMenuOpensItsScreens() {
        // voice search is offered where the Google app is installed
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            // The package is installed before beranda(), so it is present while the toolbar menu
            // is built.
            packageName = "com.google.android.googlequicksearchbox"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.googlequicksearchbox"; enabled = true }
        })
        beranda()
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // Presses each id and maps the intent it started to its FRAGMENT_CLASS and FRAGMENT_DATA.
        // The startedIntents() call at the top of each pass comes before the press, so last()
        // gives that press's intent.
        val opened = listOf(R.id.share, R.id.setting, R.id.shorts, R.id.panduan, R.id.lawas).map {
            startedIntents()
            menu.performIdentifierAction(it, 0)
            val intent = startedIntents().last()
            intent.getSerializableExtra(MainActivity.FRAGMENT_CLASS) to intent.getStringArrayExtra(MainActivity.FRAGMENT_DATA)!!.toList()
        }
        // share has an empty first string, setting has no data, shorts and panduan both name
        // portal.example but open in different fragments, and lawas opens a WebviewFragment at the
        // site's search URL with an empty query.
        assertEquals(listOf(
            CustomIntent::class.java to listOf("", "shareha"),
            SettingsFragment::class.java to listOf(),
            PhotosFragment::class.java to listOf("portal.example", "shorts"),
            WordpressFragment::class.java to listOf("portal.example", "panduan"),
            com.talderix.hijrahapp.providers.web.WebviewFragment::class.java to listOf("https://portal.example/?s=")), opened)
        // Resets the global Config.isShorts before the search steps below.
        Config.isShorts = false

        val search = menu.findItem(R.id.app_bar_menu_search)
        // setQuery with submit true sends the query. The space and the & are percent-encoded, so
        // "zakat & infaq" becomes zakat%20%26%20infaq in the search URL.
        search.expandActionView()
        (search.actionView as SearchView).setQuery("zakat & infaq", true)
        assertEquals(listOf("https://search.example/search/carii.html?q=zakat%20%26%20infaq"),
            startedIntents().last().getStringArrayExtra(MainActivity.FRAGMENT_DATA)!!.toList())

        // Voice search starts ACTION_RECOGNIZE_SPEECH for a result. receiveResult hands back
        // EXTRA_RESULTS as if the phrase had been recognized, and it is searched like typed text,
        // which gives the same URL.
        menu.performIdentifierAction(R.id.voicesearch, 0)
        val ask = shadowOf(main).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, startedIntents().last().action)
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("zakat & infaq")))
        assertEquals(listOf("https://search.example/search/carii.html?q=zakat%20%26%20infaq"),
            startedIntents().last().getStringArrayExtra(MainActivity.FRAGMENT_DATA)!!.toList())
    }

    @Test
    fun theDetailLoadsTheFullPostFromTheSite() {
        // A saved post that carries only its id, title and link, so the body has to come from the
        // site named by apiurl.
        val saved = PostItem(105, "Sejarah Masjid Nabawi", "https://portal.example/2024/06/sejarah-masjid-nabawi/", "", null, null, null, null, null)
        val intent = Intent(RuntimeEnvironment.getApplication(), WordpressDetailActivity::class.java)
            .putExtra("postitem", saved).putExtra("apiurl", "portal.example")
        // setup() takes the activity through create, start and resume, so loading begins without
        // further calls.
        val detail = Robolectric.buildActivity(WordpressDetailActivity::class.java, intent).setup().get()
        val web = shadowOf(detail.findViewById<WebView>(R.id.detail_web))
        // Waits until the WebView has received a body with this phrase, which the saved item does
        // not contain.
        AppDriver.until("the full text") { web.lastLoadDataWithBaseURL.data.contains("Masjid yang dibangun Rasulullah") }
        // Starts as non-null, so a null after run() shows that the callback ran and passed null.
        var answered: PostItem? = saved
        // run() is called directly on the test thread, and the check on the next line expects that
        // the callback has already set answered.
        JsonApiPostLoader(PostItem(999, "Tidak Ada", "https://portal.example/tidak-ada/", "", null, null, null, null, null), "portal.example") { answered = it }.run()
        assertEquals("a post the site does not have ends the loading too", null, answered)
    }

    @Test
    fun aSiteThatCannotBeReadShowsTheConnectionDialog() {
        // Nothing in this test reads posts for unknown.example. AppDriver.until looks through the
        // shown dialogs for one whose message is the connection description string.
        AppDriver.startHolder(WordpressFragment::class.java, "wordpress", "unknown.example")
        AppDriver.until("the dialog") {
            ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() ==
                RuntimeEnvironment.getApplication().getString(R.string.dialog_connection_description) }
        }
    }
}
