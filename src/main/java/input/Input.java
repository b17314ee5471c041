package input;

import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;

import input.win.WindowsInput;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/*
 * Sends keys, buttons and wheel turns to the desktop through java.awt.Robot.
 * Key codes are java.awt.event.KeyEvent codes.
 */
public class Input {

	private final Robot robot;

	/* The keys that the keyboard layout leaves empty, the one unused the longest first */
	private Deque<Integer> spareKeys;

	public static Input instance() {

		return Platform.isWindows() ? new WindowsInput() : new Input();

	}

	protected Input() {

		try {
			robot = new Robot();
		}catch(AWTException e) {
			throw new IllegalStateException("No input can be sent to this desktop", e);
		}

	}

	public void keyPress(int keyCode) {

		robot.keyPress(keyCode);

	}

	public void keyRelease(int keyCode) {

		robot.keyRelease(keyCode);

	}

	public void keyTap(int keyCode) {

		robot.keyPress(keyCode);
		robot.keyRelease(keyCode);

	}

	/**
	 * A Robot types only what the keyboard layout holds, so any character goes through xdotool.
	 * xdotool lends a character outside the layout a spare key and takes it back a moment after
	 * the press, often before a busy window has read it. So such a character gets a spare key
	 * here first, and keeps it until every other spare key has been used since.
	 */
	public synchronized void typeUnicode(char character) {

		X11.Display display = X11.INSTANCE.XOpenDisplay(null);
		if(display != null) {
			try {
				// Latin-1 keysyms are the characters themselves; other characters have Unicode keysyms
				bind(display, character < 0x100 ? character : 0x1000000 | character);
			}finally {
				X11.INSTANCE.XCloseDisplay(display);
			}
		}
		xdotool("type", "--", String.valueOf(character));

	}

	/* Puts the keysym on the spare key unused the longest, unless a key holds it already */
	private void bind(X11.Display display, long keysym) {

		if(spareKeys == null) {
			spareKeys = spareKeys(display);
		}
		Integer keycode = X11.INSTANCE.XKeysymToKeycode(display, new X11.KeySym(keysym)) & 0xFF;
		if(keycode == 0 && !spareKeys.isEmpty()) {
			keycode = spareKeys.getFirst();
			X11Ex.INSTANCE.XChangeKeyboardMapping(display, keycode, 1, new NativeLong[] { new NativeLong(keysym) }, 1);
			X11.INSTANCE.XSync(display, false);
		}
		if(spareKeys.remove(keycode)) {
			spareKeys.addLast(keycode);
		}

	}

	/* The first empty key is left to xdotool, which lends it to keysyms that no key holds */
	private static Deque<Integer> spareKeys(X11.Display display) {

		IntByReference min = new IntByReference(), max = new IntByReference(), perKey = new IntByReference();
		X11Ex.INSTANCE.XDisplayKeycodes(display, min, max);
		int count = max.getValue() - min.getValue() + 1;
		Pointer keysyms = X11Ex.INSTANCE.XGetKeyboardMapping(display, (byte) min.getValue(), count, perKey);
		Deque<Integer> spare = new ArrayDeque<>();
		try {
			for(int key = 0; key < count; key++) {
				boolean empty = true;
				for(int index = 0; index < perKey.getValue(); index++) {
					empty &= keysyms.getNativeLong((long) (key * perKey.getValue() + index) * NativeLong.SIZE).longValue() == 0;
				}
				if(empty) {
					spare.add(min.getValue() + key);
				}
			}
		}finally {
			X11.INSTANCE.XFree(keysyms);
		}
		spare.pollFirst();
		return spare;

	}

	public void mediaKey(MediaKey key) {

		xdotool("key", key.keysym());

	}

	public void delay(int ms) {

		robot.delay(ms);

	}

	/* Moves the pointer by an offset from where it is now */
	public void mouseMoveRelative(int x, int y) {

		Point location = MouseInfo.getPointerInfo().getLocation();
		robot.mouseMove(location.x + x, location.y + y);

	}

	/**
	 * Buttons: 1 left, 2 middle, 3 right.
	 */
	public void mousePress(int button) {

		robot.mousePress(InputEvent.getMaskForButton(button));

	}

	public void mouseRelease(int button) {

		robot.mouseRelease(InputEvent.getMaskForButton(button));

	}

	public void mouseWheel(int amount) {

		robot.mouseWheel(amount);

	}

	/*
	 * The arguments go to xdotool as they are, with no shell between, since
	 * characters come from the network. Waits, so keys arrive in order.
	 */
	private static void xdotool(String... args) {

		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		try {
			new ProcessBuilder(command).inheritIO().start().waitFor();
		}catch(IOException e) {
			e.printStackTrace();
		}catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

}
