/*
 * Runs an agent process under a scratch home and drives it with the phone's text datagrams, each a
 * prefix such as kb>, ms> or wn> followed by a JSON model, then checks the effect on the desktop.
 * One Recorder frame, opened for the whole class, collects the key, mouse and window events that
 * the agent's input produces, and it is brought to the front before each test so input lands on
 * it. Each check polls for its effect through Harness.await instead of pausing a fixed time. The
 * tests run xdotool and xev, so they expect an X desktop with both installed.
 */
package droid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window.Type;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import models.Settings;
import utils.AppStorage;
import utils.EncryptUtil;

/* The datagrams of the phone, sent to a running agent */
class AgentTest {

    /**
     * Shared by all tests: the agent's home, its process and the recorder window, set up once in
     * start and torn down in stop.
     */
    static Path home;
    static Process agent;
    static Recorder recorder;

    @BeforeAll
    static void start() throws Exception {
        // The first test relies on this home holding no pcontroller/settings.json until it saves
        // one.
        home = Harness.home("agent");
        agent = Harness.startAgent(home);
        recorder = Recorder.open("input recorder");
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop(agent);
        // Swing components are disposed on the event thread, and invokeAndWait lets the class
        // finish only after that.
        EventQueue.invokeAndWait(recorder::dispose);
    }

    @BeforeEach
    void focus() throws Exception {
        // A test before may have minimized the recorder or focused another window, so each test
        // takes the focus back first.
        recorder.activate();
    }

    @Test
    void discoveryAndPasswordFollowTheSavedSettings() throws Exception {
        // The discovery answer; the %s is filled with the hasPassword value that the saved
        // settings should give.
        String device = "returndevice>{\"name\":\"" + InetAddress.getLocalHost().getHostName()
                + "\",\"hasPassword\":%s,\"version\":1,\"platform\":\"LINUX\"}";
        // datagrams whose model is missing or cut off are passed over
        Harness.send("kb>");
        Harness.send("ms>{\"action\":");
        // The agent still answers after the malformed datagrams, and with no settings saved it
        // reports no password.
        assertEquals(String.format(device, false), Harness.ask("test9871"));
        // With no settings, an empty password still answers false.
        assertEquals("false", Harness.ask("password:"));
        assertFalse(Files.exists(home.resolve("pcontroller/settings.json")), "the agent writes no settings");

        // saved as the window saves it, while the agent runs
        System.setProperty("user.home", home.toString());
        // user.home points at the agent's home only for this save, and the finally puts back
        // Harness.ROOT even if saving throws.
        try {
            AppStorage.saveSettingsData(new Settings(true, EncryptUtil.encrypt("s3cret")));
        } finally {
            System.setProperty("user.home", Harness.ROOT.toString());
        }
        // Without a restart, discovery now reports hasPassword true.
        assertEquals(String.format(device, true), Harness.ask("test9871"));
        // a host's actions and window list wait until it has sent the password
        EventQueue.invokeAndWait(() -> recorder.second.setText(""));
        // The second field is emptied and focused so any character the agent types shows up in it.
        focus(recorder.second);
        Harness.send("kb>{\"character\":120}");
        // Before the password, the x is dropped and altTab answers with an empty string.
        assertEquals("", Harness.ask("altTab"));
        assertEquals("true", Harness.ask("password:s3cret"));
        Harness.send("kb>{\"character\":121}");
        // After the right password, y arrives; the field holding only y also proves the earlier x
        // never did.
        Harness.await(() -> recorder.second.getText().equals("y"));
        // The check is case sensitive, and a wrong or empty password answers false.
        assertEquals("false", Harness.ask("password:S3cret"));
        assertEquals("false", Harness.ask("password:"));
    }

