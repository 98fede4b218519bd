/*
 * Lists the camera card's files in a grid and keeps a selection over them. onCreate points the
 * adapter at the app's local download folder and hands it the card's file list once; extra info
 * for each file arrives later as broadcast messages, which the receiver merges into the adapter
 * before redrawing. isEdit decides what taps, long-presses and back do. The receiver lives only
 * from onStart to onStop, so messages sent while the page is stopped are not seen by it.
 */
package com.prinera.view.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dv2.MyBaseActivity;
import com.dv2.R;
import com.dv2.util.GLog;
import com.prinera.view.preview.XPPreviewActivity;
import com.weapons18.api.W18DVToolApi;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's files in a 3-column grid. Long-press enters edit mode and selects that item; in
 * edit mode a tap toggles an item, and back leaves edit mode.
 */
public class XPFileActivity extends MyBaseActivity implements View.OnClickListener {

    private final String TAG = "XPFileActivity";

    private XPFileGridViewAdapter gAdapter;
    private BroadcastReceiver gBroadcastReceiver;
    /**
     * Kept in step with the adapter's edit flag: each place that changes one changes the other.
     */
    private boolean isEdit = false;

    /** The folder of the files already on the phone. */
    public static File localDir(Context context) {
        // Inside the app's private files folder. The file tests show a card file is tagged local
        // when a file here has the same name and size.
        return new File(context.getFilesDir(), "download");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xp_file);

        findViewById(R.id.btn_back).setOnClickListener(this);

        // Made here, on the UI thread, so the adapter's handler runs there
        gAdapter = new XPFileGridViewAdapter(this);
        File dir = localDir(this);
        // Created up front so the adapter has a folder to look in even on first launch; an
        // existing folder is left as it is.
        dir.mkdirs();
        gAdapter.setFileDirPath(dir.getPath());
        // The card list is read only here; this page doesn't reload it later.
        gAdapter.setgListFile(W18DVToolApi.getFileList());

        GridView gridView = findViewById(R.id.gridview);
        gridView.setAdapter(gAdapter);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Edit mode is switched on once; the press itself then goes to addFileSelected
                // just as a tap in edit mode does.
                if(!isEdit) {
                    isEdit = true;
                    gAdapter.setEdit(true);
                }
                gAdapter.addFileSelected(position);
                // Returning true consumes the press, so no item click follows the long-press.
                return true;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside edit mode a tap does nothing.
                if(isEdit) {
                    gAdapter.addFileSelected(position);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulling the field after unregistering lets the next onStart register a fresh receiver
        // and keeps a repeated onStop from unregistering twice.
        if(gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            // super is skipped for back, so clickBack alone decides what back does.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_back) {
            clickBack();
        }
    }

    private void clickBack() {
        // In edit mode back only leaves it and clears the selection; otherwise it starts the
        // preview page and finishes this one.
        if(isEdit) {
            isEdit = false;
            gAdapter.setEdit(false);
            gAdapter.cleargSelectedInfo();
        } else {
            startActivity(new Intent(XPFileActivity.this, XPPreviewActivity.class));
            finish();
        }
    }

    private void registerBroadcastReceiver() {
        gBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strMsg = intent.getStringExtra("rtnMsg");
                // A message that isn't a JSON object, or lacks an int type or a name, lands in the
                // catch and is skipped; other types are ignored, and each message is still logged.
                try {
                    JSONObject json = new JSONObject(strMsg);
                    if(json.getInt("type") == W18DVToolApi.TYPE_FILE_EXT_INFO) {
                        // Keyed by file name, so extra info only reaches the entry whose name
                        // matches.
                        gAdapter.addFileExt(json.getString("name"), json);
                        gAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GLog.d(TAG, strMsg);
            }
        };
        IntentFilter intentFilter = new IntentFilter("W18RTNMSG");
        // From API 26 the receiver is registered as not exported, so broadcasts from other apps
        // don't reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(gBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gBroadcastReceiver, intentFilter);
        }
    }
}
