/*
 * Lists the five daily prayers, each with a seek bar that sets a personal time correction in
 * minutes. Corrections live in the Config fields K_SUBUH to K_ISYA and appear on the bar offset by
 * 50, so progress 50 means no change. When the user lets go of a bar, the value is written back to
 * Config and to default shared preferences, Config.isNavbarShalatChange is set, and every
 * SholatWidgetProvider widget receives an update broadcast. Setup depends on the host activity's
 * lifecycle: the adapter and preferences are set once the activity reaches its created state.
 */
package com.talderix.hijrahapp.providers.qibla

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import androidx.fragment.app.ListFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.widget.SholatWidgetProvider
import java.util.Objects

class KoreksiFragment : ListFragment(), DefaultLifecycleObserver {

    /**
     * Default shared preferences, assigned in onCreate(owner); the seek bar listeners that write
     * to it rely on that having run.
     */
    lateinit var prefs: SharedPreferences
    private val mAdapter = KoreksiAdapter()

    // daftar shalat
    private val namashalat = arrayOf("Subuh", "Dzuhur", "Ashar", "Maghrib", "Isya")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers for the activity's lifecycle so that onCreate(owner) runs once the activity is
        // created.
        activity?.lifecycle?.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
        // Unregisters right away so that setup runs once per attach.
        activity?.lifecycle?.removeObserver(this)
        setListAdapter(mAdapter)
        prefs = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(requireContext()))
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View
    {
        val view = layoutInflater.inflate(R.layout.activity_koreksi, viewGroup, false)
        // mengaplikasikan seting kerangka menu
        setHasOptionsMenu(true)
        return view
    }

    inner class KoreksiAdapter: BaseAdapter() {
        override fun getCount(): Int {
            // Fixed at five, which matches namashalat and the when branches 0 to 4.
            return 5;
        }

        override fun getItem(i: Int): Any {
            // Each item is its own position.
            return i
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View? {
            var rowView = convertView
            val holder: KoreksiRowHolder

            // jika view belum ada, buat baru
            if (rowView == null) {

                // Holder views are looked up only when a row is inflated, then kept in the view's
                // tag for recycled rows.
                rowView = LayoutInflater.from(context).inflate(R.layout.koreksi_shalat, viewGroup, false)

                holder = KoreksiRowHolder()
                holder.shalat = rowView.findViewById(R.id.shalat)
                holder.ketshalat = rowView.findViewById(R.id.ketshalat)
                holder.infomenit = rowView.findViewById(R.id.infomenit)
                holder.koreksi = rowView.findViewById(R.id.koreksi)

                rowView.tag = holder

            } else {
                // jika view sudah ada labih holder saja
                holder = rowView.tag as KoreksiRowHolder
            }

            holder.shalat.text = "" + namashalat[position]

            // menentukan deskripsi
            holder.ketshalat.text = "Sesuaikan personal waktu shalat ${namashalat[position]}"

            // memeriksa posisi
            when (position) {
                0 -> {
                    // Maps a correction to bar progress; for example, -2 minutes gives 48.
                    holder.koreksi.progress = Config.K_SUBUH + 50
                    holder.infomenit.text = "" + Config.K_SUBUH
                }
                1 -> {
                    holder.koreksi.progress = Config.K_ZUHUR + 50
                    holder.infomenit.text = "" + Config.K_ZUHUR
                }
                2 -> {
                    holder.koreksi.progress = Config.K_ASHAR + 50
                    holder.infomenit.text = "" + Config.K_ASHAR
                }
                3 -> {
                    holder.koreksi.progress = Config.K_MAGHRIB + 50
                    holder.infomenit.text = "" + Config.K_MAGHRIB
                }
                4 -> {
                    holder.koreksi.progress = Config.K_ISYA + 50
                    holder.infomenit.text = "" + Config.K_ISYA
                }
            }

            // A new listener is set on every bind, so a recycled row acts on its current position
            // and not the one it was first built for.
            holder.koreksi.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
                // Starts from the shown value, so letting go without moving saves the current
                // correction unchanged.
                var progressChangedValue = holder.koreksi.progress - 50
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // For example, progress 53 is shown as 3 minutes.
                    progressChangedValue = progress - 50
                    holder.infomenit.text = "" + progressChangedValue
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar)
                {
                    // Values are saved only when a drag ends, not on each step.
                    Config.isNavbarShalatChange = true
                    when (position)
                    {

                        // Positions 0 to 4 are stored under the keys koreksishalat0,
                        // koreksishalat2, koreksishalat3, koreksishalat4 and koreksishalat5, and
                        // any reader must use these exact keys.
                        0 -> {
                            Config.K_SUBUH = progressChangedValue
                            prefs.edit().putInt("koreksishalat0", progressChangedValue).apply()
                        }

                        1 -> {
                            Config.K_ZUHUR = progressChangedValue
                            prefs.edit().putInt("koreksishalat2", progressChangedValue)
                                .apply()
                        }

                        2 -> {
                            Config.K_ASHAR = progressChangedValue
                            prefs.edit().putInt("koreksishalat3", progressChangedValue)
                                .apply()
                        }

                        3 -> {
                            Config.K_MAGHRIB = progressChangedValue
                            prefs.edit().putInt("koreksishalat4", progressChangedValue)
                                .apply()
                        }

                        4 -> {
                            Config.K_ISYA = progressChangedValue
                            prefs.edit().putInt("koreksishalat5", progressChangedValue).apply()
                        }

                    }

                    // Asks every placed prayer widget to redraw with the new correction; the !!
                    // calls throw if the fragment has no context at that moment.
                    val intent = Intent(context, SholatWidgetProvider::class.java)
                    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

                    val widgetManager = AppWidgetManager.getInstance(context)
                    // Holds every widget instance of SholatWidgetProvider and is empty when none
                    // are placed.
                    val ids = widgetManager.getAppWidgetIds(ComponentName(context!!, SholatWidgetProvider::class.java))

                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    context!!.sendBroadcast(intent)

                }
            })

            return rowView
        }

    }

    /**
     * Wrapper to reduce findViewById usage in
     * BaseAdapter.getView() and improve performance
     */
    internal class KoreksiRowHolder {
        lateinit var shalat: TextView
        lateinit var ketshalat: TextView
        lateinit var infomenit: TextView
        lateinit var koreksi: SeekBar
    }

}
