/*
 * Drives the quiz screens of a logged-in user under Robolectric. Each test logs in through
 * KuisDriver and opens the quiz page from the drawer through AppDriver. It then taps menu items on
 * MainActivity and builds each started activity from the intent the shadow recorded. Right answers
 * come from the served question file, looked up by the question text on screen, so the tests hold
 * whatever order the questions come in. Tests share state only through what the app keeps, such as
 * preferences, Session and FirebaseAuth, and the settings test needs choices made in
 * SettingActivity to last until the next quiz open.
 */
package com.talderix.hijrahapp.providers.kuis

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.firebase.auth.FirebaseAuth
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.activity.BookmarkList
import com.talderix.hijrahapp.providers.kuis.activity.InstructionActivity
import com.talderix.hijrahapp.providers.kuis.activity.InviteFriendActivity
import com.talderix.hijrahapp.providers.kuis.activity.LeaderboardTabActivity
import com.talderix.hijrahapp.providers.kuis.activity.SettingActivity
import com.talderix.hijrahapp.providers.kuis.activity.UserStatistics
import com.talderix.hijrahapp.providers.kuis.fragment.LoginFragment
import com.talderix.hijrahapp.providers.kuis.fragment.QuisFragment
import com.talderix.hijrahapp.providers.kuis.helper.Session
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File

/** Issue 9: a logged-in user's quiz, its leaderboard and statistics, and logout. */
@RunWith(RobolectricTestRunner::class)
class KuisQuizTest {
    /**
     * A getter is evaluated on each access, so it always returns the application Robolectric set
     * up for the running test, not one held from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Waits through AppDriver.until for the question panel to be visible, so callers read a loaded
     * question and not an empty view.
     */
    private fun openQuiz(main: MainActivity): QuisFragment {
        AppDriver.openDrawerEntry(main, "Kuis Muslim+")
        val quiz = AppDriver.shownPage(main) as QuisFragment
        AppDriver.until("the questions") { quiz.requireView().findViewById<View>(R.id.quizPanel).visibility == View.VISIBLE }
        return quiz
    }

    /** The right answer's index of the question shown, from the server's question file. */
    private fun rightIndex(question: String): Int {
        // Reads the question file the server serves from its data directory, so the expected
        // answer comes from the same data the app gets.
        val all = JSONArray(File(StandInServer.data("quiz.example"), "questions.json").readText())
        // first throws if the shown text matches no question, which fails the test instead of
        // yielding a wrong index.
        val q = (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("question") == question }
        // The answer field is a letter, and its position in "abcd" is the option index: "c" gives
        // 2, which is quizOption3 in options(). Any other letter gives -1.
        return "abcd".indexOf(q.getString("answer"))
    }

