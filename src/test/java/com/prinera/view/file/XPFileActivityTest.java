/*
 * Drives the file page end to end under Robolectric. Each test writes real files into the card
 * folder and, where needed, the local folder, opens the page through the preview's file button,
 * and waits in settle until extra info for all three files has reached the adapter. The tests then
 * check the grid's rows, the rule for the local tag, edit-mode selection, and the selection totals
 * the adapter reports.
 */
package com.prinera.view.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dv2.R;
import com.dv2.util.GlobalParams;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.prinera.view.preview.XPPreviewActivity;
import com.weapons18.api.W18DVToolApi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XPFileActivityTest {

    private XPFileActivity page;
    private GridView grid;
    private XPFileGridViewAdapter adapter;
    private File card;
    private File local;

    @Before
    public void fillTheCard() throws Exception {
        // Two JPEGs of different sizes and one 3000-byte mp4 give two photos and one video with
        // distinct sizes; a 32 GB total (32 shifted left by 30 bits) makes the card count as
        // present, which the preview's file button needs before it opens this page.
        Application app = RuntimeEnvironment.getApplication();
        card = W18DVToolApi.cardDir(app);
        local = XPFileActivity.localDir(app);
        card.mkdirs();
        local.mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(card, "A001.jpg"));
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(card, "A002.jpg"));
        Files.write(new File(card, "B001.mp4").toPath(), new byte[3000]);
        W18DVToolApi.getDVCtrl().tfCardSizeTotal = 32L << 30;
    }

    /** Opens the file page from the preview's file button, as the app does. */
    private void open() throws Exception {
        // The preview is built and idled first so its start-up settles; refreshFileData then
        // rereads the card so the list holds the files written in fillTheCard.
        XPPreviewActivity preview = Robolectric.buildActivity(XPPreviewActivity.class).setup().get();
        idle(1000);
        W18DVToolApi.refreshFileData();
        preview.findViewById(R.id.btn_gofile).performClick();
        Intent next = shadowOf(preview).getNextStartedActivity();
        // The file page is built from the intent the preview started, as the app would start it.
        page = Robolectric.buildActivity(XPFileActivity.class, next).setup().get();
        grid = page.findViewById(R.id.gridview);
        adapter = (XPFileGridViewAdapter) grid.getAdapter();
        // All three files need extra info before any test looks at sizes, thumbnails or selection.
        settle(() -> adapter.getgListFileExt().size() == 3);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Lets the camera's replies arrive, and the adapter's local-folder scan and the image loader
    // work on their own threads until done holds (at most 10 s)
    private void settle(BooleanSupplier done) throws Exception {
        // Real sleep lets background threads progress, while the looper idle runs what they post
        // back to the main thread; both are needed each round. On timeout it returns quietly and
        // the asserts that follow fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
    }

    private View item(int position, int id) {
        // Child index equals adapter position here because all three cells fit on screen from
        // position 0.
        return grid.getChildAt(position).findViewById(id);
    }

    private void longPress(int position) {
        // Calls the long-press listener the page set, with the cell's view and position, then
        // idles so its effects land.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
        idle(100);
    }

    private void tap(int position) {
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle(100);
    }

    private void pressBack() {
        // Only a key-down is sent; the page acts on down, so no up event is needed.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    @Test
    public void gridListsTheCardWithSizeAndThumbnailOnceExtraInfoArrives() throws Exception {
        open();
        // Waits for the image loader to finish the rounded thumbnail of the first cell.
        settle(() -> ((ImageView) item(0, R.id.item_img)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        assertEquals(3, grid.getChildCount());

        String[] names = {"A001.jpg", "A002.jpg", "B001.mp4"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) item(i, R.id.item_file_name)).getText().toString());
            // Expected text comes from the same formatter, e.g. the 3000-byte mp4 gives 3000 /
            // 1024 = 2.93, shown as 2.9K.
            String size = GlobalParams.fileSizeLongToString(new File(card, names[i]).length());
            assertEquals(size, ((TextView) item(i, R.id.item_file_size)).getText().toString());
            // Only the mp4, at position 2, shows the video tag.
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, item(i, R.id.item_videotag).getVisibility());
        }
        assertTrue(((ImageView) item(0, R.id.item_img)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        // Cell width is the third of the screen's short side worked out by the base activity.
        assertEquals(GlobalParams.ALBUM_ITEM_WIDTH, grid.getChildAt(0).getWidth());
    }

    @Test
    public void localTagNeedsTheSameSizeAndBaseName() throws Exception {
        // A002 is copied exactly, so it matches; A001 has the right name but 10 bytes; C001 has
        // B001's 3000 bytes but another name. Only row 1 may get the local tag.
        Files.copy(new File(card, "A002.jpg").toPath(), new File(local, "A002.jpg").toPath());
        Files.write(new File(local, "A001.jpg").toPath(), new byte[10]);
        Files.write(new File(local, "C001.mp4").toPath(), new byte[3000]);
        open();
        settle(() -> item(1, R.id.item_localtag).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, item(0, R.id.item_localtag).getVisibility());
        assertEquals(View.VISIBLE, item(1, R.id.item_localtag).getVisibility());
        assertEquals(View.GONE, item(2, R.id.item_localtag).getVisibility());
    }

    @Test
    public void editModeTogglesOnlyItemsWithExtraInfoAndBackLeavesIt() throws Exception {
        open();
        // With extra info cleared, the long-press still enters edit mode but selects nothing.
        adapter.clearExtInfo();
        longPress(0);
        assertEquals(0, adapter.getSelectedCnt());

        // Taps 0 and 2 select two items; tapping 0 again deselects A001 only.
        tap(0);
        tap(2);
        assertEquals(2, adapter.getSelectedCnt());
        assertEquals(View.VISIBLE, item(0, R.id.item_selected).getVisibility());
        tap(0);
        assertFalse(adapter.isIngListFileSelected("A001.jpg"));
        assertTrue(adapter.isIngListFileSelected("B001.mp4"));

        // A fresh read of the card gives new objects; the selected item still untaps
        W18DVToolApi.refreshFileData();
        adapter.setgListFile(W18DVToolApi.getFileList());
        tap(2);
        assertEquals(0, adapter.getSelectedCnt());
        // Reselected so the first back press below has a selection to clear.
        tap(2);

        // The first back leaves edit mode and empties the selection, so a later tap selects
        // nothing; the second back starts the preview and finishes the page.
        pressBack();
        assertEquals(0, adapter.getSelectedCnt());
        assertEquals(View.GONE, item(2, R.id.item_selected).getVisibility());
        tap(1);
        assertEquals(0, adapter.getSelectedCnt());

        pressBack();
        assertEquals(XPPreviewActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void selectionFiguresCountTypesAndSizesWithOrWithoutLocalFiles() throws Exception {
        Files.copy(new File(card, "A002.jpg").toPath(), new File(local, "A002.jpg").toPath());
        open();
        // The long-press both enters edit mode and selects item 1.
        longPress(1);
        assertEquals(1, adapter.getSelectedCnt());

        // selectAll returns the new count, all three files, two jpg and one mp4.
        assertEquals(3, adapter.selectAll());
        assertEquals(2, adapter.getCntFileSelectedPhoto());
        assertEquals(1, adapter.getCntFileSelectedVideo());
        long a001 = new File(card, "A001.jpg").length();
        long a002 = new File(card, "A002.jpg").length();
        // With false every selected size counts; with true the locally copied A002 is left out,
        // leaving A001 plus 3000.
        assertEquals(a001 + a002 + 3000, adapter.getSelectedSize(false));
        assertEquals(a001 + 3000, adapter.getSelectedSize(true));

        // selectNone returns the new count, and the size total drops to 0 with it.
        assertEquals(0, adapter.selectNone());
        assertEquals(0, adapter.getSelectedCnt());
        assertEquals(0, adapter.getSelectedSize(false));
    }
}
