/*
 * Robolectric tests for the quiz login area: sign-up, the login form's error messages, unverified
 * and deactivated accounts, Google sign-in, password reset, the update sheet, syncing the
 * last-read position and the chatting rooms. Accounts and logins go through KuisDriver, and
 * asynchronous work is awaited with AppDriver.until on Session, dialog or view state. State shared
 * across tests lives in FirebaseAuth, Session, the default SharedPreferences, Constant and Config;
 * @After puts the two Config flags back to their defaults. Several tests stop the local server to
 * make a request fail, and @Before starts it again for the next test.
 */
package com.talderix.hijrahapp.providers.kuis

import android.content.Intent
import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.fragment.LoginFragment
import com.talderix.hijrahapp.providers.kuis.fragment.QuisFragment
import com.talderix.hijrahapp.providers.kuis.fragment.SignUpFragment
import com.talderix.hijrahapp.providers.kuis.helper.Session
import com.talderix.hijrahapp.providers.web.WebviewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.net.URL

/** Issue 9: sign-up, the login form's answers, Google sign-in, password reset, a deactivated account, last-read sync; the Chatting room. */
@RunWith(RobolectricTestRunner::class)
class KuisLoginTest {
    /**
     * A getter, so each use returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() = StandInServer.start()

    /** A signed-in woman, or chatting turned on, stays in Config for the next test: back to the defaults. */
    @After
    fun defaults() {
        Config.isPria = true
        Config.ischatting = false
    }

    @Test
    fun signUpVerifyAndLogInShowsTheQuiz() {
        val main = AppDriver.startMain()
        val form = KuisDriver.loginForm(main)
        // The create-account link puts SignUpFragment into the login form's child container,
        // looked up below by R.id.container.
        form.createAccount.performClick()
        AppDriver.idle()
        val signUp = form.childFragmentManager.findFragmentById(R.id.container) as SignUpFragment
        val view = signUp.requireView()
        view.findViewById<TextInputLayout>(R.id.signupNameLayout).editText!!.setText("Salma")
        view.findViewById<TextInputLayout>(R.id.signupEmailLayout).editText!!.setText("salma@mail.example")
        view.findViewById<TextInputLayout>(R.id.signupPassLayout).editText!!.setText("rahasia1")
        // The referral code typed here is what Session.getFCode later returns.
        view.findViewById<EditText>(R.id.signupRefCode).setText("fatimah1234")
        view.findViewById<Button>(R.id.signupButton).performClick()
        AppDriver.idle()
        // A finished sign-up returns to the login form with the new address already filled in.
        assertEquals("salma@mail.example", form.edtEmail.text.toString())
        assertEquals(app.getString(R.string.kuis_signup_done), ShadowToast.getTextOfLatestToast())
        assertEquals("fatimah1234", Session.getFCode())

        form.edtPassword.setText("rahasia1")
        form.loginrlyt.performClick()
        AppDriver.until("the login") { Session.isLogin() }
        // the session holds the server's user: its name as signed up, not "null", and a referral code made once
        assertEquals("Salma", Session.getUserData("name"))
        assertEquals("salma@mail.example", Session.getUserData("email"))
        // The code is also the failure message; it must be the lowercased name followed by exactly
        // four digits, so doubled digits fail.
        assertTrue(Session.getUserData("refer_code")!!, Session.getUserData("refer_code")!!.matches(Regex("salma\\d{4}")))
        // After login the app starts its own main activity again, as KuisDriver.login expects.
        assertEquals(main.packageName, shadowOf(main).nextStartedActivity.component!!.packageName)

        // A new MainActivity now opens the quiz page instead of the login form.
        val again = KuisDriver.start().get()
        AppDriver.openDrawerEntry(again, "Kuis Muslim+")
        assertTrue(AppDriver.shownPage(again) is QuisFragment)
    }

    @Test
    fun theLoginFormRefusesEmptyFieldsAndNamesAWrongPasswordOrUnknownAddress() {
        KuisDriver.account("hafsah@mail.example", "benar123", "Hafsah")
        val form = KuisDriver.loginForm(AppDriver.startMain())
        // Both empty fields get their errors in one submit.
        KuisDriver.submit(form, "", "")
        assertEquals(app.getString(R.string.email_alert_1), form.inputEmail.error)
        assertEquals(app.getString(R.string.pass_alert), form.inputPass.error)
        KuisDriver.submit(form, "bukan-email", "x")
        // A malformed address gets its own message, and no sign-in has happened.
        assertEquals(app.getString(R.string.email_alert_2), form.inputEmail.error)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // A wrong password marks the password field, while an unknown address marks the email
        // field.
        KuisDriver.submit(form, "hafsah@mail.example", "salah999")
        assertEquals(app.getString(R.string.invalid_pass), form.inputPass.error)
        KuisDriver.submit(form, "tidakada@mail.example", "salah999")
        assertEquals(app.getString(R.string.signup_alert), form.inputEmail.error)
        assertFalse(Session.isLogin())
    }

