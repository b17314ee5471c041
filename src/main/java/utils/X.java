package utils;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

/**
 * Reads the windows that an EWMH window manager lists, through Xlib.
 * Each call opens its own connection and closes it before it returns.
 */
public class X {

    /**
     * The display could not be opened, or it has no window list.
     */
    public static class X11Exception extends Exception {
        private static final long serialVersionUID = 1L;

        public X11Exception(String message) {
            super(message);
        }
    }

    /**
     * The default display, named by the DISPLAY variable.
     */
    public static class Display {

        /**
         * The root window's _NET_CLIENT_LIST, with the title of each window
         * @return the managed windows, in the window manager's order
         * @throws X11Exception when the display can't be opened or the list can't be read
         */
        public Window[] getWindows() throws X11Exception {
            X11 x11 = X11.INSTANCE;
            X11.Display display = x11.XOpenDisplay(null);
            if (display == null) {
                throw new X11Exception("Cannot open display " + System.getenv("DISPLAY"));
            }
            try {
                X11.Window root = x11.XDefaultRootWindow(display);
                // Format 32 items are C longs in memory, whatever their size on the wire.
                long[] ids = property(display, root, "_NET_CLIENT_LIST", X11.XA_WINDOW, (data, count) -> {
                    long[] values = new long[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = data.getNativeLong((long) i * NativeLong.SIZE).longValue();
                    }
                    return values;
                });
                if (ids == null) {
                    throw new X11Exception("The window manager lists no windows (_NET_CLIENT_LIST)");
                }
                X11.Atom utf8 = x11.XInternAtom(display, "UTF8_STRING", false);
                Window[] windows = new Window[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    X11.Window window = new X11.Window(ids[i]);
                    String title = property(display, window, "_NET_WM_NAME", utf8,
                            (data, count) -> new String(data.getByteArray(0, count), StandardCharsets.UTF_8));
                    if (title == null) {
                        title = property(display, window, "WM_NAME", X11.XA_STRING,
                                (data, count) -> new String(data.getByteArray(0, count), StandardCharsets.ISO_8859_1));
                    }
                    windows[i] = new Window((int) ids[i], title);
                }
                return windows;
            } finally {
                x11.XCloseDisplay(display);
            }
        }

        /**
         * Reads a whole property of the given type, or gives null when the window has none of it.
         */
        private static <T> T property(X11.Display display, X11.Window window, String name, X11.Atom type,
                BiFunction<Pointer, Integer, T> reader) {
            X11 x11 = X11.INSTANCE;
            X11.AtomByReference actualType = new X11.AtomByReference();
            IntByReference format = new IntByReference();
            NativeLongByReference count = new NativeLongByReference();
            NativeLongByReference bytesAfter = new NativeLongByReference();
            PointerByReference data = new PointerByReference();
            int status = x11.XGetWindowProperty(display, window, x11.XInternAtom(display, name, false),
                    new NativeLong(0), new NativeLong(Integer.MAX_VALUE / 4), false, type,
                    actualType, format, count, bytesAfter, data);
            if (status != X11.Success || data.getValue() == null) {
                return null;
            }
            try {
                // A property of another type comes back with no items: it counts as none.
                boolean matches = actualType.getValue() != null && actualType.getValue().longValue() == type.longValue();
                return matches ? reader.apply(data.getValue(), count.getValue().intValue()) : null;
            } finally {
                x11.XFree(data.getValue());
            }
        }
    }

    /**
     * A top level window, as the window manager lists it.
     */
    public static class Window {
        private final int id;
        private final String title;

        Window(int id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * @return the X window id
         */
        public int getID() {
            return id;
        }

        /**
         * @return _NET_WM_NAME, else WM_NAME, else null
         */
        public String getTitle() {
            return title;
        }
    }

}
