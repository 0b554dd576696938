/*
 * Checks the name, e-mail and password fields, then creates a Firebase e-mail account, sets its
 * display name and sends the verification mail. It then signs out and returns to the parent
 * LoginFragment with the address filled in. All three checks run before any return, so every
 * invalid field is marked at once. A non-empty referral code is stored in Session as "fcode" only
 * after the verification request completes, whether or not that request succeeded.
 */
package com.talderix.hijrahapp.providers.kuis.fragment

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.helper.Session
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.UserProfileChangeRequest

/**
 * Makes an e-mail account, sends its verification and returns to the login form with the address filled in.
 * A friend's referral code is kept for the first sign-in (Session.getFCode).
 */
class SignUpFragment : Fragment() {
    private lateinit var nameLayout: TextInputLayout
    private lateinit var emailLayout: TextInputLayout
    private lateinit var passLayout: TextInputLayout
    private lateinit var progress: ProgressBar

    companion object {
        fun newInstance(): SignUpFragment {
            return SignUpFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_signup, container, false)
        nameLayout = view.findViewById(R.id.signupNameLayout)
        emailLayout = view.findViewById(R.id.signupEmailLayout)
        passLayout = view.findViewById(R.id.signupPassLayout)
        progress = view.findViewById(R.id.signupProgress)
        val refCode = view.findViewById<EditText>(R.id.signupRefCode)
        // The referral code is trimmed here and handed to signUp unchanged.
        view.findViewById<Button>(R.id.signupButton).setOnClickListener { signUp(refCode.text.toString().trim()) }
        view.findViewById<TextView>(R.id.signupLogin).setOnClickListener { backToLogin(null) }
        return view
    }

    private fun signUp(refCode: String) {
        val name = nameLayout.editText!!.text.toString().trim()
        val email = emailLayout.editText!!.text.toString().trim()
        // The password is trimmed too, so "  abc12 " counts as five characters and is rejected.
        val password = passLayout.editText!!.text.toString().trim()
        nameLayout.error = if (name.isEmpty()) getString(R.string.kuis_name_alert) else null
        emailLayout.error = when {
            email.isEmpty() -> getString(R.string.email_alert_1)
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> getString(R.string.email_alert_2)
            else -> null
        }
        passLayout.error = if (password.length < 6) getString(R.string.kuis_pass_short) else null
        // Every field's error is reassigned, to null when it passes, so marks left from an earlier
        // attempt are cleared before this check.
        if (nameLayout.error != null || emailLayout.error != null || passLayout.error != null) return

        progress.visibility = View.VISIBLE
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(requireActivity()) { task ->
            if (!task.isSuccessful) {
                progress.visibility = View.GONE
                // An address that is already registered gets a field error. Any other failure
                // shows the exception's message in a toast.
                if (task.exception is FirebaseAuthUserCollisionException) {
                    emailLayout.error = getString(R.string.kuis_email_used)
                } else {
                    Toast.makeText(activity, task.exception?.message, Toast.LENGTH_LONG).show()
                }
                return@addOnCompleteListener
            }
            // The result's user is treated as present once the task has succeeded.
            val user = task.result.user!!
            // The profile update is started but not waited for. The next steps run without its
            // result.
            user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
            user.sendEmailVerification().addOnCompleteListener(requireActivity()) {
                // Leaves no signed-in user, so the following step is the login form.
                auth.signOut()
                progress.visibility = View.GONE
                // Stored for a later sign-in, which reads it through Session.getFCode.
                if (refCode.isNotEmpty()) Session.setUserData("fcode", refCode)
                Toast.makeText(activity, R.string.kuis_signup_done, Toast.LENGTH_LONG).show()
                backToLogin(email)
            }
        }
    }

    /** Removes this form and shows the login form of the LoginFragment it was opened from. */
    private fun backToLogin(email: String?) {
        (parentFragment as? LoginFragment)?.let {
            // If the parent is not a LoginFragment, this block is skipped and only the removal
            // below runs.
            it.toplyt.visibility = View.VISIBLE
            if (email != null) it.edtEmail.setText(email)
        }
        // Removes this form from the manager that holds it, the same for a completed sign-up and
        // for the login link.
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
