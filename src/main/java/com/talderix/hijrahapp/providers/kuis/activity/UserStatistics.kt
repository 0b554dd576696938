/*
 * Asks the quiz server for the stored user's totals and fills one text view with them. The text
 * starts as a loading message and is set to a failure message when any answer arrives. It is
 * replaced by the formatted totals only when the body parses and its error flag is false. The
 * accuracy percentage is computed here from the right and wrong counts.
 */
package com.talderix.hijrahapp.providers.kuis.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.Constant
import com.talderix.hijrahapp.providers.kuis.helper.ApiConfig
import com.talderix.hijrahapp.providers.kuis.helper.Session
import org.json.JSONException
import org.json.JSONObject

/** The user's quiz totals, as the quiz server counts them from the saved rounds: rounds, right and wrong, best. */
class UserStatistics : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kuis_text)
        val text = findViewById<TextView>(R.id.kuisText)
        text.setText(R.string.loading)
        val params = mutableMapOf<String, String?>()
        params[Constant.getStatistics] = "1"
        params[Constant.accessKey] = Constant.accessKeyValue
        // When no user id is stored this is null, and ApiConfig sends it as an empty value.
        params[Constant.userId] = Session.getUserData("userId")
        ApiConfig.RequestToVolley({ result, response ->
            if (isFinishing) return@RequestToVolley
            // This is set before parsing, so a failed request, an error flag or a missing field
            // all leave the failure message showing.
            text.setText(R.string.kuis_load_failed)
            if (result) {
                try {
                    val json = JSONObject(response)
                    if (!json.getBoolean(Constant.ERROR)) {
                        val data = json.getJSONObject(Constant.DATA)
                        val right = data.getInt("right")
                        val wrong = data.getInt("wrong")
                        // Integer percentage, rounded down: 7 right and 3 wrong give 70, and 2
                        // right and 1 wrong give 66. With no answers the result is 0 rather than a
                        // division by zero.
                        val accuracy = if (right + wrong > 0) right * 100 / (right + wrong) else 0
                        text.text = getString(R.string.kuis_statistics, data.getInt("played"), right, wrong, data.getInt("best"), accuracy)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }, params)
    }
}
