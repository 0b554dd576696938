package com.talderix.hijrahapp.providers.murattal.view

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Cells of the surah grid: each surah name centred in its cell.
 */
class SurahArrayAdapter(activity: Activity, resource: Int, items: ArrayList<String>) :
    ArrayAdapter<String>(activity, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        super.getView(position, convertView, parent).apply { (this as? TextView)?.gravity = Gravity.CENTER }
}
