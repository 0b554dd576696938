/*
 * Presents Arabic search results as an expandable list, with one group per sura and one child per
 * matching ayah. Each child row looks up its ayah text in app.qUstmani, builds the displayed
 * string and colours occurrences of the search text red. Tapping a row opens ViewerActivity at
 * that sura and ayah, by page or by sura according to Config.modequran. filterData rebuilds
 * groupList from originalList and then calls notifyDataSetChanged, so the group headings and
 * counts redraw from the filtered list.
 */
package com.talderix.hijrahapp.providers.beatifulquran;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talderix.hijrahapp.App;
import com.talderix.hijrahapp.Config;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.providers.beatifulquran.model.Paging;
import com.talderix.hijrahapp.providers.beatifulquran.util.ListChildQuran;
import com.talderix.hijrahapp.providers.beatifulquran.util.ListGroupQuran;
import com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna.QuranArabicUtils;
import com.talderix.hijrahapp.util.Helper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchAdapterArabic extends BaseExpandableListAdapter {


    private final App app;
    private final Context context;
    /**
     * Search text highlighted in every row; it is set once here and is not changed by later
     * filterData queries.
     */
    private final String text;
    private final ArrayList<ListGroupQuran> groupList;
    private final ArrayList<ListGroupQuran> originalList;
    private final LayoutInflater mInflater;


    /**
     * Both lists are copies of the caller's list. groupList is what the view shows and is
     * cleared on every filter; originalList keeps the full result, so each filter starts from it.
     * Only the list is copied, so groups and children are shared.
     */
    SearchAdapterArabic(App app, Context context, ArrayList<ListGroupQuran> groupList, String text) {
        this.app = app;
        this.context = context;
        this.text = text;
        this.groupList = new ArrayList<>();
        this.groupList.addAll(groupList);
        this.originalList = new ArrayList<>();
        this.originalList.addAll(groupList);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Positions index the filtered groupList, so the same position can name a different ayah
        // after filterData runs.
        ArrayList<ListChildQuran> ayatList = groupList.get(groupPosition).getAyatList();
        return ayatList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final ListChildQuran child = (ListChildQuran) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.child_row_searchq, parent, false);
        }
        // The ayah number is parsed and turned back into a string, so "007" becomes "7"; a
        // non-numeric value throws NumberFormatException. The looked-up text is reversed, given a
        // leading character and passed through fixArabicTranscribe, and the highlighting below
        // searches this final string.
        String kalimat= QuranArabicUtils.fixArabicTranscribe("\u066a" +Helper.reverse(
                app.qUstmani.getAyatReverse(String.valueOf(child.getSurah()), String.valueOf(Integer.parseInt(child.getAyat())).trim())));
        SpannableStringBuilder spanText = new SpannableStringBuilder(kalimat);
        // Only the highlighting waits for a keyword of three characters or more; every row gets
        // its background, texts and click handler.
        if (Config.TransCribe.length() > 2) {
            // The search text is matched literally, so its metacharacters are plain characters.
            Matcher m = Pattern.compile(Pattern.quote(text)).matcher("");
            for (m.reset(kalimat); m.find(); ) {
                // find resumes after the end of the previous match, so overlapping occurrences are
                // not coloured separately: "aa" in "aaa" is coloured only at 0–2.
                spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#d93a41")), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Odd child positions (1, 3, …) get the alternate drawable and even ones (0, 2, …) get the
        // other. The background is set on every bind because a recycled convertView may still
        // carry the background of the other parity.
        if (Config.MODEMALAM){
            if (childPosition % 2 == 1) {
                convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_list_alternate_dark));
            }else{
                convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_list_dark));
            }
        }else {
            if (childPosition % 2 == 1) {
                convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.quran_sura_item_bg2));
            } else {
                convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.quran_sura_item_bg3));
            }
        }
        TextView hasil = convertView.findViewById(R.id.hasil);
        TextView ayat = convertView.findViewById(R.id.ayat);
        ayat.setText(child.getAyat());
        hasil.setText(spanText);


        // The listener is replaced on every bind, so a recycled view opens the child it was bound
        // to most recently. Config.modequran is read when the row is clicked, not when it is
        // bound.
        convertView.setOnClickListener (v ->{

        Intent intent = new Intent(context, ViewerActivity.class);
        if (Config.modequran == 3) {
            intent.putExtra("PAGING", Paging.PAGE);
        } else {
            intent.putExtra("PAGING", Paging.SURA);
        }
        intent.putExtra("SURA", child.getSurah());
        // The ayah is sent as an int, parsed again from the child's string.
        intent.putExtra("AYA", Integer.parseInt(child.getAyat()) );
        context.startActivity(intent);
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<ListChildQuran> ayatList = groupList.get(groupPosition).getAyatList();
        return ayatList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ListGroupQuran group = (ListGroupQuran) getGroup(groupPosition);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.group_row, parent, false);

        }
        TextView heading = convertView.findViewById(R.id.heading);
        // The count comes from the filtered children, so a sura with three matches reads "<name>
        // (3 ayat)".
        heading.setText(App.getSuraName(group.getName())+" ("+ getChildrenCount(groupPosition) +" ayat)");
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    // Keeps only the ayat whose text contains the query
    public void filterData(String query) {

        // toLowerCase uses the default locale.
        query = query.toLowerCase();
        Log.v("SearchAdapter", String.valueOf(groupList.size()));
        // Each call rebuilds from originalList, so successive filters do not narrow each other; an
        // empty query restores every group.
        groupList.clear();
        if (query.isEmpty()) {
            groupList.addAll(originalList);
        } else {

            for (ListGroupQuran group : originalList) {

                ArrayList<ListChildQuran> ayatList = group.getAyatList();
                ArrayList<ListChildQuran> newList = new ArrayList<>();

                for (ListChildQuran child : ayatList) {
                    // Each child's text is passed through fixArabicTranscribe before a
                    // plain substring check. Only the query is lowercased.
                    if (QuranArabicUtils.fixArabicTranscribe(child.getText()).contains(query)) {
                        newList.add(child);
                    }
                }
                // Suras with no match are dropped. A kept sura becomes a new group with the same
                // name, sharing the matched child objects.
                if (newList.size() > 0) {
                    ListGroupQuran filteredGroup = new ListGroupQuran(group.getName(), newList);
                    groupList.add(filteredGroup);
                }
            }
        }

        Log.v("SearchAdapter", String.valueOf(groupList.size()));

        // Without this the ExpandableListView keeps its old group and child counts and can index
        // past the cleared list.
        notifyDataSetChanged();

    }
}
