/*
 * Binds a list of alarms into RecyclerView rows. setAlarms replaces the list and rebinds every
 * row. On the first bind, the accent colour and the abbreviated day names are loaded from that
 * row's context and kept for later binds. Each row shows the time, AM/PM, label, notification id,
 * a seven-day strip with the alarm's active days coloured, and opsi. Tapping a row opens
 * AddEditAlarmActivity in edit mode with that alarm attached.
 */
package com.talderix.hijrahapp.providers.alarm.adapter

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import com.talderix.hijrahapp.providers.alarm.ui.AddEditAlarmActivity
import com.talderix.hijrahapp.providers.alarm.util.AlarmUtils

/**
 * Simple adapter that displays information about an [Alarm].
 */
class AlarmsAdapter : RecyclerView.Adapter<AlarmsAdapter.ViewHolder>() {


  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val time: TextView = itemView.findViewById(R.id.ar_time)
    val amPm: TextView = itemView.findViewById(R.id.ar_am_pm)
    val label: TextView = itemView.findViewById(R.id.ar_label)
    val days: TextView = itemView.findViewById(R.id.ar_days)
    val id: TextView = itemView.findViewById(R.id.ar_id)
    val opsi: TextView = itemView.findViewById(R.id.ar_opsi)
  }

  /**
   * Stays null until setAlarms is called, and getItemCount returns 0 while it is null, so the !!
   * in onBindViewHolder only runs once a list exists.
   */
  private var mAlarms: List<Alarm>? = null
  /**
   * Filled on the first bind; buildSelectedDays reads indexes 0 to 6, so the resource array needs
   * at least seven entries.
   */
  private var mDays: Array<String>? = null
  /**
   * White marks the colour as not loaded yet, so an accent that is itself white gets fetched again
   * on every bind.
   */
  private var mAccentColor: Int = Color.WHITE

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    val view = inflater.inflate(R.layout.alarm_row, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val context = holder.itemView.context

    if (mAccentColor == Color.WHITE) {
      mAccentColor = ContextCompat.getColor(context, R.color.accent)
    }

    if (mDays == null) {
      mDays = context.resources.getStringArray(R.array.days_abbreviated)
    }

    // Current alarm
    val alarm = mAlarms!![position]

    holder.time.text = AlarmUtils.getReadableTime(alarm.time)
    holder.amPm.text = AlarmUtils.getAmPm(alarm.time)
    holder.label.text = alarm.label
    holder.id.text    = "Id Alarm= "+alarm.notificationId().toString()
    holder.days.text = buildSelectedDays(alarm)
    holder.opsi.text = "opsi: "+alarm.opsi

    holder.itemView.setOnClickListener { v ->
      val context: Context = v.getContext()
      var intent = AddEditAlarmActivity.buildAddEditAlarmActivityIntent(context, AddEditAlarmActivity.EDIT_ALARM)
      // putExtra only takes the whole Alarm object if Alarm is Parcelable or Serializable, and the
      // edit screen receives it under "alarm_extra".
      intent.putExtra("alarm_extra", alarm)
      context.startActivity(intent )
    }
  }

  override fun getItemCount(): Int {
    return if (mAlarms == null) 0 else mAlarms!!.size
  }

  /**
   * Each day name is followed by a space, and only the name is coloured. For example, with "Sun "
   * already appended, "Mon" gives start 4 and end 7, so the trailing space stays uncoloured.
   */
  private fun buildSelectedDays(alarm: Alarm): Spannable {
    var days = alarm.days
    var ssb = SpannableStringBuilder()
    for (i in 0 until 7) {
      val start = ssb.length
      ssb.append(mDays!![i])
      ssb.append(" ")
      val end = start + mDays!![i].length

      if (days.valueAt(i))
        ssb.setSpan(ForegroundColorSpan(mAccentColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    }
    return ssb
  }

  /**
   * Passing null empties the list, and getItemCount then reports 0.
   */
  fun setAlarms(alarms: List<Alarm>?) {
    mAlarms = alarms
    notifyDataSetChanged()
  }
}
