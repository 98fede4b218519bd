/*
 * Shows the settings layout and routes both its back button and the device back key to one exit
 * that starts the preview page and finishes this one.
 */
package com.prinera.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dv2.MyBaseActivity;
import com.dv2.R;
import com.prinera.view.preview.XPPreviewActivity;

/**
 * The settings page: a title and a way back to the preview.
 */
public class XPSettingActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xp_setting);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickBack();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            // super is skipped for back, so clickBack alone handles it, the same path as the
            // on-screen button.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clickBack() {
        // The preview is started by an explicit intent, not returned to by finishing alone.
        startActivity(new Intent(XPSettingActivity.this, XPPreviewActivity.class));
        finish();
    }
}
