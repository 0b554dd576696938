/*
 * Shows the saved alarms in a list and opens the add screen from a floating button. The receiver
 * built in onCreate is registered in onStart for the service's completion broadcast, and onStart
 * then starts the loading service. The receiver passes the results to onAlarmsLoaded, which fills
 * the adapter built in onCreateView. onStop unregisters the receiver, so loaded alarms reach the
 * list only while the fragment is started.
 */
package com.talderix.hijrahapp.providers.alarm.ui

import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.alarm.adapter.AlarmsAdapter
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import com.talderix.hijrahapp.providers.alarm.service.LoadAlarmsReceiver
import com.talderix.hijrahapp.providers.alarm.service.LoadAlarmsService
import com.talderix.hijrahapp.providers.alarm.util.AlarmUtils
import com.talderix.hijrahapp.providers.alarm.view.DividerItemDecoration
import com.talderix.hijrahapp.providers.alarm.view.EmptyRecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MainFragmentAlarm : Fragment(),
    LoadAlarmsReceiver.OnAlarmsLoadedListener {

    private var mAdapter: AlarmsAdapter? = null
    private var mReceiver: LoadAlarmsReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment instance so that onStart and onStop register and unregister
        // the same object; this fragment is its listener.
        mReceiver = LoadAlarmsReceiver(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_main_alarm, container, false)
        val recycler = view.findViewById<EmptyRecyclerView>(R.id.recycler)
        mAdapter = AlarmsAdapter()
        recycler.setEmptyView(view.findViewById(R.id.empty_view))
        recycler.adapter = mAdapter
        recycler.addItemDecoration(DividerItemDecoration(requireContext()))
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.itemAnimator = DefaultItemAnimator()

        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            AlarmUtils.checkAlarmPermissions(requireActivity())
            val addAlarmIntent = AddEditAlarmActivity.buildAddEditAlarmActivityIntent(
                context,
                AddEditAlarmActivity.ADD_ALARM
            )
            startActivity(addAlarmIntent)
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        val intentFilter = IntentFilter(LoadAlarmsService.ACTION_COMPLETE)
        val manager = LocalBroadcastManager.getInstance(requireContext())
        // The receiver is registered before the service starts because LocalBroadcastManager does
        // not hold broadcasts for receivers registered later. The `!!` relies on onCreate always
        // running before onStart.
        manager.registerReceiver(mReceiver!!, intentFilter)
        LoadAlarmsService.launchLoadAlarmsService(requireContext())
    }

    override fun onStop() {
        super.onStop()

        val manager = LocalBroadcastManager.getInstance(requireContext())
        manager.unregisterReceiver(mReceiver!!)
    }

    // OnAlarmsLoadedListener methods

    override fun onAlarmsLoaded(alarms: ArrayList<Alarm>) {
        // mAdapter is set in onCreateView, which runs before onStart registers the receiver, so it
        // is non-null when results arrive.
        mAdapter!!.setAlarms(alarms)
    }

}
