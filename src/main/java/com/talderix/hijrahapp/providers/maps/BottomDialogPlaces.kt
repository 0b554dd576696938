/*
 * Shows a bottom sheet listing nearby places under the map, with one button to pick a region
 * manually and another to reload from the device's current location. Tapping a place moves the map
 * through the MapMover, and the manual-select button runs the caller's callback. Reload asks
 * LocationHelper for a fix. When the parent is a MapsFragment, it saves "Lokasi saat ini" as the
 * selection and loads places around that fix. onStart sizes the sheet once its dialog exists.
 */
package com.talderix.hijrahapp.providers.maps

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talderix.hijrahapp.R
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BottomDialogPlaces(
    private val places: List<Place>,
    private val mapMover: MapMover,
    private val onManualSelectClick: () -> Unit,
    private val selectedLocation: String
) : BottomSheetDialogFragment() {
    /**
     * Needed by the fragment framework to re-create the sheet. It carries no places, a no-op
     * mover, a no-op callback and an empty label, which is why onCreate dismisses restored
     * instances.
     */
    constructor() : this(emptyList(), MapMover {}, {}, "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores has lost its places and callbacks; MapsFragment shows a
        // new one once the places load again.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Gives the sheet's dialog the R.style.BottomSheetTheme style.
        return BottomSheetDialog(requireContext(),R.style.BottomSheetTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.bottom_dialog_places, container, false)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        val btnPilihDaerah: Button = view.findViewById(R.id.btn_pilih_daerah)
        val btnReload: ImageButton = view.findViewById(R.id.btn_reload)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Places with a null latitude or longitude are still listed, but tapping them does
        // nothing.
        recyclerView.adapter = PlaceAdapter(places) { place ->
            place.latitude?.let { lat ->
                place.longitude?.let { lng ->
                    mapMover.moveMapToLocation(LatLng(lat, lng))
                }
            }
        }
        // The button's label is the currently selected location name passed in by the caller.
        btnPilihDaerah.text = selectedLocation
        btnPilihDaerah.setOnClickListener {
            // The callback runs before dismiss, while the sheet is still attached.
            onManualSelectClick()
            dismiss()
        }

        // The sheet closes only when a location fix arrives. If the parent is not a MapsFragment,
        // the location is still requested but nothing is loaded. Without the fine-location
        // permission no fix can arrive, so the user is told instead of being left loading.
        btnReload.setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(requireContext(), R.string.permissions_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val mapsFragment = parentFragment as? MapsFragment
            // The loading indicator is shown before the request and hidden in the callback, so it
            // stays up until a fix arrives.
            mapsFragment?.showLoading("Memuat lokasi...")
            LocationHelper.requestLocation(requireContext()) { lat, lng ->
                mapsFragment?.let {
                    it.saveSelectedLocation("Lokasi saat ini")
                    it.loadAndShowPlaces(lat, lng)
                }
                mapsFragment?.hideLoading()
                dismiss()
            }
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // The sheet starts collapsed at the peek height, while its full height is set to half
            // the screen; on a display 2000 pixels tall, that is 1000 pixels.
            behavior.peekHeight = resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            val height = (resources.displayMetrics.heightPixels * 0.5).toInt()
            bottomSheet.layoutParams.height = height
            bottomSheet.requestLayout()
        }
    }
}
