package models;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

/**
 * One entry of the window list. Only pid, description and iconBase64 go to the phone: the
 * native handles are transient, so Gson leaves them out.
 */
public class WindowInfo	{
	
	/* The process id on Windows, the X window id on Linux */
	private Integer pid;
	
	private String description;
	
	private String iconBase64;
	
	private transient WinDef.HWND hwnd;
	
	private transient WinUser.WINDOWINFO info;
	
	public Integer getPid() {
		return pid;
	}

	public void setPid(Integer pid) {
		this.pid = pid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconBase64() {
		return iconBase64;
	}

	public void setIconBase64(String iconBase64) {
		this.iconBase64 = iconBase64;
	}

	public WinDef.HWND getHwnd() {
		return hwnd;
	}

	public void setHwnd(WinDef.HWND hwnd) {
		this.hwnd = hwnd;
	}

	public void setInfo(WinUser.WINDOWINFO info) {
		this.info = info;
	}

}
