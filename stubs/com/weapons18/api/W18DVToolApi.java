package com.weapons18.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the camera maker's SDK, which can't be had: a plain in-memory camera. It holds the
 * camera's state, answers the calls the app makes, and reports as the camera does, by a
 * "W18RTNMSG" broadcast whose "rtnMsg" is a JSON string with an integer "type". Its picture is one
 * dark view; its memory card is the app's folder files/card (see cardDir).
 */
public class W18DVToolApi {

    // Type of the reply to getFileExtInfos: name, size (bytes), thumburl (a local path)
    public static final int TYPE_FILE_EXT_INFO = 49165;

    private static Context gContext;
    private static View gVideoView;
    private static final DVCtrlApi gDVCtrl = new DVCtrlApi();
    private static JSONArray gListFile;
    private static int gShotCutWidth, gShotCutHeight;

    /** Keeps the application context and puts the camera's picture, w x h, in parent. */
    public static void initVideoView(Context context, ViewGroup parent, int width, int height) {
        // A new application is a new connection: its card is read afresh
        if (gContext != context.getApplicationContext()) {
            gContext = context.getApplicationContext();
            gListFile = null;
        }
        if (gVideoView == null || gVideoView.getContext() != context) {
            gVideoView = new View(context);
            gVideoView.setBackgroundColor(Color.rgb(40, 48, 56));
        } else if (gVideoView.getParent() != null) {
            ((ViewGroup) gVideoView.getParent()).removeView(gVideoView);
        }
        parent.addView(gVideoView, new ViewGroup.LayoutParams(width, height));
    }

    public static void startVideoStream() {
        gVideoView.setVisibility(View.VISIBLE);
        report(53266);
    }

    public static void stopVideoStream() {
        if (gVideoView != null) {
            gVideoView.setVisibility(View.INVISIBLE);
        }
    }

    public static void updateDevStatus() {
        report(53000);
    }

    /** Stops the picture and whatever the camera is running. */
    public static void disConnectDevice() {
        stopVideoStream();
        gDVCtrl.stopRunning();
    }

    public static DVCtrlApi getDVCtrl() {
        return gDVCtrl;
    }

    public static JSONObject getDevInfos() {
        return json("devType", gDVCtrl.devType);
    }

    public static void setShotCutSize(int width, int height) {
        gShotCutWidth = width;
        gShotCutHeight = height;
    }

    public static int getRenderViewRatioWidth() {
        return gDVCtrl.getCurMode() < 4 ? 16 : 4;
    }

    /** The folder that stands for the camera's memory card. */
    public static File cardDir(Context context) {
        return new File(context.getFilesDir(), "card");
    }

    /** Reads the card again: {"name","type":"photo"|"video","url"} for each .jpg, .mp4 and .mov. */
    public static void refreshFileData() {
        JSONArray list = new JSONArray();
        File[] files = cardDir(gContext).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                String type = ext.equals("jpg") ? "photo" : ext.equals("mp4") || ext.equals("mov") ? "video" : null;
                if (type != null) {
                    list.put(json("name", name, "type", type, "url", file.getPath()));
                }
            }
        }
        gListFile = list;
    }

    public static JSONArray getFileList() {
        if (gListFile == null) {
            refreshFileData();
        }
        return gListFile;
    }

    /** Reports the file's size and a local path to its thumbnail (the file itself without one). */
    public static void getFileExtInfos(String name, String url, String thumbUrl, String secVideoUrl) {
        report(json("type", TYPE_FILE_EXT_INFO, "name", name, "size", (int) new File(url).length(),
                "thumburl", thumbUrl.isEmpty() ? url : thumbUrl));
    }

    static void report(int type) {
        report(json("type", type));
    }

    /** A JSONObject of the given keys and values, in turn. */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static void report(JSONObject msg) {
        if (gContext != null) {
            gContext.sendBroadcast(new Intent("W18RTNMSG").setPackage(gContext.getPackageName())
                    .putExtra("rtnMsg", msg.toString()));
        }
    }
}
