package com.talderix.hijrahapp.providers.kuis

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.talderix.hijrahapp.AppDriver
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.providers.kuis.fragment.LoginFragment
import com.talderix.hijrahapp.providers.kuis.helper.Session
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import standin.StandInServer

/** The login and inbox tests' way in: an account, and a login through the app's own login form. */
object KuisDriver {

    /** An account as the sign-up form leaves it: named, verified, signed out. */
    fun account(email: String, password: String, name: String, verified: Boolean = true) {
        val auth = FirebaseAuth.getInstance()
        val user = auth.createUserWithEmailAndPassword(email, password).result.user!!
        user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
        if (verified) user.sendEmailVerification()
        auth.signOut()
    }

    /** The login form the drawer's "Kuis Muslim+" shows a logged-out user. */
    fun loginForm(main: MainActivity): LoginFragment {
        AppDriver.openDrawerEntry(main, "Kuis Muslim+")
        return AppDriver.shownPage(main) as LoginFragment
    }

    fun submit(form: LoginFragment, email: String, password: String) {
        form.edtEmail.setText(email)
        form.edtPassword.setText(password)
        form.loginrlyt.performClick()
        AppDriver.idle()
    }

    /** Makes the account, logs in through the form and returns MainActivity started again, as the app restarts itself. */
    fun login(email: String, name: String, password: String = "rahasia1"): ActivityController<MainActivity> {
        StandInServer.start()
        account(email, password, name)
        submit(loginForm(AppDriver.startMain()), email, password)
        AppDriver.until("the login") { Session.isLogin() }
        return start()
    }

    fun start(): ActivityController<MainActivity> {
        AppDriver.grantAll()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppDriver.idle()
        return controller
    }
}
