package droid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.EventQueue;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/* Mouse, keyboard, media, browser keys and generic actions sent by datagram to an agent */
class InputTest {

    static Process agent;
    static Recorder recorder;

    @BeforeAll
    static void start() throws Exception {
        agent = Harness.startAgent(Harness.home("input"));
        recorder = Recorder.open("input recorder");
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop(agent);
        EventQueue.invokeAndWait(recorder::dispose);
    }

    @BeforeEach
    void focus() throws Exception {
        recorder.activate();
    }

    @Test
    void mouseMovesClicksScrollsAndDrags() throws Exception {
        Point start = MouseInfo.getPointerInfo().getLocation();
        Harness.send("ms>{\"action\":1,\"x\":15,\"y\":-7}");
        Harness.await(() -> MouseInfo.getPointerInfo().getLocation().equals(new Point(start.x + 15, start.y - 7)));

        Harness.send("ms>{\"action\":2}");
        recorder.awaitButton(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);

        Harness.send("ms>{\"action\":3,\"y\":2}");
        Harness.await(() -> wheel(false) > 0);
        Harness.send("ms>{\"action\":4,\"x\":-1}");
        Harness.await(() -> wheel(true) < 0);

        for (String action : new String[] { "6", "1,\"x\":30,\"y\":5", "7" }) {
            Harness.send("ms>{\"action\":" + action + "}");
        }
        recorder.awaitEvent(e -> e.getID() == MouseEvent.MOUSE_DRAGGED);
        recorder.awaitButton(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);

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
        Harness.send("kb>{\"keyCode\":" + KeyEvent.VK_F2 + "}");
        recorder.awaitKey(KeyEvent.KEY_RELEASED, KeyEvent.VK_F2, 0);

        recorder.events.clear();
        Harness.send("kb>{\"keyCode\":" + KeyEvent.VK_SHIFT + ",\"release\":false}");
        recorder.awaitKey(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, 0);
        Thread.sleep(300);
        assertFalse(recorder.events.stream().anyMatch(e -> e.getID() == KeyEvent.KEY_RELEASED), "held");
        Harness.send("kb>{\"keyCode\":" + KeyEvent.VK_SHIFT + ",\"release\":true}");
        recorder.awaitKey(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, 0);

        focus(recorder.first);
        for (char character : "aç€".toCharArray()) {
            Harness.send("kb>{\"character\":" + (int) character + "}");
        }
        Harness.await(() -> recorder.first.getText().equals("aç€"));

        Harness.send("kb>{\"keyCode\":" + KeyEvent.VK_WINDOWS + "}");
        recorder.awaitKey(KeyEvent.KEY_PRESSED, KeyEvent.VK_WINDOWS, 0);
    }

    @Test
    void mediaKeysReachTheXServer() throws Exception {
        Path log = Harness.home("xev").resolve("xev.log");
        Process xev = new ProcessBuilder("xev", "-name", "media keys", "-event", "keyboard")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            String id = Harness.window("media keys");
            Harness.run("xdotool", "windowactivate", "--sync", id, "mousemove", "--window", id, "50", "50");
            String[] keysyms = { "XF86AudioPlay", "Left", "Right", "f", "XF86AudioRaiseVolume",
                    "XF86AudioLowerVolume", "XF86AudioMute", "XF86AudioPrev", "XF86AudioNext" };
            for (int action = 1; action <= keysyms.length; action++) {
                Harness.send("mp>{\"action\":" + action + "}");
                String keysym = ", " + keysyms[action - 1] + ")";
                Harness.await(() -> new String(read(log)).contains(keysym));
            }
        } finally {
            xev.destroy();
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
        Harness.send("gn>{\"action\":1}");
        recorder.awaitKey(KeyEvent.KEY_RELEASED, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        focus(recorder.second);
        Harness.send("gn>{\"action\":2}");
        Harness.await(() -> recorder.second.getText().equals("moved text"));

        Harness.send("gn>{\"action\":3}");
        recorder.awaitKey(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, 0);
        Harness.send("gn>{\"action\":4}");
        recorder.awaitKey(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, 0);
    }

    @Test
    void browserShortcutsReachTheFocusedWindow() throws Exception {
        int[][] keys = { { KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK }, { KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK },
                { KeyEvent.VK_F5, 0 }, { KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK }, { KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK } };
        for (int action = 2; action <= 6; action++) {
            Harness.send("bw>{\"action\":" + action + "}");
            recorder.awaitKey(KeyEvent.KEY_PRESSED, keys[action - 2][0], keys[action - 2][1]);
        }
    }

    /* The wheel's turns, with or without Shift held; Swing passes each one on to the frame too */
    private static int wheel(boolean shift) {
        return recorder.events.stream().filter(e -> e instanceof MouseWheelEvent && ((MouseWheelEvent) e).isShiftDown() == shift)
                .mapToInt(e -> ((MouseWheelEvent) e).getWheelRotation()).sum();
    }

    private static void focus(JTextField field) throws Exception {
        EventQueue.invokeAndWait(field::requestFocusInWindow);
        Harness.await(field::isFocusOwner);
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

}
