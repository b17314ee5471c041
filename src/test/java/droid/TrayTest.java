package droid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.SystemTray;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* The program started as a user starts it, with a system tray on the display */
class TrayTest {

    /* The display has a system tray once the _NET_SYSTEM_TRAY_S0 selection has an owner */
    @BeforeAll
    static void trayIsThere() {
        Harness.await(SystemTray::isSupported);
    }

    @Test
    void standaloneStartsToTheTrayAndOpensPages() throws Exception {
        Path opened = Harness.browser();
        Process app = Harness.start(Harness.home("standalone"));
        try {
            String icon = Harness.window("JavaEmbeddedFrame");
            // the welcome message is the program's first plain AWT window
            Harness.await(() -> visible("win[0-9]+"));
            assertFalse(visible("PController"));

            for (String url : new String[] { "javascript:alert(1)", "file:///etc/passwd", "example.org/page" }) {
                Harness.send("bw>{\"action\":1,\"url\":\"" + url + "\"}");
            }
            Harness.await(() -> Harness.lines(opened).equals(List.of("https://example.org/page")));

            Harness.run("xdotool", "mousemove", "--window", icon, "9", "9", "click", "1");
            Harness.await(() -> visible("PController"));
            Harness.run("xdotool", "windowminimize", Harness.window("PController"));
            Harness.await(() -> !visible("PController"));

            menu(icon, "Down", "Return");
            Harness.await(() -> visible("PController"));
            menu(icon, "Down", "Down", "Return");
            assertTrue(app.waitFor(10, TimeUnit.SECONDS));
        } finally {
            Harness.stop(app);
        }
    }

    @Test
    void secondStandaloneStartShowsThePortInUseAndExits() throws Exception {
        Process agent = Harness.startAgent(Harness.home("holder"));
        Process app = Harness.start(Harness.home("second"));
        try {
            Harness.await(() -> visible("Error"));
            String error = Harness.window("Error");
            Harness.activate(error, "Error", () -> true, () -> Harness.run("xdotool", "windowactivate", error));
            Harness.run("xdotool", "key", "Return");
            assertTrue(app.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, app.exitValue());
        } finally {
            Harness.stop(app);
            Harness.stop(agent);
        }
    }

    @Test
    void trayOpensTheAgentsPagesAndEndsWithItsWindow() throws Exception {
        Path opened = Harness.browser();
        Path home = Harness.home("tray");
        Process tray = Harness.start(home, "--tray");
        Process agent = null;
        try {
            String icon = Harness.window("JavaEmbeddedFrame");
            // the icon learns that it is in the tray under the AWT lock, which opening a page holds
            Harness.await(() -> visible("win[0-9]+"));
            agent = Harness.startAgent(home);
            Harness.send("bw>{\"action\":1,\"url\":\"http://example.net/from-agent\"}");
            Harness.await(() -> Harness.lines(opened).equals(List.of("http://example.net/from-agent")));

            Process second = Harness.start(home, "--tray");
            assertTrue(second.waitFor(10, TimeUnit.SECONDS), "one tray at a time");

            Harness.run("xdotool", "mousemove", "--window", icon, "9", "9", "click", "1");
            Harness.await(() -> visible("PController \\(Service not installed\\)"));
            Harness.run("wmctrl", "-c", "PController (Service not installed)");
            assertTrue(tray.waitFor(10, TimeUnit.SECONDS));
        } finally {
            Harness.stop(tray);
            Harness.stop(agent);
        }
    }

    /* Picks an item of the tray icon's menu with the keyboard */
    private static void menu(String icon, String... keys) throws Exception {
        Harness.run("xdotool", "mousemove", "--window", icon, "9", "9", "click", "3");
        // the menu takes the keyboard as it is shown
        Harness.await(() -> visible("sun-awt-X11-XPopupMenuPeer"));
        List<String> command = new ArrayList<>(List.of("xdotool", "key"));
        command.addAll(List.of(keys));
        Harness.run(command.toArray(new String[0]));
    }

    private static boolean visible(String title) {
        try {
            return !Harness.run("xdotool", "search", "--onlyvisible", "--name", "^" + title + "$").isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

}
