package droid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.EventQueue;
import java.awt.Window.Type;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import models.Settings;
import utils.AppStorage;
import utils.EncryptUtil;

/* The agent's answers to discovery, passwords and the window list */
class ServerTest {

    static Path home;
    static Process agent;

    @BeforeAll
    static void startAgent() throws Exception {
        home = Harness.home("server");
        agent = Harness.startAgent(home);
    }

    @AfterAll
    static void stopAgent() throws Exception {
        Harness.stop(agent);
    }

    @Test
    void discoveryAndPasswordFollowTheSavedSettings() throws Exception {
        String device = "returndevice>{\"name\":\"" + InetAddress.getLocalHost().getHostName()
                + "\",\"hasPassword\":%s,\"version\":1,\"platform\":\"LINUX\"}";
        assertEquals(String.format(device, false), Harness.ask("test9871"));
        assertEquals("false", Harness.ask("password:"));
        assertFalse(Files.exists(home.resolve("pcontroller/settings.json")), "the agent writes no settings");

        // saved as the window saves it, while the agent runs
        System.setProperty("user.home", home.toString());
        try {
            AppStorage.saveSettingsData(new Settings(true, EncryptUtil.encrypt("s3cret")));
        } finally {
            System.setProperty("user.home", Harness.ROOT.toString());
        }
        assertEquals(String.format(device, true), Harness.ask("test9871"));
        assertEquals("true", Harness.ask("password:s3cret"));
        assertEquals("false", Harness.ask("password:S3cret"));
        assertEquals("false", Harness.ask("password:"));
    }

    @Test
    void windowListHoldsTheManagedWindowsSortedByTitle() throws Exception {
        List<java.awt.Window> windows = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            for (String title : new String[] { "beta", "Alpha", "gamma ç" }) {
                JFrame frame = new JFrame(title);
                frame.setBounds(100 + 50 * windows.size(), 100, 200, 100);
                frame.setVisible(true);
                windows.add(frame);
            }
            JWindow popup = new JWindow();
            popup.setType(Type.POPUP);
            popup.setBounds(400, 400, 50, 50);
            popup.setVisible(true);
            windows.add(popup);
            JFrame unmapped = new JFrame("never mapped");
            unmapped.addNotify();
            windows.add(unmapped);
        });
        try {
            String expected = "[{\"pid\":%s,\"description\":\"Alpha\",\"iconBase64\":\"\"},"
                    + "{\"pid\":%s,\"description\":\"beta\",\"iconBase64\":\"\"},"
                    + "{\"pid\":%s,\"description\":\"gamma ç\",\"iconBase64\":\"\"}]";
            expected = String.format(expected, Harness.window("Alpha"), Harness.window("beta"), Harness.window("gamma ç"));
            assertEquals(expected, Harness.ask("altTab"));
        } finally {
            EventQueue.invokeAndWait(() -> windows.forEach(java.awt.Window::dispose));
        }
    }

}