    @Test
    fun anUnverifiedAddressGetsTheVerifyDialogAndStaysSignedOut() {
        // verified = false skips sendEmailVerification, so the account stays unverified.
        KuisDriver.account("belum@mail.example", "rahasia1", "Belum", verified = false)
        val form = KuisDriver.loginForm(AppDriver.startMain())
        KuisDriver.submit(form, "belum@mail.example", "rahasia1")
        // The latest dialog must be an AlertDialog whose message is the verify text.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.act_verify_2), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(Session.isLogin())
    }

    @Test
    fun googleSignInOfANewUserAsksGenderAndFriendCodeThenLogsIn() {
        val main = AppDriver.startMain()
        // a device before Android 14, without the framework's credential service: Credential Manager takes the
        // provider the manifest names, the Google sign-in stand-in
        Shadow.extract<ShadowContextImpl>(main.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        val form = KuisDriver.loginForm(main)
        // no Google account on this device: no credential, the app stays
        form.googleryt.performClick()
        AppDriver.idle()
        assertFalse(Session.isLogin())

        val accounts = AccountManager.get(app)
        // An account of type "com.google" with a "name" user-data entry is what the sign-in picks
        // up as the Google credential.
        val google = Account("zahra@mail.example", "com.google")
        shadowOf(accounts).addAccount(google)
        accounts.setUserData(google, "name", "Zahra Putri")
        form.googleryt.performClick()
        AppDriver.idle()
        // filterIsInstance makes a copy, so both the gender dialog and the referral dialog must
        // already be showing at this point.
        val dialogs = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        val gender = dialogs.first { it.listView != null }
        // Item 1 of the gender list is stored as gender "2", as asserted below.
        gender.listView.performItemClick(null, 1, 1)
        AppDriver.idle()
        val refer = dialogs.first { it.findViewById<EditText>(R.id.edtRefCode) != null }
        refer.findViewById<EditText>(R.id.edtRefCode)!!.setText("umar5678")
        refer.findViewById<TextView>(R.id.tvApply)!!.performClick()
        AppDriver.until("the Google login") { Session.isLogin() }
        // the gender chosen reaches the server with the sign-up; the code gets its digits once
        assertEquals("2", Session.getUserData("gender"))
        // Only the first word of the account's name is kept as the user's name.
        assertEquals("Zahra", Session.getUserData("name"))
        assertTrue(Session.getUserData("refer_code")!!.matches(Regex("zahra\\d{4}")))
    }

    @Test
    fun aGoogleSignUpTheServerDoesNotAnswerEndsTheWait() {
        val main = AppDriver.startMain()
        Shadow.extract<ShadowContextImpl>(main.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        val form = KuisDriver.loginForm(main)
        val google = Account("hamzah@mail.example", "com.google")
        shadowOf(AccountManager.get(app)).addAccount(google)
        AccountManager.get(app).setUserData(google, "name", "Hamzah")
        // With the server stopped, the sign-up request after the two dialogs gets no answer.
        StandInServer.stop()
        form.googleryt.performClick()
        AppDriver.idle()
        val dialogs = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        dialogs.first { it.listView != null }.listView.performItemClick(null, 0, 0)
        dialogs.first { it.findViewById<EditText>(R.id.edtRefCode) != null }.findViewById<TextView>(R.id.tvApply)!!.performClick()
        // The test only needs the progress dialog to close; without that the wait would time out.
        AppDriver.until("the failed sign-up") { !form.mProgressDialog!!.isShowing }
        assertFalse(Session.isLogin())
    }

    @Test
    fun forgotPasswordSendsTheResetAndKeepsTheSheetOpenOnAnUnknownAddress() {
        KuisDriver.account("lupa@mail.example", "lama1234", "Lupa")
        val form = KuisDriver.loginForm(AppDriver.startMain())
        // The forgot-password link opens a bottom sheet with its own email field.
        form.fragmenttxt.performClick()
        AppDriver.idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<EditText>(R.id.edtEmail)!!.setText("asing@mail.example")
        sheet.findViewById<TextView>(R.id.emailsubmit)!!.performClick()
        AppDriver.idle()
        // An unknown address keeps the sheet open and ends the progress dialog, and the field
        // shows the error text from authentication.
        assertTrue(sheet.isShowing)
        assertFalse(form.mProgressDialog!!.isShowing)
        assertTrue(sheet.findViewById<EditText>(R.id.edtEmail)!!.error!!.contains("no user record"))
        sheet.findViewById<EditText>(R.id.edtEmail)!!.setText("lupa@mail.example")
        sheet.findViewById<TextView>(R.id.emailsubmit)!!.performClick()
        AppDriver.idle()
        // A known address shows the sent toast and closes the sheet.
        assertEquals("Email sent", ShadowToast.getTextOfLatestToast())
        assertFalse(sheet.isShowing)
    }

    @Test
    fun aDeactivatedAccountGetsTheSnackbarAndIsSignedOut() {
        KuisDriver.account("nonaktif@mail.example", "rahasia1", "Nonaktif")
        val main = AppDriver.startMain()
        KuisDriver.submit(KuisDriver.loginForm(main), "nonaktif@mail.example", "rahasia1")
        val text = app.getString(R.string.account_deactivate)
        // The snackbar is found by scanning every TextView under the decor view for the
        // deactivation text.
        AppDriver.until("the snackbar") {
            AppDriver.views(main.window.decorView).filterIsInstance<TextView>().any { it.text.toString() == text }
        }
        // The snackbar's action button is what signs the user out.
        AppDriver.views(main.window.decorView).filterIsInstance<Button>().first { it.id == com.google.android.material.R.id.snackbar_action }.performClick()
        assertFalse(Session.isLogin())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun theUpdateSheetShowsOnlyWhenTheServerHasANewerVersion() {
        // the server's version equals the app's: the login form loads its configuration and shows no sheet
        KuisDriver.loginForm(AppDriver.startMain())
        // Both fields are filled from the server's configuration; the wait ends only once the
        // expected values have arrived.
        AppDriver.until("the configuration") { Constant.FORCE_UPDATE == "1" && Constant.VERSION_CODE == "7.7.2" }
        // A lambda, so each call searches the dialogs shown at that moment.
        val update = { ShadowDialog.getShownDialogs().firstOrNull { it.findViewById<Button>(R.id.btnUpdateNow) != null } }
        assertNull(update())

        // Lowering the installed versionName below the server's makes the update sheet appear on
        // the next login form.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "7.7.1"
        Constant.VERSION_CODE = ""
        val main = AppDriver.startMain()
        KuisDriver.loginForm(main)
        AppDriver.until("the update sheet") { update() != null }
        val sheet = update()!!
        // Update now opens the store page with ACTION_VIEW on the configured address.
        sheet.findViewById<Button>(R.id.btnUpdateNow)!!.performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://app.example/hijrahapp", open.dataString)
        sheet.findViewById<Button>(R.id.btnNotNow)!!.performClick()
        assertFalse(sheet.isShowing)
    }

    @Test
    fun lastReadGoesUpToTheServerAndComesBackOnAnotherDevice() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Surah 2, ayah 255 and date 5000 are pushed joined by colons, so the server holds
        // "2:255:5000".
        prefs.edit().putInt("prefSura", 2).putInt("prefAya", 255).putLong("prefDate", 5000).apply()
        KuisDriver.login("ali@mail.example", "Ali")
        AppDriver.until("the pushed position") { Session.getUserData("quranlastread") == "2:255:5000" }

        // another device: nothing read there yet, the same account logs in
        Session.clearUserSession()
        FirebaseAuth.getInstance().signOut()
        prefs.edit().clear().apply()
        KuisDriver.submit(KuisDriver.loginForm(AppDriver.startMain()), "ali@mail.example", "rahasia1")
        AppDriver.until("the login") { Session.isLogin() }
        // Starting MainActivity after the login is what writes the server's position back into
        // prefs.
        KuisDriver.start()
        // The defaults are 1, so reading 2 and 255 proves the values came from the server.
        assertEquals(2, prefs.getInt("prefSura", 1))
        assertEquals(255, prefs.getInt("prefAya", 1))
    }

    @Test
    fun chattingOpensTheRoomOfTheUsersGenderFromTheServer() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Each triple holds an address, the drawer entry to open and the room expected, which is
        // also used as the account's name.
        for ((email, entry, room) in listOf(Triple("umar@mail.example", "Chatting", "Ikhwan"),
                Triple("fatimah@mail.example", "Chatting (Akhwat)", "Akhwat"))) {
            KuisDriver.login(email, room)
            // the server's config has chatting off; it is turned on once the app has stored that
            AppDriver.until("the server's config") { prefs.contains("ischatting") }
            // commit writes synchronously, so the MainActivity started next already sees chatting
            // on.
            prefs.edit().putBoolean("ischatting", true).commit()
            val main = KuisDriver.start().get()
            AppDriver.openDrawerEntry(main, entry)
            val web = (AppDriver.shownPage(main) as WebviewFragment).requireView().findViewById<WebView>(R.id.webview)
            // The loaded URL is fetched again to read the page's title.
            val page = URL(shadowOf(web).lastLoadedUrl).readText()
            assertTrue(page, page.contains("<title>Chatting $room</title>"))
            // Signing out here lets the second pass log in a different account.
            Session.clearUserSession()
            FirebaseAuth.getInstance().signOut()
        }
    }
}