    @Test
    fun aRoundOfThreeWithTwoRightScoresTwoAndReachesTheLeaderboardAndStatistics() {
        // The round length of 3 is stored before login so the quiz reads it when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("kuis_question_count", 3).apply()
        val main = KuisDriver.login("yusuf@mail.example", "Yusuf").get()
        val view = openQuiz(main).requireView()
        val options = options(view)
        // Round 1, the second question, is answered wrong by taking the next option cyclically: a
        // right index of 3 gives (3 + 1) % 4 = 0. Rounds 0 and 2 are answered right, which gives 2
        // of 3.
        for (round in 0 until 3) {
            val right = rightIndex(view.findViewById<TextView>(R.id.quizQuestion).text.toString())
            options[if (round == 1) (right + 1) % 4 else right].performClick()
            assertEquals(app.getString(if (round == 1) R.string.kuis_wrong else R.string.kuis_right),
                view.findViewById<TextView>(R.id.quizFeedback).text.toString())
            // After the third answer, Next ends the round and shows the result message instead of
            // a fourth question.
            view.findViewById<Button>(R.id.quizNext).performClick()
        }
        assertEquals(app.getString(R.string.kuis_result, 2, 3), view.findViewById<TextView>(R.id.quizMessage).text.toString())
        // The score is saved after the result shows, so the test waits for the confirming toast
        // before it opens the leaderboard.
        AppDriver.until("the saved score") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.kuis_score_saved) }

        AppDriver.tapMenu(main, R.id.leaderboard)
        // The menu tap only records the started intent, and building the activity from that intent
        // is what runs LeaderboardTabActivity.
        val board = Robolectric.buildActivity(LeaderboardTabActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = board.findViewById<ListView>(R.id.kuisList)
        AppDriver.until("the leaderboard") { (list.adapter?.count ?: 0) > 0 }
        // A row reads as rank, name and score, and this user's 2 points must be at the top.
        assertEquals("1. Yusuf — 2", list.adapter.getItem(0))

        AppDriver.tapMenu(main, R.id.statistik)
        val stats = Robolectric.buildActivity(UserStatistics::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val text = stats.findViewById<TextView>(R.id.kuisText)
        AppDriver.until("the statistics") { text.text.startsWith("Ronde") }
        // The expected arguments follow from the single round above: 3 questions with 2 right. The
        // 66 matches 2 of 3 as a percent with the fraction dropped (200 / 3 = 66).
        assertEquals(app.getString(R.string.kuis_statistics, 1, 2, 1, 2, 66), text.text.toString())
    }

    @Test
    fun theLeaderboardOfThisMonthLeavesOutOlderRounds() {
        // The returned controller is not used, because this test only needs the session that
        // logging in sets.
        KuisDriver.login("harun@mail.example", "Harun")
        val board = Robolectric.buildActivity(LeaderboardTabActivity::class.java, Intent(app, LeaderboardTabActivity::class.java)).setup().get()
        val list = board.findViewById<ListView>(R.id.kuisList)
        // Selects tab 0 and then tab 1, and collects each tab's rows as strings once an adapter is
        // set.
        val all = (0 until 2).map { tab ->
            board.findViewById<com.google.android.material.tabs.TabLayout>(R.id.leaderboardTabs).getTabAt(tab)!!.select()
            AppDriver.until("tab $tab") { list.adapter != null }
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        }
        // Tab 1 must hold both expected rows, and the failure message lists what it showed. Tab 0,
        // this month's by the test's name, must not show the player whose points are only in older
        // rounds.
        assertTrue(all[1].toString(), all[1].containsAll(listOf("1. Fatimah — 16", "2. Umar — 5")))
        assertFalse(all[0].any { it.contains("Fatimah") })
    }

    /**
     * The four answer buttons in on-screen order, so list index 0 to 3 matches the letter index
     * from rightIndex.
     */
    private fun options(view: View) =
        listOf(R.id.quizOption1, R.id.quizOption2, R.id.quizOption3, R.id.quizOption4).map { view.findViewById<Button>(it) }

    @Test
    fun theSettingsScreenSetsTheRoundLengthAndWhetherTheRightAnswerIsShown() {
        val main = KuisDriver.login("idris@mail.example", "Idris").get()
        openQuiz(main)
        AppDriver.tapMenu(main, R.id.Pengaturan)
        val settings = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Picks a round of 5 and flips the show-answer switch. No save button is pressed, so these
        // choices must persist on their own.
        settings.findViewById<RadioButton>(R.id.settingCount5).performClick()
        settings.findViewById<SwitchCompat>(R.id.settingShowAnswer).performClick()

        // the next time the quiz opens
        val view = openQuiz(KuisDriver.start().get()).requireView()
        // A fresh MainActivity from KuisDriver.start() reads the settings again, so progress must
        // read question 1 of 5.
        assertEquals(app.getString(R.string.kuis_progress, 1, 5), view.findViewById<TextView>(R.id.quizProgress).text.toString())
        val right = rightIndex(view.findViewById<TextView>(R.id.quizQuestion).text.toString())
        // The answer given is wrong (the option after the right one), so the right option gets
        // colored only because show-answer is now on.
        options(view)[(right + 1) % 4].performClick()
        // Compares the tint's default color, and !! fails the test if no tint list was set on the
        // right option.
        assertEquals(ContextCompat.getColor(app, R.color.kuis_color_option), options(view)[right].backgroundTintList!!.defaultColor)
    }

    @Test
    fun aBookmarkedQuestionIsListedWithItsAnswerUntilALongPressRemovesIt() {
        val main = KuisDriver.login("hud@mail.example", "Hud").get()
        val view = openQuiz(main).requireView()
        val question = view.findViewById<TextView>(R.id.quizQuestion).text.toString()
        // Captures the right option's label before bookmarking, because the bookmark row shows the
        // question together with this text.
        val right = options(view)[rightIndex(question)].text.toString()
        view.findViewById<Button>(R.id.quizBookmark).performClick()
        // The bookmark button's label changes to the bookmarked text, which shows the tap applied
        // to the current question.
        assertEquals(app.getString(R.string.kuis_bookmarked), view.findViewById<Button>(R.id.quizBookmark).text.toString())

        AppDriver.tapMenu(main, R.id.Bookmark)
        val saved = Robolectric.buildActivity(BookmarkList::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = saved.findViewById<ListView>(R.id.kuisList)
        assertEquals(app.getString(R.string.kuis_bookmark_row, question, right), list.adapter.getItem(0))
        // Calls the listener directly with a null view at position 0, as a long press on the first
        // row would.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertEquals(0, list.adapter.count)
        // With its only bookmark removed, the list is empty and the empty-state view is shown.
        assertEquals(View.VISIBLE, saved.findViewById<View>(R.id.kuisEmpty).visibility)
    }

    @Test
    fun inviteSharesTheReferralCodeAndInstructionsExplainTheQuiz() {
        val main = KuisDriver.login("nuh@mail.example", "Nuh").get()
        openQuiz(main)
        // The referral code the session holds for this user; !! fails the test if none is stored.
        val code = Session.getUserData("refer_code")!!
        AppDriver.tapMenu(main, R.id.Invite)
        val invite = Robolectric.buildActivity(InviteFriendActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(code, invite.findViewById<TextView>(R.id.inviteCode).text.toString())
        invite.findViewById<Button>(R.id.inviteShare).performClick()
        // The share button starts a chooser, and the intent it wraps under EXTRA_INTENT carries
        // the message with the code.
        val share = shadowOf(invite).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.kuis_invite_message, code), share.getStringExtra(Intent.EXTRA_TEXT))

        AppDriver.tapMenu(main, R.id.Instruksi)
        val open = shadowOf(main).nextStartedActivity
        // The instruction screen is opened with a type extra, which is checked before the activity
        // is built.
        assertEquals("instruction", open.getStringExtra("type"))
        val help = Robolectric.buildActivity(InstructionActivity::class.java, open).setup().get()
        assertEquals(app.getString(R.string.kuis_instruction), help.findViewById<TextView>(R.id.kuisText).text.toString())
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToTheLoginForm() {
        val main = KuisDriver.login("musa@mail.example", "Musa").get()
        openQuiz(main)
        // Logout asks for confirmation first, and tapping the dialog's yes view performs it.
        AppDriver.tapMenu(main, R.id.logput)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.tvYes)!!.performClick()
        // All three must be cleared: the session's login flag, the stored user id and the
        // FirebaseAuth user.
        assertFalse(Session.isLogin())
        assertNull(Session.getUserData("userId"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logout starts an activity of this app's own package; only the package is checked, not
        // the class.
        assertEquals(main.packageName, shadowOf(main).nextStartedActivity.component!!.packageName)
        // A new MainActivity shows that the logged-out state lasts past a restart: both the quiz
        // entry and the support entry show the login form.
        val again = KuisDriver.start().get()
        AppDriver.openDrawerEntry(again, "Kuis Muslim+")
        assertTrue(AppDriver.shownPage(again) is LoginFragment)
        AppDriver.openDrawerEntry(again, "Tim Support")
        assertTrue(AppDriver.shownPage(again) is LoginFragment)
    }
}
