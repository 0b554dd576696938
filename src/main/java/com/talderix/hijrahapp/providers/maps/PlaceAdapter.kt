/*
 * Binds a list of places to item_place_card rows that show a name and a distance label, and
 * reports row taps through onItemClick. The list is fixed at construction, and nothing here
 * updates it.
 */
package com.talderix.hijrahapp.providers.maps

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talderix.hijrahapp.R

class PlaceAdapter(
    private val placeList: List<Place>,
    private val onItemClick: (Place) -> Unit
) : RecyclerView.Adapter<PlaceAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val distance: TextView = itemView.findViewById(R.id.distance)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_place_card, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = placeList.size

    /**
     * distanceFromUser is in kilometres. Under 1.0 it shows whole metres, truncated, so 0.4567
     * becomes "456m". Larger values show one decimal, so 2.34 becomes "± 2.3KM". A null distance
     * leaves the label empty. String.format uses the default locale, so the decimal separator may
     * be a comma.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val place = placeList[position]
        holder.name.text = place.name
        val distanceInKm = place.distanceFromUser
        holder.distance.text = when {
            distanceInKm != null && distanceInKm < 1.0 -> "${(distanceInKm * 1000).toInt()}m"
            distanceInKm != null -> String.format("± %.1fKM", distanceInKm)
            else -> ""
        }


        // The listener is set again on each bind, so a recycled row always reports the place it
        // currently shows.
        holder.itemView.setOnClickListener {
            onItemClick(place)
        }
    }
}
