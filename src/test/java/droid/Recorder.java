package droid;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JTextField;

/* A window of the test's own, with two text fields, that records the input reaching it */
class Recorder extends JFrame {

    private static final long serialVersionUID = 1L;

    final List<AWTEvent> events = new CopyOnWriteArrayList<>();
    final JTextField first = new JTextField();
    final JTextField second = new JTextField();

    Recorder(String title) {
        super(title);
        setLayout(new GridLayout(2, 1));
        add(first);
        add(second);
        setBounds(200, 150, 400, 300);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        Toolkit.getDefaultToolkit().addAWTEventListener(events::add, AWTEvent.KEY_EVENT_MASK
                | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK
                | AWTEvent.WINDOW_EVENT_MASK);
    }

    static Recorder open(String title) throws Exception {
        Recorder[] recorder = new Recorder[1];
        EventQueue.invokeAndWait(() -> {
            recorder[0] = new Recorder(title);
            recorder[0].setVisible(true);
        });
        recorder[0].activate();
        return recorder[0];
    }

    /* Brings this window to the front, focused, with the pointer over its middle */
    void activate() throws Exception {
        String id = Harness.window(getTitle());
        Harness.activate(id, getTitle(), () -> isFocused() && getFocusOwner() != null,
                () -> Harness.run("xdotool", "windowactivate", id, "mousemove", "--window", id, "200", "150"));
        events.clear();
    }

    void awaitEvent(Predicate<AWTEvent> matcher) {
        Harness.await(() -> events.stream().anyMatch(matcher));
    }

    void awaitKey(int id, int keyCode, int modifiers) {
        awaitEvent(e -> e.getID() == id && ((KeyEvent) e).getKeyCode() == keyCode
                && (((KeyEvent) e).getModifiersEx() & modifiers) == modifiers);
    }

    void awaitButton(int id, int button) {
        awaitEvent(e -> e.getID() == id && ((MouseEvent) e).getButton() == button);
    }

}
