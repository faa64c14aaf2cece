package com.mideno.robotremote;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import java.io.FileOutputStream;
import java.util.Set;

/**
 * Does the Android host's part, with Robolectric as the host: starts the app from its launcher intent,
 * places the palette blocks named in the property "blocks", each below the last, as a user's touches
 * and drags would, presses take-off, waits for the flight to end and saves the screen to
 * target/screen.png. With the drone stand-in running:
 * mvn test -Dtest=AndroidHost -Dblocks=blockTakeOff,blockUP,blockTurnCW,blockLand
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidHost {

    @Test
    public void start() throws Exception {
        HelpActivity activity = open().get();
        View block = null;
        for (String name : System.getProperty("blocks", "").split(",")) {
            // Dropped 20 px below the last block's bottom: near enough to snap to it, and to no other.
            float y = block == null ? 30 : block.getY() + block.getHeight() * 1.5f + 20;
            block = place(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()), 80, y);
        }
        fly(activity, 1);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static ActivityController<HelpActivity> open() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mideno.robotremote");
        return Robolectric.buildActivity(HelpActivity.class, launcher).setup();
    }

    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Touches a palette block, opening the palette first, and returns the copy it makes. */
    static View touchPaletteBlock(HelpActivity activity, int id) {
        if (activity.findViewById(R.id.blockPanel).getVisibility() == View.GONE) {
            activity.findViewById(R.id.addBlockButton).performClick();
            shadowOf(getMainLooper()).idle();
        }
        touch(activity.findViewById(id));
        ViewGroup workingArea = activity.findViewById(R.id.workingArea);
        return workingArea.getChildAt(workingArea.getChildCount() - 1);
    }

    /** Makes a copy of a palette block and drops it at (x, y) in the working area. */
    static View place(HelpActivity activity, int id, float x, float y) {
        View block = touchPaletteBlock(activity, id);
        drag(block, activity.findViewById(R.id.workingArea), x, y, DragEvent.ACTION_DRAG_STARTED,
                DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);
        return block;
    }

    /** Delivers drag events to the window's root as Android does, at (x, y) in the target's coordinates. */
    static void drag(View block, View target, float x, float y, int... actions) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        for (int action : actions) {
            target.getRootView().dispatchDragEvent(DragEventBuilder.newBuilder()
                    .setAction(action).setX(at[0] + x).setY(at[1] + y).setLocalState(block).build());
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Presses take-off the given number of times and waits for the threads that fly the program to end. */
    static void fly(HelpActivity activity, int presses) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (int press = 0; press < presses; press++) activity.findViewById(R.id.takeOffButton).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join();
        }
    }
}
