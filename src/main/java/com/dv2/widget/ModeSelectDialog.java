/*
 * Reuses the generic value-list dialog for camera modes: setMode fills it with one group's four
 * mode names and marks the current one, and the callback adapter turns a tapped row index back
 * into a mode number. The callback reads gFirstMode when a row is tapped, so setMode must run
 * before then for the reported mode to be right.
 */
package com.dv2.widget;

import android.content.Context;

import com.dv2.R;

import org.json.JSONArray;

/**
 * The four modes of one group (0-3 recording, 4-7 photos) as rows, the current one in color_main;
 * a tap hands the chosen mode to the callback.
 */
public class ModeSelectDialog extends SetPageParamSelectDialog {

    public interface ModeSelectCallback {
        void respSelectMode(int mode);
    }

    /**
     * Indexed by mode number, so each group's rows appear in mode order.
     */
    private static final int[] MODE_NAMES = {
            R.string.record_normal, R.string.record_slow, R.string.record_loop, R.string.record_fast,
            R.string.capture_normal, R.string.capture_auto, R.string.capture_motion, R.string.capture_timer};

    /**
     * First mode of the group on show; the callback adds it to the tapped row index, e.g. row 3 in
     * photos gives 4 + 3 = 7.
     */
    private int gFirstMode = 0;

    public ModeSelectDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setMode(boolean isVideoMode, int curMode) {
        gFirstMode = isVideoMode ? 0 : 4;
        JSONArray lstModes = new JSONArray();
        for (int mode = gFirstMode; mode < gFirstMode + 4; mode++) {
            lstModes.put(getContext().getString(MODE_NAMES[mode]));
        }
        setTitleText(getContext().getString(isVideoMode ? R.string.video : R.string.photo));
        setLstParams(lstModes);
        // Example: curMode 6 in the photo group marks row 2. A curMode from the other group gives
        // an index that no row has, so no row is marked.
        setIndexSelected(curMode - gFirstMode);
    }

    public void setModeSelectCallback(final ModeSelectCallback callback) {
        setSetPageParamSelectCallback(new SetPageParamSelectCallback() {
            @Override
            public void respSelectedIndex(String selectedValue, int selectedIndex) {
                callback.respSelectMode(gFirstMode + selectedIndex);
            }
        });
    }
}
