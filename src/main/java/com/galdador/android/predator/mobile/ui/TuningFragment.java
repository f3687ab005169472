/*
 * Builds the tuning screen: a list of feature entries, each hidden when its ProtocolUtility
 * support status is 0, plus a keyboard backlight seek bar in a section that is hidden the same
 * way. onCreateView localizes the static titles, loads the entries and sizes the list to fit them.
 * onResume reloads the entries, and refresh re-reads the backlight level. Tapping an entry opens
 * Sub_TuningActivity with its list position and title, and Back sends the user to the home screen
 * instead of popping the fragment.
 */
package com.galdador.android.predator.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.monitor.protocol.BackHandlingFragment;
import app.monitor.protocol.Packet;
import app.monitor.protocol.ProtocolUtility;
import app.monitor.protocol.TuningListAdapter;

import com.galdador.android.predator.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class TuningFragment extends BackHandlingFragment {
    public static short tuningIndex;
    /**
     * Static, so shared by every instance; true from onPause until the end of the next onResume.
     */
    public static boolean isPaused = false;
    /**
     * Parallel to modes, icons and arrowIcons: loadItems uses one index across all four, so they
     * must keep the same length and order. The array is final but its elements are not, and
     * loadTitles replaces them with localized strings.
     */
    public final static String titles[] = {"Hotkey", "Lighting", "CPU Overclocking", "GPU Overclocking", "Acer Trueharmony"};
    /**
     * Raw mode names per entry, passed through localizeName; "Default" has no branch there, so it
     * is shown as is.
     */
    public final static String modes[] = {"Default", "Normal", "Normal", "Default", "Movie"};
    public final static Integer[] icons = {R.drawable.ic_tuning_hotkey, R.drawable.ic_tuning_lighting, R.drawable.ic_tuning_cpu_normal, R.drawable.ic_tuning_gpu_normal, R.drawable.ic_tuning_trueharmony};
    public final static Integer[] arrowIcons = {R.drawable.ic_arrow, R.drawable.ic_arrow, R.drawable.ic_arrow, R.drawable.ic_arrow, R.drawable.ic_arrow};
    ListView listView;
    TuningListAdapter adapter;
    /**
     * Backs the adapter, which is built on this same list object, so it is cleared and refilled in
     * place rather than replaced.
     */
    List<Packet> items;
    View rootView;
    public SeekBar seekBar;


    /**
     * Maps a known mode name to its localized string resource. The match uses equals, so case
     * matters: "Movie" is localized, but "movie" or "Default" is returned unchanged.
     */
    private String localizeName(String name) {
        if (name.equals("Music")) {
            return getResources().getString(R.string.Music);
        } else if (name.equals("Movie")) {
            return getResources().getString(R.string.Movies);
        } else if (name.equals("General")) {
            return getResources().getString(R.string.mui_gaming_general_waves);
        } else if (name.equals("Voice")) {
            return getResources().getString(R.string.Voice);
        } else if (name.equals("Shooter")) {
            return getResources().getString(R.string.Shooter);
        } else if (name.equals("RPG")) {
            return getResources().getString(R.string.RPG);
        } else if (name.equals("Custom_Audio")) {
            return getResources().getString(R.string.CustomAudio);
        } else if (name.equals("Automatic")) {
            return getResources().getString(R.string.Automatic);
        } else if (name.equals("FPS")) {
            return getResources().getString(R.string.mui_gaming_fps_waves);
        } else if (name.equals("Sports")) {
            return getResources().getString(R.string.mui_gaming_sports_waves);
        } else if (name.equals("Normal")) {
            return getResources().getString(R.string.mui_normal_lower_gpu);
        } else if (name.equals("Strategy")) {
            return getResources().getString(R.string.Strategy);
        } else if (name.equals("Fast")) {
            return getResources().getString(R.string.mui_fast_gpu);
        } else if (name.equals("Boosted")) {
            return getResources().getString(R.string.mui_boosted_gpu);
        } else if (name.equals("Extreme")) {
            return getResources().getString(R.string.mui_extreme_gpu);
        } else {
            return name;
        }
    }

    /**
     * Starts the home screen as a new task, which sends the app to the background rather than
     * closing this fragment.
     */
    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Appends to items, so callers clear it first to avoid duplicates. It also needs rootView,
     * because it may hide views inside it.
     */
    private void loadItems() {
        Packet item;
        for (int i = 0; i < titles.length; ++i) {
            // The title checks below compare against the same resources loadTitles wrote, so
            // loadTitles must run first or the English literals would not match.
            item = new Packet(icons[i], titles[i], localizeName(modes[i]), arrowIcons[i]);

            // Entries whose feature status is 0 are left out of the list
            if ((ProtocolUtility.getCpuOcSupport() == 0) && (titles[i].equals(getResources().getString(R.string.tuning_cpu_oc_tittle)))) {
                continue;
            }

            if ((ProtocolUtility.getGpuOcSupport() == 0) && (titles[i].equals(getResources().getString(R.string.tuning_gpu_oc_tittle)))) {
                continue;
            }

            if ((ProtocolUtility.getTrueHarmonySupport() == 0) && (titles[i].equals(getResources().getString(R.string.sub_tuning_trueharmony_title)))) {
                continue;
            }

            if ((ProtocolUtility.getHotkeySupport() == 0) && (titles[i].equals(getResources().getString(R.string.sub_tuning_hotkey_title)))) {
                continue;
            }

            if ((ProtocolUtility.getLightingSupport() == 0) && (titles[i].equals(getResources().getString(R.string.sub_tuning_lighting_title)))) {
                continue;
            }

            // Reached only when no support check above skipped this entry, so items keeps the
            // order of titles minus the hidden ones.
            items.add(item);
        }

        // Hide the misc section with its seek bar when its status is 0
        if (ProtocolUtility.getKeyboardBacklightSupport() == 0) {
            RelativeLayout relativeMisc = (RelativeLayout) rootView.findViewById(R.id.relative_misc);
            RelativeLayout relativeSeek = (RelativeLayout) rootView.findViewById(R.id.relative_seek);
            RelativeLayout line = (RelativeLayout) rootView.findViewById(R.id.relative_line);
            relativeMisc.setVisibility(View.GONE);
            relativeSeek.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }
    }

    /**
     * Writes into the shared static titles in the order Hotkey, Lighting, CPU, GPU, Trueharmony;
     * this order must match modes and icons.
     */
    private void loadTitles() {
        titles[0] = getResources().getString(R.string.tuning_Hotkey_tittle);
        titles[1] = getResources().getString(R.string.tuning_lighting_tittle);
        titles[2] = getResources().getString(R.string.tuning_cpu_oc_tittle);
        titles[3] = getResources().getString(R.string.tuning_gpu_oc_tittle);
        titles[4] = getResources().getString(R.string.sub_tuning_trueharmony_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_tuning, container, false);
        items = new ArrayList<>();

        // Titles are localized before loadItems, because its hide checks compare titles against
        // these resources.
        loadTitles();
        items.clear();
        loadItems();
        listView = (ListView) rootView.findViewById(R.id.list);
        adapter = new TuningListAdapter(getContext(), items, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Reuses the fragment's intent and extras fields on every click, and each put
                // overwrites the previous POSITION and TITLE. The position indexes the filtered
                // items, so with CPU hidden, position 2 is the GPU entry.
                intent.setClass(getActivity(), Sub_TuningActivity.class);
                extras.putInt("POSITION", position);
                extras.putString("TITLE", items.get(position).getMessage());
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        // Five backlight levels, 0 to 4.
        seekBar.setMax(4);
        seekBar.setProgress(ProtocolUtility.getKeyboardLightnessLevel());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // With keyboardLevelRequested set, refresh stops replacing the user's value with
                // the lightness level read from ProtocolUtility.
                ProtocolUtility.keyboardLevelRequested = true;
                // Stores the user's chosen level in ProtocolUtility.
                ProtocolUtility.requestedKeyboardLevel = TuningFragment.this.seekBar.getProgress();
                TuningFragment.this.seekBar.setProgress(ProtocolUtility.requestedKeyboardLevel);
            }
        });

        listParams = listView.getLayoutParams();
        // Each row gets screenHeight / 8.5, truncated before multiplying: a 1920-pixel screen
        // gives 225 per row, so five entries make the list 1125 high.
        listParams.height = (int) (MainActivity.screenHeight / 8.5) * adapter.getCount();
        listView.setLayoutParams(listParams);
        return rootView;
    }

    @Override
    public boolean handleBackPressed() {
        // Returning true tells the caller the back press was handled.
        goHome();
        return true;
    }

    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
    }

    /**
     * Needs onCreateView to have run, since it uses seekBar and adapter. While a user-requested
     * level is pending, the seek bar keeps the user's value.
     */
    public void refresh() {
        if (!ProtocolUtility.keyboardLevelRequested)
            seekBar.setProgress(ProtocolUtility.getKeyboardLightnessLevel());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // Rebuilds the list so status changes take effect. Clearing first avoids duplicates,
        // because onCreateView has already loaded the items once. The list and its height follow.
        items.clear();
        loadItems();
        adapter.notifyDataSetChanged();
        // Same per-row height as in onCreateView, recomputed because the entry count may have
        // changed.
        listParams.height = (int) (MainActivity.screenHeight / 8.5) * adapter.getCount();
        listView.setLayoutParams(listParams);
        isPaused = false;
        super.onResume();
    }

    /**
     * Shared by every list click; see the click listener.
     */
    Intent intent = new Intent();
    Bundle extras = new Bundle();
    ViewGroup.LayoutParams listParams;
}
