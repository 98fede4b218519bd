/*
 * Builds its rows in code from a JSON array of strings. Each setter of the list or of the selected
 * index stores its value and rebuilds every row, so the two can be set in either order and the
 * highlight follows the latest pair. The callback is looked up when a row is tapped, not when rows
 * are built, so it can be set after the rows exist; with none set, a tap does nothing. Nothing
 * here dismisses the dialog on a tap.
 */
package com.dv2.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dv2.R;

import org.json.JSONArray;

/**
 * A titled list of values, one row each, the selected one in color_main. A tap on a row hands its
 * value and index to the callback.
 */
public class SetPageParamSelectDialog extends Dialog {

    public interface SetPageParamSelectCallback {
        void respSelectedIndex(String selectedValue, int selectedIndex);
    }

    private TextView tv_title;
    private LinearLayout ll_params;
    private JSONArray gLstParams;
    /**
     * -1 matches no row, so nothing is highlighted until an index is set.
     */
    private int gIndexSelected = -1;
    private SetPageParamSelectCallback gCallback;

    public SetPageParamSelectDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_param_select);
        tv_title = findViewById(R.id.tv_title);
        ll_params = findViewById(R.id.ll_params);
    }

    public void setTitleText(String title) {
        tv_title.setText(title);
    }

    public void setLstParams(JSONArray lstParams) {
        gLstParams = lstParams;
        refreshParams();
    }

    public void setIndexSelected(int index) {
        gIndexSelected = index;
        refreshParams();
    }

    public void setSetPageParamSelectCallback(SetPageParamSelectCallback callback) {
        gCallback = callback;
    }

    private void refreshParams() {
        // Old rows go first so repeated calls never stack duplicates; a null list leaves the
        // dialog with no rows.
        ll_params.removeAllViews();
        if (gLstParams == null) {
            return;
        }
        for (int i = 0; i < gLstParams.length(); i++) {
            // Per-row copies captured by the listener, so each row reports its own value and
            // position rather than the loop's last ones.
            final int index = i;
            final String value = gLstParams.optString(i);
            TextView row = new TextView(getContext());
            row.setText(value);
            row.setTextSize(16);
            row.setPadding(0, 24, 0, 24);
            row.setTextColor(getContext().getResources().getColor(
                    i == gIndexSelected ? R.color.color_main : R.color.color_foreground));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (gCallback != null) {
                        gCallback.respSelectedIndex(value, index);
                    }
                }
            });
            ll_params.addView(row);
        }
    }
}
