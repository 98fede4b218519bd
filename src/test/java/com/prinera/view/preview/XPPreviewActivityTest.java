/*
 * Exercises the preview page against the camera API's shared control object, whose public fields
 * set device type, battery and card sizes before each test and whose state is reset after. Time
 * moves only when a test idles the main looper, so timed behaviour such as the recording count,
 * the timer countdown, the battery poll, the back-twice window and the background timeout is
 * checked by advancing the clock by exact amounts. Camera messages are simulated by sending the
 * W18RTNMSG broadcast with a JSON rtnMsg extra, as the pages receive them.
 */
package com.prinera.view.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dv2.R;
import com.prinera.view.file.XPFileActivity;
import com.prinera.view.setting.XPSettingActivity;
import com.weapons18.api.DVCtrlApi;
import com.weapons18.api.W18DVToolApi;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XPPreviewActivityTest {

    /**
     * One object shared by every test; values a test changes stay unless reset, which is why some
     * tests put resolution or loop time back at their end.
     */
    private final DVCtrlApi api = W18DVToolApi.getDVCtrl();
    private ActivityController<XPPreviewActivity> controller;
    private XPPreviewActivity page;

    @Before
    public void setUpCamera() {
        // 20 GB free of 32 GB (each a count shifted left by 30 bits), which the first test expects
        // as 20.0G/32.0G.
        api.devType = "DV2";
        api.batteryLevel = 80;
        api.tfCardSizeTotal = 32L << 30;
        api.tfCardSizeLeft = 20L << 30;
    }

    @After
    public void resetCamera() {
        // Ends whatever a test started, then leaves the camera in mode 0, the mode tests expect
        // right after open.
        api.abort();
        api.changeMode(4);
        api.changeMode(0);
    }

    private void open() {
        controller = Robolectric.buildActivity(XPPreviewActivity.class).setup();
        page = controller.get();
        // One second lets the first status arrive and the loading dialog close, as the first test
        // shows.
        idle(1000);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return page.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle(500);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void assertToast(int stringId) {
        assertEquals(page.getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    private void send(String rtnMsg) {
        // Addressed to the app's own package, then idled so the receiver has run before the caller
        // asserts.
        page.sendBroadcast(new Intent("W18RTNMSG").setPackage(page.getPackageName()).putExtra("rtnMsg", rtnMsg));
        idle(100);
    }

    private void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // Applies the new qualifiers and pushes the change through the controller; 2.5 s of idle
        // lets the work it posts finish.
        controller.configurationChange();
        idle(2500);
    }

    private void pressBack() {
        // No idle here, so the caller controls timing for the back-twice window.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private ViewGroup dialogRows() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.ll_params);
    }

    private void assertModeButtons(int curMode) {
        for (int mode = 0; mode < 8; mode++) {
            TextView btn = page.getWindow().getDecorView().findViewWithTag("" + mode);
            // Buttons are found by tags "0" to "7". Only the current group's four are visible,
            // e.g. curMode 6 shows 4 to 7, and only the current one is in color_main.
            assertEquals(curMode / 4 == mode / 4 ? View.VISIBLE : View.GONE, btn.getVisibility());
            assertEquals(page.getColor(mode == curMode ? R.color.color_main : R.color.color_foreground),
                    btn.getCurrentTextColor());
        }
    }

    @Test
    public void openShowsTheCameraStateOnceItsFirstStatusArrives() {
        controller = Robolectric.buildActivity(XPPreviewActivity.class).setup();
        page = controller.get();
        // The loading dialog shows right after setup and hides once a second of idle brings the
        // first status.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        idle(1000);

        assertFalse(loading.isShowing());
        assertEquals(Configuration.ORIENTATION_PORTRAIT, page.getResources().getConfiguration().orientation);
        ViewGroup preview = (ViewGroup) view(R.id.previewbg);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview picture sits in the portrait container as its only child.
        assertEquals(1, preview.getChildCount());
        assertEquals("3840x2160", text(R.id.btn_set_resolution2));
        assertEquals("20.0G/32.0G", text(R.id.storage));
        assertModeButtons(0);
        assertEquals(View.VISIBLE, view(R.id.battery).getVisibility());
    }

    @Test
    public void startRecordsWithATickingCountAndStartAgainStops() {
        open();
        click(R.id.btn_start);
        assertTrue(api.isRecording());
        // At one second the count reads 00:00:01 with the rec icon hidden; at two seconds 00:00:02
        // with it shown.
        idle(1000);
        assertEquals("00:00:01", text(R.id.tv_count_time));
        assertEquals(View.GONE, view(R.id.iv_rec_icon).getVisibility());
        idle(1000);
        assertEquals("00:00:02", text(R.id.tv_count_time));
        assertEquals(View.VISIBLE, view(R.id.iv_rec_icon).getVisibility());

        click(R.id.btn_start);
        assertFalse(api.isRecording());
        // Stopping clears the count text and hides its background.
        assertEquals("", text(R.id.tv_count_time));
        assertEquals(View.GONE, view(R.id.bg_rec_cnt).getVisibility());
    }

    @Test
    public void startIsRefusedWithoutACardOrWithTheCardFull() {
        // A total of 0 means no card: storage reads 0G/0G and start is refused with the no-card
        // toast.
        api.tfCardSizeTotal = 0;
        open();
        assertEquals("0G/0G", text(R.id.storage));
        click(R.id.btn_start);
        assertToast(R.string.tfcard_notexist);

        api.tfCardSizeTotal = 32L << 30;
        // With a card present but nothing free, start is refused with a different toast and
        // recording stays off.
        api.tfCardSizeLeft = 0;
        click(R.id.btn_start);
        assertToast(R.string.storage_not_enough);
        assertFalse(api.isRecording());
    }

    @Test
    public void timerPhotoShowsItsCountdownThenEnds() {
        open();
        // The toggle moves to the photo group, then mode 7, the timer photo, is picked.
        click(R.id.btn_mode_change);
        click(R.id.btn_mode_7);
        click(R.id.btn_start);
        assertTrue(api.isCapturing());
        idle(1000);
        // One second into the countdown the count reads 2; two seconds later capture has ended and
        // the text is empty.
        assertEquals("2", text(R.id.tv_count_time));
        idle(2000);
        assertFalse(api.isCapturing());
        assertEquals("", text(R.id.tv_count_time));
    }

    @Test
    public void modeButtonsAndTheToggleSwitchModeWithinAndAcrossGroups() {
        open();
        // Trace: pick 2; the toggle goes to 4; pick 6; the toggle returns to 2 and then again to
        // 6, so each group keeps its last mode.
        click(R.id.btn_mode_2);
        assertModeButtons(2);
        click(R.id.btn_mode_change);
        assertModeButtons(4);
        click(R.id.btn_mode_6);
        click(R.id.btn_mode_change);
        assertModeButtons(2);
        click(R.id.btn_mode_change);
        assertModeButtons(6);
        assertEquals(page.getString(R.string.capture_motion), text(R.id.tv_mode_lan));
    }

    @Test
    public void slowMotionIsHiddenOnV316() {
        // On this device type the mode 1 button stays hidden, both at open and after another mode
        // is picked.
        api.devType = "V316_V3H3";
        open();
        assertEquals(View.GONE, view(R.id.btn_mode_1).getVisibility());
        click(R.id.btn_mode_3);
        assertEquals(View.GONE, view(R.id.btn_mode_1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_mode_2).getVisibility());
    }

    @Test
    public void chosenResolutionIsSetAndShown() {
        open();
        click(R.id.btn_set_resolution2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup rows = dialogRows();
        // Four resolution rows, the first highlighted as current.
        assertEquals(4, rows.getChildCount());
        assertEquals(page.getColor(R.color.color_main), ((TextView) rows.getChildAt(0)).getCurrentTextColor());

        rows.getChildAt(2).performClick();
        idle(500);
        assertFalse(dialog.isShowing());
        assertEquals("1920x1080", text(R.id.btn_set_resolution2));
        assertEquals("1920x1080", text(R.id.btn_set_resolution_lan));
        // Puts the resolution back on the shared control object so later tests see the default.
        api.setModeResolutionValue(0, 0);
    }

    @Test
    public void modeDialogsOfBothGroupsChangeMode() {
        open();
        click(R.id.btn_set_capturemode_lan);
        ViewGroup rows = dialogRows();
        // Photo rows follow mode order, so row 3 is the timer, mode 4 + 3 = 7.
        assertEquals(page.getString(R.string.capture_timer), ((TextView) rows.getChildAt(3)).getText().toString());
        rows.getChildAt(3).performClick();
        idle(500);
        assertEquals(7, api.getCurMode());
        assertEquals(page.getString(R.string.capture_timer), text(R.id.tv_mode_lan));

        click(R.id.btn_set_videomode_lan);
        // In the recording dialog row 1 maps to mode 0 + 1 = 1.
        dialogRows().getChildAt(1).performClick();
        idle(500);
        assertEquals(1, api.getCurMode());
        assertModeButtons(1);
    }

    @Test
    public void rotationSwapsLayoutsAndMovesThePictureWhereTheTimeSettingWorks() {
        open();
        click(R.id.btn_mode_2);
        // In landscape the portrait layout hides and the picture moves to the landscape container,
        // leaving the portrait one empty.
        rotate("+land");
        assertEquals(View.GONE, view(R.id.bgPortrait).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bgLanscape).getVisibility());
        assertEquals(1, ((ViewGroup) view(R.id.previewbg_lanscape)).getChildCount());
        assertEquals(0, ((ViewGroup) view(R.id.previewbg)).getChildCount());

        // Each tap on the landscape picture toggles the option bar: hidden, then shown again.
        click(R.id.previewbg_lanscape);
        assertEquals(View.GONE, view(R.id.rl_lan_bg_options).getVisibility());
        click(R.id.previewbg_lanscape);
        assertEquals(View.VISIBLE, view(R.id.rl_lan_bg_options).getVisibility());

        assertEquals("1min", text(R.id.btn_settime_lan));
        click(R.id.btn_settime_lan);
        // Row 1 of the time dialog sets 3min; the loop time is put back on the control object
        // afterwards.
        dialogRows().getChildAt(1).performClick();
        idle(500);
        assertEquals("3min", text(R.id.btn_settime_lan));
        api.setRecordLoopTimeValue(0);

        rotate("+port");
        assertEquals(View.VISIBLE, view(R.id.bgPortrait).getVisibility());
        assertEquals(1, ((ViewGroup) view(R.id.previewbg)).getChildCount());
    }

    @Test
    public void guardedControlsRefuseWhileRecording() {
        open();
        click(R.id.btn_start);
        // Remembered so the final check proves no new dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        int[] guarded = {R.id.btn_set_resolution2, R.id.btn_set_resolution_lan, R.id.btn_settime_lan,
                R.id.btn_set_videomode_lan, R.id.btn_set_capturemode_lan, R.id.btn_mode_change,
                R.id.btn_goset, R.id.btn_gofile};
        // Each guarded control must toast busy while recording, open no page or dialog and leave
        // the mode at 0.
        for (int id : guarded) {
            ShadowToast.reset();
            click(id);
            assertToast(R.string.device_busy);
        }
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(0, api.getCurMode());
    }

    @Test
    public void settingsOpensAndItsBackReturnsToThePreview() {
        open();
        click(R.id.btn_goset);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(XPSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());

        XPSettingActivity settings = Robolectric.buildActivity(XPSettingActivity.class, next).setup().get();
        settings.findViewById(R.id.btn_back).performClick();
        assertEquals(XPPreviewActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void filesOpenOnlyWithACard() {
        api.tfCardSizeTotal = 0;
        open();
        click(R.id.btn_gofile);
        assertToast(R.string.tfcard_notexist);
        assertNull(shadowOf(page).getNextStartedActivity());

        api.tfCardSizeTotal = 32L << 30;
        click(R.id.btn_gofile);
        assertEquals(XPFileActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void batteryIconFollowsThePolledLevel() {
        open();
        // Bands: 0 to 33 low, 34 to 89 mid, 90 to 100 full, -1 charged; -2 hides the icon.
        int[][] levels = {{0, R.drawable.xp_preview_battery_low}, {33, R.drawable.xp_preview_battery_low},
                {34, R.drawable.xp_preview_battery_mid}, {89, R.drawable.xp_preview_battery_mid},
                {90, R.drawable.xp_preview_battery_full}, {100, R.drawable.xp_preview_battery_full},
                {-1, R.drawable.xp_preview_battery_charged}};
        for (int[] level : levels) {
            api.batteryLevel = level[0];
            // Ten seconds of looper time is enough for the page's poll to pick up each new level.
            idle(10000);
            assertEquals(View.VISIBLE, view(R.id.battery).getVisibility());
            // getCreatedFromResId tells which drawable resource the background was made from.
            assertEquals(level[1], shadowOf(view(R.id.battery).getBackground()).getCreatedFromResId());
        }
        api.batteryLevel = -2;
        idle(10000);
        assertEquals(View.GONE, view(R.id.battery).getVisibility());
    }

    @Test
    public void cardMessagesToastAndRereadTheCard() throws Exception {
        open();
        File card = W18DVToolApi.cardDir(page);
        card.mkdirs();
        // An empty file is enough to show up in the reread list.
        new File(card, "A001.jpg").createNewFile();
        api.tfCardSizeTotal = 0;
        // With total 0, type 49162 gives the tfcard_pluginout toast; with 32 GB it gives
        // tfcard_pluginin and the card list is reread, as the name check shows.
        send("{\"type\":49162}");
        assertToast(R.string.tfcard_pluginout);

        api.tfCardSizeTotal = 32L << 30;
        send("{\"type\":49162}");
        assertToast(R.string.tfcard_pluginin);
        assertEquals("A001.jpg", W18DVToolApi.getFileList().getJSONObject(0).getString("name"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shotThumbnailShowsRoundOnTheFileButton() throws Exception {
        open();
        File shot = new File(page.getCacheDir(), "shot.png");
        // A picture that can't be read leaves the button as it was
        send("{\"type\":49161,\"shotcut_path\":\"" + shot.getPath() + "\"}");
        assertFalse(page.isFinishing());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Once a readable 100 px image exists, the same message puts it on the file button, where
        // its bitmap is 200 px wide.
        send("{\"type\":49161,\"shotcut_path\":\"" + shot.getPath() + "\"}");
        Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) view(R.id.btn_gofile)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
    }

    @Test
    public void deviceLostClosesDialogsThenThePage() {
        open();
        click(R.id.btn_set_capturemode_lan);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Type 8196 closes the open dialog and toasts at once; the page finishes only after a
        // further half second.
        send("{\"type\":8196}");
        assertToast(R.string.device_lost);
        assertFalse(dialog.isShowing());
        assertFalse(page.isFinishing());
        idle(500);
        assertTrue(page.isFinishing());
    }

    @Test
    public void backExitsOnlyOnASecondPressWithinThreeSeconds() {
        open();
        // The first press toasts; after 4 s the window has passed, so the next press toasts again
        // instead of exiting.
        pressBack();
        assertToast(R.string.press_twice_exit);
        idle(4000);
        ShadowToast.reset();
        pressBack();
        assertToast(R.string.press_twice_exit);
        idle(2000);
        // This press comes 2 s after the last, inside three seconds, so it exits, but the page
        // finishes only after a delay of between 900 and 1000 ms.
        pressBack();
        idle(900);
        assertFalse(page.isFinishing());
        idle(100);
        assertTrue(page.isFinishing());
    }

    @Test
    public void thirtySecondsInTheBackgroundDisconnects() {
        open();
        // 20 s away is under the limit, and 30 s spent resumed doesn't count toward it.
        controller.pause().stop();
        idle(20000);
        controller.restart().resume();
        idle(30000);
        assertFalse(page.isFinishing());

        controller.pause().stop();
        // A full 30 s away makes the return toast device lost and finish the page.
        idle(30000);
        controller.restart().resume();
        assertToast(R.string.device_lost);
        assertTrue(page.isFinishing());
    }
}
