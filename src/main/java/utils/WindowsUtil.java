package utils;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import input.MediaKey;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import models.WindowInfo;

import sun.awt.shell.ShellFolder;

/**
 * Provides utility methods to get information about windows, minimize and maximize windows, see the current ip, etc.
 * Window actions are implemented for WINDOWS and LINUX only.
 **/
public class WindowsUtil {
    private static final int MAX_TITLE_LENGTH = 1024;

    private static final int ICON_SIZE = 32;

    /**
     * Get the object {@link WindowInfo} from the focused window
     * @return object model with the information
     */
    public static WindowInfo getFocusedWindow(){
        WinDef.HWND hwnd = User32.INSTANCE.GetForegroundWindow();
        return getWindowInfo(hwnd, false);
    }

    /**
     * Get the object {@link WindowInfo} from a window using its pid
     * @param pid the unique window identifier
     * @return object model with the information
     */
    public static WindowInfo getWindowInfoByPid(Integer pid) {
        // Each call enumerates every window and loads all their icons. Only the first window of a
        // process, in enumeration order, is returned.
        for (WindowInfo windowInfo: findAll()){
            if (windowInfo.getPid().equals(pid)){
                return windowInfo;
            }
        }
        return  null;
    }

    /**
     * Gets the window information
     * @param hwnd the unique window identifier
     * @param loadIcon flag to load the icon in base64 format or not
     * @return window information in form {@link WindowInfo}
     */
    public static WindowInfo getWindowInfo(WinDef.HWND hwnd, boolean loadIcon){
        // Only MAX_TITLE_LENGTH is passed to GetWindowText, so longer titles are cut at that size
        // including the terminator.
        char[] buffer = new char[MAX_TITLE_LENGTH * 2];
        User32.INSTANCE.GetWindowText(hwnd, buffer, MAX_TITLE_LENGTH);
        WindowInfo window = new WindowInfo();
        window.setHwnd(hwnd);
        window.setDescription(Native.toString(buffer));
        // Windows without a title give null, and every caller treats that as no window.
        if (window.getDescription() == null || window.getDescription().length() < 1){
            return null;
        }
        WinUser.WINDOWINFO info = new WinUser.WINDOWINFO();
        User32.INSTANCE.GetWindowInfo(hwnd, info);
        window.setInfo(info);
        IntByReference pid = new IntByReference();
        User32.INSTANCE.GetWindowThreadProcessId(hwnd, pid);
        window.setPid(pid.getValue());
        if (loadIcon){
            // Set to "" first, so a failed icon load leaves an empty string rather than null.
            window.setIconBase64("");
            BufferedImage bufferedImage = getBufferedImageIcon(hwnd);
            if (bufferedImage != null){
                String encoded = encodeToString(bufferedImage, "png");
                if (encoded != null){
                    window.setIconBase64(encoded);
                }
            }
        }
        return window;
    }

    /**
     * Gets a list with all the windows to the opened process
     * @return list of {@link WindowInfo}
     */
    public static List<WindowInfo> findAll() {
        // Visible windows with these class names are left out of the list.
        final List<String> notIn = Arrays.asList(
                "Windows.UI.Core.CoreWindow",
                "CEF-OSC-WIDGET"
        );
        final List<WindowInfo> windows = new ArrayList<>();
        if (Platform.isWindows()) {
            final User32 user32 = User32.INSTANCE;
            user32.EnumWindows(new WinUser.WNDENUMPROC() {
                @Override
                public boolean callback(WinDef.HWND hWnd, Pointer data) {
                    char[] windowText = new char[512];
                    user32.GetWindowText(hWnd, windowText, 512);
                    String wText = Native.toString(windowText);
                    // Returning true keeps EnumWindows going; false would stop the whole
                    // enumeration.
                    if (wText.isEmpty() || wText.equals("Program Manager")) {
                        return true;
                    }
                    if (user32.IsWindowVisible(hWnd)) {
                        char[] classText = new char[512];
                        user32.GetClassName(hWnd, classText, 512);
                        String cText = Native.toString(classText);
                        if (!notIn.contains(cText)) {
                            // Loads an icon for every listed window, which is the costly part of
                            // this method.
                            WindowInfo info = getWindowInfo(hWnd, true);
                            if (info != null) {
                                windows.add(info);
                            }
                        }
                        return true;
                    }
                    return true;
                }
            }, null);
        } else if (Platform.isLinux()) {
            X.Display d = new X.Display();
            try {
                X.Window[] windowsX = d.getWindows();
                for (X.Window w: windowsX){
                    if (w != null && w.getTitle() != null && !w.getTitle().equals("Desktop")){
                        WindowInfo windowInfo = new WindowInfo();
                        // On Linux the pid field holds the value of getID, and activateByPid
                        // passes that same value to xdotool windowactivate.
                        windowInfo.setPid(w.getID());
                        windowInfo.setDescription(w.getTitle());
                        windowInfo.setIconBase64("");
                        windows.add(windowInfo);
                    }
                }
            } catch (X.X11Exception e) {
                e.printStackTrace();
            }
        }
        return windows;
    }


