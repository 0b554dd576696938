/*
 * Runs the quiz section's login screen, with email/password and Google sign-in through Firebase
 * Auth, and registers the signed-in account with the app's backend. Both sign-in paths end in
 * UserSignUpWithSocialMedia, which posts the account to ApiConfig.RequestToVolley, saves the
 * returned profile into Session and relaunches the app. A new Google user first gets a referral
 * dialog and a gender dialog, and their answers feed into that same call. The fragment keeps
 * referCodeSuffix, token, mProgressDialog and bottomSheetDialog as state that these handlers
 * share. The companion offers a version check that can open an update sheet, and showKuisMenu
 * builds the options menu for a logged-in user.
 */
package com.talderix.hijrahapp.providers.kuis.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.FragmentNavigation
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.Constant
import com.talderix.hijrahapp.providers.kuis.activity.BookmarkList
import com.talderix.hijrahapp.providers.kuis.activity.InstructionActivity
import com.talderix.hijrahapp.providers.kuis.activity.InviteFriendActivity
import com.talderix.hijrahapp.providers.kuis.activity.LeaderboardTabActivity
import com.talderix.hijrahapp.providers.kuis.activity.SettingActivity
import com.talderix.hijrahapp.providers.kuis.activity.UserStatistics
import com.talderix.hijrahapp.providers.kuis.helper.ApiConfig
import com.talderix.hijrahapp.providers.kuis.helper.Session
import com.talderix.hijrahapp.providers.kuis.helper.Utils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.Random

class LoginFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var navigation: FragmentNavigation? = null
    lateinit var inputEmail: TextInputLayout
    lateinit var inputPass: TextInputLayout
    lateinit var edtEmail: TextInputEditText
    lateinit var edtPassword: TextInputEditText
    lateinit var loginrlyt: CardView
    lateinit var toplyt: RelativeLayout
    /**
     * Four random digits made once in onCreateView and added to the email's local part to form the
     * refer code sent by both sign-in paths.
     */
    lateinit var referCodeSuffix: String
    lateinit var fragmenttxt: TextView
    lateinit var createAccount: TextView
    /**
     * Sent as the fcmId parameter at sign-up, and set to the text "token" when Session has no
     * device token.
     */
    var token: String? = null
    /**
     * Holds the forgot-password sheet, which is created anew each time that dialog opens; the
     * three-argument setSnackBar dismisses it through this field.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Created lazily by showProgressDialog and then reused, so there is at most one loading dialog
     * per fragment.
     */
    var mProgressDialog: ProgressDialog? = null
    lateinit var googleryt: Button
    var TAG = "LoginActivityFragment"

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }

        /**
         * Asks the backend for system config, copies the app link and version fields into
         * Constant, and compares the installed versionName against them. If FORCE_UPDATE is "1"
         * and the installed version is lower, it opens the update sheet. Nothing happens when the
         * request fails or the response has error=true.
         */
        fun GetUpdate(activity: Activity) {
            val header: MutableMap<String, String> = HashMap()
            // The header carries only a request-type flag, and the response is expected to hold a
            // boolean "error" and a "data" object.
            header[Constant.GET_SYSTEM_CONFIG] = "1"

            ApiConfig.RequestToVolley({ result, response ->
                if (result) {
                    try {
                        val jsonObject = JSONObject(response)

                        val error = jsonObject.getBoolean("error")
                        if (!error) {
                            val jsoninner = jsonObject.getJSONObject("data")

                            // These values are stored globally in Constant, so later reads
                            // elsewhere see the latest response; Constant.APP_LINK is the target
                            // of the Update Now button.
                            Constant.APP_LINK = jsoninner.getString(Constant.KEY_APP_LINK)
                            Constant.MORE_APP_URL = jsoninner.getString(Constant.KEY_MORE_APP)
                            Constant.VERSION_CODE = jsoninner.getString(Constant.KEY_APP_VERSION)
                            Constant.REQUIRED_VERSION = jsoninner.getString(Constant.KEY_APP_VERSION)
                            // If the package lookup fails, version stays "" and compareVersion
                            // treats it as having no parts, so any nonzero server version compares
                            // as newer and the sheet opens.
                            var version = ""
                            try {
                                val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                                version = pInfo.versionName.toString()
                            } catch (e1: PackageManager.NameNotFoundException) {
                                e1.printStackTrace()
                            }
                            if (Constant.FORCE_UPDATE == "1") {
                                // Example: installed "1.2" against server "1.3" gives -1 and opens
                                // the sheet; against "1.2.0" it gives 0 and then moves on to the
                                // required-version check.
                                if (compareVersion(version, Constant.VERSION_CODE) < 0) {
                                    OpenBottomDialog(activity)
                                } else {
                                    if (compareVersion(version, Constant.REQUIRED_VERSION) < 0) {
                                        OpenBottomDialog(activity)
                                    }
                                }
                            }
                        }

                    } catch (e: Exception) {
                        // Also catches the JSONException from a missing key and the
                        // NumberFormatException that compareVersion throws on a non-numeric part,
                        // so a bad response is only printed.
                        e.printStackTrace()
                    }
                }
            }, header)

        }

        /**
         * Shows the update prompt as a non-cancelable bottom sheet. The close icon and Not Now
         * dismiss it. Update Now opens Constant.APP_LINK and leaves the sheet open.
         */
        fun OpenBottomDialog(activity: Activity) {

            val sheetView = activity.layoutInflater.inflate(R.layout.lyt_terms_privacy, null)
            // A view just inflated with a null root has no parent. This only clears one in case
            // the inflated view is already attached somewhere.
            val parent = sheetView.getParent() as ViewGroup?
            if (parent != null) {
                parent.removeAllViews()
            }

            val dialog = BottomSheetDialog(activity)

            dialog.setContentView(sheetView)
            dialog.show()
            // The width and height are set after show(), since the window exists then;
            // MATCH_PARENT width stretches the sheet across the screen.
            dialog.window!!.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

            val imgClose = sheetView.findViewById<ImageView>(R.id.imgclose)
            val btnNotNow = sheetView.findViewById<Button>(R.id.btnNotNow)
            val btnUpdateNow = sheetView.findViewById<Button>(R.id.btnUpdateNow)

            // With cancelable false, the back button and touches outside the sheet do not close
            // it, so only the two dismiss controls do.
            dialog.setCancelable(false)

            imgClose.setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }

            btnNotNow.setOnClickListener(View.OnClickListener {

                if (dialog.isShowing()) {
                    dialog.dismiss()
                }

            })
            // Opens the link with ACTION_VIEW, so any app that handles that URI receives it.
            btnUpdateNow.setOnClickListener(View.OnClickListener {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constant.APP_LINK)))
            })

        }

        /**
         * Compares dot-separated numeric versions part by part. It returns -1, 0 or 1 once the
         * first part differs. Parts that only one side has count as zero. Examples: "1.10" against
         * "1.9" gives 1 because 10 > 9, and "2.0.0" against "2" gives 0.
         */
        fun compareVersion(version1: String, version2: String): Int {
            // dropLastWhile removes trailing empty pieces, so "1.2." splits like "1.2" and ""
            // becomes an empty array.
            val vals1 = version1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val vals2 = version2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var i = 0
            // Parts missing in the shorter version count as zero
            while (i < vals1.size || i < vals2.size) {
                // Both sides have this part, so the numeric values decide it. A non-number throws
                // NumberFormatException to the caller.
                if (i < vals1.size && i < vals2.size) {
                    if (Integer.parseInt(vals1[i]) < Integer.parseInt(vals2[i])) {
                        return -1
                    }
                    if (Integer.parseInt(vals1[i]) > Integer.parseInt(vals2[i])) {
                        return 1
                    }
                } else if (i < vals1.size) {
                    // Only the first version has more parts, so any nonzero extra part makes it
                    // larger.
                    if (Integer.parseInt(vals1[i]) != 0) {
                        return 1
                    }
                } else if (Integer.parseInt(vals2[i]) != 0) {
                    // Only the second version has more parts, so any nonzero extra part makes the
                    // first one smaller.
                    return -1
                }
                i++
            }
            // Reached only when every part matched or every extra part was zero.
            return 0
        }
    }

    /**
     * Wires up the form, the forgot-password link, the sign-up switch and the Google button. It
     * then prepares token and referCodeSuffix and starts the config and update checks.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        // Needed so onCreateOptionsMenu is called and showKuisMenu can build the menu.
        setHasOptionsMenu(true)
        edtEmail = view.findViewById<TextInputEditText>(R.id.edtEmail)
        edtPassword = view.findViewById<TextInputEditText>(R.id.edtPassword)
        toplyt = view.findViewById<RelativeLayout>(R.id.toplyt)
        inputEmail = view.findViewById<TextInputLayout>(R.id.inputEmail)
        inputPass = view.findViewById<TextInputLayout>(R.id.inputPass)
        loginrlyt = view.findViewById<CardView>(R.id.loginrlyt)
        // When validateForm fails, nothing is sent. When it passes, the progress dialog stays up
        // until the Firebase task completes.
        loginrlyt.setOnClickListener(
            View.OnClickListener {
                if (!validateForm()) {
                    return@OnClickListener
                }
                showProgressDialog()
                // validateForm checks trimmed text, but this call passes the raw field contents.
                Config.mAuth.signInWithEmailAndPassword(edtEmail.text.toString(), edtPassword.text.toString())
                    .addOnCompleteListener(requireActivity(), OnCompleteListener<AuthResult?> { task: Task<AuthResult?> ->
                        if (task.isSuccessful) {
                            // checkNotNull throws IllegalStateException if Firebase reports
                            // success with no current user.
                            val user: FirebaseUser = checkNotNull(Config.mAuth.currentUser)


                            val name = user.displayName ?: ""

                            // Only verified emails reach the backend, with type "email", an empty
                            // profile and the Session friends code. Example: local part "ali" with
                            // suffix "0042" gives the refer code "ali0042".
                            if (user.isEmailVerified) {
                                val emailParts: Array<String> = user.email!!.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                UserSignUpWithSocialMedia(
                                    user.uid,
                                    Session.getFCode(),
                                    emailParts[0] + referCodeSuffix,
                                    name,
                                    user.email,
                                    "",
                                    "email"
                                )
                            } else {
                                // Unverified accounts are signed out right away, so an unverified
                                // user is not left signed in. The dialog then explains that the
                                // email needs verifying.
                                val firebaseAuth = FirebaseAuth.getInstance()
                                firebaseAuth.signOut()
                                val builder = AlertDialog.Builder(requireActivity())
                                builder.setTitle(getString(R.string.act_verify_1))
                                builder.setIcon(R.drawable.ic_privacy)
                                builder.setMessage(getString(R.string.act_verify_2))
                                builder.setPositiveButton(
                                    getString(R.string.ok),
                                    DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
                                builder.show()
                            }
                        } else {
                            // The failure is rethrown so the catch clauses can sort it by type. An
                            // unknown user marks the email field, bad credentials mark the
                            // password field, and anything else is only logged.
                            try {
                                throw task.exception!!
                            } catch (e: FirebaseAuthInvalidUserException) {
                                inputEmail.setError(getString(R.string.signup_alert))
                            } catch (e: FirebaseAuthInvalidCredentialsException) {
                                inputPass.setError(getString(R.string.invalid_pass))
                            } catch (e: Exception) {
                                Log.d(TAG, "onComplete last: " + e.message)
                            }
                        }
                        // Runs for every outcome of the sign-in task, including just after the
                        // backend request has been started for a verified user.
                        hideProgressDialog()
                    })
            }
        )
        fragmenttxt = view.findViewById<TextView>(R.id.fragmenttxt)
        createAccount = view.findViewById<TextView>(R.id.createAccount)
        fragmenttxt.setOnClickListener(View.OnClickListener {
            showForgotPasswordDialog(Config.mAuth)
        })
        // The top layout is hidden and SignUpFragment is placed into R.id.container through the
        // child fragment manager, so the sign-up form belongs to this fragment.
        createAccount.setOnClickListener(View.OnClickListener {

            toplyt.setVisibility(View.GONE)
            val signUpFragment: SignUpFragment = SignUpFragment.newInstance()
            val fragmentManager: FragmentManager = childFragmentManager
            fragmentManager.beginTransaction().replace(R.id.container, signUpFragment).commit()

        })
        googleryt = view.findViewById<Button>(R.id.googleryt)
        // The Google flow starts only when Utils reports a network. Otherwise the retry snackbar
        // appears and stays until a connection is found.
        googleryt.setOnClickListener {
            if (Utils.isNetworkAvailable(getActivity())) {
                signIn()
            } else {
                setSnackBar(
                    getString(R.string.msg_no_internet),
                    getString(R.string.retry)
                )
            }
        }

        // Warns on entry as well, without waiting for a button press.
        if (!Utils.isNetworkAvailable(getActivity())) {
            setSnackBar(getString(R.string.msg_no_internet), getString(R.string.retry))
        }

        token = Session.getDeviceToken()
        if (token == null) {
            token = "token"
        }
        val random = Random()
        // nextInt(10000) yields 0 to 9999 and %04d pads it to four digits, so 42 becomes "0042"
        // and 7 becomes "0007".
        referCodeSuffix = String.format("%04d", random.nextInt(10000))
        println("valuesGEtt::=$referCodeSuffix")

        Utils.GetSystemConfig(getActivity())
        if (getActivity() != null) {
            // GetUpdate needs a non-null Activity for its package lookup and dialog, so it is
            // skipped while the fragment has none.
            GetUpdate(getActivity()!!)
        }


        return view
    }

    /**
     * Delegates to the shared menu builder, which changes the menu only when a user is logged in.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        showKuisMenu(menu, inflater)
    }

    /**
     * Asks a new Google user for a friend's code before sign-up. Both buttons submit the text
     * typed in the field, which may be empty, together with the given account data. Only Apply
     * shows the progress dialog. The dialog can't be cancelled, so one of the two buttons must be
     * pressed.
     */
    fun ShowReferDialog(
        authId: String?,
        referCode: String,
        name: String?,
        email: String?,
        profile: String?,
        type: String?
    ) {
        val builder = AlertDialog.Builder(requireActivity())

        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.refer_dailog, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val dialog = builder.create()

        var tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        var tvApply = dialogView.findViewById<TextView>(R.id.tvApply)
        val edtRefCode = dialogView.findViewById<EditText>(R.id.edtRefCode)

        // Clears the window background so the custom layout's own shape shows through.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        tvCancel.setOnClickListener {
            UserSignUpWithSocialMedia(authId, edtRefCode.text.toString(), referCode, name, email, profile, type)
            dialog.dismiss()
        }
        tvApply.setOnClickListener(View.OnClickListener {
            showProgressDialog()
            UserSignUpWithSocialMedia(authId, edtRefCode.text.toString(), referCode, name, email, profile, type)
            dialog.dismiss()
        })

        dialog.show()
    }

    /**
     * Posts the signed-in account to the backend as a sign-up request. On error=false with an
     * active status, it saves the returned profile in Session and relaunches the app. A
     * deactivated status shows the deactivation snackbar. error=true shows the server message. The
     * progress dialog is hidden as soon as any answer arrives.
     */
    fun UserSignUpWithSocialMedia(
        authId: String?,
        fCode: String?,
        referCode: String?,
        name: String?,
        email: String?,
        profile: String?,
        type: String?
    ) {

        val params: MutableMap<String, String?> = HashMap()
        params[Constant.userSignUp] = "1"
        params[Constant.email] = email
        params[Constant.AUTH_ID] = authId
        params[Constant.name] = name
        params[Constant.PROFILE] = profile
        params[Constant.fcmId] = token
        params[Constant.type] = type
        params[Constant.mobile] = ""
        // Reads the gender stored in Session, which the new-user gender dialog writes. A choice
        // made before the refer dialog is submitted is therefore sent here. Otherwise it is sent
        // as "".
        params[Constant.gender] = Session.getUserData("gender") ?: ""
        params[Constant.quranlastread] = ""
        // The refer code is this account's own generated code, while fCode is the friend's code
        // entered or stored for it.
        params[Constant.REFER_CODE] = referCode
        params[Constant.FRIENDS_CODE] = fCode
        params[Constant.ipAddress] = "0.0.0.0"
        ApiConfig.RequestToVolley({ result, response ->
            // The answer ends the wait of Apply or of a Google sign-in, whatever it says.
            hideProgressDialog()
            if (result) {
                try {
                    val jsonObject = JSONObject(response)
                    println("urlResponse:=$response")
                    // error is read as a string and compared with the text "false", so a boolean
                    // or string false both lead to the success branch.
                    val error = jsonObject.getString("error")
                    if (error == "false") {
                        val jsoninner = jsonObject.getJSONObject("data")

                        val activeStatus = jsoninner.getString(Constant.status)

                        // Any status other than Constant.DE_ACTIVE counts as active.
                        if (activeStatus != Constant.DE_ACTIVE) {
                            // Each field is read with getString. A missing key throws
                            // JSONException before the save, so nothing is stored and the app does
                            // not restart.
                            Session.saveUserDetail(
                                jsoninner.getString(Constant.userId),
                                jsoninner.getString(Constant.name),
                                jsoninner.getString(Constant.email),
                                jsoninner.getString(Constant.mobile),
                                jsoninner.getString(Constant.gender),
                                jsoninner.getString(Constant.quranlastread),
                                jsoninner.getString(Constant.PROFILE),
                                jsoninner.getString(Constant.REFER_CODE),
                                type,
                                jsoninner.getString(Constant.EMAIL_COUNT),
                                jsoninner.getString(Constant.THREAD_COUNT),
                                jsoninner.getString(Constant.LAST_THREAD_DATE)
                            )

                            Log.d("xsesi", "UserSignUpWithSocialMedia: "+jsoninner)
                            toplyt.setVisibility(View.GONE)
                            Toast.makeText(
                                context,
                                "Aplikasi memuat ulang untuk penyegaran",
                                Toast.LENGTH_SHORT
                            ).show()
                            // finishAffinity closes this task's activities, and the launch intent
                            // then starts the app again from its entry point with the new session.
                            // checkNotNull throws if the package has no launch intent.
                            val restartIntent = requireActivity().packageManager
                                .getLaunchIntentForPackage(requireActivity().packageName)
                            checkNotNull(restartIntent)
                            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            requireActivity().finishAffinity()
                            startActivity(restartIntent)
                        } else {
                            // The deactivation snackbar also hides the progress dialog. Nothing is
                            // saved, so the user stays logged out on the backend side.
                            setSnackBarStatus()
                        }

                    } else {
                        // The server's own message is shown as a long toast.
                        val message = jsonObject.getString("message")
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    println("urlResponse:=$e")
                    e.printStackTrace()
                }
            }
        }, params)
    }

    /**
     * Exchanges a Google ID token for a Firebase sign-in. A new Firebase user gets the welcome
     * coins, the refer dialog and the gender dialog, and sign-up waits for the refer dialog. A
     * returning user is signed up at once with an empty friend's code. Any failure is shown in a
     * snackbar with OK.
     */
    private fun firebaseAuthWithGoogle(idToken: String) {
        showProgressDialog()
        val credential: AuthCredential = GoogleAuthProvider.getCredential(idToken, null)
        Config.mAuth.signInWithCredential(credential).addOnCompleteListener(
            requireActivity(),
            OnCompleteListener<AuthResult?> { task: Task<AuthResult?> ->
                if (task.isSuccessful) {

                    // isNewUser comes from Firebase's additional user info for this sign-in, and
                    // it decides which of the two branches runs.
                    var newUser = task.result!!.additionalUserInfo!!.isNewUser
                    val user: FirebaseUser = checkNotNull(Config.mAuth.currentUser)

                    // For new users only the first word of the display name is kept, so "First
                    // Last" becomes "First". The returning-user branch sends the full displayName.
                    var name = user.displayName!!
                    if (name.contains(" ")) {
                        name = name.substring(0, name.indexOf(" "))
                    }
                    val emailParts: Array<String> = user.email!!.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    if (newUser) {
                        // The welcome coin amount from Constant is parsed to an Int and used as
                        // the starting total.
                        Constant.TOTAL_COINS = Constant.WELCOME_COINS.toInt()

                        Config.isNewuser = true
                        // The loading dialog is not cancelable, so it is hidden here to let the
                        // user reach the refer dialog; Apply shows it again.
                        hideProgressDialog()
                        ShowReferDialog(
                            user.uid,
                            emailParts[0] + referCodeSuffix,
                            name,
                            user.email,
                            user.photoUrl.toString(),
                            "gmail"
                        )
                        // This dialog is shown after the refer dialog and appears above it. It has
                        // no cancel option, so a choice must be made. The choice is saved to
                        // Session, and a sign-up started afterwards sends it.
                        val genderOptions = arrayOf("Saya Pria (Ikhwan)", "Saya Wanita (Akhwat)")
                        AlertDialog.Builder(requireContext())
                            .setTitle("Konfirmasi Pilihan Gender")
                            .setCancelable(false)
                            .setItems(genderOptions) { dialog, which ->
                                val selectedGender = genderOptions[which]
                                // The first option maps to "1" and the second to "2", and the same
                                // code is stored locally and sent to the server.
                                val gender = if (which == 0) "1" else "2"
                                Session.setUserData("gender", gender)

                                val params = mutableMapOf<String, String?>()
                                params[Constant.updateGender] = "1"
                                params[Constant.userId] = Session.getUserData("userId")
                                params[Constant.gender] = gender

                                // The server update is posted only when Session already has a
                                // userId. Otherwise only the local value is kept and reaches the
                                // server through the sign-up parameters.
                                if (params[Constant.userId] != null) ApiConfig.RequestToVolley({ result, response ->
                                    if (result) {
                                        try {
                                            val jsonObj = JSONObject(response)
                                            val error = jsonObj.getBoolean(Constant.ERROR)
                                            val message = jsonObj.getString(Constant.messageReport)

                                            if (!error) {
                                                Toast.makeText(requireContext(), "Data tersimpan di server", Toast.LENGTH_SHORT).show()
                                            } else {
                                                Toast.makeText(requireContext(), "Gagal menyimpan: $message", Toast.LENGTH_SHORT).show()
                                            }
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }, params)

                                // This toast confirms the local choice whether or not the server
                                // request is made or succeeds.
                                Toast.makeText(requireContext(), "Gender dipilih: $selectedGender", Toast.LENGTH_SHORT).show()
                            }
                            .show()


                    } else {
                        // Config.isNewuser records which branch ran, for code that reads it later.
                        Config.isNewuser = false
                        UserSignUpWithSocialMedia(
                            user.uid,
                            "",
                            emailParts[0] + referCodeSuffix,
                            user.displayName,
                            user.email,
                            user.photoUrl.toString(),
                            "gmail"
                        )
                    }
                } else {
                    // The progress dialog is hidden before the error is shown, because the failure
                    // branch starts no further request.
                    hideProgressDialog()

                    // Rethrown so the catch clauses sort it by type. Every branch shows the
                    // exception message in a retry-style snackbar with an OK action.
                    try {
                        throw task.exception!!
                    } catch (e: FirebaseAuthInvalidCredentialsException) {
                        setSnackBar(
                            e.message!!,
                            getString(R.string.ok)
                        )
                    } catch (e: FirebaseAuthInvalidUserException) {
                        setSnackBar(
                            e.message!!,
                            getString(R.string.ok)
                        )
                    } catch (e: FirebaseAuthUserCollisionException) {
                        setSnackBar(
                            e.message!!,
                            getString(R.string.ok)
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        setSnackBar(
                            e.message!!,
                            getString(R.string.ok)
                        )
                    }
                }
            })
    }

    /**
     * Builds a Credential Manager request for a Google ID token and runs it in lifecycleScope,
     * because getCredential is a suspend function. The scope is tied to the fragment's lifecycle,
     * so the request is cancelled with it. A successful response goes to handleSignIn.
     */
    private fun signIn() {
        val credentialManager = CredentialManager.create(requireActivity())

        // With the authorized-account filter off, every Google account on the device is offered,
        // not only ones used before. The server client id decides the audience of the returned ID
        // token.
        val googleIdOption: GetGoogleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(getString(R.string.server_client_id))
            .build()

        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        lifecycleScope.launch {
            try {
                // A GetCredentialException, which includes the user closing the picker, is only
                // logged, and the UI stays as it was.
                val result = credentialManager.getCredential(
                    context = requireContext(),
                    request = request
                )
                handleSignIn(result)
            } catch (e: GetCredentialException) {
                Log.d("Error", e.message.toString())
            }
        }

    }

    /**
     * Only a CustomCredential of the Google ID-token type goes on to Firebase. A token that fails
     * to parse and other custom types get a log and a toast. Non-custom credentials are only
     * logged.
     */
    private fun handleSignIn(result: GetCredentialResponse) {

        val credential = result.credential
        if (credential is CustomCredential) {
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                try {
                    val googleIdTokenCredential = GoogleIdTokenCredential
                        .createFrom(credential.data)
                    // The parsed ID token becomes the Firebase credential in
                    // firebaseAuthWithGoogle.
                    firebaseAuthWithGoogle(googleIdTokenCredential.idToken)
                } catch (e: GoogleIdTokenParsingException) {
                    Log.e(TAG, "Received an invalid google id token response", e)
                    Toast.makeText(
                        activity,
                        "Received an invalid google id token response",
                        Toast.LENGTH_SHORT
                    ).show()

                }
            } else {
                // Catch any unrecognized custom credential type here.
                Log.e(TAG, "Unexpected type of credential")
                Toast.makeText(activity, "Unexpected type of credential", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Catch any unrecognized credential type here.
            Log.e(TAG, "Unexpected type of credential")

        }
    }

    /**
     * Reuses the single cached dialog, so repeated calls do not stack dialogs. It is indeterminate
     * and not cancelable, so only hideProgressDialog or onStop removes it.
     */
    fun showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog(activity)
            mProgressDialog!!.setMessage(getString(R.string.loading))
            mProgressDialog!!.setIndeterminate(true)
            mProgressDialog!!.setCancelable(false)
        }
        mProgressDialog!!.show()
    }

    /**
     * Safe to call when no dialog exists or when it is already hidden, since it checks both before
     * dismissing.
     */
    fun hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }
    }

    /**
     * Checks both fields on every call so that both can show errors at once. Both values are
     * trimmed first, so whitespace-only input counts as empty. An empty password returns false
     * right away, after the email result is already set.
     */
    private fun validateForm(): Boolean {
        var result = true
        // trim with it <= ' ' removes spaces and every control character below them, not only
        // spaces.
        val email = edtEmail.text.toString().trim { it <= ' ' }
        val password: String = edtPassword.text.toString().trim { it <= ' ' }

        if (TextUtils.isEmpty(email)) {
            inputEmail.error = getString(R.string.email_alert_1)
            result = false
        } else {
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                inputEmail.error = null
            } else {
                inputEmail.error = getString(R.string.email_alert_2)
                result = false
            }
        }
        if (TextUtils.isEmpty(password)) {
            inputPass.error = getString(R.string.pass_alert)
            return false
        } else inputPass.error = null
        return result
    }

    /**
     * Shows an indefinite snackbar whose action only closes it, in the given action color. It
     * dismisses bottomSheetDialog first, so showForgotPasswordDialog must have run before it.
     */
    fun setSnackBar(message: String, action: String?, color: Int) {
        bottomSheetDialog!!.dismiss()
        val snackbar =
            Snackbar.make(requireActivity().findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(action, object : View.OnClickListener {
            override fun onClick(view: View?) {
                snackbar.dismiss()
            }
        })
        snackbar.setActionTextColor(color)
        val snackbarView = snackbar.getView()
        val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView.setMaxLines(5) // show multiple line
        snackbar.show()
    }

    /**
     * Builds a new forgot-password sheet, stores it in bottomSheetDialog, and wires the close icon
     * and the submit button.
     */
    fun showForgotPasswordDialog(firebaseAuth: FirebaseAuth) {
        bottomSheetDialog = BottomSheetDialog(this.requireActivity(), R.style.BottomSheetTheme)
        @SuppressLint("InflateParams")
        val sheetView = LayoutInflater.from(getActivity()).inflate(
            R.layout.forget_passwordbottom,
            requireView().findViewById<ViewGroup?>(R.id.bootomshit)
        )
        // The close icon goes through the field, which holds this sheet until the dialog is opened
        // again.
        sheetView.findViewById<View>(R.id.imgClose).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    bottomSheetDialog!!.dismiss()
                }
            })
        val edtEmail = sheetView.findViewById<EditText>(R.id.edtEmail)
        sheetView.findViewById<View>(R.id.emailsubmit).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The loader is shown before validation, so each invalid branch must hide it
                    // again.
                    showProgressDialog()
                    val emailAddress = edtEmail.getText().toString().trim { it <= ' ' }
                    if (emailAddress.isEmpty()) {
                        hideProgressDialog()
                        edtEmail.setError(requireActivity().getResources().getString(R.string.email_alert_1))
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                        hideProgressDialog()
                        edtEmail.setError(requireActivity().getResources().getString(R.string.email_alert_2))
                    } else {
                        // Firebase sends the reset mail, and the listener hides the loader in both
                        // outcomes.
                        firebaseAuth.sendPasswordResetEmail(emailAddress)
                            .addOnCompleteListener(object : OnCompleteListener<Void?> {
                                override fun onComplete(task: Task<Void?>) {
                                    hideProgressDialog()
                                    // On success the sheet closes. On failure the sheet stays open
                                    // and shows Firebase's message on the email field.
                                    if (task.isSuccessful) {
                                        Toast.makeText(getActivity(), "Email sent", Toast.LENGTH_SHORT)
                                            .show()
                                        bottomSheetDialog!!.dismiss()
                                    } else edtEmail.setError(task.exception?.message)
                                }
                            })
                    }
                }
            })

        bottomSheetDialog!!.setContentView(sheetView)
        bottomSheetDialog!!.show()
    }

    /**
     * The retry snackbar for missing network. Its action dismisses it only when Utils reports a
     * connection again, and otherwise shows it again, so it stays until the device is online.
     */
    fun setSnackBar(message: String, action: String?) {
        val snackbar =
            Snackbar.make(requireActivity().findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(action, object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (Utils.isNetworkAvailable(getActivity())) {
                    snackbar.dismiss()
                } else {
                    snackbar.show()
                }
            }
        })
        val snackbarView = snackbar.getView()
        val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView.setMaxLines(5) // show multiple line


        snackbar.setActionTextColor(Color.RED)
        snackbar.show()
    }

    /**
     * Shown when the backend marks the account deactivated. OK clears Session and signs out of
     * Firebase. The snackbar stays until dismissed, and the loading dialog is hidden so the
     * message is visible.
     */
    fun setSnackBarStatus() {
        val snackbar =
            Snackbar.make(
                requireActivity().findViewById<View>(android.R.id.content),
                getString(R.string.account_deactivate),
                Snackbar.LENGTH_INDEFINITE
            )
        snackbar.setAction(getString(R.string.ok), object : View.OnClickListener {
            override fun onClick(view: View?) {
                Session.clearUserSession()
                Config.mAuth.signOut()
            }
        })
        snackbar.setTextColor(Color.WHITE)
        snackbar.setBackgroundTint(Color.BLACK)
        snackbar.setActionTextColor(Color.RED)
        snackbar.show()
        hideProgressDialog()
    }

    /**
     * Hides the loader whenever the fragment stops, so it is not left on screen.
     */
    override fun onStop() {
        super.onStop()
        hideProgressDialog()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException unless the host context implements
        // FragmentNavigation.
        navigation = context as FragmentNavigation
    }

    override fun onDetach() {
        super.onDetach();
        navigation = null;
    }
}

