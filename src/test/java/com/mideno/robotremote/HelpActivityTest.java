/*
 * Drives the block editor screen through the AndroidHost helpers, each test on a fresh activity
 * opened from the launcher intent. The tests cover the palette toggle, copying palette blocks,
 * where a dropped block lands and what it attaches to, leaving the screen, and the trash bin.
 */
package com.mideno.robotremote;

import static com.mideno.robotremote.AndroidHost.drag;
import static com.mideno.robotremote.AndroidHost.place;
import static com.mideno.robotremote.AndroidHost.touch;
import static com.mideno.robotremote.AndroidHost.touchPaletteBlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private ActivityController<HelpActivity> controller;
    private HelpActivity activity;
    private FrameLayout workingArea;

    @Before
    public void open() {
        // The controller is kept so a test can drive the lifecycle further, as
        // leavingTheScreenEmptiesTheWorkingArea does.
        controller = AndroidHost.open();
        activity = controller.get();
        workingArea = activity.findViewById(R.id.workingArea);
    }

    @Test
    public void opensFromTheLauncherWithPaletteHiddenAndAddBlockTogglesIt() {
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        View panel = activity.findViewById(R.id.blockPanel);
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.addBlockButton).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.addBlockButton).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void leavingTheScreenEmptiesTheWorkingArea() {
        place(activity, R.id.blockUP, 100, 100);
        // workingArea still refers to the same view after destroy, so its child count can be
        // checked.
        controller.pause().stop().destroy();
        assertEquals(0, workingArea.getChildCount());
    }

    @Test
    public void paletteTouchAddsACopyAndTakeOffOnlyOnce() {
        View up = touchPaletteBlock(activity, R.id.blockUP);
        assertEquals("up", up.getTag());
        assertTrue(up instanceof ImageButton);
        touchPaletteBlock(activity, R.id.blockTakeOff);
        touchPaletteBlock(activity, R.id.blockTakeOff);
        // The up copy and one take-off copy make 2, so the second take-off touch adds nothing.
        assertEquals(2, workingArea.getChildCount());
    }

    @Test
    public void dropCentresSnapsBelowAttachesShiftsAndDetaches() {
        View first = place(activity, R.id.blockTakeOff, 100, 50);
        // The drop centres the block on the point: 100 less about half its width gives 45, and 50
        // less about half its height gives 37.
        assertEquals(45, (int) first.getX());
        assertEquals(37, (int) first.getY());
        // Dropped near the first block, it snaps under it: X aligns at 45 and Y is 37 plus the
        // first block's height, 63.
        View second = place(activity, R.id.blockUP, 110, 80);
        assertEquals(45, (int) second.getX());
        assertEquals(63, (int) second.getY());
        touch(first);
        // Touching the first block moves the attached one by 10 px each way: 45 to 55, 63 to 73.
        assertEquals(55, (int) second.getX());
        assertEquals(73, (int) second.getY());
        // Dropped far away at (150, 250) it is centred at 95, 237 and detached, so the next touch
        // of the first block leaves it there.
        drag(second, workingArea, 150, 250, DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP);
        touch(first);
        assertEquals(95, (int) second.getX());
        assertEquals(237, (int) second.getY());
    }

    @Test
    public void binHighlightsUnderADragAndRemovesTheDroppedBlock() {
        ImageView bin = activity.findViewById(R.id.trashBin);
        View takeOff = place(activity, R.id.blockTakeOff, 100, 50);
        drag(takeOff, bin, 10, 10, DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION);
        assertEquals(R.drawable.trash_bin_highlighted, shadowOf(bin.getDrawable()).getCreatedFromResId());
        drag(takeOff, bin, 10, 10, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);
        // The drop and drag end restore the plain bin image and remove the block.
        assertEquals(R.drawable.trash_bin, shadowOf(bin.getDrawable()).getCreatedFromResId());
        assertEquals(0, workingArea.getChildCount());
        // Once the take-off copy is binned, the palette gives another one.
        touchPaletteBlock(activity, R.id.blockTakeOff);
        assertEquals(1, workingArea.getChildCount());
    }
}
