/*
 * Takes typed or spoken text, sends it to Google's public translate endpoint on a background
 * thread, and opens a result screen with the translation. The options menu drives everything. The
 * translate item runs translate(). The voice item asks for a speech language and launches the
 * speech recognizer, and onActivityResult writes the recognized words back into the same EditText
 * so the user can translate them. The text field, the progress dialog and the translated string
 * are fields because the background task and its main-thread posts read them after translate() has
 * returned. The direction is chosen for each request: Arabic-looking input goes to Indonesian, and
 * any other input goes to Arabic.
 */
package com.talderix.hijrahapp.providers.kamus

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.util.Helper

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException

class kamusOnline: Fragment() {

    /**
     * Bound in onCreateView; the menu handlers and onActivityResult read it, so they depend on the
     * view having been created first.
     */
    private lateinit var text: EditText
    /**
     * Held as a field so that both the failure post and the success post can dismiss the same
     * dialog.
     */
    private var pDialog: ProgressDialog? = null
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private val speechRequestCode = 300
    /**
     * Written on the executor thread and read in the success post that is queued after it.
     */
    private var translatedText = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        val rootView = inflater.inflate(R.layout.kamus_online, container, false)
        text = rootView.findViewById(R.id.text)
        val message ="<small><small>1.terjemahkan bahasamu ke Arabic<br>2. terjemahkan arabic ke bahasamu<br>3. Dapat juga menggunakan suara<br>4. Mendukung 300 karakter</small></small>"
        // The usage instructions are shown as an HTML hint, so they disappear as soon as the user
        // types.
        text.hint = Html.fromHtml(message)
        text.requestFocus()
        // Without this call the fragment's menu, and with it the translate and voice items, would
        // not be added.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.viewer6, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.translate -> {
                // Empty input never reaches the network; the error is shown on the field instead.
                if (text.text.isNotEmpty()) {
                    // Translation runs only when Config.buildModel is above N_MR1 (API 25);
                    // otherwise the field shows an unsupported-device error.
                    if (Config.buildModel > Build.VERSION_CODES.N_MR1) {
                        translate()
                    } else {
                        text.error="afwan, fitur ini tidak didukung di perangkat antum"
                    }
                } else {
                    text.error="Mohon input teks yang ingin diterjemahkan"
                }
                true
            }

            R.id.voicesearch -> {
                showSpeechLanguageDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }



    private fun showSpeechLanguageDialog() {


        // Item 2 is preselected, and choosing any item starts recognition at once and closes the
        // dialog.
        AlertDialog.Builder(requireContext())
            .setTitle("pilih input bahasa")
            .setSingleChoiceItems(R.array.bahasa, 2) { dialog, which ->
                val locale = when (which) {
                    // Item 0, item 2 and any later items all use the device's current language
                    // code; only item 1 asks for Saudi Arabic.
                    0 -> Locale.getDefault().language
                    1 -> "ar-SA"
                    else -> Locale.getDefault().language
                }
                prepareSpeech(locale)
                dialog.dismiss()
            }
            .show()
    }

    private fun prepareSpeech(locale: String) {
        // Looks for the Google search app; if it is missing or disabled, a toast is shown and no
        // recognizer is started.
        if (!isGoogleAppAvailable()) {
            Toast.makeText(context, R.string.no_google_app, Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, requireActivity().packageName)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        startActivityForResult(intent, speechRequestCode)
    }

    private fun isGoogleAppAvailable(): Boolean {
        try {
            val pm = requireActivity().packageManager
            val info = pm.getApplicationInfo("com.google.android.googlequicksearchbox", 0)
            // An app that is installed but disabled counts as unavailable.
            return info.enabled
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }


    private fun translate(
    ) {
        // Dots and line breaks become spaces, and the result is URL-encoded into the q parameter
        // of the request URL.
        val inputText = text.text.toString() .replace(".", " ").replace("\n", " ")

        // Example: Arabic input gives sl=ar&tl=id, and any other input gives sl=id&tl=ar. The same
        // flag is later passed to the result screen.
        val isInputArabic = Helper.isProbablyArabic(inputText)
        val (sourceLang, targetLang) = if (isInputArabic) {
            "ar" to "id" // Arabic to Indonesian
        } else {
            "id" to "ar" // Indonesian to Arabic
        }

        val url ="https://translate.googleapis.com/translate_a/single?client=gtx&sl=$sourceLang&tl=$targetLang&dt=t&q=${URLEncoder.encode(inputText, "UTF-8")}"
        // When Helper.isOnline returns false nothing more happens here: no dialog is shown and no
        // request is made.
        if (!Helper.isOnline(requireContext())){return}
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        pDialog = ProgressDialog(context)
        pDialog?.setMessage("Please wait...")
        pDialog?.setCancelable(false)
        pDialog?.show()
        executor.execute {
            try {
                val result = Helper.getDataFromUrl(url)
                // Takes the first string of the first inner array of the first element; any
                // further entries in those arrays are ignored.
                translatedText = JSONArray(result).getJSONArray(0).getJSONArray(0).getString(0)
            } catch (e: JSONException) {
                // Not the translator's array (an error page, or nothing when the request failed):
                // no result screen opens, and the user is told the connection failed.
                handler.post {
                    pDialog?.dismiss()
                    Helper.noConnection(requireActivity())
                }
                return@execute
            }
            // Dismissing the dialog and starting the next screen must run on the main thread. This
            // post runs only after a successful parse.
            handler.post {
                pDialog?.dismiss()
                // Cleared before the result screen starts. kamusHasil receives "kamusonline" plus
                // an array of an empty string, the translation, and "true" or "false" from
                // isInputArabic.
                Config.isTafsir = false
                HolderActivity.startActivity(
                    requireContext(),
                    kamusHasil::class.java,
                    "kamusonline",
                    arrayOf("", translatedText, isInputArabic.toString())
                )
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == speechRequestCode && resultCode== Activity.RESULT_OK) {
            val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // A null data, a null list or an empty list all yield "", which replaces whatever was
            // in the field.
            val result = results?.getOrNull(0).orEmpty()
            text.setText(result)

        }


    }
}
