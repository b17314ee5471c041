package droid;

import com.google.gson.Gson;
import com.sun.jna.Platform;

import java.awt.AWTException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;

import models.Browser;
import models.CharacterKeyboard;
import models.Device;
import models.GenericAction;
import models.MediaPlayer;
import models.Mouse;
import models.Window;
import models.WindowInfo;

import utils.AppMode;
import utils.AppStorage;
import utils.I18n;
import utils.WindowsUtil;

public class PrincipalThread implements Runnable {

    public static final int PORT = 9115;

    private static final int MAX_DATAGRAM = 60000;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private Future<?> publisher;
    private Gson gson = new Gson();
    private DatagramSocket socket = null;
    private Map<InetAddress, String> passwords = new HashMap<>();
    Mouse mouse;
    CharacterKeyboard keyboard;
    MediaPlayer mediaPlayer;
    Browser browser;

    @Override
    public void run() {

        try {
            if (socket == null) {
                socket = new DatagramSocket(PORT);
            }

            byte[] buffer = new byte[1024];
            DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
            while (!Thread.interrupted()) {
                socket.receive(incoming);
                byte[] data = incoming.getData();
                String input = new String(data, 0, incoming.getLength(), StandardCharsets.UTF_8);

                try {
                    if (input != null) {
                        if (input.contains(">")) {
                            String[] values = input.split(">");
                            if (!verified(incoming)) {
                                continue;
                            }
                            if (values[0].equals("ms")) {
                                Mouse mouse = gson.fromJson(values[1], Mouse.class);
                                mouse.executeAction();
                            } else if (values[0].equals("kb")) {
                                CharacterKeyboard keyboard = gson.fromJson(values[1], CharacterKeyboard.class);
                                keyboard.executeAction();
                            } else if (values[0].equals("mp")) {
                                MediaPlayer mediaPlayer = gson.fromJson(values[1], MediaPlayer.class);
                                mediaPlayer.executeAction();
                            } else if (values[0].equals("bw")) {
                                Browser browser = gson.fromJson(values[1], Browser.class);
                                browser.executeAction();
                            } else if (values[0].equals("wn")) {
                                Window window = gson.fromJson(values[1], Window.class);
                                window.executeAction();
                            } else if (values[0].equals("gn")) {
                                GenericAction action = gson.fromJson(values[1], GenericAction.class);
                                action.executeAction();
                            }
                        } else if (input.equals("altTab") && verified(incoming)) {
                            try {
                                byte[] bytesReturn = windowsPayload();
                                DatagramPacket dp = new DatagramPacket(bytesReturn, bytesReturn.length,
                                        incoming.getAddress(), incoming.getPort());
                                socket.send(dp);
                            } catch (IOException | RuntimeException e) {
                                e.printStackTrace();
                            }
                        } else if (input.equals("test9871")) {
                            Device device = new Device();
                            device.setName(WindowsUtil.getHostName());
                            device.setHasPassword(AppStorage.settings().isRequestPassword());
                            device.setVersion(1);
                            if (Platform.isWindows()) {
                                device.setPlatform("WINDOWS");
                            } else if (Platform.isLinux()) {
                                device.setPlatform("LINUX");
                            } else if (Platform.isMac()) {
                                device.setPlatform("MACOS");
                            }
                            String retorno = "returndevice>" + gson.toJson(device);
                            byte[] bytesReturn = retorno.getBytes(StandardCharsets.UTF_8);
                            DatagramPacket dp = new DatagramPacket(bytesReturn, bytesReturn.length, incoming.getAddress(),
                                    incoming.getPort());
                            socket.send(dp);
                        } else if (input.startsWith("password:")) {
                            String password = input.substring("password:".length());
                            String retorno = "false";
                            if (password != null && password.equals(AppStorage.settings().getDecryptPassword())) {
                                retorno = "true";
                                passwords.put(incoming.getAddress(), password);
                            }
                            byte[] bytesReturn = retorno.getBytes(StandardCharsets.UTF_8);
                            DatagramPacket dp = new DatagramPacket(bytesReturn, bytesReturn.length, incoming.getAddress(),
                                    incoming.getPort());
                            socket.send(dp);
                        }
                    }
                } catch (IOException | RuntimeException | AWTException e) {
                    // A bad datagram or a failed action or answer is reported, and the next one is read
                    e.printStackTrace();
                }
                Thread.sleep(1);

            }
        } catch (IOException e) {
            // stop closed the socket while receive waited on it
            if (socket != null && socket.isClosed()) {
                return;
            }
            if (AppMode.current().hasUi()) {
                JOptionPane.showMessageDialog(null, I18n.t("error.portInUse", String.valueOf(PORT)),
                        I18n.t("error.title"), JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
            System.err.println("Could not open UDP port " + PORT + " (already in use?); exiting.");
            e.printStackTrace();
            System.exit(1);
        } catch (InterruptedException e) {
        }

    }

    /**
     * True when no password is asked for, or when this host has sent the password that is saved now.
     */
    private boolean verified(DatagramPacket packet) {
        String password = passwords.get(packet.getAddress());
        return !AppStorage.settings().isRequestPassword()
                || (password != null && password.equals(AppStorage.settings().getDecryptPassword()));
    }

    private byte[] windowsPayload() {
        List<WindowInfo> windows = WindowsUtil.findAll();
        windows.sort(Comparator.comparing(WindowInfo::getDescription, String.CASE_INSENSITIVE_ORDER));
        byte[] bytes = gson.toJson(windows).getBytes(StandardCharsets.UTF_8);

        // Clear window icons from the end of the list until the payload fits one UDP datagram
        for (int index = windows.size() - 1; bytes.length > MAX_DATAGRAM && index >= 0; index--) {
            WindowInfo info = windows.get(index);
            if (info.getIconBase64() != null && !info.getIconBase64().isEmpty()) {
                info.setIconBase64("");
                bytes = gson.toJson(windows).getBytes(StandardCharsets.UTF_8);
            }
        }
        return bytes;
    }

    public void start() {
        publisher = executor.submit(this);
    }

    public void pause() {
        publisher.cancel(true);
    }

    public void resume() {
        start();
    }

    public void stop() {
        executor.shutdownNow();
        socket.close();
    }

    public DatagramSocket getSock() {
        return socket;
    }

    public void setSock(DatagramSocket sock) {
        this.socket = sock;
    }

}
