/*
 * Declares the Xlib calls that Input uses to find keycodes with no keysyms and put a keysym on one
 * of them, loaded from the X11 library through JNA.
 */
package input;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;

/**
 * The Xlib calls for the keyboard mapping, which JNA's X11 leaves out.
 */
interface X11Ex extends Library {

	X11Ex INSTANCE = Native.load("X11", X11Ex.class);

	int XDisplayKeycodes(X11.Display display, IntByReference minKeycode, IntByReference maxKeycode);

	Pointer XGetKeyboardMapping(X11.Display display, byte firstKeycode, int keycodeCount, IntByReference keysymsPerKeycode);

	/**
	 * Replaces the keysyms of numCodes keycodes starting at firstKeycode, taking keysymsPerKeycode
	 * entries from the array for each.
	 */
	int XChangeKeyboardMapping(X11.Display display, int firstKeycode, int keysymsPerKeycode, NativeLong[] keysyms, int numCodes);

}
