package com.weapons18.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Stand-in for the camera maker's SDK, which can't be had: the camera's own state. Modes 0-3
 * record (normal, slow, loop, lapse), 4-7 take photos (normal, auto, motion, timer). Each change is
 * reported as a status message (53000), and once a second while a recording or capture runs.
 * Battery, card figures and devType are plain fields, as the camera's own state would change.
 */
public class DVCtrlApi {

    public String devType = "DV2";
    public int batteryLevel = 80;
    public long tfCardSizeTotal = 32L << 30;
    public long tfCardSizeLeft = 20L << 30;

    private static final String[][] RESOLUTIONS = {
            {"3840x2160", "2560x1440", "1920x1080", "1280x720"},
            {"16M", "12M", "8M", "5M"}};
    private static final int LOOP = 0, LAPSE = 1, AUTO = 2, MOTION = 3, TIMER = 4;
    private static final String[] TIME_NAMES = {
            "Loop time", "Time lapse interval", "Auto photo interval", "Motion detection time", "Self-timer"};
    private static final String[][] TIMES = {
            {"1min", "3min", "5min"}, {"1s", "2s", "5s", "10s"}, {"3s", "5s", "10s", "30s"},
            {"5s", "10s", "30s"}, {"3s", "5s", "10s"}};

    private int gCurMode = 0;
    private int gCurModeRecord = 0;
    private int gCurModeCapture = 4;
    private final int[] gResolutionIndex = new int[8];
    private final int[] gTimeIndex = new int[TIMES.length];
    private boolean isRecording = false;
    private boolean isCapturing = false;
    private long gStartTime;
    private final Handler gHandler = new Handler(Looper.getMainLooper());
    private final Runnable gTick = new Runnable() {
        @Override
        public void run() {
            // The self-timer's photo is taken when its countdown ends
            if (gCurMode == 7 && getElapsedSec() >= getCaptureInterval()) {
                stopRunning();
            }
            W18DVToolApi.report(53000);
            if (isRecording || isCapturing) {
                gHandler.postDelayed(this, 1000);
            }
        }
    };

    public int getCurMode() {
        return gCurMode;
    }

    public int getCurModeRecord() {
        return gCurModeRecord;
    }

    public int getCurModeCapture() {
        return gCurModeCapture;
    }

    public void changeMode(int mode) {
        gCurMode = mode;
        if (mode < 4) {
            gCurModeRecord = mode;
        } else {
            gCurModeCapture = mode;
        }
        W18DVToolApi.report(53000);
    }

    /** 0 when started, -13 without a card, -14 with the card full. A normal photo ends at once. */
    public int launch() {
        if (tfCardSizeTotal <= 0) {
            return -13;
        }
        if (tfCardSizeLeft <= 0) {
            return -14;
        }
        gStartTime = SystemClock.elapsedRealtime();
        isRecording = gCurMode < 4;
        isCapturing = gCurMode > 4;
        W18DVToolApi.report(53000);
        if (isRecording || isCapturing) {
            gHandler.postDelayed(gTick, 1000);
        }
        return 0;
    }

    public int abort() {
        stopRunning();
        W18DVToolApi.report(53000);
        return 0;
    }

    void stopRunning() {
        isRecording = false;
        isCapturing = false;
        gHandler.removeCallbacks(gTick);
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isCapturing() {
        return isCapturing;
    }

    private int getElapsedSec() {
        return (int) ((SystemClock.elapsedRealtime() - gStartTime) / 1000);
    }

    public int getRecordingTime() {
        return isRecording ? getElapsedSec() : 0;
    }

    // Seconds between photos (auto, motion) or before the photo (timer)
    private int getCaptureInterval() {
        int table = gCurMode == 5 ? AUTO : gCurMode == 6 ? MOTION : TIMER;
        return Integer.parseInt(TIMES[table][gTimeIndex[table]].replace("s", ""));
    }

    /** Seconds left before the next photo. */
    public int getCaptureTime() {
        return isCapturing ? getCaptureInterval() - getElapsedSec() % getCaptureInterval() : 0;
    }

    public int reqBatteryInfo() {
        W18DVToolApi.report(49164);
        return 0;
    }

    public int getBatteryInfo() {
        return batteryLevel;
    }

    public long getTFCardSizeTotal() {
        return tfCardSizeTotal;
    }

    public long getTFCardSizeLeft() {
        return tfCardSizeLeft;
    }

    private static JSONObject info(String name, String[] values) {
        return W18DVToolApi.json("name", name, "values", new JSONArray(Arrays.asList(values)));
    }

    // Resolution, per mode, from its group's table

    public JSONObject getModeResolutionInfo(int mode) {
        return info("Resolution", RESOLUTIONS[mode / 4]);
    }

    public int getModeResolutionValue(int mode) {
        return gResolutionIndex[mode];
    }

    public String getModeResolutionStr(int mode) {
        return RESOLUTIONS[mode / 4][gResolutionIndex[mode]];
    }

    public void setModeResolutionValue(int mode, int index) {
        gResolutionIndex[mode] = index;
        W18DVToolApi.report(53000);
    }

    // The five time settings

    private JSONObject getTimeInfo(int table) {
        return info(TIME_NAMES[table], TIMES[table]);
    }

    private String getTimeStr(int table) {
        return TIMES[table][gTimeIndex[table]];
    }

    private void setTimeValue(int table, int index) {
        gTimeIndex[table] = index;
        W18DVToolApi.report(53000);
    }

    public JSONObject getRecordLoopTimeInfo() { return getTimeInfo(LOOP); }
    public int getRecordLoopTimeValue() { return gTimeIndex[LOOP]; }
    public String getRecordLoopTimeStr() { return getTimeStr(LOOP); }
    public void setRecordLoopTimeValue(int index) { setTimeValue(LOOP, index); }

    public JSONObject getRecordLapseTimeInfo() { return getTimeInfo(LAPSE); }
    public int getRecordLapseTimeValue() { return gTimeIndex[LAPSE]; }
    public String getRecordLapseTimeStr() { return getTimeStr(LAPSE); }
    public void setRecordLapseTimeValue(int index) { setTimeValue(LAPSE, index); }

    public JSONObject getCaptureAutoTimeInfo() { return getTimeInfo(AUTO); }
    public int getCaptureAutoTimeValue() { return gTimeIndex[AUTO]; }
    public String getCaptureAutoTimeStr() { return getTimeStr(AUTO); }
    public void setCaptureAutoTimeValue(int index) { setTimeValue(AUTO, index); }

    public JSONObject getCaptureMotionTimeInfo() { return getTimeInfo(MOTION); }
    public int getCaptureMotionTimeValue() { return gTimeIndex[MOTION]; }
    public String getCaptureMotionTimeStr() { return getTimeStr(MOTION); }
    public void setCaptureMotionTimeValue(int index) { setTimeValue(MOTION, index); }

    public JSONObject getCaptureTimerTimeInfo() { return getTimeInfo(TIMER); }
    public int getCaptureTimerTimeValue() { return gTimeIndex[TIMER]; }
    public String getCaptureTimerTimeStr() { return getTimeStr(TIMER); }
    public void setCaptureTimerTimeValue(int index) { setTimeValue(TIMER, index); }
}