/**
 * The quiz menu of a logged-in user (kuismuslim_menu): leaderboard, statistics, bookmarked questions, invite,
 * instructions, quiz settings and logout. LoginFragment and QuisFragment show it.
 */
fun Fragment.showKuisMenu(menu: Menu, inflater: MenuInflater) {
    // When no user is logged in the menu is left untouched. Otherwise its items are cleared and
    // replaced with the quiz menu.
    if (Session.isLogin()) {
        menu.clear()
        inflater.inflate(R.menu.kuismuslim_menu, menu)

        val leaderboard = menu.findItem(R.id.leaderboard)
        val statistik = menu.findItem(R.id.statistik)
        val bookmark = menu.findItem(R.id.Bookmark)
        val invite = menu.findItem(R.id.Invite)
        val instruksi = menu.findItem(R.id.Instruksi)
        val pengaturan = menu.findItem(R.id.Pengaturan)
        val logout = menu.findItem(R.id.logput)

        // On devices whose Config.buildModel is below Android N, the leaderboard and invite items
        // are hidden, though their click handlers are still set.
        if (Config.buildModel < Build.VERSION_CODES.N) {
            leaderboard.setVisible(false)
            invite.setVisible(false)
        }

        // Each item starts its activity and returns true to mark the click as handled.
        leaderboard.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
            val i = Intent(getActivity(), LeaderboardTabActivity::class.java)
            startActivity(i)
            return@OnMenuItemClickListener true
        })


        statistik.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
            val i = Intent(getActivity(), UserStatistics::class.java)
            startActivity(i)
            return@OnMenuItemClickListener true
        })
        bookmark.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
            val i = Intent(getActivity(), BookmarkList::class.java)
            startActivity(i)
            return@OnMenuItemClickListener true
        })
        invite.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
            val i = Intent(getActivity(), InviteFriendActivity::class.java)
            startActivity(i)
            return@OnMenuItemClickListener true
        })
        instruksi.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
            val i = Intent(getActivity(), InstructionActivity::class.java)
            // InstructionActivity is told which content to show through the "type" extra.
            i.putExtra("type", "instruction")
            startActivity(i)
            return@OnMenuItemClickListener true
        })
        pengaturan.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
            val i = Intent(getActivity(), SettingActivity::class.java)
            startActivity(i)
            return@OnMenuItemClickListener true
        })

        // Opens a custom confirmation dialog. No only closes it. Yes clears Session, signs out of
        // Firebase and relaunches the app.
        logout.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
            val builder = AlertDialog.Builder(requireActivity())
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = inflater.inflate(R.layout.dailog_logout, null)
            builder.setView(dialogView)
            builder.setCancelable(true)
            val dialog = builder.create()

            var tvNo = dialogView.findViewById<TextView>(R.id.tvNo)
            var tvYes = dialogView.findViewById<TextView>(R.id.tvYes)
            tvNo.setOnClickListener {
                dialog.dismiss()
            }
            tvYes.setOnClickListener {
                dialog.dismiss()
                // The session is cleared before signing out and relaunching, so the new launch
                // starts with no login.
                Session.clearUserSession()
                FirebaseAuth.getInstance().signOut()
                Toast.makeText(context, "Aplikasi memuat ulang untuk penyegaran", Toast.LENGTH_SHORT).show()
                val restartIntent = requireActivity().packageManager.getLaunchIntentForPackage(requireActivity().packageName)
                checkNotNull(restartIntent)
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // As in the sign-up path, the task is finished and then started again from the
                // launch intent. checkNotNull throws if there is none.
                requireActivity().finishAffinity()
                startActivity(restartIntent)
            }
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // This overrides the builder's setCancelable(true), so back and outside touches do
            // nothing and only the two buttons close the dialog.
            dialog.setCancelable(false)
            dialog.show()
            return@OnMenuItemClickListener true
        })
    }
}
