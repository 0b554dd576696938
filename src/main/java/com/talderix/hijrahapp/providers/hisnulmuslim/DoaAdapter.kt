/*
 * Shows groups of prayers in a RecyclerView, one row per group with its title, its number in the
 * list and an expand arrow. Tapping a row reveals a nested list built from that group's Doa items.
 * filterData rebuilds the judulDoas list passed in by the caller in place, always from a snapshot
 * taken at construction, then refreshes every row. Expansion is tracked by row position in a
 * boolean array. Rows read it when bound and flip it when tapped.
 */
package com.talderix.hijrahapp.providers.hisnulmuslim

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talderix.hijrahapp.R

import java.util.Locale

class DoaAdapter(private val recyclerView: RecyclerView, private val judulDoas: ArrayList<JudulDoa>) : RecyclerView.Adapter<DoaAdapter.ViewHolder>() {

    /**
     * Shallow copy taken once at construction; every filter starts from this snapshot, so items
     * added to judulDoas later are lost on the next filter.
     */
    private val originalList = ArrayList(judulDoas) // Simpan daftar asli untuk filtering
    /**
     * One flag per row position, sized to the initial list; every row starts collapsed (false).
     */
    private val isExpanded = BooleanArray(judulDoas.size)

    /**
     * Returns the live array itself, so writes by the caller change what onBindViewHolder reads.
     */
    fun getExpandedStates(): BooleanArray {
        return isExpanded
    }

    /**
     * Positions outside the array are ignored instead of throwing.
     */
    fun setExpanded(position: Int, expanded: Boolean) {
        if (position >= 0 && position < isExpanded.size) {
            isExpanded[position] = expanded
        }
    }

    fun filterData(query: String) {
        // Query and fields are all lowercased with Locale.ROOT, making the match a
        // case-insensitive substring test; an empty query restores the full snapshot.
        val normalizedQuery = query.lowercase(Locale.ROOT)
        judulDoas.clear() // Hapus data yang ada

        if (normalizedQuery.isEmpty()) {
            judulDoas.addAll(originalList) // Jika query kosong, kembalikan data asli
        } else {
            for (judul in originalList) { //Iterasi list asli
                val filteredDoaList = ArrayList<Doa>() // Gunakan variabel lokal
                for (doa in judul.doaList) { // Iterasi di sini
                    // A matching title keeps every doa in the group; otherwise only doas whose
                    // Arabic, transliteration or meaning text contains the query are kept.
                    // Example: query "makan" with title "Doa Makan" keeps all its doas.
                    if (judul.name.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                        doa.ayat.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                        doa.transliterasi.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                        doa.arti.lowercase(Locale.ROOT).contains(normalizedQuery)) {

                        filteredDoaList.add(doa)
                    }
                }
                // Groups left with no doa are dropped from the result.
                if (filteredDoaList.isNotEmpty()) {
                    // A new JudulDoa holding a new list is built, so the snapshot's group keeps
                    // its full doa list.
                    judulDoas.add(JudulDoa(judul.name, ArrayList(filteredDoaList))) // Tambahkan judul dengan hasil filter doa
                }
            }
        }
        notifyDataSetChanged() // Beritahu adapter bahwa data telah berubah
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.judul_doas, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemData = judulDoas[position]
        holder.tvTitle.text = itemData.name
        // The 1-based position in the current, possibly filtered, list; it is not a stored id.
        holder.noDoa.text = (position + 1).toString()

        holder.ivExpand.rotation = if (isExpanded[position]) 180f else 0f
        holder.recyclerViewChild.visibility = if (isExpanded[position]) View.VISIBLE else View.GONE

        // Layout manager and child adapter are recreated on every bind because a recycled holder
        // may have shown a different group.
        holder.recyclerViewChild.layoutManager = LinearLayoutManager(holder.itemView.context)
        holder.recyclerViewChild.adapter = ChildAdapter(itemData.doaList, recyclerView.context, itemData.name)

        // Flips this row's flag and rebinds only this row, which redraws the arrow rotation and
        // child visibility.
        holder.itemView.setOnClickListener {
            isExpanded[position] = !isExpanded[position]
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int {
        return judulDoas.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val ivExpand: ImageView = itemView.findViewById(R.id.ivExpand)
        val noDoa: TextView = itemView.findViewById(R.id.no_doa)
        val recyclerViewChild: RecyclerView = itemView.findViewById(R.id.recyclerViewChild)
    }
}
