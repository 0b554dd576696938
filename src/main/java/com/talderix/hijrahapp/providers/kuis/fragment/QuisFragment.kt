/*
 * Runs one quiz round. Control passes from loadQuestions to showQuestion, then to answer on a tap,
 * then back to showQuestion through the next button. Once index passes the end of the list,
 * finishRound shows the local result and posts the chosen letters. The calls share questions,
 * index, score, answered and chosen, and loadQuestions resets them only when the new list is not
 * empty. The retry button serves both as retry after a failed load and as play again after a
 * round, and both call loadQuestions.
 */
package com.talderix.hijrahapp.providers.kuis.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.kuis.Constant
import com.talderix.hijrahapp.providers.kuis.activity.BookmarkList
import com.talderix.hijrahapp.providers.kuis.helper.ApiConfig
import com.talderix.hijrahapp.providers.kuis.helper.Session
import org.json.JSONException
import org.json.JSONObject

/**
 * One round of the quiz: questions from the quiz server, four answers each, the right one shown after
 * answering. At the end the answers go to the server, which scores them for the leaderboard and the statistics.
 */
class QuisFragment : Fragment() {
    private val questions = mutableListOf<JSONObject>()
    /**
     * Position in questions. Reaching questions.size ends the round.
     */
    private var index = 0
    /**
     * A local count of right answers, shown during the round and in the result.
     */
    private var score = 0
    /**
     * Locks the options after the first tap on each question.
     */
    private var answered = false
    /** The letter chosen for each question id this round, scored by the server. */
    private var chosen = JSONObject()

