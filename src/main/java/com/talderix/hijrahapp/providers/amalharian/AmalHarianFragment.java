/*
 * Shows a daily checklist of worship goals in a RecyclerView, where items can be added, deleted
 * and moved by touch gestures, and keeps the list with its checked states in the default shared
 * preferences. onCreateView resets the saved list when a new day starts, then calls loadData,
 * which either restores the saved list or builds a default one from the Hijri date, the weekday
 * and Config.isPria. The BatListener callbacks edit mGoals in place and then notify the adapter.
 * onStop writes the list back. Tapping certain items opens a dzikir or Quran viewer.
 */
package com.talderix.hijrahapp.providers.amalharian;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.HolderActivity;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.providers.amalharian.interfaces.BatModel;
import com.talderix.hijrahapp.providers.amalharian.listeners.BatListener;
import com.talderix.hijrahapp.providers.amalharian.listeners.OnItemClickListener;
import com.talderix.hijrahapp.providers.amalharian.listeners.OnOutsideClickedListener;
import com.talderix.hijrahapp.providers.amalharian.ui.adapter.BatAdapter;
import com.talderix.hijrahapp.providers.amalharian.ui.animator.BatItemAnimator;
import com.talderix.hijrahapp.providers.amalharian.ui.callback.BatCallback;
import com.talderix.hijrahapp.providers.amalharian.ui.widget.BatRecyclerView;
import com.talderix.hijrahapp.providers.beatifulquran.ViewerActivity;
import com.talderix.hijrahapp.providers.calendar.HijriCalendarDate;
import com.talderix.hijrahapp.providers.dzikir.DzikirViewerFragment;
import com.talderix.hijrahapp.util.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AmalHarianFragment extends Fragment implements BatListener, OnItemClickListener, OnOutsideClickedListener {

    /**
     * Shared by the adapter and the recycler view; move() tells it the target position before the
     * adapter is notified.
     */
    private BatItemAnimator mAnimator;
    /**
     * The same list instance is handed to BatAdapter, so every edit here must be followed by an
     * adapter notification to keep rows and data in step. It is replaced each time loadData runs.
     */
    private List<BatModel> mGoals;
    private BatAdapter mAdapter;
    private BatRecyclerView mRecyclerView;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View amalharian = inflater.inflate(R.layout.amalharian, container, false);
        // Holds the saved list under "amalanlist", the Hijri calibration under "hijridate" and the
        // Quran reading position used by onClick.
        prefs =  PreferenceManager.getDefaultSharedPreferences(requireContext());
        setHasOptionsMenu(true);

        mRecyclerView = amalharian.findViewById(R.id.bat_recycler_view);
        mAnimator = new BatItemAnimator();

        mRecyclerView.getView().setLayoutManager(new LinearLayoutManager(getContext()));

        // On a new day the saved list is dropped, so loadData builds a fresh, unchecked default
        // list for today's date. The day marker is kept in a file of its own: Beranda's check
        // consumes the one in the default preferences.
        boolean isNewDay = Helper.checkAndUpdateDay(requireContext().getSharedPreferences("amalharian", android.content.Context.MODE_PRIVATE));
        if(isNewDay){
            prefs.edit().remove("amalanlist").apply();
        }
        loadData();

        // Written on every open of the screen, not only the first.
        prefs.edit().putBoolean("amalan_first_time",false).apply();

        // The touch helper routes gestures through BatCallback, which is given this fragment as
        // its listener.
        ItemTouchHelper.Callback callback = new BatCallback(this);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(mRecyclerView.getView());
        mRecyclerView.getView().setItemAnimator(mAnimator);
        mRecyclerView.setAddItemListener(this);

        // A tap on the root layout reverts the recycler's running item animation, the same as
        // onOutsideClicked.
        amalharian.findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerView.revertAnimation();
            }
        });

        return amalharian;
    }


    /**
     * Each goal becomes "text-checked", for example "Bersiwak-true". List order is kept, so items
     * added at the top or moved stay where the user put them.
     */
    private void saveData(){
        List<String> entries = new ArrayList<>();

        for (int i = 0; i < mGoals.size(); i++) {
            entries.add(mGoals.get(i).getText()+"-"+mGoals.get(i).isChecked());
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(entries);
        prefsEditor.putString("amalanlist",json);
        prefsEditor.apply();
    }

    /**
     * Builds a new adapter on every call, including from the refresh menu. If saved JSON exists it
     * is restored; otherwise today's default list is generated. The Hijri day and month are
     * shifted by the user's "hijridate" calibration.
     */
    private void loadData(){
        Calendar cal = Calendar.getInstance();
        int calibration =  prefs.getInt("hijridate",0);
        int hariTgl = Integer.parseInt(HijriCalendarDate.getSimpleDateDay(cal,calibration));
        int bulan = HijriCalendarDate.getSimpleDateMonth3(cal,calibration);
        // Calendar.DAY_OF_WEEK, compared below with Calendar.FRIDAY.
        int hariIni = cal.get(Calendar.DAY_OF_WEEK);

        Gson gson = new Gson();
        String json = prefs.getString("amalanlist", "");
        // The empty default means nothing has been saved, or the list was removed on a new day.
        if(!json.isEmpty()){
            Type type = new TypeToken<List<String>>() {}.getType();
            final List<String> entries = gson.fromJson(json, type);
            mAdapter = new BatAdapter(mGoals = new ArrayList<BatModel>() {{
                for (String entry : entries) {
                    // the checked flag follows the last '-', the text itself may contain '-'
                    int separator = entry.lastIndexOf('-');
                    // For "Shalat Witir-false" the separator is at index 12, giving text "Shalat
                    // Witir" and flag "false".
                    String text = entry.substring(0, separator);
                    String checked = entry.substring(separator + 1);
                    // Boolean.parseBoolean gives true only for "true", ignoring case; any other
                    // flag text loads as unchecked.
                    add(new Goal(text, Boolean.parseBoolean(checked)));
                }
            }}, this, mAnimator)
                    .setOnItemClickListener(this)
                    .setOnOutsideClickListener(this);
            mRecyclerView.getView().setAdapter(mAdapter);
        }else{
            mAdapter = new BatAdapter(mGoals = new ArrayList<BatModel>() {{

                // Only the first matching branch adds a fasting goal. Days 10–13 of month 12 and
                // day 1 of month 10 add none, so 13 of month 12 never reaches the days 13–15
                // branch. Day 14 of month 1 matches the days 13–15 branch; days 9 and 10 of month
                // 1 get their own goals.
                if((bulan == 12 && (hariTgl==10 || hariTgl==11 || hariTgl==12 || hariTgl==13)) || (bulan==10 && hariTgl==1) ){
                    //Larangan berpuasa
                }else if(bulan == 9){ //RAMADHAN
                    add(new Goal("Puasa Ramadhan", false));
                }else if((hariTgl > 12 && hariTgl < 16)){ //AYAAMUL BIDH
                    add(new Goal("Puasa Ayyaumil Bidh", false));
                }else if (bulan==1 && hariTgl ==9){
                    add(new Goal("Puasa Tasu’a", false));
                }else if (bulan==1 && hariTgl ==10){
                    add(new Goal("Puasa Asyura’", false));
                }else{
                    add(new Goal("Puasa Sunnah", false));
                }
                add(new Goal("Shalat Tahajud", false));
                add(new Goal("Shalat Witir", false));

                add(new Goal("Shalat Qobliyah Shubuh 2 Rakaat", false));
                // Config.isPria switches the obligatory prayers to their congregational wording
                // here and below.
                if(Config.isPria) {
                    add(new Goal("Shalat Shubuh Berjama'ah", false));
                } else {
                    add(new Goal("Shalat Shubuh", false));
                }
                add(new Goal("Membaca Dzikir Pagi", false));
                add(new Goal("Shalat Isyraq", false));
                add(new Goal("Membaca Al Quran", false));
                add(new Goal("Tidak Tidur Hingga Matahari Terbit", false));
                add(new Goal("Bersiwak", false));
                add(new Goal("Shalat Dhuha", false));
                add(new Goal("Bersedekah", false));

                // Friday adds its own goals; with isPria off, the three Dhuhr items are the same
                // as on other days.
                if (hariIni == Calendar.FRIDAY) {
                    add(new Goal("Membaca Surat Al Kahfi", false));
                    add(new Goal("Memperbanyak Shalawat Nabi", false));
                    if(Config.isPria) {
                        add(new Goal("Mandi, Bersiwak Memakai Wewangian", false));
                        add(new Goal("Memperbanyak Shalat Sunnah Sebelum Khatib Ke Mimbar", false));
                        add(new Goal("Shalat Jum'at 2 Raka'at", false));
                        add(new Goal("Shalat Ba'diyah Jum'at", false));
                    } else {
                        add(new Goal("Shalat Qobliyah Dzuhur", false));
                        add(new Goal("Shalat Dzuhur", false));
                        add(new Goal("Shalat Ba'diyah Dzuhur", false));
                    }
                } else {
                    if(Config.isPria) {
                        add(new Goal("Shalat Qobliyah Dzuhur", false));
                        add(new Goal("Shalat Dzuhur Berjama'ah", false));
                        add(new Goal("Shalat Ba'diyah Dzuhur", false));
                    } else {
                        add(new Goal("Shalat Qobliyah Dzuhur", false));
                        add(new Goal("Shalat Dzuhur", false));
                        add(new Goal("Shalat Ba'diyah Dzuhur", false));
                    }
                }
                add(new Goal("Qailulah", false));
                if (Config.isPria){
                    add(new Goal("Shalat Ashar Berjama'ah", false));
                } else {
                    add(new Goal("Shalat Ashar", false));
                }
                if (hariIni == Calendar.FRIDAY){
                    add(new Goal("Memperbanyak Doa di Waktu Ashar", false));
                }
                add(new Goal("Membaca Dzikir Petang", false));
                if(Config.isPria) {
                    add(new Goal("Shalat Maghrib Berjama'ah", false));
                } else {
                    add(new Goal("Shalat Maghrib", false));
                }
                add(new Goal("Shalat Ba'diyah Maghrib 2 Rakaat", false));
                add(new Goal("Membaca Surat Al Mulk", false));
                if(Config.isPria) {
                    add(new Goal("Shalat Isya Berjama'ah", false));
                } else {
                    add(new Goal("Shalat Isya", false));
                }
                add(new Goal("Shalat Ba'diyah Isya 2 Rakaat", false));
                add(new Goal("Menambah Hafalan Al Quran", false));
                add(new Goal("Menghadiri/Mendengarkan Kajian Sunnah", false));
                add(new Goal("Berwudhu Sebelum Tidur", false));
                add(new Goal("Dzikir Sebelum Tidur", false));

            }}, this, mAnimator)
                    .setOnItemClickListener(this)
                    .setOnOutsideClickListener(this);
            mRecyclerView.getView().setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void add(String text) {
        // New items go to the top of the list.
        mGoals.add(0, new Goal(text, false));
        // Index 0 matches the insertion above, so the adapter animates the new top row.
        mAdapter.notify(BatAdapter.ADD, 0);
    }

    @Override
    public void delete(int index) {
        // The index comes from the adapter, so it must point into mGoals with the same ordering.
        mGoals.remove(index);
        mAdapter.notify(BatAdapter.REMOVE, index);
    }

    @Override
    public void move(int fromPosition, int toPosition) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (fromPosition >= 0 && toPosition >= 0) {
            mAnimator.setPosition(toPosition);

            BatModel model = mGoals.get(fromPosition);
            // Remove then insert: moving from 2 to 0 turns [A,B,C] into [A,B] and then [C,A,B].
            mGoals.remove(model);
            mGoals.add(toPosition, model);

            mAdapter.notify(BatAdapter.MOVE, fromPosition, toPosition);

            // When row 0 is involved, the view scrolls to the smaller index so the top of the list
            // stays in view.
            if (fromPosition == 0 || toPosition == 0) {
                mRecyclerView.getView().scrollToPosition(Math.min(fromPosition, toPosition));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on stop keeps additions, deletions and moves across restarts. The refresh menu
        // reloads only what was last saved here.
        saveData();
    }

    @Override
    public void onClick(BatModel model, int position) {
        // The match is on the displayed text, so a user-added item with the same text opens the
        // same screen.
        switch (model.getText()) {
            case "Membaca Dzikir Pagi":
                HolderActivity.startActivity(getContext(), DzikirViewerFragment.class, "zikir", new String[]{"pagi"});
                break;
            case "Membaca Dzikir Petang":
                HolderActivity.startActivity(getContext(), DzikirViewerFragment.class, "zikir", new String[]{"petang"});
                break;
            case "Dzikir Sebelum Tidur":
                HolderActivity.startActivity(getContext(), DzikirViewerFragment.class, "zikir", new String[]{"tidur"});
                break;
            case "Membaca Surat Al Kahfi": {
                Intent intent = new Intent(getContext(), ViewerActivity.class);
                // Mode 3 always uses PAGING 2; otherwise the stored "paging" value plus one is
                // sent, so a stored 0 becomes 1.
                if (Config.modequran == 3){
                    intent.putExtra("PAGING", 2);
                } else {
                    intent.putExtra("PAGING", prefs.getInt("paging",0)+1);
                }
                intent.putExtra("SURA", 18);
                intent.putExtra("AYA", 1);
                startActivity(intent);
                break;
            }
            case "Membaca Surat Al Mulk": {
                Intent intent = new Intent(getContext(), ViewerActivity.class);
                if (Config.modequran == 3){
                    intent.putExtra("PAGING", 2);
                } else {
                    intent.putExtra("PAGING", prefs.getInt("paging",0)+1);
                }
                intent.putExtra("SURA", 67);
                intent.putExtra("AYA", 1);
                startActivity(intent);
                break;
            }
            case "Membaca Al Quran":
            case "Menambah Hafalan Al Quran": {
                Intent intent = new Intent(getContext(), ViewerActivity.class);
                if (Config.modequran == 3){
                    intent.putExtra("PAGING", 2);
                } else {
                    intent.putExtra("PAGING", prefs.getInt("paging",0)+1);
                }
                // Opens at the stored sura and aya, or 1:1 if none is stored.
                intent.putExtra("SURA", prefs.getInt("prefSura",1));
                intent.putExtra("AYA", prefs.getInt("prefAya",1));
                startActivity(intent);
                break;
            }
        }
        // Shown for every tapped item, including those with no case above.
        Toast.makeText(getContext(), model.getText(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onOutsideClicked() {
        mRecyclerView.revertAnimation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh_menu, menu);
        menu.findItem(R.id.refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Reloads from the last saved JSON, so changes made since the last onStop are
                // discarded.
                loadData();
                // Returning false lets the normal menu item handling run afterwards.
                return false;
            }
        });
    }
}
