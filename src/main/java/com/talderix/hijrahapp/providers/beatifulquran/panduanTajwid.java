/*
 * Fragment that shows a tajwid guide for eight rules, each with an HTML info text, a colour-coded
 * example ayah and a button that plays a raw audio clip. The "isustmani" preference, read from the
 * default SharedPreferences, picks three things together: the typeface, the text source (qUstmani
 * or qIndopack) and the boolean passed to fixArabic and getTajweed. Every button first stops and
 * releases the one static MediaPlayer and then creates a new one, and onDestroy releases it as
 * well.
 */
package com.talderix.hijrahapp.providers.beatifulquran;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.talderix.hijrahapp.App;
import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.providers.beatifulquran.util.tajwidberwarna.QuranArabicUtils;

public class panduanTajwid extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Requires the fragment to be attached; the cast relies on the Application being App,
        // which holds the typefaces and both text sources.
        App app= (App) getActivity().getApplication();
        View view = inflater.inflate(R.layout.viewer_tajwid, container, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());


        // Initialize informational TextViews
        TextView infoQalqalah = view.findViewById(R.id.infoQalqalah);
        TextView infoGhunna = view.findViewById(R.id.infoGhunna);
        TextView infoIkhfa = view.findViewById(R.id.infoIkhfa);
        TextView infoIdghamWithGhunna = view.findViewById(R.id.infoIdghamWithGhunna);
        TextView infoIdghamWithoutGhunna = view.findViewById(R.id.infoIdghamWithoutGhunna);
        TextView infoIdghamMimi = view.findViewById(R.id.infoIdghamMimi);
        TextView infoIqlab = view.findViewById(R.id.infoIqlab);
        TextView infoIkhfaSyafawi = view.findViewById(R.id.infoIkhfaSyafawi);

        // Initialize play ImageButtons
        ImageButton playQalqalah = view.findViewById(R.id.playQalqalah);
        ImageButton playGhunna = view.findViewById(R.id.playGhunna);
        ImageButton playIkhfa = view.findViewById(R.id.playIkhfa);
        ImageButton playIdghamWithGhunna = view.findViewById(R.id.playIdghamWithGhunna);
        ImageButton playIdghamWithoutGhunna = view.findViewById(R.id.playIdghamWithoutGhunna);
        ImageButton playIdghamMimi = view.findViewById(R.id.playIdghamMimi);
        ImageButton playIqlab = view.findViewById(R.id.playIqlab);
        ImageButton playIkhfaSyafawi = view.findViewById(R.id.playIkhfaSyafawi);