    /**
     * Tries the sources in this order: window icon, executable icon, shell icon, system default.
     * Each one is wrapped in safe, so a failure falls through to the next. The result is always
     * 32x32.
     */
    private static BufferedImage getBufferedImageIcon(WinDef.HWND window) {
        Image image = safe(() -> WinIcons.fromWindow(window));
        if (image == null) {
            // pathExe may be null; fromExecutable and shellFolderIcon both return null for it.
            String pathExe = safe(() -> executablePath(window));
            image = safe(() -> WinIcons.fromExecutable(pathExe));
            if (image == null) {
                image = safe(() -> shellFolderIcon(pathExe));
            }
        }
        if (image == null) {
            image = safe(() -> WinIcons.defaultIcon());
        }
        return image == null ? null : scale(image);
    }

    private static String executablePath(WinDef.HWND window) {
        IntByReference procId = new IntByReference();
        User32.INSTANCE.GetWindowThreadProcessId(window, procId);

        // Limited query rights are enough to read the image name. Null means the process could not
        // be opened.
        WinNT.HANDLE procHandle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false,
                procId.getValue());
        if (procHandle == null) {
            return null;
        }
        try {
            char[] buffer = new char[4096];
            IntByReference bufferSize = new IntByReference(buffer.length);
            boolean success = Kernel32.INSTANCE.QueryFullProcessImageName(procHandle, 0, buffer, bufferSize);
            // On success bufferSize holds the number of characters written, without the
            // terminator.
            return success ? new String(buffer, 0, bufferSize.getValue()) : null;
        } finally {
            Kernel32.INSTANCE.CloseHandle(procHandle);
        }
    }

    private static Image shellFolderIcon(String pathExe) throws Exception {
        if (pathExe == null) {
            return null;
        }
        // true requests the large shell icon.
        Image image = ShellFolder.getShellFolder(new File(pathExe)).getIcon(true);
        if (image instanceof MultiResolutionImage) {
            image = ((MultiResolutionImage) image)
                    .getResolutionVariant(ICON_SIZE, ICON_SIZE);
        }
        // ImageIcon waits until the image has loaded, so scale draws complete pixels.
        return image == null ? null : new ImageIcon(image).getImage();
    }

    private static BufferedImage scale(Image image) {
        // Always 32x32; images that are not square are stretched.
        BufferedImage buffered = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = buffered.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, ICON_SIZE, ICON_SIZE, null);
        g.dispose();
        return buffered;
    }

    /**
     * Catches Throwable, so native link errors also turn into null instead of escaping.
     */
    private static <T> T safe(IconSource<T> source) {
        try {
            return source.get();
        } catch (Throwable e) {
            return null; 
        }
    }

    @FunctionalInterface
    private interface IconSource<T> {
        T get() throws Exception;
    }

    /**
     * Encode an image to a String
     * @param image the image to encode
     * @param type to encode (png)
     * @return encoded string
     */
    public static String encodeToString(BufferedImage image, String type) {
        // Returns null on IOException. If no writer exists for type, nothing is written and the
        // result is an empty string.
        String imageString = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            ImageIO.write(image, type, bos);
            byte[] imageBytes = bos.toByteArray();

            Base64.Encoder encoder = Base64.getEncoder();
            imageString = encoder.encodeToString(imageBytes);

            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageString;
    }

    /**
     * Minimizes the focused window
     */
    public static void minimize(){
        if (Platform.isWindows()){
            execWindowsFunction(WinUser.SW_MINIMIZE);
        } else if (Platform.isLinux()){
            execUnixTerminal("xdotool windowminimize $(xdotool getactivewindow)");
        }
    }

    /**
     * Maximizes the focused window
     */
    public static void maximize(){
        if (Platform.isWindows()){
            execWindowsFunction(WinUser.SW_MAXIMIZE);
        } else if (Platform.isLinux()){
            execUnixTerminal("wmctrl -r :ACTIVE: -b add,maximized_vert,maximized_horz");
        }
    }

    /**
     * Brings the window with the given PID to the front
     * @param pid Unique identifier of the window
     */
    public static void activateByPid(Integer pid){
        if (pid == null) {
            return;
        }
        if (Platform.isWindows()){
            WindowInfo window = getWindowInfoByPid(pid);
            if (window != null) {
                bringToTop(window);
            }
        } else if (Platform.isLinux()) {
            execUnixTerminal("xdotool windowactivate " + pid);
        }
    }

    private static void bringToTop(WindowInfo window) {
        try {
            // Minimizes and then maximizes, as minimize() and maximize() do, so the window always
            // ends up maximized. The pauses space out the calls.
            User32.INSTANCE.ShowWindow(window.getHwnd(), WinUser.SW_MINIMIZE);
            Thread.sleep(50);
            User32.INSTANCE.SetForegroundWindow(window.getHwnd());
            User32.INSTANCE.SetFocus(window.getHwnd());
            Thread.sleep(100);
            User32.INSTANCE.ShowWindow(window.getHwnd(), WinUser.SW_MAXIMIZE);
        } catch (InterruptedException e) {}
    }

    /**
     * Restore a maximized window
     */
    public static void restore(){
        if (Platform.isWindows()){
            execWindowsFunction(WinUser.SW_RESTORE);
        }else if (Platform.isLinux()) {
            execUnixTerminal("wmctrl -r :ACTIVE: -b remove,maximized_vert,maximized_horz");
        }
    }


    /**
     * Request to close the focused window
     */
    public static void quit(){
        if (Platform.isWindows()){
            WindowInfo window = getFocusedWindow();
            if (window != null) {
                // Only posts the request and does not wait; the application can still prompt or
                // refuse.
                User32.INSTANCE.PostMessage(window.getHwnd(), WinUser.WM_CLOSE, null, null);
            }
        } else if (Platform.isLinux()){
            execUnixTerminal("wmctrl -c :ACTIVE:");
        }
    }

    /**
     * To execute a {@link WindowInfo} WINDOWS EXECUTION. (SW_MAXIMIZE, SW_MINIMIZE and SW_RESTORE)
     * @param pid the unique PID to window
     * @param constant the action to execute
     */
    private static void execWindowsFunctionByPid(int pid, int constant){
        WindowInfo window = getWindowInfoByPid(pid);
        if(window != null){
            User32.INSTANCE.ShowWindow(window.getHwnd(), constant);
        }
    }

    /**
     * To execute a {@link WindowInfo} WINDOWS EXECUTION. (SW_MAXIMIZE, SW_MINIMIZE and SW_RESTORE)
     * @param constant to execute an action on a window
     */
    private static void execWindowsFunction(int constant){
        // Acts on the foreground window. If it has no title, getFocusedWindow returns null and
        // nothing happens.
        WindowInfo window = getFocusedWindow();
        if(window != null){
            User32.INSTANCE.ShowWindow(window.getHwnd(), constant);
        }
    }

    /**
     * Execute a command using bash shell on Unix
     * @param command command to execute
     */
    static public void execUnixTerminal(String command){
        // The command string is interpreted by bash, and the two words after it become $0 and $1.
        // The process is neither waited on nor read, and a failed start is only printed.
        String[] processArgs = {
                "/bin/bash",
                "-c",
                command,
                "with",
                "args"
        };
        try {
            new ProcessBuilder(processArgs).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Simulate key press Play/Pause on a keyboard
     */
    public static void playPause(){
        ROBOT.input().mediaKey(MediaKey.PLAY_PAUSE);
    }

    /**
     * Simulate key press Volume Up on a keyboard
     */
    public static void volumeUp(){
        ROBOT.input().mediaKey(MediaKey.VOLUME_UP);
    }

    /**
     * Simulate key press Volume Down on a keyboard
     */
    public static void volumeDown(){
        ROBOT.input().mediaKey(MediaKey.VOLUME_DOWN);
    }

    /**
     * Simulate key press Volume Mute on a keyboard
     */
    public static void volumeMute(){
        ROBOT.input().mediaKey(MediaKey.VOLUME_MUTE);
    }

    /**
     * Simulate key press Previous Song on a keyboard
     */
    public static void previousSong(){
        ROBOT.input().mediaKey(MediaKey.PREVIOUS);
    }

    /**
     * Simulate key press Next Song on a keyboard
     */
    public static void nextSong(){
        ROBOT.input().mediaKey(MediaKey.NEXT);
    }

    /**
     * Get the current IP of the device running the application
     * @return current IP
     */
    public static InetAddress getCurrentIp(){
        try {
            // Returns the first IPv4 address that is neither loopback nor link-local, in interface
            // enumeration order. Returns null if none exists or enumeration fails.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface ni = en.nextElement();
                for (Enumeration<InetAddress> nias = ni.getInetAddresses(); nias.hasMoreElements();) {
                    InetAddress inetAddress = nias.nextElement();
                    if (!inetAddress.isLinkLocalAddress() && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress;
                    }
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }

    /**
     * Get the current hostname of the device running the application
     * @return hostname
     */
    public static String getHostName(){
        try {
            // Returns the literal "Not found" instead of null when the local host cannot be
            // resolved.
            return InetAddress.getLocalHost().getHostName() ;
        } catch (UnknownHostException e) {
            return "Not found";
        }
    }

}
