/*
 * Binds two values in the default SharedPreferences: a radio group stores 5, 10 or 20 as the
 * question count, and a switch stores whether the right answer is shown. QuisFragment reads the
 * same keys with the same defaults, 10 and true. Each change is written at once with apply.
 */
package com.talderix.hijrahapp.providers.kuis.activity

import android.os.Bundle
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.Constant

/** Quiz settings: questions per round, and whether the right answer is shown after a wrong one. */
class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kuis_setting)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val counts = mapOf(R.id.settingCount5 to 5, R.id.settingCount10 to 10, R.id.settingCount20 to 20)

        val countGroup = findViewById<RadioGroup>(R.id.settingCount)
        val current = prefs.getInt(Constant.PREF_QUESTION_COUNT, 10)
        // A stored value outside the three choices, such as 15, checks the 10 button. The listener
        // is attached afterward, so the stored 15 stays until the user picks a button.
        countGroup.check(counts.entries.firstOrNull { it.value == current }?.key ?: R.id.settingCount10)
        countGroup.setOnCheckedChangeListener { _, checkedId ->
            prefs.edit().putInt(Constant.PREF_QUESTION_COUNT, counts[checkedId] ?: 10).apply()
        }

        val showAnswer = findViewById<SwitchCompat>(R.id.settingShowAnswer)
        showAnswer.isChecked = prefs.getBoolean(Constant.PREF_SHOW_ANSWER, true)
        showAnswer.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(Constant.PREF_SHOW_ANSWER, checked).apply()
        }
    }
}
