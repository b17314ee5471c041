/*
 * JNA bindings to user32 functions that open the input desktop, attach the calling thread to a
 * desktop, close it and map virtual keys; INSTANCE loads the library once.
 */
package input.win;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface User32Ex extends StdCallLibrary {

	User32Ex INSTANCE = Native.load("user32", User32Ex.class, W32APIOptions.DEFAULT_OPTIONS);

	int GENERIC_ALL = 0x10000000;
	int MAPVK_VK_TO_VSC = 0x0;

	WinNT.HANDLE OpenInputDesktop(int dwFlags, boolean fInherit, int dwDesiredAccess);

	boolean SetThreadDesktop(WinNT.HANDLE hDesktop);

	boolean CloseDesktop(WinNT.HANDLE hDesktop);

	int MapVirtualKey(int uCode, int uMapType);

}