// Set click listeners for audio playback
        playQalqalah.setOnClickListener(v -> {
            killMediaPlayer();
            playAudio(R.raw.qalqalah);
        });

        playGhunna.setOnClickListener(v -> {
            killMediaPlayer();
            playAudio(R.raw.ghunnah);
        });

        playIkhfa.setOnClickListener(v -> {
            killMediaPlayer();
            playAudio(R.raw.ikhfa);
        });

        playIdghamWithGhunna.setOnClickListener(v -> {
            killMediaPlayer();
            playAudio(R.raw.idgham);
        });

        playIdghamWithoutGhunna.setOnClickListener(v -> {
            killMediaPlayer();
            playAudio(R.raw.idghamwithoutghunnah);
        });

        playIdghamMimi.setOnClickListener(v -> {
            killMediaPlayer();
            playAudio(R.raw.idghammimi);
        });

        playIqlab.setOnClickListener(v -> {
            killMediaPlayer();
            playAudio(R.raw.iqlab);
        });

        playIkhfaSyafawi.setOnClickListener(v -> {
            killMediaPlayer();
            playAudio(R.raw.ikhfameemsakin);
        });


        // Initialize example TextViews
        TextView exampleQalqalah = view.findViewById(R.id.exampleQalqalah);
        TextView exampleGhunna = view.findViewById(R.id.exampleGhunna);
        TextView exampleIkhfa = view.findViewById(R.id.exampleIkhfa);
        TextView exampleIdghamWithGhunna = view.findViewById(R.id.exampleIdghamWithGhunna);
        TextView exampleIdghamWithoutGhunna = view.findViewById(R.id.exampleIdghamWithoutGhunna);
        TextView exampleIdghamMimi = view.findViewById(R.id.exampleIdghamMimi);
        TextView exampleIkhfaSyafawi = view.findViewById(R.id.exampleIkhfaSyafawi);
        TextView exampleIqlab = view.findViewById(R.id.exampleIqlab);


        // The preference is read with a default of false, so the Indopak face is used when the key
        // has never been set.
        exampleQalqalah.setTypeface(sp.getBoolean("isustmani", false) ? app.faceUthmani : app.faceIndopak);
        exampleGhunna.setTypeface(sp.getBoolean("isustmani", false) ? app.faceUthmani : app.faceIndopak);
        exampleIkhfa.setTypeface(sp.getBoolean("isustmani", false) ? app.faceUthmani : app.faceIndopak);
        exampleIdghamWithGhunna.setTypeface(sp.getBoolean("isustmani", false) ? app.faceUthmani : app.faceIndopak);
        exampleIdghamWithoutGhunna.setTypeface(sp.getBoolean("isustmani", false) ? app.faceUthmani : app.faceIndopak);
        exampleIdghamMimi.setTypeface(sp.getBoolean("isustmani", false) ?app.faceUthmani : app.faceIndopak);
        exampleIkhfaSyafawi.setTypeface(sp.getBoolean("isustmani", false) ? app.faceUthmani : app.faceIndopak);
        exampleIqlab.setTypeface(sp.getBoolean("isustmani", false) ? app.faceUthmani : app.faceIndopak);

        // Set Tajweed text examples

        if (sp.getBoolean("isustmani", false)) {
            // Prepared ahead and then passed to getTajweed in the same way as the other examples.
            String sampleIdghamMimi =QuranArabicUtils.fixArabic(app.qUstmani.getUstmani(2,10),true);
            exampleQalqalah.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qUstmani.getUstmani(112,1),true),true));
            exampleGhunna.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qUstmani.getUstmani(114,6),true),true));
            exampleIkhfa.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qUstmani.getUstmani(96,13),true),true));
            exampleIdghamWithGhunna.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qUstmani.getUstmani(87,10),true),true));
            exampleIdghamWithoutGhunna.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qUstmani.getUstmani(93,4),true),true));
            exampleIdghamMimi.setText(QuranArabicUtils.getTajweed(getContext(),sampleIdghamMimi,true));
            exampleIkhfaSyafawi.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qUstmani.getUstmani(96,14),true),true));
            exampleIqlab.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qUstmani.getUstmani(104,4),true),true));
        }else {
            // Indopak counterpart of the idgham mimi sample, using the same 2:10 reference with
            // the false flag.
            String sampleIdghamMimi =QuranArabicUtils.fixArabic(app.qIndopack.get(2,10),false);
            exampleQalqalah.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qIndopack.get(112,1),false),false));
            exampleGhunna.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qIndopack.get(114,6),false),false));
            exampleIkhfa.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qIndopack.get(96,13),false),false));
            exampleIdghamWithGhunna.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qIndopack.get(87,10),false),false));
            exampleIdghamWithoutGhunna.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qIndopack.get(93,4),false),false));
            exampleIdghamMimi.setText(QuranArabicUtils.getTajweed(getContext(),sampleIdghamMimi,false));
            exampleIkhfaSyafawi.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qIndopack.get(96,14),false),false));
            exampleIqlab.setText(QuranArabicUtils.getTajweed(getContext(),QuranArabicUtils.fixArabic(app.qIndopack.get(104,4),false),false));
        }



        // Set informational texts
        infoQalqalah.setText(Html.fromHtml(getResources().getString(R.string.tjw_info_qalqalah)));
        infoGhunna.setText(Html.fromHtml(getResources().getString(R.string.tjw_info_ghunna)));
        infoIkhfa.setText(Html.fromHtml(getResources().getString(R.string.tjw_info_ikhfa)));
        infoIdghamWithGhunna.setText(Html.fromHtml(getResources().getString(R.string.tjw_info_idgham_with_ghunna)));
        infoIdghamWithoutGhunna.setText(Html.fromHtml(getResources().getString(R.string.tjw_info_idgham_without_ghunna)));
        infoIdghamMimi.setText(Html.fromHtml(getResources().getString(R.string.tjw_info_idgham_mimi)));
        infoIqlab.setText(Html.fromHtml(getResources().getString(R.string.tjw_info_iqlab)));
        infoIkhfaSyafawi.setText(Html.fromHtml(getResources().getString(R.string.tjw_info_ikhfa_syafawi)));


        return view;

    }

    /**
     * Being static, the player is shared by every instance of this fragment; a new instance's
     * buttons also stop a clip started by an earlier one.
     */
    private static MediaPlayer mPlayer;

    private void playAudio(int audioResId) {

        // MediaPlayer.create returns a player that is already prepared, so start can follow at
        // once. The new player replaces the reference in the shared field.
        mPlayer = MediaPlayer.create(getActivity(), audioResId);
        mPlayer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped when the fragment itself is destroyed, not when only its view is
        // torn down.
        killMediaPlayer();

    }

    private void killMediaPlayer() {
        if (mPlayer != null) {
            // The field is not cleared after release, so a later call can reach stop on a player
            // that is already released. The catch prints and swallows the exception, and the click
            // still goes on to play its clip.
            try {
                mPlayer.stop();
                mPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
