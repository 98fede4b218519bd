/*
 * Drives the live camera preview screen for a connected device. It sizes a portrait and a
 * landscape preview container, hands one of them to W18DVToolApi for the video stream, and copies
 * the controller's mode, resolution, timer, recording clock, storage and battery state onto two
 * parallel sets of widgets. Device events arrive as "W18RTNMSG" broadcasts; their JSON "type" is
 * turned into gHandler messages, so the resulting screen updates run on the main looper. User
 * actions call the controller through W18DVToolApi.getDVCtrl() and show the loading dialog, which
 * refreshView dismisses when the next MSG_REFRESH_VIEW arrives. Lifecycle callbacks stop and
 * restart the stream, register and drop the receiver, and poll the battery every ten seconds.
 * After thirty seconds in the background the device is disconnected, and the next resume then
 * closes the screen.
 */
package com.prinera.view.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dv2.MyBaseActivity;
import com.dv2.R;
import com.dv2.util.GLog;
import com.dv2.util.GlobalParams;
import com.dv2.util.ToastUtil;
import com.dv2.widget.LoadingDialog;
import com.dv2.widget.ModeSelectDialog;
import com.dv2.widget.SetPageParamSelectDialog;
import com.weapons18.api.DVCtrlApi;
import com.weapons18.api.W18DVToolApi;
import com.prinera.view.file.XPFileActivity;
import com.prinera.view.setting.XPSettingActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves every clickable view registered in initView and dispatches by view id.
 * State read by that method, the handler and the lifecycle callbacks lives in the fields below.
 */
public class XPPreviewActivity extends MyBaseActivity implements View.OnClickListener {

    private final String TAG = "XPPreviewActivity";

    private Button btn_back;
    private Button btn_start;
    private Button btn_mode_change;
    private RelativeLayout parentView;
    private RelativeLayout viewMid;
    private RelativeLayout viewMidLoading;
    private RelativeLayout viewUpPreview;
    /**
     * The 16:9 portrait preview size is computed once in initView and kept here, because
     * MSG_CHANGE_ORIENTATION passes it to initVideoView again after each rotation back to
     * portrait.
     */
    private int previewBgPorWidth = 0;
    private int previewBgPorHeight = 0;

    private LinearLayout bg_rec_cnt;    // 录制提示布局
    LoadingDialog dialog;
    ModeSelectDialog gModeSelectDialog;
    SetPageParamSelectDialog gParamSelectDialog;
    /**
     * Set only when the thirty-second background timer fires and the device has been disconnected.
     * onStart then skips the receiver and the stream restart, and onResume shows the loss toast
     * and finishes.
     */
    private boolean isBackgroundOut = false;
    /**
     * Becomes true on the first MSG_VIDEO_STREAM_SHOW. onStart restarts the stream only after that
     * point; until then the start posted by initView is the one in effect.
     */
    private boolean isInitVideoViewSucc = false;
    /**
     * Carries a queued rotation restart across onStop and onStart. It is overwritten at every
     * onStop with whether MSG_CHANGE_ORIENTATION was still pending.
     */
    private boolean isChangeOrientationPending = false;
    /**
     * Back presses counted by clickBack; MSG_CLEAR_CLICKBACK resets it to 0 three seconds after
     * the last press.
     */
    private int gCntClickBack = 0;
    private BroadcastReceiver gBroadcastReceiver;
    /**
     * What codes for gHandler. Each must be distinct, because handleMessage picks a branch by
     * equality and hasMessages/removeMessages match on these values.
     */
    private final int MSG_START_VIDEO_STREAM = 0xa001;
    private final int MSG_VIDEO_STREAM_SHOW = 0xa002;
    private final int MSG_REFRESH_VIEW = 0xa003;
    private final int MSG_LOADING_SHOW = 0xa004;
    private final int MSG_LOADING_DISMISS = 0xa005;
    private final int MSG_SHOTCUT_RTN = 0xa006;
    private final int MSG_DEV_LOST = 0xa007;
    private final int MSG_UPDATE_TFCARD_INFO = 0xa008;
    private final int MSG_CLEAR_CLICKBACK = 0xa009;
    private final int MSG_FINISH = 0xa00a;
    private final int MSG_REFRESH_BATTERY_INFO = 0xa00b;
    private final int MSG_REFRESH_BATTERY_INFO_RESP = 0xa00c;
    private final int MSG_CHANGE_ORIENTATION = 0xa00d;
    private final int MSG_BACKGROUND_OUT = 0xa00e;
    private final int MSG_SHOW_PARENTVIEW = 0xa00f;
    private final int MSG_HIDE_PARENTVIEW = 0xa010;
    /**
     * Battery poll period in milliseconds: 10000 gives one reqBatteryInfo call every ten seconds
     * while the activity is started.
     */
    private final static int REFRESH_BATTERY_INFO_FREQ = 10000;

