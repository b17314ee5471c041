package input.win;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;

import input.Input;
import input.MediaKey;

/*
 * On Windows characters and media keys go through SendInput, on the
 * desktop that gets the user's input, so that an agent started by the
 * service reaches it too.
 */
public class WindowsInput extends Input {

	private WinNT.HANDLE desktop;

	@Override
	public void typeUnicode(char character) {

		send(0, character, WinUser.KEYBDINPUT.KEYEVENTF_UNICODE);
		send(0, character, WinUser.KEYBDINPUT.KEYEVENTF_UNICODE | WinUser.KEYBDINPUT.KEYEVENTF_KEYUP);

	}

	@Override
	public void mediaKey(MediaKey key) {

		int scanCode = User32Ex.INSTANCE.MapVirtualKey(key.virtualKey(), User32Ex.MAPVK_VK_TO_VSC);
		send(key.virtualKey(), scanCode, WinUser.KEYBDINPUT.KEYEVENTF_EXTENDEDKEY);
		send(key.virtualKey(), scanCode, WinUser.KEYBDINPUT.KEYEVENTF_EXTENDEDKEY | WinUser.KEYBDINPUT.KEYEVENTF_KEYUP);

	}

	private synchronized void send(int virtualKey, int scanCode, int flags) {

		useInputDesktop();

		WinUser.INPUT input = new WinUser.INPUT();
		input.type = new WinDef.DWORD(WinUser.INPUT.INPUT_KEYBOARD);
		input.input.setType("ki");
		input.input.ki.wVk = new WinDef.WORD(virtualKey);
		input.input.ki.wScan = new WinDef.WORD(scanCode);
		input.input.ki.dwFlags = new WinDef.DWORD(flags);
		User32.INSTANCE.SendInput(new WinDef.DWORD(1), new WinUser.INPUT[] { input }, input.size());

	}

	/**
	 * Puts this thread on the desktop that receives input now, which changes at the logon and
	 * lock screens. The handle in use stays open: a desktop can't be closed while a thread uses it.
	 */
	private void useInputDesktop() {

		WinNT.HANDLE current = User32Ex.INSTANCE.OpenInputDesktop(0, false, User32Ex.GENERIC_ALL);
		if (current == null) {
			return;
		}
		if (User32Ex.INSTANCE.SetThreadDesktop(current)) {
			if (desktop != null) {
				User32Ex.INSTANCE.CloseDesktop(desktop);
			}
			desktop = current;
		} else {
			User32Ex.INSTANCE.CloseDesktop(current);
		}

	}

}
