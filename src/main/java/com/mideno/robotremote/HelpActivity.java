/*
 * Lets the user build a flight program by dragging command blocks from a palette onto a working
 * area, then sends that program to the robot over UDP. Touching a palette block makes a copy, adds
 * it to the working area and to the blocks list, and starts dragging it. A drop on the working
 * area places the block and may snap it under a nearby block; a drop on the trash bin deletes it.
 * The take-off button turns the blocks into JSON commands in the order they were created. Each
 * command must be answered with "ok" before the next is sent; an unanswered command triggers a
 * land command and ends the run.
 */
package com.mideno.robotremote;

import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HelpActivity extends AppCompatActivity {

    private FrameLayout workingArea;
    private LinearLayout blockPanel;
    private Button addBlockButton, takeOffButton;
    private ImageView trashBin;
    /**
     * Order of creation, not screen position, sets the program order, because moving a block never
     * reorders this list.
     */
    private ArrayList<View> blocks = new ArrayList<>();
    /**
     * Maps a block to the blocks snapped directly beneath it; only moveAttachedBlocks reads it.
     */
    private HashMap<View, List<View>> attachedBlocks = new HashMap<>();
    /**
     * Together with landAdded, this flag keeps at most one takeoff and one land block in the
     * working area; a trash drop clears it again.
     */
    private boolean takeOffAdded = false;
    private boolean landAdded = false;
    /**
     * Volatile because the worker thread clears it in its finally block while the UI thread reads
     * it on each button press.
     */
    private volatile boolean flying = false;
    /**
     * Pixels, tested separately on each axis by isNear.
     */
    private static final int SNAP_DISTANCE = 40;

    /**
     * Default target host; sendUDP uses the "robotremote.address" system property instead when it
     * is set.
     */
    private static final String UDP_ADDRESS = "192.168.4.1";
    private static final int SEND_PORT = 9000;
    /**
     * Port the acknowledgement is expected on, distinct from SEND_PORT.
     */
    private static final int RECEIVE_PORT = 9002;
    /**
     * Longest wait for a single reply; with two tries, one command can hold the worker for about
     * 10 seconds.
     */
    private static final int TIMEOUT_MS = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        workingArea = findViewById(R.id.workingArea);
        blockPanel = findViewById(R.id.blockPanel);
        addBlockButton = findViewById(R.id.addBlockButton);
        takeOffButton = findViewById(R.id.takeOffButton);
        trashBin = findViewById(R.id.trashBin);

        addBlockButton.setOnClickListener(v -> toggleBlockPanel());
        takeOffButton.setOnClickListener(v -> processBlocksAndSendCommands());

        // The unique flag only matters for the takeoff and land tags, since the check in
        // setupBlock also tests the tag; "up", for example, passes true but can still be added any
        // number of times.
        setupBlock(findViewById(R.id.blockTakeOff), true, "takeoff");
        setupBlock(findViewById(R.id.blockLand), true, "land");
        setupBlock(findViewById(R.id.blockPause10), false, "wait");
        setupBlock(findViewById(R.id.blockUP), true, "up");
        setupBlock(findViewById(R.id.blockDown), true, "down");
        setupBlock(findViewById(R.id.blockBackward), true, "back");
        setupBlock(findViewById(R.id.blockForward), true, "forward");
        setupBlock(findViewById(R.id.blockRight), true, "right");
        setupBlock(findViewById(R.id.blockLeft), true, "left");
        setupBlock(findViewById(R.id.blockStop), true, "stop");
        setupBlock(findViewById(R.id.blockTurnCCW), true, "ccw");
        setupBlock(findViewById(R.id.blockTurnCW), true, "cw");
        setupTrashBin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blocks.clear();
        workingArea.removeAllViews();
        attachedBlocks.clear();
    }

    private void toggleBlockPanel() {
        if (blockPanel.getVisibility() == View.GONE) {
            blockPanel.setVisibility(View.VISIBLE);
        } else {
            blockPanel.setVisibility(View.GONE);
        }
    }

    private void processBlocksAndSendCommands() {
        // This runs on a background thread because Android rejects network I/O on the main thread.
        // Each acknowledgement wait can block for seconds. A press while a program is flying is
        // ignored, and the thread reads a copy of the blocks that the UI thread can't change.
        if (flying) return;
        flying = true;
        List<View> placedBlocks = new ArrayList<>(blocks);
        new Thread(() -> {
            try {
                // Blocks with a null tag or a tag not listed below add no command. For example,
                // blocks tagged takeoff, up, cw, land give four commands, the third being
                // {"cw":0.5}.
                ArrayList<String> commandList = new ArrayList<>();
                for (View block : placedBlocks) {
                    String tag = (String) block.getTag();
                    if (tag != null) {
                        switch (tag) {
                            case "takeoff":
                                commandList.add("{\"takeoff\":1}");
                                break;
                            case "land":
                                commandList.add("{\"land\":1}");
                                break;
                            case "up":
                                commandList.add("{\"up\":0.1}");
                                break;
                            case "down":
                                commandList.add("{\"down\":0.1}");
                                break;
                            case "back":
                                commandList.add("{\"back\":0.2}");
                                break;
                            case "forward":
                                commandList.add("{\"forward\":0.2}");
                                break;
                            case "left":
                                commandList.add("{\"left\":0.2}");
                                break;
                            case "right":
                                commandList.add("{\"right\":0.2}");
                                break;
                            case "stop":
                                commandList.add("{\"stop\":1}");
                                break;
                            case "ccw":
                                commandList.add("{\"ccw\":0.5}");
                                break;
                            case "cw":
                                commandList.add("{\"cw\":0.5}");
                                break;
                            case "wait":
                                commandList.add("{\"wait\":0.1}");
                                break;
                        }
                    }
                }

                // Stops at the first failure, so later commands are never sent; if the failing
                // command was itself land, land is simply sent again.
                for (String command : commandList) {
                    if (!sendCommandWithAck(command)) {
                        // A command was not acknowledged: land as a fallback
                        sendCommandWithAck("{\"land\":1}");
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, so the button works again once this run ends.
                flying = false;
            }
        }).start();
    }

    private boolean sendCommandWithAck(String command) {
        // At most two sends per command. A timeout or a reply other than "ok" uses up one try,
        // while an exception such as failing to bind the port ends the attempts at once.
        int retries = 2;
        while (retries > 0) {
            // The receive socket is bound before the command goes out, so a quick reply is not lost.
            // Try-with-resources closes it, so the next try can bind the same port again.
            try (DatagramSocket receiveSocket = new DatagramSocket(RECEIVE_PORT)) {
                sendUDP(command, SEND_PORT);

                if (receiveUDP(receiveSocket)) {
                    return true;
                }
                retries--;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return false;
    }

    private void sendUDP(String message, int port) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The host is resolved again on every send, so a change to the system property applies
            // to the next command.
            InetAddress address = InetAddress.getByName(System.getProperty("robotremote.address", UDP_ADDRESS));
            // getBytes uses the platform default charset; the commands are plain ASCII.
            byte[] buffer = message.getBytes();
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean receiveUDP(DatagramSocket socket) {
        try {
            // When no packet arrives within the timeout, receive throws, the catch below logs it,
            // and the method returns false.
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            socket.receive(packet);

            // Trimming lets a reply such as "ok\n" count, and the case-insensitive match also
            // accepts "OK"; replies longer than 1024 bytes are cut to the buffer.
            String response = new String(packet.getData(), 0, packet.getLength()).trim();
            return "ok".equalsIgnoreCase(response);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setupTrashBin() {
        trashBin.setOnDragListener((view, event) -> {
            // Returning true for every action, including the drag start, keeps the bin receiving
            // the enter, exit and drop events.
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    trashBin.setImageResource(R.drawable.trash_bin_highlighted);
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    trashBin.setImageResource(R.drawable.trash_bin);
                    return true;
                case DragEvent.ACTION_DROP:
                    View draggedView = (View) event.getLocalState();
                    // Only blocks on the list are removed, so a drop of anything else just resets
                    // the bin image.
                    if (blocks.contains(draggedView)) {
                        workingArea.removeView(draggedView);
                        blocks.remove(draggedView);
                        attachedBlocks.remove(draggedView);
                        if ("takeoff".equals(draggedView.getTag())) {
                            takeOffAdded = false;
                        }
                        if ("land".equals(draggedView.getTag())) {
                            landAdded = false;
                        }
                    }
                    trashBin.setImageResource(R.drawable.trash_bin);
                    return true;
            }
            return true;
        });
    }

    private void setupBlock(View blockView, boolean unique, String tag) {
        blockView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Returning false here starts no copy and no drag, so a second takeoff or land
                // block can't be made until the first is trashed.
                if (unique && (("takeoff".equals(tag) && takeOffAdded) || ("land".equals(tag) && landAdded))) {
                    return false;
                }
                ImageButton newBlock = new ImageButton(this);
                newBlock.setTag(tag);
                // Copies the palette block's size and falls back to 110 by 26 pixels when the
                // palette block has not been laid out yet.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        blockView.getWidth() > 0 ? blockView.getWidth() : 110,
                        blockView.getHeight() > 0 ? blockView.getHeight() : 26
                );
                newBlock.setLayoutParams(params);
                newBlock.setBackground(view.getBackground());

                // The flags are set before the drag begins, because the copy joins the working
                // area and the program right away, even if the drop lands elsewhere.
                if ("takeoff".equals(tag)) takeOffAdded = true;
                if ("land".equals(tag)) landAdded = true;

                setupDraggableBlock(newBlock);
                workingArea.addView(newBlock);
                blocks.add(newBlock);
                // The new view has not been through a layout pass, so measuring and laying it out
                // here gives it the size that the drag shadow is drawn from.
                newBlock.measure(0, 0);
                newBlock.layout(0, 0, newBlock.getMeasuredWidth(), newBlock.getMeasuredHeight());
                newBlock.startDragAndDrop(null, new View.DragShadowBuilder(newBlock), newBlock, 0);
                return true;
            }
            return false;
        });

        // Each setupBlock call installs this same listener on the working area, so the last one
        // set handles every drop.
        workingArea.setOnDragListener((view, event) -> {
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    View draggedView = (View) event.getLocalState();
                    // The block is detached and re-added below with new margins; the blocks list
                    // is left alone, so the program order does not change.
                    if (draggedView.getParent() != null) {
                        ((ViewGroup) draggedView.getParent()).removeView(draggedView);
                    }
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            draggedView.getWidth(), draggedView.getHeight());

                    // Centres the block on the drop point: a drop at (300, 200) with a 110 by 26
                    // block gives margins 245 and 187.
                    int newLeftMargin = (int) event.getX() - (draggedView.getWidth() / 2);
                    int newTopMargin = (int) event.getY() - (draggedView.getHeight() / 2);
                    boolean snapped = false;
                    // The first block in list order whose bottom-left corner is near wins. For
                    // example, a block at (240, 150) with height 26 has its bottom at 176; the
                    // candidate at (245, 187) differs by 5 and 11, so it snaps to left 240, top
                    // 176.
                    for (View otherBlock : blocks) {
                        if (otherBlock != draggedView && isNear(newLeftMargin, newTopMargin, otherBlock)) {
                            params.leftMargin = (int) otherBlock.getX();
                            params.topMargin = (int) otherBlock.getY() + otherBlock.getHeight();
                            draggedView.setLayoutParams(params);
                            attachedBlocks.computeIfAbsent(otherBlock, k -> new ArrayList<>()).add(draggedView);
                            snapped = true;
                            break;
                        }
                    }

                    if (!snapped) {
                        params.leftMargin = newLeftMargin;
                        params.topMargin = newTopMargin;
                        draggedView.setLayoutParams(params);
                        // A free drop detaches the block from every block it was snapped under.
                        attachedBlocks.values().forEach(list -> list.remove(draggedView));
                    }
                    workingArea.addView(draggedView);
                    return true;
            }
            return true;
        });
    }

    private void setupDraggableBlock(View blockView) {
        blockView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Before a drag, blocks snapped under this one shift 10 pixels right and down, and
                // they stay there rather than following the dragged block.
                moveAttachedBlocks(blockView);
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDragAndDrop(null, shadowBuilder, view, 0);
                return true;
            }
            return false;
        });
    }

    private void moveAttachedBlocks(View blockView) {
        if (attachedBlocks.containsKey(blockView)) {
            List<View> attached = attachedBlocks.get(blockView);
            if (attached != null) {
                for (View v : attached) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                    params.leftMargin += 10;
                    params.topMargin += 10;
                    v.setLayoutParams(params);
                }
            }
        }
    }

    private boolean isNear(int x, int y, View otherBlock) {
        int otherX = (int) otherBlock.getX();
        int otherY = (int) otherBlock.getY();
        // Distance is measured to the other block's bottom-left corner, the spot where a snapped
        // block's top-left corner goes.
        return Math.abs(x - otherX) < SNAP_DISTANCE && Math.abs(y - (otherY + otherBlock.getHeight())) < SNAP_DISTANCE;
    }
}
