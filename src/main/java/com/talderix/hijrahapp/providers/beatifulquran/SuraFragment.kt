/*
 * Shows the surah list from the app's metadata, plus a header with the last-read position kept in
 * default shared preferences. Tapping the header, a row, or confirming the go-to-ayah dialog opens
 * ViewerActivity with PAGING, SURA and AYA extras; PAGING is always the stored paging value plus
 * one. The options menu starts a text search, an Arabic speech recognizer whose result returns
 * through onActivityResult, or a web page. Each row's action button loads a surah description on a
 * background thread and posts back to the main looper to open TafsirViewer, using a progress
 * dialog held in the companion object.
 */
package com.talderix.hijrahapp.providers.beatifulquran

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.InputFilter
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.fragment.app.ListFragment
import androidx.preference.PreferenceManager

import com.talderix.hijrahapp.App
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.beatifulquran.model.MetaData
import com.talderix.hijrahapp.providers.beatifulquran.util.maxinput
import com.talderix.hijrahapp.providers.tafsir.TafsirViewer
import com.talderix.hijrahapp.util.Helper

import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

/**
 * The preferences are set in onCreateView and the adapter in onActivityCreated, so both exist
 * before onResume uses them; surah and textketsurah are written by row button taps and by their
 * background loads.
 */
class SuraFragment : ListFragment() {
    private lateinit var mApp: App
    private lateinit var mAdapter: SuraAdapter
    private lateinit var pref: SharedPreferences

    private lateinit var goto_lafadz: LinearLayout
    private lateinit var txt_ayat: EditText
    private lateinit var txt_sura: Spinner
    private lateinit var rentangayat: TextView
    /**
     * Cached copy of the "paging" preference, refreshed in onResume; a stored 0 is sent to the
     * viewer as PAGING 1.
     */
    private var paging = 0
    private lateinit var suraNameLastRead: TextView
    private lateinit var dateLastRead: TextView
    /**
     * 1-based number of the surah whose action button was tapped last; the posted main-thread
     * block reads it again, so a second tap before the first load ends changes the name shown.
     */
    var surah = 0
    /**
     * Written on the executor thread and read in the block posted to the main looper; null or
     * blank means no description is available.
     */
    var textketsurah: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        // ListFragment looks up its list inside this custom view, so the layout must contain a
        // ListView with id android.R.id.list, or listView in onActivityCreated throws.
        val view = inflater.inflate(R.layout.bookmark_folder_row, container, false)
        val layout = view.findViewById<RelativeLayout>(R.id.layoutLastRead)

        suraNameLastRead = view.findViewById(R.id.suraNameLastRead)
        dateLastRead = view.findViewById(R.id.dateLastRead)

        // Must be set here because onResume, which runs later, reads it without a check.
        pref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val suraNumber = pref.getInt("prefSura", 1)
        val ayaNumber = pref.getInt("prefAya", 1)
        // With nothing saved, both defaults are 1, so the header reads "QS. " plus the name of
        // surah 1 and ": Ayat 1".
        suraNameLastRead.text = "QS. " + App.getSuraName(suraNumber) + ": Ayat " + ayaNumber

        layout.setOnClickListener {
            val intent = Intent(activity, ViewerActivity::class.java)
            // Reads the preference again at tap time rather than trusting the field, and copies it
            // into the shared Config.QURANPAGING before the viewer starts.
            paging = pref.getInt("paging", 0)
            Config.QURANPAGING = paging
            intent.putExtra("PAGING", paging + 1)
            intent.putExtra("SURA", pref.getInt("prefSura", 1))
            intent.putExtra("AYA", pref.getInt("prefAya", 1))
            startActivity(intent)
        }

        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter's getCount and getItem read mApp.metaData, so mApp must be set before the
        // adapter is attached.
        mApp = requireActivity().application as App