    /**
     * Bound to the main looper, so broadcasts, dialog callbacks and delayed timers all touch views
     * on the UI thread. Returning false only lets Handler's own empty handleMessage run after the
     * callback.
     */
    private final Handler gHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Hiding the preview container keeps the video view out of sight while the stream or
            // its aspect ratio changes. refreshCountTime posts MSG_SHOW_PARENTVIEW to bring it
            // back after the next refresh.
            if(msg.what == MSG_HIDE_PARENTVIEW) {
                parentView.setVisibility(View.GONE);
            } else if(msg.what == MSG_SHOW_PARENTVIEW) {
                parentView.setVisibility(View.VISIBLE);
            } else if(msg.what == MSG_BACKGROUND_OUT) {
                // Runs thirty seconds after onStop unless onResume removed it first. The flag set
                // here makes the next onStart skip the stream and the next onResume close the
                // screen.
                W18DVToolApi.stopVideoStream();
                W18DVToolApi.disConnectDevice();
                isBackgroundOut = true;
            } else if(msg.what == MSG_CHANGE_ORIENTATION) {
                // Re-creates the video view in the container for the current orientation, using
                // the sizes computed in initView. It then restarts the stream that
                // onConfigurationChanged stopped.
                if(isPortrait) {
                    W18DVToolApi.initVideoView(XPPreviewActivity.this, parentView, previewBgPorWidth, previewBgPorHeight);
                } else {
                    W18DVToolApi.initVideoView(XPPreviewActivity.this, parentViewLan, previewBgLanWidth, previewBgLanHeight);
                }
                W18DVToolApi.startVideoStream();
            } else if(msg.what == MSG_REFRESH_BATTERY_INFO) {
                // 请求电池电量信息
                if(W18DVToolApi.getDVCtrl() != null) {
                    // The poll reschedules itself every REFRESH_BATTERY_INFO_FREQ while
                    // getDVCtrl() returns a controller. When it returns null the chain stops until
                    // onStart starts it again. A result of -2 redraws the icons right away from
                    // getBatteryInfo.
                    int resp = W18DVToolApi.getDVCtrl().reqBatteryInfo();
                    if(resp == -2) {
                        refreshBatteryInfo();
                    }
                    gHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY_INFO, REFRESH_BATTERY_INFO_FREQ);
                }
            } else if(msg.what == MSG_REFRESH_BATTERY_INFO_RESP) {
                // 电池电量信息回复
                refreshBatteryInfo();
            } else if(msg.what == MSG_FINISH) {
                finish();
            } else if(msg.what == MSG_CLEAR_CLICKBACK) {
                gCntClickBack = 0;
            } else if(msg.what == MSG_UPDATE_TFCARD_INFO) {
                // A reported total card size of zero or less counts as the card being removed. The
                // file data is refreshed in either case.
                if(W18DVToolApi.getDVCtrl().getTFCardSizeTotal() <= 0) {
                    ToastUtil.showToast(XPPreviewActivity.this, getResources().getString(R.string.tfcard_pluginout));
                } else {
                    ToastUtil.showToast(XPPreviewActivity.this, getResources().getString(R.string.tfcard_pluginin));
                }
                W18DVToolApi.refreshFileData();
            } else if(msg.what == MSG_DEV_LOST) {
                ToastUtil.showToast(XPPreviewActivity.this, getResources().getString(R.string.device_lost));
                // Unregistering first stops further device broadcasts from queueing work for this
                // screen. All four dialogs are dismissed so that none is left showing when finish
                // runs 500 ms later.
                unregisterBroadcastReceiver();

                dismissLoadingDialog();
                dismissModeSetDialog();
                dismissSetParamsDialog();
                dismissSetResolutionDialog();

                // 连接断开，延时退出当前页面
                gHandler.sendEmptyMessageDelayed(MSG_FINISH, 500);
            } else if(msg.what == MSG_LOADING_SHOW) {
                showLoadingDialog();
            } else if(msg.what == MSG_LOADING_DISMISS) {
                dismissLoadingDialog();
            } else if(msg.what == MSG_START_VIDEO_STREAM) {
                W18DVToolApi.startVideoStream();
            } else if(msg.what == MSG_VIDEO_STREAM_SHOW) {
                // Marks the video view as ready, which onStart relies on before it restarts the
                // stream, and then asks the device to report its status.
                isInitVideoViewSucc = true;
                updateStatus();
            } else if(msg.what == MSG_REFRESH_VIEW) {
                // Redraws all status widgets and closes the loading dialog; this is the message
                // that ends the spinner started by user actions.
                refreshView();
            } else if(msg.what == MSG_SHOTCUT_RTN) {
                // 拍照回复
                String path = (String) msg.obj;
                // The path comes from the broadcast's shotcut_path field and is carried in
                // msg.obj.
                respShotcutReturn(path);
            }
            return false;
        }
    });

    // 标志横竖屏
    private boolean isPortrait = true;  // true-竖屏 false-横屏

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView does all setup, including posting the first stream start, so it must run after
        // setContentView has inflated the views it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xp_preview);

        initView();
    }

    @Override
    protected void onResume() {
        GLog.d(TAG);
        super.onResume();

        // The pending background timer is cancelled on every resume. If it already fired, the
        // device is disconnected, so the screen reports the loss and closes without restoring
        // anything.
        gHandler.removeMessages(MSG_BACKGROUND_OUT);
        if(isBackgroundOut) {
            ToastUtil.showToast(XPPreviewActivity.this, getResources().getString(R.string.device_lost));
            finish();
            return;
        }
    }

    @Override
    protected void onStart() {
        GLog.d(TAG);
        super.onStart();

        // onStart runs before onResume, so it sees isBackgroundOut before onResume finishes the
        // screen. A rotation that was queued while stopped is posted again here; it then runs at
        // once rather than after the two-second delay.
        if (!isBackgroundOut) {
            registerBroadcastReceiver();
            if(isInitVideoViewSucc) {
                showLoadingDialog();
                W18DVToolApi.startVideoStream();
            }
            if(isChangeOrientationPending) {
                gHandler.sendEmptyMessage(MSG_CHANGE_ORIENTATION);
            }
        }

        // Clearing queued battery messages before starting keeps a single poll chain, even though
        // startRefreshBatteryInfo schedules a new one each time. This part runs even after a
        // background timeout.
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO);
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO_RESP);
        startRefreshBatteryInfo();
    }

    @Override
    protected void onStop() {
        GLog.d(TAG);
        super.onStop();

        // Stops the stream and drops the receiver, so device events no longer update a screen that
        // is not visible.
        W18DVToolApi.stopVideoStream();
        unregisterBroadcastReceiver();

        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO);
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO_RESP);

        // A pending rotation restart would start the stream in the background, so it is dropped
        // here and posted again by onStart.
        isChangeOrientationPending = gHandler.hasMessages(MSG_CHANGE_ORIENTATION);
        gHandler.removeMessages(MSG_CHANGE_ORIENTATION);

        // 后台计时退出
        if(!isBackgroundOut) {
            GLog.d(TAG, "onStop() enterbackground out count time~~~");
            // Starts the thirty-second (30 * 1000 ms) background timer. If the device was already
            // disconnected by an earlier timeout, there is nothing left to time out.
            gHandler.sendEmptyMessageDelayed(MSG_BACKGROUND_OUT, 30 * 1000);
        }
    }

    @Override
    protected void onDestroy() {
        GLog.d(TAG);
        super.onDestroy();

        // onStop has just queued the background timer when the activity is finishing, so it is
        // cancelled here and never disconnects after destruction.
        gHandler.removeMessages(MSG_BACKGROUND_OUT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to clickBack instead of super.onKeyDown, so a single press does not
        // leave the screen by itself.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private ImageView btn_gofile;
    private Button btn_start_lan;
    private Button btn_set_resolution;
    private Button btn_set_resolution2;
    private Button btn_set_resolution_lan;
    private Button btn_goset;
    private ImageView iv_battery;
    private ImageView iv_battery_lan;
    private ImageView iv_rec_icon;
    private ImageView iv_rec_icon_lan;
    private Button btn_set_videomode_lan;
    private Button btn_set_capturemode_lan;
    private TextView tv_count_time;
    private TextView tv_count_time_lan;
    private TextView tv_mode_lan;   // 模式名称，实时显示
    private Button btn_settime_icon_lan;
    private Button btn_settime_lan;
    private ArrayList<Button> aryModeBtns;
    private RelativeLayout bgPortrait;
    private RelativeLayout bgLanscape;
    private RelativeLayout parentViewLan;
    private int previewBgLanWidth = 0;
    private int previewBgLanHeight = 0;
    private RelativeLayout rl_lan_bg_options;   // 横屏遮罩
    private TextView tv_storage;
    private TextView tv_storage_lan;

    private RelativeLayout.LayoutParams portraitParams;
    private RelativeLayout.LayoutParams lanscapeParams;

    /**
     * Looks up and wires every widget, sizes the preview areas from GlobalParams.WIDTH_PORTRAIT,
     * creates the portrait video view, and queues the hide and the stream start.
     */
    private void initView() {
        GLog.d(TAG);

        bgPortrait = findViewById(R.id.bgPortrait);
        bgLanscape = findViewById(R.id.bgLanscape);

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btn_goset = findViewById(R.id.btn_goset);
        btn_goset.setOnClickListener(this);

        btn_set_resolution = findViewById(R.id.btn_set_resolution);
        btn_set_resolution.setOnClickListener(this);

        btn_set_resolution2 = findViewById(R.id.btn_set_resolution2);
        btn_set_resolution2.setOnClickListener(this);

        btn_set_resolution_lan = findViewById(R.id.btn_set_resolution_lan);
        btn_set_resolution_lan.setOnClickListener(this);

        btn_settime_icon_lan = findViewById(R.id.btn_settime_icon_lan);
        // The timer controls and battery icons start hidden. refreshViewTop and refreshBatteryInfo
        // reveal them once the device has reported.
        btn_settime_icon_lan.setVisibility(View.GONE);
        btn_settime_lan = findViewById(R.id.btn_settime_lan);
        btn_settime_lan.setOnClickListener(this);
        btn_settime_lan.setVisibility(View.GONE);
        iv_battery = findViewById(R.id.battery);
        iv_battery.setVisibility(View.GONE);
        iv_battery_lan = findViewById(R.id.battery_lan);
        iv_battery_lan.setVisibility(View.GONE);

        btn_gofile = findViewById(R.id.btn_gofile);
        btn_gofile.setOnClickListener(this);

        btn_set_videomode_lan = findViewById(R.id.btn_set_videomode_lan);
        btn_set_videomode_lan.setOnClickListener(this);
        btn_set_capturemode_lan = findViewById(R.id.btn_set_capturemode_lan);
        btn_set_capturemode_lan.setOnClickListener(this);

        bg_rec_cnt = findViewById(R.id.bg_rec_cnt);
        bg_rec_cnt.setVisibility(View.GONE);
        iv_rec_icon = findViewById(R.id.iv_rec_icon);
        iv_rec_icon_lan = findViewById(R.id.iv_rec_icon_lan);

        iv_rec_icon.setVisibility(View.GONE);
        // The landscape recording dot starts on the clear drawable. refreshCountTime swaps it with
        // the red one while recording.
        iv_rec_icon_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_recording_icon_clear));

        tv_count_time = findViewById(R.id.tv_count_time);
        tv_count_time.setText("");
        tv_count_time.setVisibility(View.VISIBLE);
        tv_count_time_lan = findViewById(R.id.tv_count_time_lan);
        tv_count_time_lan.setText("");
        tv_count_time_lan.setVisibility(View.VISIBLE);
        tv_mode_lan = findViewById(R.id.tv_mode_lan);

        btn_start = findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        btn_start_lan = findViewById(R.id.btn_start_lan);
        btn_start_lan.setOnClickListener(this);

        btn_mode_change = findViewById(R.id.btn_mode_change);
        btn_mode_change.setOnClickListener(this);

        tv_storage = findViewById(R.id.storage);
        tv_storage_lan = findViewById(R.id.storage_lan);

        // Placeholder storage text until refreshStorage runs. It matches what refreshStorage shows
        // when no card size is reported.
        tv_storage.setText("0G/0G");
        tv_storage_lan.setText("0G/0G");

        // Each mode button's tag holds its mode number as text, parsed later by
        // refreshViewCtrlView and onClickBtnMode. Only buttons in this list are shown or hidden by
        // refreshViewCtrlView.
        aryModeBtns = new ArrayList<>();
        Button btn_mode_0 = findViewById(R.id.btn_mode_0);
        btn_mode_0.setOnClickListener(this);
        aryModeBtns.add(btn_mode_0);
        Button btn_mode_1 = findViewById(R.id.btn_mode_1);
        // V316没有慢动作
        try {
            // If reading devInfos or devType throws, the exception is swallowed. btn_mode_1 then
            // gets neither a listener nor a place in aryModeBtns, so it keeps its layout
            // visibility and ignores clicks.
            JSONObject object = W18DVToolApi.getDevInfos();
            String devType = (String) object.get("devType");
            if(devType.equals("V316_V3H3")) { btn_mode_1.setVisibility(View.GONE); }
            else { btn_mode_1.setOnClickListener(this); aryModeBtns.add(btn_mode_1); }
        }
        catch (Exception e) { }
        Button btn_mode_2 = findViewById(R.id.btn_mode_2);
        btn_mode_2.setOnClickListener(this);
        aryModeBtns.add(btn_mode_2);
        Button btn_mode_3 = findViewById(R.id.btn_mode_3);
        btn_mode_3.setOnClickListener(this);
        aryModeBtns.add(btn_mode_3);
        Button btn_mode_4 = findViewById(R.id.btn_mode_4);
        btn_mode_4.setOnClickListener(this);
        aryModeBtns.add(btn_mode_4);
        Button btn_mode_5 = findViewById(R.id.btn_mode_5);
        btn_mode_5.setOnClickListener(this);
        aryModeBtns.add(btn_mode_5);
        Button btn_mode_6 = findViewById(R.id.btn_mode_6);
        btn_mode_6.setOnClickListener(this);
        aryModeBtns.add(btn_mode_6);
        Button btn_mode_7 = findViewById(R.id.btn_mode_7);
        btn_mode_7.setOnClickListener(this);
        aryModeBtns.add(btn_mode_7);

        viewMid = findViewById(R.id.viewMid);
        // viewMid is sized 4:3 from the portrait width. With a width of 1080 px, the height is
        // 1080 * 3 / 4 = 810.
        int viewmid_width = GlobalParams.WIDTH_PORTRAIT;
        int viewmid_height = viewmid_width * 3 / 4;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewMid.getLayoutParams();
        layoutParams.width = viewmid_width;
        layoutParams.height = viewmid_height;
        viewMid.setLayoutParams(layoutParams);

        viewMidLoading = findViewById(R.id.viewMidLoading);
        // The loading area is 16:9. Integer division drops the fraction, so a width of 1080 gives
        // a height of 9720 / 16 = 607.
        int viewmid_width_loading = GlobalParams.WIDTH_PORTRAIT;
        int viewmid_height_loading = viewmid_width_loading * 9 / 16;
        RelativeLayout.LayoutParams layoutParams_loading = (RelativeLayout.LayoutParams) viewMidLoading.getLayoutParams();
        layoutParams_loading.width = viewmid_width_loading;
        layoutParams_loading.height = viewmid_height_loading;
        viewMidLoading.setLayoutParams(layoutParams_loading);

        parentView = findViewById(R.id.previewbg);
        // The portrait preview uses the same 16:9 rule as the loading area. Both values are kept
        // in fields for later re-initialization.
        previewBgPorWidth = GlobalParams.WIDTH_PORTRAIT;
        previewBgPorHeight = previewBgPorWidth * 9 /16;
        portraitParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
        portraitParams.width = previewBgPorWidth;
        portraitParams.height = previewBgPorHeight;
        parentView.setLayoutParams(portraitParams);

        viewUpPreview = findViewById(R.id.viewUpPreview);
        int viewup_width = GlobalParams.WIDTH_PORTRAIT;
        int viewup_height = viewup_width * 9 / 16;
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) viewUpPreview.getLayoutParams();
        layoutParams2.width = viewup_width;
        layoutParams2.height = viewup_height;
        viewUpPreview.setLayoutParams(layoutParams2);

        // 横屏
        parentViewLan = findViewById(R.id.previewbg_lanscape);
        // Landscape takes the portrait width as its height and widens it to 16:9. For example,
        // 1080 gives a container of 1080 * 16 / 9 = 1920 by 1080.
        previewBgLanHeight = GlobalParams.WIDTH_PORTRAIT;   // 横向占满
        previewBgLanWidth = previewBgLanHeight * 16 / 9;
        lanscapeParams = (RelativeLayout.LayoutParams) parentViewLan.getLayoutParams();
        lanscapeParams.width = previewBgLanWidth;
        lanscapeParams.height = previewBgLanHeight;
        parentViewLan.setLayoutParams(lanscapeParams);
        // Tapping the landscape preview toggles the rl_lan_bg_options overlay in onClick.
        parentViewLan.setOnClickListener(this);

        rl_lan_bg_options = findViewById(R.id.rl_lan_bg_options);

        GLog.d(TAG, "preview por:"+previewBgPorWidth+","+previewBgPorHeight+" lan:"+previewBgLanWidth+","+previewBgLanHeight);
        // The video view always starts in the portrait container. A later rotation re-initializes
        // it through MSG_CHANGE_ORIENTATION.
        W18DVToolApi.initVideoView(this, parentView, previewBgPorWidth, previewBgPorHeight);
        W18DVToolApi.setShotCutSize(100, 100);

        showLoadingDialog();
        // 先隐藏预览视图，随后启动视频流
        gHandler.sendEmptyMessageDelayed(MSG_HIDE_PARENTVIEW, 100);
        // The 100 ms hide is queued ahead of the 300 ms stream start. The container stays hidden
        // until the first refresh, when refreshCountTime queues MSG_SHOW_PARENTVIEW.
        gHandler.sendEmptyMessageDelayed(MSG_START_VIDEO_STREAM, 300);
    }

    private void updateStatus() {
        GLog.d(TAG);
        W18DVToolApi.updateDevStatus();
    }

    /**
     * Redraws every status widget from the controller's current state, then dismisses the loading
     * dialog. Any spinner shown by a mode, resolution or start action ends here.
     */
    private void refreshView() {
        GLog.d(TAG);
        refreshViewTop();
        refreshViewCtrlView();
        refreshCountTime();
        refreshStorage();
        dismissLoadingDialog();
    }

    private void refreshViewTop() {
        // Both portrait resolution buttons and the landscape one show the same string. A null
        // string from the controller becomes empty text.
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        String strModeName = W18DVToolApi.getDVCtrl().getModeResolutionStr(curMode);
        if(strModeName == null) {
            strModeName = "";
        }
        btn_set_resolution.setText(strModeName);
        btn_set_resolution2.setText(strModeName);
        btn_set_resolution_lan.setText(strModeName);

        // Modes 0, 1 and 4 have no timed setting, so their time controls are hidden. Modes 2, 3,
        // 5, 6 and 7 each show the value from their own getter, matching the choices in
        // showSetParamsDialog. Any other mode leaves the controls as they were.
        if(curMode == 0 || curMode == 1 || curMode == 4) {
            btn_settime_icon_lan.setVisibility(View.GONE);
            btn_settime_lan.setVisibility(View.GONE);
        } else if(curMode == 2) {
            btn_settime_icon_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getRecordLoopTimeStr());
        } else if(curMode == 3) {
            btn_settime_icon_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getRecordLapseTimeStr());
        } else if(curMode == 5) {
            btn_settime_icon_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getCaptureAutoTimeStr());
        } else if(curMode == 6) {
            btn_settime_icon_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getCaptureMotionTimeStr());
        } else if(curMode == 7) {
            btn_settime_icon_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setVisibility(View.VISIBLE);
            btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getCaptureTimerTimeStr());
        }
    }

    private void refreshViewCtrlView() {
        // Modes below 4 are handled as the record family and 4 and above as the capture family.
        // The start button and the mode-change button get the drawable of the active family.
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        if(curMode < 4) {
            btn_start.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
            btn_mode_change.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_mode_change_capture_selector));
            if(W18DVToolApi.getDVCtrl().isRecording()) {
                btn_start_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
            }
            else {
                btn_start_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
            }
            if(curMode == 0) {
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
                tv_mode_lan.setText(getResources().getString(R.string.record_normal));
            } else if(curMode == 1) {
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
                tv_mode_lan.setText(getResources().getString(R.string.record_slow));
            } else if(curMode == 2) {
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
                tv_mode_lan.setText(getResources().getString(R.string.record_loop));
            } else {
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
                tv_mode_lan.setText(getResources().getString(R.string.record_fast));
            }

            // While a record mode is active, the capture-mode button is still drawn, using
            // getCurModeCapture. Every branch assigns the same capture drawable.
            int curModeCapture = W18DVToolApi.getDVCtrl().getCurModeCapture();
            if(curModeCapture == 4) {
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
            } else if(curModeCapture == 5) {
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
            } else if(curModeCapture == 6) {
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
            } else {
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
            }
        }
        else {
            btn_start.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
            btn_start_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
            btn_mode_change.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_mode_change_record_selector));

            if(curMode == 4) {
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
                tv_mode_lan.setText(getResources().getString(R.string.capture_normal));
            } else if(curMode == 5) {
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
                tv_mode_lan.setText(getResources().getString(R.string.capture_auto));
            } else if(curMode == 6) {
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
                tv_mode_lan.setText(getResources().getString(R.string.capture_motion));
            } else {
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_capture_selector));
                tv_mode_lan.setText(getResources().getString(R.string.capture_timer));
            }

            // The mirror case: while capturing modes are active, the video-mode button is drawn
            // from getCurModeRecord.
            int curModeRecord = W18DVToolApi.getDVCtrl().getCurModeRecord();
            if(curModeRecord == 0) {
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
            } else if(curModeRecord == 1) {
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
            } else if(curModeRecord == 2) {
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
            } else {
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_btn_start_record_selector));
            }
        }

        // Only the buttons of the active family stay visible, and the current mode's button is
        // tinted color_main. For example, curMode 5 shows tags 4 to 7 and highlights tag 5. A tag
        // that is not an integer throws NumberFormatException here.
        for(int i=0 ; i<aryModeBtns.size() ; i++) {
            Button btn = aryModeBtns.get(i);
            btn.setVisibility(View.GONE);
            btn.setTextColor(getResources().getColor(R.color.color_foreground));
            int index = Integer.parseInt(btn.getTag().toString());
            if(index == curMode) {
                btn.setTextColor(getResources().getColor(R.color.color_main));
            }

            if(curMode < 4) {
                if(index < 4) {
                    btn.setVisibility(View.VISIBLE);
                }
            } else {
                if(index >= 4) {
                    btn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void refreshCountTime() {
        // The countdown text changes only while capturing in mode 5 or 7. Other capture modes keep
        // whatever text was there.
        if(W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing()) {
            // 定时/自动拍照，显示拍照倒计时~~
            if(W18DVToolApi.getDVCtrl().isCapturing()) {
                if(W18DVToolApi.getDVCtrl().getCurMode() == 5 || W18DVToolApi.getDVCtrl().getCurMode() == 7) {
                    tv_count_time.setText(W18DVToolApi.getDVCtrl().getCaptureTime()+"");
                    tv_count_time_lan.setText(W18DVToolApi.getDVCtrl().getCaptureTime()+"");
                }
            }

            // 录像/延时录像，显示录像时间 红点闪烁
            if(W18DVToolApi.getDVCtrl().isRecording()) {
                iv_rec_icon_lan.setVisibility(View.VISIBLE);
                // The red dot follows the parity of the recording seconds: 12 shows it and 13
                // hides it. It therefore blinks as refreshes arrive with new times.
                int nTime = W18DVToolApi.getDVCtrl().getRecordingTime();
                if(nTime % 2 == 0) {
                    iv_rec_icon.setVisibility(View.VISIBLE);
                    iv_rec_icon_lan.setBackground(getResources().getDrawable(R.drawable.xp_playvideo_recording_icon));
                }
                else {
                    iv_rec_icon.setVisibility(View.GONE);
                    iv_rec_icon_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_recording_icon_clear));
                }

                String strTXT = GlobalParams.secToTime(nTime);
                tv_count_time.setText(strTXT);
                tv_count_time_lan.setText(strTXT);
            }
            else {
                iv_rec_icon_lan.setVisibility(View.GONE);
            }
            tv_count_time.setVisibility(View.VISIBLE);
            bg_rec_cnt.setVisibility(View.VISIBLE);
        }
        else {
            // Idle state: both clocks are cleared and the counter background is hidden.
            // tv_count_time stays visible with empty text.
            iv_rec_icon.setVisibility(View.GONE);
            tv_count_time.setText("");
            tv_count_time.setVisibility(View.VISIBLE);
            bg_rec_cnt.setVisibility(View.GONE);
            tv_count_time_lan.setText("");
            iv_rec_icon_lan.setBackground(getResources().getDrawable(R.drawable.xp_preview_recording_icon_clear));
        }

        // A hidden preview is brought back 200 ms after a refresh. Removing any already queued
        // show first keeps only one pending show.
        if(parentView.getVisibility() == View.GONE) {
            if(gHandler.hasMessages(MSG_SHOW_PARENTVIEW)) {
                gHandler.removeMessages(MSG_SHOW_PARENTVIEW);
            }
            gHandler.sendEmptyMessageDelayed(MSG_SHOW_PARENTVIEW, 200);
        }
    }

    private void refreshStorage() {
        // nOccupy holds getTFCardSizeLeft, so the text reads remaining/total. A total of zero or
        // less shows the fixed "0G/0G" text instead of formatting the numbers.
        long nOccupy = W18DVToolApi.getDVCtrl().getTFCardSizeLeft();
        long nSum = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
        String strStorage;
        if(nSum <= 0) {
            strStorage = "0G/0G";
        }
        else {
            strStorage = GlobalParams.fileSizeLongToString(nOccupy) + "/" + GlobalParams.fileSizeLongToString(nSum);
        }
        tv_storage.setText(strStorage);
        tv_storage_lan.setText(strStorage);
    }

    /**
     * Builds a list dialog from the current mode's resolution JSON, with the "values" array as the
     * list and "name" as the title, and preselects the current index. On a JSONException the list
     * is null and the title empty.
     */
    private void showSetResolutionDialog() {
        if(gParamSelectDialog != null) {
            gParamSelectDialog = null;
        }
        gParamSelectDialog = new SetPageParamSelectDialog(XPPreviewActivity.this, R.style.normal_dialog);
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        int resolutionIndex = W18DVToolApi.getDVCtrl().getModeResolutionValue(curMode);
        JSONObject resCfg = W18DVToolApi.getDVCtrl().getModeResolutionInfo(curMode);
        JSONArray lstValues = null;
        String strTitle = "";
        try {
            lstValues = resCfg.getJSONArray("values");
            strTitle = resCfg.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gParamSelectDialog.setLstParams(lstValues);
        gParamSelectDialog.setIndexSelected(resolutionIndex);
        gParamSelectDialog.setTitleText(strTitle);
        gParamSelectDialog.setSetPageParamSelectCallback(new SetPageParamSelectDialog.SetPageParamSelectCallback() {
            @Override
            public void respSelectedIndex(String selectedValue, int selectedIndex) {
                // The loading dialog is posted through gHandler and stays up until the next
                // MSG_REFRESH_VIEW calls refreshView. The mode is read again at selection time, so
                // the value is stored for the mode active then.
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);

                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                W18DVToolApi.getDVCtrl().setModeResolutionValue(curMode, selectedIndex);

                dismissSetResolutionDialog();
            }
        });
        gParamSelectDialog.show();
    }

    /**
     * The field is cleared only when the dialog is showing. An instance that is not showing is
     * kept and simply replaced by the next show call.
     */
    private void dismissSetResolutionDialog() {
        if(gParamSelectDialog != null && gParamSelectDialog.isShowing()) {
            gParamSelectDialog.dismiss();
            gParamSelectDialog = null;
        }
    }

    /**
     * Opens the same list dialog as the resolution picker, but for the current mode's timed
     * setting. It is reached only from btn_settime_lan, which refreshViewTop shows only in modes
     * 2, 3, 5, 6 and 7.
     */
    private void showSetParamsDialog() {
        if(gParamSelectDialog != null) {
            gParamSelectDialog = null;
        }
        gParamSelectDialog = new SetPageParamSelectDialog(XPPreviewActivity.this, R.style.normal_dialog);
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        int timeIndex = 0;
        JSONObject resCfg = null;
        // Mode 2 edits the loop time, 3 the lapse time, 5 the auto-capture time, 6 the motion time
        // and 7 the timer time. Each branch reads both the option JSON and the current index from
        // the matching getters.
        if(curMode == 2) {
            resCfg = W18DVToolApi.getDVCtrl().getRecordLoopTimeInfo();
            timeIndex = W18DVToolApi.getDVCtrl().getRecordLoopTimeValue();
        } else if(curMode == 3) {
            resCfg = W18DVToolApi.getDVCtrl().getRecordLapseTimeInfo();
            timeIndex = W18DVToolApi.getDVCtrl().getRecordLapseTimeValue();
        } else if(curMode == 5){
            resCfg = W18DVToolApi.getDVCtrl().getCaptureAutoTimeInfo();
            timeIndex = W18DVToolApi.getDVCtrl().getCaptureAutoTimeValue();
        } else if(curMode == 6){
            resCfg = W18DVToolApi.getDVCtrl().getCaptureMotionTimeInfo();
            timeIndex = W18DVToolApi.getDVCtrl().getCaptureMotionTimeValue();
        } else if(curMode == 7) {
            resCfg = W18DVToolApi.getDVCtrl().getCaptureTimerTimeInfo();
            timeIndex = W18DVToolApi.getDVCtrl().getCaptureTimerTimeValue();
        }

        JSONArray lstValues = null;
        String strTitle = "";
        try {
            lstValues = resCfg.getJSONArray("values");
            strTitle = resCfg.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gParamSelectDialog.setLstParams(lstValues);
        gParamSelectDialog.setIndexSelected(timeIndex);
        gParamSelectDialog.setTitleText(strTitle);
        gParamSelectDialog.setSetPageParamSelectCallback(new SetPageParamSelectDialog.SetPageParamSelectCallback() {
            @Override
            public void respSelectedIndex(String selectedValue, int selectedIndex) {
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);

                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                // The mode is read again when an item is picked, so the index is written to the
                // setter that belongs to the mode active at that moment.
                if(curMode == 2) {
                    W18DVToolApi.getDVCtrl().setRecordLoopTimeValue(selectedIndex);
                } else if(curMode == 3) {
                    W18DVToolApi.getDVCtrl().setRecordLapseTimeValue(selectedIndex);
                } else if(curMode == 5){
                    W18DVToolApi.getDVCtrl().setCaptureAutoTimeValue(selectedIndex);
                } else if(curMode == 6){
                    W18DVToolApi.getDVCtrl().setCaptureMotionTimeValue(selectedIndex);
                } else if(curMode == 7) {
                    W18DVToolApi.getDVCtrl().setCaptureTimerTimeValue(selectedIndex);
                }

                dismissSetParamsDialog();
            }
        });
        gParamSelectDialog.show();
    }

    private void dismissSetParamsDialog() {
        if(gParamSelectDialog != null && gParamSelectDialog.isShowing()) {
            gParamSelectDialog.dismiss();
            gParamSelectDialog = null;
        }
    }

    /**
     * isVideoMode picks the family the dialog offers: true comes from the video-mode button and
     * false from the capture-mode button. Any open instance is dismissed and dropped before a new
     * one is built.
     */
    private void showModeSetDialog(boolean isVideoMode) {
        if(gModeSelectDialog != null) {
            if(gModeSelectDialog.isShowing()) {
                gModeSelectDialog.dismiss();
            }
            gModeSelectDialog = null;
        }
        gModeSelectDialog = new ModeSelectDialog(this, R.style.normal_dialog);
        gModeSelectDialog.setMode(isVideoMode, W18DVToolApi.getDVCtrl().getCurMode());
        gModeSelectDialog.setModeSelectCallback(new ModeSelectDialog.ModeSelectCallback() {
            @Override
            public void respSelectMode(int mode) {
                // 参数发生变动
                dismissModeSetDialog();
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);

                // 预览比例变化时先隐藏预览视图
                if(W18DVToolApi.getDVCtrl().getCurMode() != mode) {
                    int nRatioWidth = W18DVToolApi.getRenderViewRatioWidth();
                    if ((mode <= 3) && (nRatioWidth != 16)) {
                        gHandler.sendEmptyMessage(MSG_HIDE_PARENTVIEW);
                    } else if ((mode > 3) && (nRatioWidth != 4)){
                        gHandler.sendEmptyMessage(MSG_HIDE_PARENTVIEW);
                    }
                }
                W18DVToolApi.getDVCtrl().changeMode(mode);
            }
        });
        gModeSelectDialog.show();
    }

    /**
     * Unlike the two parameter dialogs, the field is cleared even when the dialog is no longer
     * showing.
     */
    private void dismissModeSetDialog() {
        if(gModeSelectDialog != null) {
            if(gModeSelectDialog.isShowing()) {
                gModeSelectDialog.dismiss();
            }
            gModeSelectDialog = null;
        }
    }

    /**
     * Crops a thumbnail to a 200 px circle. The source is scaled to 200 by 200, which stretches
     * non-square images, and an opaque circle of radius 100 is drawn at (100, 100). The bitmap is
     * then drawn with SRC_IN, so only pixels inside that circle keep their colour and the rest
     * stays transparent.
     */
    private Bitmap drawCircleBitmap(Bitmap srcBmp) {
        int nWidth = 200;
        int nRadius = 100;
        Bitmap targetBmp = Bitmap.createScaledBitmap(srcBmp, nWidth, nWidth, true);
        Bitmap circleBmp = Bitmap.createBitmap(nWidth, nWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.drawCircle(nRadius, nRadius, nRadius, paint);
        paint.reset();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(targetBmp, 0, 0, paint);
        return circleBmp;
    }

    private void respShotcutReturn(String path) {
        // BitmapFactory.decodeFile returns null for a path it cannot decode; the button then
        // stays as it was.
        Bitmap srcBmp = BitmapFactory.decodeFile(path);
        if(srcBmp == null) {
            return;
        }
        // The circular crop becomes the image of btn_gofile, the button that opens the file
        // screen.
        Bitmap circleBmp = drawCircleBitmap(srcBmp);
        btn_gofile.setImageBitmap(circleBmp);
    }

    /**
     * Two presses within three seconds leave the screen. The first press counts 1, shows the hint
     * and arms a 3000 ms reset. A second press before the reset removes it, counts 2, stops the
     * stream, disconnects and posts MSG_FINISH.
     */
    private void clickBack() {
        if(gHandler.hasMessages(MSG_CLEAR_CLICKBACK)) {
            gHandler.removeMessages(MSG_CLEAR_CLICKBACK);
        }

        gCntClickBack++;
        if(gCntClickBack == 2) {
            showLoadingDialog();
            W18DVToolApi.stopVideoStream();
            W18DVToolApi.disConnectDevice();

            // Finish comes 1000 ms later with the loading dialog showing. The counter is not
            // reset, so further presses fall into the last branch.
            gHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
        }
        else if(gCntClickBack == 1) {
            ToastUtil.showToast(XPPreviewActivity.this, getResources().getString(R.string.press_twice_exit));
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
        }
        else {
            // From the third press on, only the reset timer is armed again.
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
        }
    }

    /**
     * Refused with the busy toast while capturing or recording. Otherwise it switches to the other
     * family: from a record mode (below 4) to getCurModeCapture, and from a capture mode to
     * getCurModeRecord. The preview is always hidden here, whether or not the ratio changes.
     */
    private void onClickBtnModeChange() {
        GLog.d(TAG, "onClickBtnModeChange()");
        DVCtrlApi api = W18DVToolApi.getDVCtrl();
        if(api.isCapturing() || api.isRecording()) {
            ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
        }
        else {
            int mode = 0;
            if(api.getCurMode() < 4) {
                mode = api.getCurModeCapture();
            }
            else {
                mode = api.getCurModeRecord();
            }

            showLoadingDialog();
            gHandler.sendEmptyMessage(MSG_HIDE_PARENTVIEW);
            api.changeMode(mode);
        }
    }

    /**
     * The clicked button's tag gives the target mode. Clicking the current mode does nothing, so
     * neither the loading dialog nor a hidden preview is triggered without a change.
     */
    private void onClickBtnMode(int id) {
        int mode = Integer.parseInt(findViewById(id).getTag().toString());
        GLog.d(TAG, "onClickBtnMode()  mode:"+mode);
        DVCtrlApi api = W18DVToolApi.getDVCtrl();
        if (api.getCurMode() != mode) {
            showLoadingDialog();
            gHandler.sendEmptyMessage(MSG_HIDE_PARENTVIEW);
            api.changeMode(mode);
        }
    }

    /**
     * Requests the level once right away and schedules the first poll. Later polls are rescheduled
     * by the MSG_REFRESH_BATTERY_INFO branch itself.
     */
    private void startRefreshBatteryInfo() {
        W18DVToolApi.getDVCtrl().reqBatteryInfo();
        gHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY_INFO, REFRESH_BATTERY_INFO_FREQ);
    }

    /**
     * Maps the controller's battery value to the two icons: -2 hides both, and -1 shows the
     * charged drawable.
     */
    private void refreshBatteryInfo() {
        int batteryInfo = W18DVToolApi.getDVCtrl().getBatteryInfo();
        if(batteryInfo == -2) {
            iv_battery.setVisibility(View.GONE);
            iv_battery_lan.setVisibility(View.GONE);
        } else if(batteryInfo == -1) {
            iv_battery.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_preview_battery_charged));
            iv_battery.setVisibility(View.VISIBLE);
            iv_battery_lan.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_preview_battery_charged));
            iv_battery_lan.setVisibility(View.VISIBLE);
        } else {
            // Levels 0–33 show the low icon, 34–89 the mid icon and 90–100 the full icon; for
            // example, 50 shows the mid icon. A value outside -2, -1 and 0–100 keeps the previous
            // drawable but still makes both icons visible.
            if(batteryInfo >= 0 && batteryInfo <= 33) {
                iv_battery.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_preview_battery_low));
                iv_battery_lan.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_preview_battery_low));
            } else if(batteryInfo >= 34 && batteryInfo <= 89) {
                iv_battery.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_preview_battery_mid));
                iv_battery_lan.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_preview_battery_mid));
            } else if(batteryInfo >= 90 && batteryInfo <= 100) {
                iv_battery.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_preview_battery_full));
                iv_battery_lan.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_preview_battery_full));
            }
            iv_battery.setVisibility(View.VISIBLE);
            iv_battery_lan.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. The resolution, time and mode dialogs, the mode-change button,
        // and the settings and file screens are refused with the busy toast while the controller
        // reports capturing or recording.
        int id = view.getId();
        if(id == R.id.btn_back) {
            clickBack();
        }
        else if(id == R.id.btn_set_resolution_lan || id == R.id.btn_set_resolution2) {
            if(W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
            else {
                showSetResolutionDialog();
            }
        }
        else if(id == R.id.btn_settime_lan) {
            if(W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
            else {
                showSetParamsDialog();
            }
        } else if(id == R.id.btn_set_videomode_lan) {
            if(W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
            else {
                showModeSetDialog(true);
            }
        } else if(id == R.id.btn_set_capturemode_lan) {
            if(W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
            else {
                showModeSetDialog(false);
            }
        }
        else if(id == R.id.btn_start_lan || id == R.id.btn_start) {
            GLog.d(TAG, "onclick start!");
            // While a session is active, the button stops it through abort. A result of -11 shows
            // the busy toast; any other result shows the loading dialog for the next refresh to
            // close.
            if (W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing()) {
                int rtn = W18DVToolApi.getDVCtrl().abort();
                if(rtn == -11) {
                    ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
                }
                else {
                    showLoadingDialog();
                }
            }
            else {
                // When idle, the button starts a session through launch. A result of 0 shows the
                // loading dialog, -11, -13 and -14 show their toasts, and any other value changes
                // nothing on screen.
                int rtn = W18DVToolApi.getDVCtrl().launch();
                if(rtn == 0) {
                    showLoadingDialog();
                }
                else if(rtn == -11) {
                    ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
                }
                else if(rtn == -13) {
                    ToastUtil.showToast(this, getResources().getString(R.string.tfcard_notexist));
                }
                else if(rtn == -14) {
                    ToastUtil.showToast(this, getResources().getString(R.string.storage_not_enough));
                }
            }
        }
        else if(id == R.id.btn_goset) {
            if(W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing()) {
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
            else {
                // Leaving finishes this screen. onStop then stops the stream, and onDestroy
                // cancels the background timer that onStop has just queued.
                startActivity(new Intent(XPPreviewActivity.this, XPSettingActivity.class));
                finish();
            }
        }
        else if(id == R.id.btn_gofile) {
            if(W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing()) {
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
            else {
                // The file screen opens only when the controller reports a card total above zero.
                if(W18DVToolApi.getDVCtrl().getTFCardSizeTotal() <= 0) {
                    ToastUtil.showToast(this, getResources().getString(R.string.tfcard_notexist));
                } else {
                    Intent intent = new Intent(XPPreviewActivity.this, XPFileActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        } else if(id == R.id.previewbg_lanscape) {
            GLog.d(TAG, "onclick previewbg lanscape~~~");
            // The overlay visibility simply flips on each tap of the landscape preview.
            if(rl_lan_bg_options.getVisibility() == View.GONE) {
                rl_lan_bg_options.setVisibility(View.VISIBLE);
            } else {
                rl_lan_bg_options.setVisibility(View.GONE);
            }
        } else if(id == R.id.btn_mode_change) {
            GLog.d(TAG, "onclick btn_mode_change~~~");
            onClickBtnModeChange();
        } else if(id == R.id.btn_mode_0 || id==R.id.btn_mode_1 || id==R.id.btn_mode_2 || id==R.id.btn_mode_3
                || id==R.id.btn_mode_4 || id==R.id.btn_mode_5 || id==R.id.btn_mode_6 || id==R.id.btn_mode_7) {
            GLog.d(TAG, "onclick btn_mode_x~~~");
            onClickBtnMode(id);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs on a handled rotation, so the views and fields from initView survive and are
        // only switched between the portrait and landscape trees.
        super.onConfigurationChanged(newConfig);

        GLog.d(TAG, "orientation:"+newConfig.orientation);

        showLoadingDialog();
        // The stream is stopped at once. The loading dialog stays up until a later refresh
        // dismisses it.
        W18DVToolApi.stopVideoStream();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            isPortrait = false;

            bgPortrait.setVisibility(View.GONE);
            bgLanscape.setVisibility(View.VISIBLE);
            rl_lan_bg_options.setVisibility(View.VISIBLE);  // 默认显示
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            isPortrait = true;

            bgPortrait.setVisibility(View.VISIBLE);
            bgLanscape.setVisibility(View.GONE);
        }

        // 延时后按新方向重新初始化预览并启动视频流
        if(gHandler.hasMessages(MSG_CHANGE_ORIENTATION)) { gHandler.removeMessages(MSG_CHANGE_ORIENTATION); }
        // Any earlier queued restart is dropped, so quick turns back and forth restart the stream
        // only once, 2000 ms after the last change.
        gHandler.sendEmptyMessageDelayed(MSG_CHANGE_ORIENTATION, 2000);
    }

    /**
     * The field is nulled after unregistering, so a second call, such as onStop after a device
     * loss, does nothing. Calling unregisterReceiver with a receiver that is not registered would
     * throw.
     */
    private void unregisterBroadcastReceiver() {
        if (gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    /**
     * Creates the receiver only when none exists, then registers it for the W18RTNMSG action. The
     * callers pair it with unregisterBroadcastReceiver in onStop and on device loss.
     */
    private void registerBroadcastReceiver() {
        if(gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast carries a JSON string in "rtnMsg", and its integer "type"
                    // picks the handler message to post. Unlisted types are only logged, and
                    // malformed JSON is caught and printed.
                    String strMsg = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject json = new JSONObject(strMsg);
                        int msgType = json.getInt("type");
                        switch (msgType) {
                            case 53266: {
                                // 视频流显示成功
                                gHandler.sendEmptyMessage(MSG_VIDEO_STREAM_SHOW);
                                break;
                            }
                            case 53000: {
                                // 刷新界面
                                GLog.d(TAG, "now mode:"+W18DVToolApi.getDVCtrl().getCurMode());
                                gHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
                                break;
                            }
                            case 49161: {
                                // 缩略图返回
                                String path = json.getString("shotcut_path");
                                // obtainMessage takes a message from the pool already targeted at
                                // gHandler, and the thumbnail path rides in obj.
                                Message msg = gHandler.obtainMessage();
                                msg.what = MSG_SHOTCUT_RTN;
                                msg.obj = path;
                                gHandler.sendMessage(msg);
                                break;
                            }
                            case 49162: {
                                // TF卡状态变化
                                gHandler.sendEmptyMessage(MSG_UPDATE_TFCARD_INFO);
                                break;
                            }
                            case 8196: {
                                // 设备连接断开
                                GLog.d(TAG, "W18_TYPE_CONNECT_DEV_LOST~~~~");
                                gHandler.sendEmptyMessage(MSG_DEV_LOST);
                                break;
                            }
                            case 49164: {
                                // 电池电量信息
                                gHandler.sendEmptyMessage(MSG_REFRESH_BATTERY_INFO_RESP);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GLog.d(TAG, strMsg);
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("W18RTNMSG");
        // From API level O onward, the receiver is registered with RECEIVER_NOT_EXPORTED so
        // broadcasts from other apps are not delivered. Earlier versions use the two-argument
        // form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(gBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gBroadcastReceiver, intentFilter);
        }
    }

    // ===================================加载框的显示
    private void showLoadingDialog() {
        // One LoadingDialog is created lazily and reused. show is skipped when the dialog is
        // already up, so calls from several actions never stack extra dialogs.
        if(dialog == null) {
            dialog = new LoadingDialog(XPPreviewActivity.this, R.style.normal_dialog);
        }
        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * The instance is kept after dismissal so showLoadingDialog can show it again.
     */
    private void dismissLoadingDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
