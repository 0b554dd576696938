/*
 * Puts the referral code stored in Session under "refer_code" into a label. The share button sends
 * a plain-text ACTION_SEND intent through a chooser, with that code formatted into the invitation
 * message.
 */
package com.talderix.hijrahapp.providers.kuis.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.helper.Session

/** Shows the user's referral code and shares an invitation that carries it. */
class InviteFriendActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friend)
        // When no code has been saved this is empty, so both the label and the shared message
        // carry an empty code.
        val code = Session.getUserData("refer_code") ?: ""
        findViewById<TextView>(R.id.inviteCode).text = code
        findViewById<Button>(R.id.inviteShare).setOnClickListener {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.kuis_invite_message, code))
            startActivity(Intent.createChooser(share, getString(R.string.kuis_invite)))
        }
    }
}