    @Test
    void windowListHoldsTheManagedWindowsSortedByTitle() throws Exception {
        List<java.awt.Window> windows = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            // Three framed windows, one with a non-ASCII title to check that titles come through
            // as UTF-8.
            for (String title : new String[] { "beta", "Alpha", "gamma ç" }) {
                JFrame frame = new JFrame(title);
                frame.setBounds(100 + 50 * windows.size(), 100, 200, 100);
                frame.setVisible(true);
                windows.add(frame);
            }
            JWindow popup = new JWindow();
            // A popup window, which the expected list leaves out.
            popup.setType(Type.POPUP);
            popup.setBounds(400, 400, 50, 50);
            popup.setVisible(true);
            windows.add(popup);
            JFrame unmapped = new JFrame("never mapped");
            // addNotify creates the native window without showing it, so it is never mapped and is
            // also absent from the expected list.
            unmapped.addNotify();
            windows.add(unmapped);
        });
        try {
            // The expected order is by title, with the recorder last after gamma ç, and each
            // iconBase64 is empty; pid holds the X window id that Harness.window gives.
            String list = "[{\"pid\":%s,\"description\":\"Alpha\",\"iconBase64\":\"\"},"
                    + "{\"pid\":%s,\"description\":\"beta\",\"iconBase64\":\"\"},"
                    + "{\"pid\":%s,\"description\":\"gamma ç\",\"iconBase64\":\"\"},"
                    + "{\"pid\":%s,\"description\":\"input recorder\",\"iconBase64\":\"\"}]";
            String expected = String.format(list, Harness.window("Alpha"), Harness.window("beta"),
                    Harness.window("gamma ç"), Harness.window(recorder.getTitle()));
            // Polls until the list matches exactly, since the new windows may not all be listed
            // yet right after setVisible.
            Harness.await(() -> Harness.ask("altTab").equals(expected));
        } finally {
            // Disposed in finally so these windows don't stay on the desktop for the other tests.
            EventQueue.invokeAndWait(() -> windows.forEach(java.awt.Window::dispose));
        }
    }

    @Test
    void mouseMovesClicksScrollsAndDrags() throws Exception {
        Point start = MouseInfo.getPointerInfo().getLocation();
        // Action 1 moves relative to the pointer: here 15 right and 7 up from start.
        Harness.send("ms>{\"action\":1,\"x\":15,\"y\":-7}");
        Harness.await(() -> MouseInfo.getPointerInfo().getLocation().equals(new Point(start.x + 15, start.y - 7)));

        // Action 2 is a left click.
        Harness.send("ms>{\"action\":2}");
        recorder.awaitButton(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);

        // Action 3 turns the wheel by y; a positive y gives a positive rotation with Shift up.
        Harness.send("ms>{\"action\":3,\"y\":2}");
        Harness.await(() -> wheel(false) > 0);
        // Action 4 scrolls sideways by x, which arrives as a wheel turn with Shift down, negative
        // for x -1.
        Harness.send("ms>{\"action\":4,\"x\":-1}");
        Harness.await(() -> wheel(true) < 0);

        // Actions 6 and 7 press and release the left button, with a move of 30 by 5 between them,
        // which makes a drag.
        for (String action : new String[] { "6", "1,\"x\":30,\"y\":5", "7" }) {
            Harness.send("ms>{\"action\":" + action + "}");
        }
        recorder.awaitEvent(e -> e.getID() == MouseEvent.MOUSE_DRAGGED);
        recorder.awaitButton(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);

        // Actions 5 and 8 press and release the right button, 9 and 10 the middle one.
        Harness.send("ms>{\"action\":5}");
        recorder.awaitButton(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3);
        Harness.send("ms>{\"action\":8}");
        recorder.awaitButton(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3);
        Harness.send("ms>{\"action\":9}");
        recorder.awaitButton(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON2);
        Harness.send("ms>{\"action\":10}");
        recorder.awaitButton(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON2);
    }

    @Test
    void keysAreTappedHeldAndCharactersTyped() throws Exception {
        // A keyCode alone taps the key, so the wait is for its release.
        Harness.send("kb>{\"keyCode\":" + KeyEvent.VK_F2 + "}");
        recorder.awaitKey(KeyEvent.KEY_RELEASED, KeyEvent.VK_F2, 0);

        // Older events are cleared so a release from earlier can't fail the check below.
        recorder.events.clear();
        // release false only presses; the 300 ms pause checks that no release follows until
        // release true.
        Harness.send("kb>{\"keyCode\":" + KeyEvent.VK_SHIFT + ",\"release\":false}");
        recorder.awaitKey(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, 0);
        Thread.sleep(300);
        assertFalse(recorder.events.stream().anyMatch(e -> e.getID() == KeyEvent.KEY_RELEASED), "held");
        Harness.send("kb>{\"keyCode\":" + KeyEvent.VK_SHIFT + ",\"release\":true}");
        recorder.awaitKey(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, 0);

        focus(recorder.first);
        // a is plain ASCII, ç is inside Latin-1 and € outside it, so both kinds of keysym that
        // typeUnicode builds are used.
        for (char character : "aç€".toCharArray()) {
            Harness.send("kb>{\"character\":" + (int) character + "}");
        }
        Harness.await(() -> recorder.first.getText().equals("aç€"));

        // The Windows key is sent as a keyCode like any other key.
        Harness.send("kb>{\"keyCode\":" + KeyEvent.VK_WINDOWS + "}");
        recorder.awaitKey(KeyEvent.KEY_PRESSED, KeyEvent.VK_WINDOWS, 0);
    }

    @Test
    void mediaKeysReachTheXServer() throws Exception {
        Path log = Harness.home("xev").resolve("xev.log");
        // xev logs keyboard events of its window, named media keys, into the log file.
        Process xev = new ProcessBuilder("xev", "-name", "media keys", "-event", "keyboard")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            String id = Harness.window("media keys");
            // The window is activated with the pointer over it so the keys go to xev's window.
            Harness.activate(id, "media keys", () -> true,
                    () -> Harness.run("xdotool", "windowactivate", id, "mousemove", "--window", id, "50", "50"));
            // The keysyms expected for mp> actions 1 to 9 in order; actions 2 to 4 send Left,
            // Right and f, the others media keys.
            String[] keysyms = { "XF86AudioPlay", "Left", "Right", "f", "XF86AudioRaiseVolume",
                    "XF86AudioLowerVolume", "XF86AudioMute", "XF86AudioPrev", "XF86AudioNext" };
            for (int action = 1; action <= keysyms.length; action++) {
                Harness.send("mp>{\"action\":" + action + "}");
                // xev writes a keysym's name just before a closing parenthesis, so ", Name)"
                // matches that event.
                String keysym = ", " + keysyms[action - 1] + ")";
                // The log is read again on each poll until the keysym appears.
                Harness.await(() -> new String(read(log)).contains(keysym));
            }
        } finally {
            Harness.stop(xev);
        }
    }

    @Test
    void copyPasteEnterAndEscape() throws Exception {
        EventQueue.invokeAndWait(() -> {
            recorder.first.setText("moved text");
            recorder.first.selectAll();
            recorder.second.setText("");
        });
        focus(recorder.first);
        // Action 1 copies, seen as C released with Ctrl held.
        Harness.send("gn>{\"action\":1}");
        recorder.awaitKey(KeyEvent.KEY_RELEASED, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        focus(recorder.second);
        // Action 2 pastes, so the second field ends up with the text copied from the first.
        Harness.send("gn>{\"action\":2}");
        Harness.await(() -> recorder.second.getText().equals("moved text"));

        // Actions 3 and 4 send Enter and Escape.
        Harness.send("gn>{\"action\":3}");
        recorder.awaitKey(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, 0);
        Harness.send("gn>{\"action\":4}");
        recorder.awaitKey(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, 0);
    }

    @Test
    void browserShortcutsReachTheFocusedWindow() throws Exception {
        // Browser actions 2 to 6 with the key and modifier mask each should press; action 1 opens
        // a page instead of sending a key.
        int[][] keys = { { KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK }, { KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK },
                { KeyEvent.VK_F5, 0 }, { KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK }, { KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK } };
        for (int action = 2; action <= 6; action++) {
            Harness.send("bw>{\"action\":" + action + "}");
            recorder.awaitKey(KeyEvent.KEY_PRESSED, keys[action - 2][0], keys[action - 2][1]);
        }
    }

    @Test
    void focusedWindowIsMaximizedRestoredMinimizedAndClosed() throws Exception {
        Dimension size = recorder.getSize();
        // Action 2 maximizes, so both sides must grow past the size taken before.
        Harness.send("wn>{\"action\":2}");
        Harness.await(() -> recorder.getWidth() > size.width && recorder.getHeight() > size.height);
        // Action 3 restores the exact size taken before, and action 1 then minimizes.
        Harness.send("wn>{\"action\":3}");
        Harness.await(() -> recorder.getSize().equals(size));
        Harness.send("wn>{\"action\":1}");
        Harness.await(() -> (recorder.getExtendedState() & Frame.ICONIFIED) != 0);

        // The minimized recorder is brought back first, so action 4 closes it and not another
        // window.
        recorder.activate();
        Harness.send("wn>{\"action\":4}");
        // Closing is seen as a WINDOW_CLOSING event from the recorder.
        recorder.awaitEvent(e -> e.getID() == WindowEvent.WINDOW_CLOSING && e.getSource() == recorder);
    }

    @Test
    void windowFromTheListIsBroughtToTheFront() throws Exception {
        JFrame[] other = new JFrame[1];
        EventQueue.invokeAndWait(() -> {
            other[0] = new JFrame("other window");
            other[0].setBounds(700, 150, 200, 200);
            other[0].setVisible(true);
        });
        try {
            // a new window takes the focus once it is shown, so it is given it first
            String id = Harness.window("other window");
            // A window counts as activated only once it is focused and one of its components owns
            // the focus.
            BooleanSupplier focused = () -> other[0].isFocused() && other[0].getFocusOwner() != null;
            Harness.activate(id, "other window", focused, () -> Harness.run("xdotool", "windowactivate", id));
            recorder.activate();
            String[] list = new String[1];
            Harness.await(() -> (list[0] = Harness.ask("altTab")).contains("\"description\":\"other window\""));
            // Takes the pid of other window out of the list's JSON.
            String pid = list[0].replaceAll(".*\\{\"pid\":(\\d+),\"description\":\"other window\".*", "$1");
            // Here the wn> action takes the place of xdotool, so the agent's own activation by pid
            // must give other window the focus.
            Harness.activate(id, "other window", focused, () -> {
                Harness.send("wn>{\"action\":5,\"pid\":" + pid + "}");
                return null;
            });

            recorder.activate();
            // Action 5 without a pid leaves the active window as it is: after half a second the
            // recorder is still the active one.
            Harness.send("wn>{\"action\":5}");
            Thread.sleep(500);
            assertEquals(Harness.window(recorder.getTitle()), Harness.active());
        } finally {
            EventQueue.invokeAndWait(other[0]::dispose);
        }
    }

    /* The wheel's turns, with or without Shift held; Swing passes each one on to the frame too */
    private static int wheel(boolean shift) {
        // Sums the rotations of all matching wheel events, so events that Swing passes on twice
        // change only the size of the sum and never its sign.
        return recorder.events.stream().filter(e -> e instanceof MouseWheelEvent && ((MouseWheelEvent) e).isShiftDown() == shift)
                .mapToInt(e -> ((MouseWheelEvent) e).getWheelRotation()).sum();
    }

    private static void focus(JTextField field) throws Exception {
        // Focus is requested on the event thread, then the wait makes sure the field owns it
        // before anything is typed.
        EventQueue.invokeAndWait(field::requestFocusInWindow);
        Harness.await(field::isFocusOwner);
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (java.io.IOException e) {
            // A log that can't be read yet counts as empty, so the caller's poll just tries again.
            return new byte[0];
        }
    }

}
