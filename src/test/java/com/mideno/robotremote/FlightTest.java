package com.mideno.robotremote;

import static com.mideno.robotremote.AndroidHost.fly;
import static com.mideno.robotremote.AndroidHost.place;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Flies block programs on the drone stand-in in stubs/, run on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FlightTest {
    private Process drone;
    private BufferedReader droneOutput;

    @Before
    public void start() throws Exception {
        drone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Drone.java").start();
        droneOutput = new BufferedReader(new InputStreamReader(drone.getInputStream()));
        droneOutput.readLine(); // the drone is listening
    }

    @After
    public void stop() {
        drone.destroy();
    }

    /** Places the blocks, flies them and returns what the drone received and answered. */
    private List<String> flown(int... blockIds) throws Exception {
        HelpActivity activity = AndroidHost.open().get();
        for (int id : blockIds) place(activity, id, 80, 30);
        fly(activity, 1);
        return received();
    }

    /** What the drone has received and answered so far. */
    private List<String> received() throws IOException {
        List<String> lines = new ArrayList<>();
        while (droneOutput.ready()) lines.add(droneOutput.readLine());
        return lines;
    }

    @Test
    public void sendsEachBlockInOrderAfterTheLastOnesOk() throws Exception {
        assertEquals(List.of("{\"takeoff\":1} -> ok", "{\"up\":0.1} -> ok", "{\"cw\":0.5} -> ok", "{\"land\":1} -> ok"),
                flown(R.id.blockTakeOff, R.id.blockUP, R.id.blockTurnCW, R.id.blockLand));
    }

    @Test
    public void anUnacknowledgedCommandIsSentTwiceThenLandAndNothingAfter() throws Exception {
        // With no take-off block the drone is landed and answers error to up; the expected list
        // has no down command at all.
        assertEquals(List.of("{\"up\":0.1} -> error", "{\"up\":0.1} -> error", "{\"land\":1} -> ok"),
                flown(R.id.blockUP, R.id.blockDown));
    }

    @Test
    public void aPressDuringAFlightStartsNoOtherAndAPressAfterItFliesAgain() throws Exception {
        HelpActivity activity = AndroidHost.open().get();
        place(activity, R.id.blockTakeOff, 80, 30);
        place(activity, R.id.blockLand, 80, 30);
        // Two presses before the join must yield a single take-off and land pair; the later single
        // press adds the second pair.
        fly(activity, 2);
        fly(activity, 1);
        assertEquals(List.of("{\"takeoff\":1} -> ok", "{\"land\":1} -> ok", "{\"takeoff\":1} -> ok", "{\"land\":1} -> ok"),
                received());
    }
}