        mAdapter = SuraAdapter()
        listAdapter = mAdapter
        listView.isFastScrollEnabled = true
        listView.verticalScrollbarPosition = View.SCROLLBAR_POSITION_LEFT

        setHasOptionsMenu(true)
        ViewCompat.setNestedScrollingEnabled(listView, true)
    }

    override fun onResume() {
        super.onResume()
        Config.modequran = pref.getString("modequran", "1")!!.toInt()
        if (Config.modequran == 3) {
            pref.edit().putInt("paging", 1).apply()
        }
        // Rebinds all rows so they reflect any change made while the fragment was paused.
        mAdapter.notifyDataSetChanged()
        // The header is only refreshed once a read date has been saved; until then dateLastRead
        // keeps whatever text the layout gives it.
        if (pref.contains("prefDate")) {
            val suraName = App.getSuraName(pref.getInt("prefSura", 1))
            suraNameLastRead.text = "QS. " + suraName + ": Ayat " + pref.getInt("prefAya", 1)
            val date = DateFormat.format("dd MMM yyyy", pref.getLong("prefDate", 0))
            val time = DateFormat.format("kk:mm", pref.getLong("prefDate", 0))
            dateLastRead.text = "$date $time"
        }
        paging = pref.getInt("paging", 0)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_sura, menu)

            // The cast is nullable because the menu item may carry no action view; every later
            // call on it is a safe call.
            val searchView = menu.findItem(R.id.textsearch).actionView as SearchView?
            searchView?.queryHint = "Cari surah atau kata"
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String): Boolean {
                    // The length is checked before trimming, so surrounding spaces count toward
                    // the three-character minimum.
                    if (s.length > 2) {
                        HolderActivity.startActivity(requireContext(), SearchQuranFragment::class.java, s.trim(), null)
                    }else{
                        Toast.makeText(context, "keyword minimal 3 karakter", Toast.LENGTH_SHORT).show()
                        // Returning false lets the SearchView run its default submit handling
                        // after the toast.
                        return false
                    }
                    return true
                }

                override fun onQueryTextChange(s: String): Boolean = true
            })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.buttonGoToSura -> {
                dialogForm()
                return true
            }

            R.id.carisuara -> {
                // The recognised Arabic comes back to onActivityResult with request code 10.
                startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-AE"), 10)
                return true
            }

            R.id.carilafadz -> {
                if (Helper.isOnline(requireContext())) {
                    HolderActivity.startWebViewActivity(requireContext(), "https://sura-reader.example/lafzi/landing.html", false, false, null)
                } else {
                    Toast.makeText(activity, "Fitur ini membutuhkan internet", Toast.LENGTH_SHORT).show()
                }
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The list position is 0-based, so the first row opens SURA 1 at AYA 1 with the cached paging
     * value.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val intent = Intent(activity, ViewerActivity::class.java)
        intent.putExtra("PAGING", paging + 1)
        intent.putExtra("SURA", position + 1)
        intent.putExtra("AYA", 1)
        startActivity(intent)
    }


    /**
     * Builds a fresh dialog on each call and repoints the lateinit view fields at its views; the
     * listeners below read these fields, so they always act on the newest dialog.
     */
    private fun dialogForm() {
        val dialog = AlertDialog.Builder(context).create()
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.cariayatdialog2, null)
        dialog.setView(dialogView)
        dialog.setCancelable(true)
        dialog.setTitle("Pergi ke Ayat")
        goto_lafadz = dialogView.findViewById(R.id.actLafazd)
        txt_ayat = dialogView.findViewById(R.id.txt_ayat)
        rentangayat = dialogView.findViewById(R.id.rentangayat)
        txt_sura = dialogView.findViewById(R.id.txt_sura)

        val immhide = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Cancelling toggles the soft keyboard, as the Enter handler does after starting the
        // viewer.
        dialog.setOnCancelListener { immhide.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0) }

        val suraNames = resources.getStringArray(R.array.sura_name_id)
        // Numbers each name from 1, e.g. the first array entry becomes "1. " followed by that
        // name.
        val listSpinner = suraNames.mapIndexed { i, s -> "${i + 1}. $s" }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, listSpinner)

        txt_sura.adapter = adapter
        txt_sura.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner positions are 0-based while getSura takes a 1-based number; the hint,
                // range text and input filter are all rebuilt from the selected surah's ayah
                // count.
                rentangayat.text = "Masukkan nomor ayat antara 1 - ${mApp.metaData.getSura(position + 1).ayas}"
                txt_ayat.hint = "1 - " + mApp.metaData.getSura(position + 1).ayas
                // Replaces the filter array on each selection with a maxinput built from 1 and the
                // ayah count.
                txt_ayat.filters = arrayOf<InputFilter>(maxinput(1, mApp.metaData.getSura(txt_sura.selectedItemPosition + 1).ayas))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        goto_lafadz.setOnClickListener {
            if (Helper.isOnline(context)) {
                HolderActivity.startWebViewActivity(requireContext(), "https://sura-reader.example/lafzi/landing.html", false, false, null)
            } else {
                Toast.makeText(activity, "Fitur ini membutuhkan internet", Toast.LENGTH_SHORT).show()
            }
        }

        // Acts only on the Enter key-down event; returning true consumes it and returning false
        // lets other keys reach the EditText.
        txt_ayat.setOnKeyListener { v, keyCode, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                val intent = Intent(activity, ViewerActivity::class.java)
                val suraChosen = txt_sura.selectedItemPosition + 1
                // Empty or non-numeric text falls back to ayah 1; the dialog stays open after the
                // viewer starts.
                val ayaChosen = txt_ayat.text.toString().toIntOrNull() ?: 1

                intent.putExtra("PAGING", paging + 1)
                intent.putExtra("SURA", suraChosen)
                intent.putExtra("AYA", ayaChosen)
                startActivity(intent)
                immhide.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                true
            } else {
                false
            }
        }
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 10 matches the request started from the carisuara menu item; cancelled or failed
        // recognitions are ignored.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK && data != null) {
            // speech recognition results
            val dataKata = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Throws if the result list is missing or its first entry is null.
            var kalimat: String = dataKata!![0]!!
            if (kalimat.length > 3) {
                // The first hypothesis is trimmed of every leading and trailing character at or
                // below a space before the Arabic search opens.
                HolderActivity.startActivity(requireContext(), SearchQuranArabicFragment::class.java, dataKata?.get(0)?.trim { it <= ' ' }, null)

            } else {
                Toast.makeText(context, "keyword minimal 3 karakter", Toast.LENGTH_SHORT).show()
            }

        }
    }

    // Shifts ASCII digits into the Arabic-Indic digit range
    private fun intToArabic(n: Int): String {
        val arabicNo = StringBuilder(n.toString())
        val len = arabicNo.length

        // Each character is offset by 1584; for 12, '1' (49) becomes 1633 (U+0661) and '2' (50)
        // becomes 1634 (U+0662).
        for (i in 0 until len) {
            arabicNo.setCharAt(i, (arabicNo[i].toInt() + 1584).toChar())
        }

        return arabicNo.toString()
    }


    /**
     * Shows one row per surah in the metadata; getItem converts the 0-based position to the
     * 1-based surah number getSura expects.
     */
    inner class SuraAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return mApp.metaData.suraCount
        }

        override fun getItem(position: Int): Any {
            return mApp.metaData.getSura(position + 1)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // Using ViewHolder pattern on convertView
            val view: View
            val holder: SuraRowHolder
            // A new row is inflated only when there is no recycled view; its looked-up views are
            // kept in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                view = requireActivity().layoutInflater
                    .inflate(R.layout.main_sura_row2, parent, false)
                holder = SuraRowHolder()
                holder.suraNumber = view.findViewById(R.id.sura_number)
                holder.suraName = view.findViewById(R.id.sura_name)
                holder.suraNameArabic = view.findViewById(R.id.sura_name_arabic)
                holder.suraInfo = view.findViewById(R.id.sura_type_count_ayas)
                holder.leftList = view.findViewById(R.id.leftList)
                holder.rightList = view.findViewById(R.id.rightList)
                holder.sura_action = view.findViewById(R.id.sura_action)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as SuraRowHolder
            }

            // The listener is replaced on every bind, so a recycled row always acts for its
            // current position.
            holder.sura_action.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View) {
                    surah = position + 1
                    val executor = Executors.newSingleThreadExecutor()
                    val handler = Handler(Looper.getMainLooper())
                    // Stored in the companion object, so all fragment instances share it and each
                    // tap replaces the previous dialog.
                    pDialog = ProgressDialog(context)
                    pDialog.setMessage("Memuat...")
                    pDialog.setCancelable(false)
                    pDialog.show()
                    executor.execute {
                        // Runs on the executor thread; the surah number and Config.IPAF form part
                        // of the request.
                        val textketdata = Helper.getDataFromUrl("https://sura-reader.example/" + Config.IPAF + ".php?table=ketsurah&id=" + surah)
                        // Reset first, so a failed parse leaves null and the main-thread block
                        // shows the "not available" toast.
                        textketsurah = null
                        try {
                            // Expects an object whose "hasil" array holds, at index 0, an object
                            // with a "text" string.
                            textketsurah = JSONObject(textketdata).getJSONArray("hasil").getJSONObject(0).getString("text")
                        } catch (e: JSONException) {
                        }
                        handler.post {
                            // A screen left while loading (e.g. rotated) took its dialog with it
                            if (!isAdded) return@post
                            if (pDialog.isShowing) pDialog.dismiss()
                            // Cleared before TafsirViewer starts, for code that reads this shared
                            // flag.
                            Config.isTafsir = false
                            if (!textketsurah.isNullOrBlank()) {
                                // The one description string is passed as all three array
                                // elements, with the surah name in the title.
                                HolderActivity.startActivity(
                                    requireContext(),
                                    TafsirViewer::class.java,
                                    "Keterangan QS ${App.getSuraName(surah)}",
                                    arrayOf(
                                        textketsurah ?: "\u2013",
                                        textketsurah ?: "\u2013",
                                        textketsurah ?: "\u2013"
                                    )
                                )
                            } else {
                                Toast.makeText(requireContext(), "Tafsir tidak tersedia", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }

            )

            // Binds the row from the 1-based Sura record, with its number shown in Arabic-Indic
            // digits.
            val sura = getItem(position) as MetaData.Sura
            val picsura: Int = sura.picsura
            val type = sura.type.toString()
            holder.suraNumber.text = intToArabic(sura.index)
            // The numeric type becomes a label; for example, type 0 with 7 ayas gives "MEKAH | 7".
            holder.suraInfo.text =
                type
                    .replace("0", "MEKAH")
                    .replace("1", "MADINAH") + " | " + sura.ayas
            holder.suraName.text = sura.index.toString() + ". " + App.getSuraName(sura.index)
            // picsura is used directly as a drawable resource id for the Arabic name image.
            holder.suraNameArabic.setImageResource(picsura)

            return view
        }
    }

    /**
     * Caches each row's views so binding can reuse them; it is created once per inflated row and
     * kept in the view's tag.
     */
    private class SuraRowHolder {
        lateinit var suraNumber: TextView
        lateinit var suraName: TextView
        lateinit var suraInfo: TextView
        lateinit var suraNameArabic: ImageView
        lateinit var leftList: RelativeLayout
        lateinit var rightList: RelativeLayout
        lateinit var sura_action: ImageButton
    }

    companion object {
        /**
         * Assigned only inside a row's click handler before it is shown; reading it before any tap
         * would throw because it is lateinit.
         */
        lateinit var pDialog: ProgressDialog
    }
}
