/*
 * Edits or deletes one alarm passed in through the fragment arguments. newInstance stores the
 * alarm under a key that getAlarm reads back. onCreateView fills the time picker, label and seven
 * day checkboxes from the alarm and wires the save and delete buttons. Saving copies the widget
 * values back into the alarm, writes it through DatabaseHelper, schedules its reminder with
 * AlarmReceiver and closes the host activity. Deleting first asks for confirmation, then cancels
 * the reminder and removes the alarm.
 */
package com.talderix.hijrahapp.providers.alarm.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import com.talderix.hijrahapp.providers.alarm.service.AlarmReceiver
import com.talderix.hijrahapp.providers.alarm.service.LoadAlarmsService
import com.talderix.hijrahapp.providers.alarm.util.ViewUtils
import java.util.Calendar

class AddEditAlarmFragment : Fragment() {

    /**
     * The widget fields are lateinit and assigned only in onCreateView, so setDayCheckboxes, save
     * and delete must not run before the view is created.
     */
    private lateinit var mTimePicker: TimePicker
    private lateinit var mLabel: EditText
    private lateinit var mMon: CheckBox
    private lateinit var mTues: CheckBox
    private lateinit var mWed: CheckBox
    private lateinit var mThurs: CheckBox
    private lateinit var mFri: CheckBox
    private lateinit var mSat: CheckBox
    private lateinit var mSun: CheckBox

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_edit_alarm, container, false)

        val alarm = getAlarm()

        mTimePicker = view.findViewById(R.id.edit_alarm_time_picker)
        // The !! throws if the arguments hold no alarm under the expected key, so the later uses
        // of alarm can rely on it being present.
        ViewUtils.setTimePickerTime(mTimePicker, alarm!!.time)

        mLabel = view.findViewById(R.id.edit_alarm_label)
        mLabel.setText(alarm.label)

        mMon = view.findViewById(R.id.edit_alarm_mon)
        mTues = view.findViewById(R.id.edit_alarm_tues)
        mWed = view.findViewById(R.id.edit_alarm_wed)
        mThurs = view.findViewById(R.id.edit_alarm_thurs)
        mFri = view.findViewById(R.id.edit_alarm_fri)
        mSat = view.findViewById(R.id.edit_alarm_sat)
        mSun = view.findViewById(R.id.edit_alarm_sun)

        val btnSave = view.findViewById<Button>(R.id.simpan)
        val btnDelete = view.findViewById<Button>(R.id.hapus)

        btnSave.setOnClickListener { save() }
        btnDelete.setOnClickListener { delete() }

        // Runs only after every checkbox has been looked up, because it writes to the lateinit
        // fields.
        setDayCheckboxes(alarm)

        return view
    }

    private fun getAlarm(): Alarm? {
        // Each call reads the alarm from the arguments Bundle, using the same key that newInstance
        // wrote.
        return requireArguments().getParcelable("alarm_extra")
    }

    // Day indices used by Alarm: 1 = Monday ... 7 = Sunday
    private fun setDayCheckboxes(alarm: Alarm?) {
        mMon.isChecked = alarm!!.getDay(Alarm.MON)
        mTues.isChecked = alarm.getDay(Alarm.TUES)
        mWed.isChecked = alarm.getDay(Alarm.WED)
        mThurs.isChecked = alarm.getDay(Alarm.THURS)
        mFri.isChecked = alarm.getDay(Alarm.FRI)
        mSat.isChecked = alarm.getDay(Alarm.SAT)
        mSun.isChecked = alarm.getDay(Alarm.SUN)
    }

    private fun save() {
        val alarm = getAlarm()

        // Starts from the current moment and overrides only the hour and minute, so the date,
        // seconds and milliseconds come from now. For example, saving at 14:30:45 with the picker
        // at 06:15 yields today at 06:15:45, which is earlier than the current time.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.MINUTE, ViewUtils.getTimePickerMinute(mTimePicker))
            set(Calendar.HOUR_OF_DAY, ViewUtils.getTimePickerHour(mTimePicker))
        }
        alarm!!.time = calendar.timeInMillis
        alarm.label = mLabel.text.toString()
        alarm.setDay(Alarm.MON, mMon.isChecked)
        alarm.setDay(Alarm.TUES, mTues.isChecked)
        alarm.setDay(Alarm.WED, mWed.isChecked)
        alarm.setDay(Alarm.THURS, mThurs.isChecked)
        alarm.setDay(Alarm.FRI, mFri.isChecked)
        alarm.setDay(Alarm.SAT, mSat.isChecked)
        alarm.setDay(Alarm.SUN, mSun.isChecked)

        val context = requireContext()

        // Success is reported only when updateAlarm returns exactly 1, and any other count shows
        // the failure message. After either message the reminder is still scheduled and the
        // activity is still finished.
        val messageId = if (DatabaseHelper.getInstance(context).updateAlarm(alarm) == 1) R.string.update_complete else R.string.update_failed
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()

        AlarmReceiver.setReminderAlarm(context, alarm)
        requireActivity().finish()
    }

    private fun delete() {
        val alarm = getAlarm()

        AlertDialog.Builder(requireContext(), R.style.DeleteAlarmDialogTheme).apply {
            setTitle(R.string.delete_dialog_title)
            setMessage(R.string.delete_dialog_content)
            setPositiveButton(R.string.yes) { _, _ ->
                val context = requireContext()

                // The scheduled reminder is cancelled before the database delete is attempted.
                AlarmReceiver.cancelReminderAlarm(context, alarm!!)

                // Only a result of exactly 1 counts as deleted; the alarms are then reloaded
                // through LoadAlarmsService and the activity closes, while any other result leaves
                // this screen open.
                if (DatabaseHelper.getInstance(context).deleteAlarm(alarm) == 1) {
                    Toast.makeText(context, R.string.delete_complete, Toast.LENGTH_SHORT).show()
                    LoadAlarmsService.launchLoadAlarmsService(context)
                    requireActivity().finish()
                } else {
                    Toast.makeText(context, R.string.delete_failed, Toast.LENGTH_SHORT).show()
                }
            }
            // A null listener means the No button just dismisses the dialog.
            setNegativeButton(R.string.no, null)
            show()
        }
    }

    companion object {
        fun newInstance(alarm: Alarm): AddEditAlarmFragment {
            val bundle = Bundle().apply {
                putParcelable("alarm_extra", alarm)
            }

            return AddEditAlarmFragment().apply {
                arguments = bundle
            }
        }
    }
}
