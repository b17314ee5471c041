package input;

import com.sun.jna.Platform;

import input.win.WindowsInput;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.IOException;

/*
 * Sends keys, buttons and wheel turns to the desktop through java.awt.Robot.
 * Key codes are java.awt.event.KeyEvent codes.
 */
public class Input {

	private final Robot robot;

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
	 * xdotool lends a character outside the layout a spare key and takes it back after the delay,
	 * which is long enough for windows to read it.
	 */
	public void typeUnicode(char character) {

		xdotool("type", "--delay", "100", "--", String.valueOf(character));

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
