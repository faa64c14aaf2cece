package com.mideno.robotremote;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private ActivityController<HelpActivity> controller;
    private HelpActivity activity;
    private FrameLayout workingArea;

    @Before
    public void open() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mideno.robotremote");
        controller = Robolectric.buildActivity(HelpActivity.class, launcher).setup();
        activity = controller.get();
        workingArea = activity.findViewById(R.id.workingArea);
    }

    @Test
    public void opensWithPaletteHiddenAndAddBlockTogglesIt() {
        View panel = activity.findViewById(R.id.blockPanel);
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.addBlockButton).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.addBlockButton).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void leavingTheScreenEmptiesTheWorkingArea() {
        place(R.id.blockUP, 100, 100);
        controller.pause().stop().destroy();
        assertEquals(0, workingArea.getChildCount());
    }

    @Test
    public void paletteTouchAddsACopyAndTakeOffOnlyOnce() {
        View up = touchPaletteBlock(R.id.blockUP);
        assertEquals("up", up.getTag());
        assertEquals(true, up instanceof ImageButton);
        touchPaletteBlock(R.id.blockTakeOff);
        touchPaletteBlock(R.id.blockTakeOff);
        assertEquals(2, workingArea.getChildCount());
    }

    @Test
    public void dropCentresSnapsBelowAttachesShiftsAndDetaches() {
        View first = place(R.id.blockTakeOff, 100, 50);
        assertEquals(45, (int) first.getX());
        assertEquals(37, (int) first.getY());
        View second = place(R.id.blockUP, 110, 80);
        assertEquals(45, (int) second.getX());
        assertEquals(63, (int) second.getY());
        first.dispatchTouchEvent(down());
        shadowOf(getMainLooper()).idle();
        assertEquals(55, (int) second.getX());
        assertEquals(73, (int) second.getY());
        drag(second, workingArea, 150, 250, DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP);
        first.dispatchTouchEvent(down());
        shadowOf(getMainLooper()).idle();
        assertEquals(95, (int) second.getX());
        assertEquals(237, (int) second.getY());
    }

    @Test
    public void binHighlightsUnderADragAndRemovesTheDroppedBlock() {
        ImageView bin = activity.findViewById(R.id.trashBin);
        View takeOff = place(R.id.blockTakeOff, 100, 50);
        drag(takeOff, bin, 10, 10, DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION);
        assertEquals(R.drawable.trash_bin_highlighted, shadowOf(bin.getDrawable()).getCreatedFromResId());
        drag(takeOff, bin, 10, 10, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);
        assertEquals(R.drawable.trash_bin, shadowOf(bin.getDrawable()).getCreatedFromResId());
        assertEquals(0, workingArea.getChildCount());
        touchPaletteBlock(R.id.blockTakeOff);
        assertEquals(1, workingArea.getChildCount());
    }

    static MotionEvent down() {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
    }

    View touchPaletteBlock(int id) {
        View panel = activity.findViewById(R.id.blockPanel);
        if (panel.getVisibility() == View.GONE) activity.findViewById(R.id.addBlockButton).performClick();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(id).dispatchTouchEvent(down());
        shadowOf(getMainLooper()).idle();
        return workingArea.getChildAt(workingArea.getChildCount() - 1);
    }

    View place(int id, float x, float y) {
        View block = touchPaletteBlock(id);
        drag(block, workingArea, x, y, DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);
        return block;
    }

    /** Delivers drag events to the window's root as Android does, at (x, y) in target's coordinates. */
    void drag(View block, View target, float x, float y, int... actions) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        for (int action : actions) {
            activity.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder()
                    .setAction(action).setX(at[0] + x).setY(at[1] + y).setLocalState(block).build());
        }
        shadowOf(getMainLooper()).idle();
    }
}
