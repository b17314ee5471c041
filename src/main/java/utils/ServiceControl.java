/*
 * Queries and controls the PController Windows service through the registry and the service
 * control manager, and changes its start mode by running the service executable elevated. Status
 * checks turn Win32 errors into false. Start and stop read the current state first, so repeating a
 * call is harmless. setAutoStart reports OK, CANCELLED or FAILED depending on how the elevated
 * process ends.
 */
package utils;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.platform.win32.W32Service;
import com.sun.jna.platform.win32.W32ServiceManager;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;

import java.io.File;

public final class ServiceControl {

	public static final String SERVICE_NAME = "PController";

	private static final String SERVICE_KEY = "SYSTEM\\CurrentControlSet\\Services\\" + SERVICE_NAME;
	private static final String SERVICE_EXE = "pcontroller-service.exe";
	/**
	 * Registry Start value 2 is the automatic start mode in Windows service configuration.
	 */
	private static final int SERVICE_AUTO_START = 2;
	private static final int ELEVATED_TIMEOUT_MS = 60000;
	private static final long STOP_TIMEOUT_MS = 15000;

	public enum Result {
		OK, CANCELLED, FAILED;
	}

	private ServiceControl() {

	}

	public static boolean isInstalled() {

		try {
			// Registry errors are treated as not installed. There is no service off Windows.
			return Platform.isWindows() && Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, SERVICE_KEY);
		}catch (Win32Exception e) {
			return false;
		}

	}

	public static boolean isAutoStart() {

		try {
			// A missing key or value throws Win32Exception, which is reported as false.
			return Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, SERVICE_KEY, "Start") == SERVICE_AUTO_START;
		}catch (Win32Exception e) {
			return false;
		}

	}

	public static boolean isRunning() {

		W32ServiceManager manager = new W32ServiceManager();
		try {
			manager.open(Winsvc.SC_MANAGER_CONNECT);
			W32Service service = manager.openService(SERVICE_NAME, Winsvc.SERVICE_QUERY_STATUS);
			try {
				// Any state other than running, including start pending or stop pending, yields
				// false.
				return service.queryStatus().dwCurrentState == Winsvc.SERVICE_RUNNING;
			}finally {
				service.close();
			}
		}catch(Win32Exception e) {
			return false;
		}finally {
			manager.close();
		}

	}

	/* Starts or stops the installed service */
	public static boolean start() {

		return control(true);

	}

	public static boolean stop() {

		return control(false);

	}

	private static boolean control(boolean start) {

		W32ServiceManager manager = new W32ServiceManager();
		try {
			manager.open(Winsvc.SC_MANAGER_CONNECT);
			// A missing service or refused access makes openService throw Win32Exception, which is
			// printed and turned into false.
			W32Service service = manager.openService(SERVICE_NAME, Winsvc.SERVICE_START | Winsvc.SERVICE_STOP | Winsvc.SERVICE_QUERY_STATUS);
			try {
				int state = service.queryStatus().dwCurrentState;
				if (start) {
					/* Only a stopped service is started */
					if (state == Winsvc.SERVICE_STOPPED) {
						service.startService();
					}
				} else if (state != Winsvc.SERVICE_STOPPED) {
					/* Stops also a StartPending service */
					service.stopService(STOP_TIMEOUT_MS);
				}
				// true means the request was issued or was not needed; starting a service that is
				// already running returns true without any call.
				return true;
			}finally {
				service.close();
			}
		}catch(Win32Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			manager.close();
		}

	}

	/*
	 * The service executable changes the auto start itself, elevated via
	 * the "runas" verb (UAC prompt)
	 */
	public static Result setAutoStart(boolean enabled) {

		File exe = serviceExecutable();
		if (exe == null) {
			return Result.FAILED;
		}

		ShellAPI.SHELLEXECUTEINFO info = new ShellAPI.SHELLEXECUTEINFO();
		// ShellExecuteEx needs cbSize set to the structure size, and SEE_MASK_NOCLOSEPROCESS makes
		// it return the process handle waited on below.
		info.cbSize = info.size();
		info.fMask = Shell32.SEE_MASK_NOCLOSEPROCESS;
		info.lpVerb = "runas";
		info.lpFile = exe.getAbsolutePath();
		info.lpParameters = enabled ? "autostart on" : "autostart off";
		info.lpDirectory = exe.getParent();
		info.nShow = WinUser.SW_HIDE;

		if (!Shell32.INSTANCE.ShellExecuteEx(info)) {
			// A declined UAC prompt fails with ERROR_CANCELLED and is reported as CANCELLED rather
			// than FAILED.
			return Native.getLastError() == WinError.ERROR_CANCELLED ? Result.CANCELLED : Result.FAILED;
		}
		if (info.hProcess == null) {
			return Result.FAILED;
		}

		try {
			// Waits at most 60 s. A timeout counts as FAILED even though the elevated process may
			// still finish later.
			if (Kernel32.INSTANCE.WaitForSingleObject(info.hProcess, ELEVATED_TIMEOUT_MS) != WinBase.WAIT_OBJECT_0) {
				return Result.FAILED;
			}
			IntByReference exitCode = new IntByReference();
			Kernel32.INSTANCE.GetExitCodeProcess(info.hProcess, exitCode);
			// Only exit code 0 counts as success, and finally closes the process handle on every
			// path.
			return exitCode.getValue() == 0 ? Result.OK : Result.FAILED;
		}finally {
			Kernel32.INSTANCE.CloseHandle(info.hProcess);
		}

	}

	/*
	 * Prefers the service executable in the parent folder of the running
	 * launcher, then the image path of the installed service
	 */
	static File serviceExecutable() {

		String launcher = System.getProperty("jpackage.app-path");
		// jpackage sets this property to the launcher path; for dir\agent\launcher.exe the
		// candidate becomes dir\pcontroller-service.exe.
		if (launcher != null) {
			File agentDir = new File(launcher).getParentFile();
			File exe = agentDir == null ? null : new File(agentDir.getParentFile(), SERVICE_EXE);
			if (exe != null && exe.isFile()) {
				return exe;
			}
		}

		try {
			String imagePath = Advapi32Util.registryGetExpandableStringValue(WinReg.HKEY_LOCAL_MACHINE, SERVICE_KEY, "ImagePath");
			// ImagePath can hold quotes and arguments, so only the executable part is kept.
			File exe = new File(executableFromCommandLine(imagePath));
			return exe.isFile() ? exe : null;
		}catch (Win32Exception e) {
			return null;
		}

	}

	/* Extracts the executable path from a (possibly quoted) command line */
	static String executableFromCommandLine(String commandLine) {

		String value = commandLine.strip();
		if (value.startsWith("\"")) {
			int end = value.indexOf('"', 1);
			// "C:\Program Files\x.exe" -run gives C:\Program Files\x.exe; without a closing quote,
			// everything after the opening quote is returned.
			return end > 0 ? value.substring(1, end) : value.substring(1);
		}

		/* Unquoted: everything after the first ".exe" is dropped */
		int exeIndex = value.toLowerCase().indexOf(".exe");
		// The search ignores case, so C:\svc\x.EXE -run gives C:\svc\x.EXE. A value with no .exe,
		// or one that starts with it, is returned whole.
		return exeIndex > 0 ? value.substring(0, exeIndex + 4) : value;

	}

}
