package droid;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import utils.ROBOT;

/**
 * Hands web pages from the agent, which has no UI, to the tray process, which opens them.
 * Loopback only: nothing from the network reaches it.
 */
public final class TrayBridge {

    public static final int PORT = 9116;

    private TrayBridge() {
    }

    /**
     * @return the tray's socket, or null when another tray holds the port
     */
    public static DatagramSocket bind() {
        try {
            return new DatagramSocket(PORT, InetAddress.getLoopbackAddress());
        } catch (SocketException e) {
            return null;
        }
    }

    /**
     * Opens each URL that arrives, on a daemon thread, until the socket closes.
     */
    public static void listen(DatagramSocket socket) {
        Thread listener = new Thread(() -> {
            byte[] buffer = new byte[4096];
            DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
            while (!socket.isClosed()) {
                try {
                    socket.receive(incoming);
                    ROBOT.browse(new String(incoming.getData(), 0, incoming.getLength(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "tray-bridge");
        listener.setDaemon(true);
        listener.start();
    }

    /* Sent from the agent; without a tray running nothing opens */
    public static void sendOpenUrl(String url) {
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
