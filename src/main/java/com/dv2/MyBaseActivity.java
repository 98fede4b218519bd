package com.dv2;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.dv2.util.GlobalParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Base of the app's pages: measures the display for the pages' layouts and sets up the image
 * loader that the file grid uses.
 */
public class MyBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        GlobalParams.WIDTH_PORTRAIT = Math.min(metrics.widthPixels, metrics.heightPixels);
        GlobalParams.ALBUM_ITEM_WIDTH = GlobalParams.WIDTH_PORTRAIT / 3;
        GlobalParams.ALBUM_ITEM_CONTENT_WIDTH = GlobalParams.ALBUM_ITEM_WIDTH * 19 / 20;

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }
}
