/*
 * Shows one dictionary result passed in as a string array and lets the user read it aloud or share
 * it. onCreateView fills the text field from the arguments and starts a TextToSpeech engine whose
 * language is picked once, at init, from that text. The menu actions then read the field's current
 * contents, so any edits the user makes are what is spoken and shared.
 */
package com.talderix.hijrahapp.providers.kamus

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import java.util.Locale

class kamusHasil : Fragment() {

	private var hasil: Array<String>? = null
	private var text: EditText? =null
	private var textToSpeech: TextToSpeech? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		super.onCreate(savedInstanceState)
		val view = inflater.inflate(R.layout.kamus_online, container, false)
		text = view.findViewById(R.id.text)

		// Expects at least three entries: index 0 is the share subject, 1 is the shown text and 2
		// is a flag, where "false" in any case sets the text size to 36sp.
		hasil = arguments?.getStringArray(MainActivity.FRAGMENT_DATA)
		if (hasil != null) {
			text?.setText(hasil!![1])
			if (hasil!![2].equals("false", ignoreCase = true))
				text?.setTextSize(36f)

			textToSpeech = TextToSpeech(context) { status ->
				if (status != TextToSpeech.ERROR) {
					val locale = when {
						isProbablyArabic(text?.text.toString()) -> Locale("ar")
						else -> Locale.getDefault()
					}
					textToSpeech?.language = locale
				}
			}
		}
		setHasOptionsMenu(true)
		return view
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		inflater.inflate(R.menu.kamus_menu, menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.share -> {
				doShare()
				true
			}
			R.id.voice -> { // read the text aloud
				// Does nothing when no arguments were given, since the engine is then never
				// created; QUEUE_FLUSH drops any speech still playing.
				textToSpeech?.speak(text?.text.toString(), TextToSpeech.QUEUE_FLUSH, null, null)
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Walks the string by code point, stepping over surrogate pairs as one, and returns true on
	 * the first code point in 1536..1760 inclusive, so "abc" gives false.
	 */
	private fun isProbablyArabic(s: String): Boolean {
		var i = 0
		while (i < s.length) {
			val c = s.codePointAt(i)
			if (c in 1536..1760)
				return true
			i += Character.charCount(c)
		}
		return false
	}

	private fun doShare() {
		if (hasil == null) return
		val judul = hasil?.getOrNull(0) ?: return
		val value: String = text?.text.toString()
		val shareVia = getString(R.string.share_via)
		val intent = Intent(Intent.ACTION_SEND)
		intent.type = "text/plain"
		intent.putExtra(Intent.EXTRA_SUBJECT, judul)
		intent.putExtra(Intent.EXTRA_TEXT, value)
		startActivity(Intent.createChooser(intent, shareVia))
	}
}
