// A stand-in for the drone, a device that is not rebuilt here: it answers the app's commands as the
// drone does. It listens on UDP port 9000, reads each datagram as one JSON command such as {"up":0.1},
// prints the command and its answer, and answers the sender on port 9002: "ok" to takeoff, land and
// wait, and to the moves while airborne; "error" to a move while landed and to what it cannot read.
// Run it with: java stubs/Drone.java
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drone {
    public static void main(String[] args) throws Exception {
        Pattern command = Pattern.compile("\\{\"(\\w+)\":[0-9.]+\\}");
        boolean airborne = false;
        try (DatagramSocket socket = new DatagramSocket(9000)) {
            System.out.println("drone listening on UDP port 9000");
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength()).trim();
                Matcher matcher = command.matcher(text);
                String answer = "error";
                if (matcher.matches()) {
                    switch (matcher.group(1)) {
                        case "takeoff":
                            airborne = true;
                            answer = "ok";
                            break;
                        case "land":
                            airborne = false;
                            answer = "ok";
                            break;
                        case "wait":
                            answer = "ok";
                            break;
                        case "up": case "down": case "forward": case "back": case "left": case "right":
                        case "cw": case "ccw": case "stop":
                            answer = airborne ? "ok" : "error";
                            break;
                    }
                }
                // The drone carries the command out before it answers.
                Thread.sleep(200);
                System.out.println(text + " -> " + answer);
                byte[] reply = answer.getBytes();
                socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 9002));
            }
        }
    }
}