    private lateinit var progressText: TextView
    private lateinit var scoreText: TextView
    private lateinit var questionText: TextView
    private lateinit var feedbackText: TextView
    private lateinit var optionButtons: List<Button>
    private lateinit var bookmarkButton: Button
    private lateinit var nextButton: Button
    private lateinit var quizPanel: View
    private lateinit var loading: ProgressBar
    private lateinit var messageText: TextView
    private lateinit var retryButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_quis, container, false)
        // Lets onCreateOptionsMenu add the quiz menu for this fragment.
        setHasOptionsMenu(true)
        progressText = view.findViewById(R.id.quizProgress)
        scoreText = view.findViewById(R.id.quizScore)
        questionText = view.findViewById(R.id.quizQuestion)
        feedbackText = view.findViewById(R.id.quizFeedback)
        optionButtons = listOf(
            view.findViewById(R.id.quizOption1), view.findViewById(R.id.quizOption2),
            view.findViewById(R.id.quizOption3), view.findViewById(R.id.quizOption4)
        )
        bookmarkButton = view.findViewById(R.id.quizBookmark)
        nextButton = view.findViewById(R.id.quizNext)
        quizPanel = view.findViewById(R.id.quizPanel)
        loading = view.findViewById(R.id.quizLoading)
        messageText = view.findViewById(R.id.quizMessage)
        retryButton = view.findViewById(R.id.quizRetry)

        optionButtons.forEachIndexed { i, button -> button.setOnClickListener { answer(i) } }
        // The next button is visible only after an answer, so index moves on once per answered
        // question.
        nextButton.setOnClickListener {
            index++
            showQuestion()
        }
        bookmarkButton.setOnClickListener {
            // The toggle is saved before the label is refreshed, so the label reflects the stored
            // state.
            BookmarkList.toggle(questions[index])
            showBookmarkState()
        }
        retryButton.setOnClickListener { loadQuestions() }
        loadQuestions()
        return view
    }

    private fun loadQuestions() {
        quizPanel.visibility = View.GONE
        messageText.visibility = View.GONE
        retryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        // The count comes from the settings, with 10 as the default, and is sent as the limit. The
        // round's length is the number of questions actually returned.
        val count = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt(Constant.PREF_QUESTION_COUNT, 10)
        val params = mutableMapOf<String, String?>()
        params[Constant.getQuestions] = "1"
        params[Constant.accessKey] = Constant.accessKeyValue
        params[Constant.limit] = count.toString()
        ApiConfig.RequestToVolley({ result, response ->
            if (!isAdded) return@RequestToVolley
            // The list is cleared before parsing, so a failure, an error flag or an unreadable
            // body leaves it empty and leads to the retry message.
            questions.clear()
            if (result) {
                try {
                    val json = JSONObject(response)
                    if (!json.getBoolean(Constant.ERROR)) {
                        val data = json.getJSONArray(Constant.DATA)
                        for (i in 0 until data.length()) questions.add(data.getJSONObject(i))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            loading.visibility = View.GONE
            if (questions.isEmpty()) {
                showMessage(getString(R.string.kuis_load_failed), getString(R.string.retry))
            } else {
                // The round state is reset only once a usable list has arrived.
                index = 0
                score = 0
                chosen = JSONObject()
                showQuestion()
            }
        }, params)
    }

    private fun showQuestion() {
        // Running past the last question ends the round, so the next button on the final question
        // finishes it.
        if (index >= questions.size) {
            finishRound()
            return
        }
        val question = questions[index]
        answered = false
        quizPanel.visibility = View.VISIBLE
        progressText.text = getString(R.string.kuis_progress, index + 1, questions.size)
        scoreText.text = getString(R.string.kuis_score, score)
        questionText.text = question.optString(Constant.QUESTION)
        feedbackText.text = ""
        // Option texts come from the four keys in Constant.OPTIONS. A missing key shows an empty
        // button.
        optionButtons.forEachIndexed { i, button ->
            button.text = question.optString(Constant.OPTIONS[i])
            // Resets the colour left over from the previous question's answer.
            tint(button, R.color.kuis_color_option)
        }
        // INVISIBLE keeps the button's space in the layout until an answer makes it visible.
        nextButton.visibility = View.INVISIBLE
        showBookmarkState()
    }

    private fun answer(choice: Int) {
        if (answered) return
        answered = true
        // The button index maps to a letter: the third button, index 2, stores "c" under the
        // question's id string. An id that repeats within a round keeps only its last letter.
        chosen.put(questions[index].optString("id"), "abcd"[choice].toString())
        val right = rightOption(questions[index])
        // The setting is read on each answer, with the same default as the settings screen.
        val showAnswer = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(Constant.PREF_SHOW_ANSWER, true)
        // When right is -1, no choice can match, so the answer counts as wrong and no button is
        // marked right.
        if (choice == right) {
            score++
            tint(optionButtons[choice], R.color.kuis_color_right)
            feedbackText.setText(R.string.kuis_right)
        } else {
            tint(optionButtons[choice], R.color.kuis_color_wrong)
            if (showAnswer && right >= 0) tint(optionButtons[right], R.color.kuis_color_right)
            feedbackText.setText(R.string.kuis_wrong)
        }
        scoreText.text = getString(R.string.kuis_score, score)
        nextButton.visibility = View.VISIBLE
    }

    private fun tint(button: Button, color: Int) {
        button.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), color))
    }

    private fun showBookmarkState() {
        bookmarkButton.setText(if (BookmarkList.contains(questions[index])) R.string.kuis_bookmarked else R.string.kuis_bookmark)
    }

    private fun finishRound() {
        quizPanel.visibility = View.GONE
        // The message shows the local score, for example 7 of 10. The server scores the posted
        // letters on its own.
        showMessage(getString(R.string.kuis_result, score, questions.size), getString(R.string.kuis_play_again))

        val params = mutableMapOf<String, String?>()
        params[Constant.saveScore] = "1"
        params[Constant.accessKey] = Constant.accessKeyValue
        params[Constant.userId] = Session.getUserData("userId")
        // The answers are sent as JSON object text, for example {"12":"b","15":"d"}.
        params[Constant.answers] = chosen.toString()
        ApiConfig.RequestToVolley({ result, response ->
            if (!isAdded) return@RequestToVolley
            // Counts as saved only when the request succeeded and the body parses with the error
            // flag false.
            val saved = result && try {
                !JSONObject(response).getBoolean(Constant.ERROR)
            } catch (e: JSONException) {
                false
            }
            Toast.makeText(context, if (saved) R.string.kuis_score_saved else R.string.kuis_score_not_saved, Toast.LENGTH_SHORT).show()
        }, params)
    }

    private fun showMessage(message: String, action: String) {
        messageText.text = message
        messageText.visibility = View.VISIBLE
        retryButton.text = action
        retryButton.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        showKuisMenu(menu, inflater)
    }

    companion object {
        /** Index 0-3 of the right option from the server's answer letter "a"-"d", or -1. */
        fun rightOption(question: JSONObject): Int {
            val letter = question.optString(Constant.ANSWER).trim().lowercase()
            // " B " trims and lowercases to "b", giving 1. An empty string, "ab" or "e" gives -1.
            return if (letter.length == 1) "abcd".indexOf(letter) else -1
        }
    }
}
