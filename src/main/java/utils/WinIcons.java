/*
 * Turns Windows icon handles into ARGB BufferedImages. fromWindow asks the window itself for a
 * big, then small icon through WM_GETICON and falls back to the icons registered on its window
 * class. fromExecutable extracts the first large icon of a file, and defaultIcon loads the system
 * application icon. Every path ends in toImage, which reads the icon's color and mask bitmaps
 * through GDI as 32-bit pixels and deletes those bitmap copies afterwards.
 */
package utils;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.awt.image.BufferedImage;

final class WinIcons {

    /**
     * Predefined system icon ID, passed as a pointer value in the integer-resource form that
     * LoadIcon accepts.
     */
    private static final int IDI_APPLICATION = 32512;

    private WinIcons() {
    }

    static BufferedImage fromWindow(WinDef.HWND hwnd) {
        for (int iconType : new int[]{ User32.ICON_BIG, User32.ICON_SMALL2, User32.ICON_SMALL }) {
            WinDef.DWORDByReference result = new WinDef.DWORDByReference();
            // SMTO_ABORTIFHUNG with a 100 ms timeout keeps an unresponsive window from blocking
            // the caller.
            WinDef.LRESULT ok = User32.INSTANCE.SendMessageTimeout(
                    hwnd, User32.WM_GETICON, new WinDef.WPARAM(iconType),
                    new WinDef.LPARAM(0), User32.SMTO_ABORTIFHUNG, 100, result);
            // Zero means the call failed or timed out, so result is not read and the next icon
            // type is tried.
            if (ok.longValue() != 0) {
                BufferedImage image = toImage(handle(result.getValue().longValue()));
                if (image != null) {
                    return image;
                }
            }
        }
        for (int index : new int[]{ User32.GCLP_HICON, User32.GCLP_HICONSM }) {
            BaseTSD.ULONG_PTR value = User32.INSTANCE.GetClassLongPtr(hwnd, index);
            BufferedImage image = toImage(handle(value == null ? 0 : value.longValue()));
            if (image != null) {
                return image;
            }
        }
        return null;
    }

    static BufferedImage fromExecutable(String path) {
        if (path == null) {
            return null;
        }
        WinDef.HICON[] large = new WinDef.HICON[1];
        // Asks for just one large icon and no small ones; the return value is the number of icons
        // extracted.
        if (Shell32.INSTANCE.ExtractIconEx(path, 0, large, null, 1) >= 1 && large[0] != null) {
            try {
                return toImage(large[0]);
            } finally {
                // The extracted icon belongs to the caller, so it is destroyed once its pixels
                // have been copied into the image.
                User32.INSTANCE.DestroyIcon(large[0]);
            }
        }
        return null;
    }

    static BufferedImage defaultIcon() {
        return toImage(User32Ext.INSTANCE.LoadIconW(null, new Pointer(IDI_APPLICATION)));
    }

    /**
     * A zero handle means no icon, which toImage turns into a null result.
     */
    private static WinDef.HICON handle(long value) {
        return value == 0 ? null : new WinDef.HICON(new Pointer(value));
    }

    private static BufferedImage toImage(WinDef.HICON icon) {
        if (icon == null) {
            return null;
        }
        WinGDI.ICONINFO info = new WinGDI.ICONINFO();
        // GetIconInfo hands out new copies of the color and mask bitmaps, which the finally block
        // deletes on every path.
        if (!User32.INSTANCE.GetIconInfo(icon, info)) {
            return null;
        }
        try {
            // Monochrome icons have no color bitmap and yield null here.
            if (info.hbmColor == null) {
                return null;
            }
            WinGDI.BITMAP bitmap = new WinGDI.BITMAP();
            if (GDI32.INSTANCE.GetObject(info.hbmColor, bitmap.size(), bitmap.getPointer()) == 0) {
                return null;
            }
            bitmap.read();
            int width = bitmap.bmWidth.intValue();
            int height = bitmap.bmHeight.intValue();
            if (width <= 0 || height <= 0) {
                return null;
            }

            int[] color = pixels(info.hbmColor, width, height);
            if (color == null) {
                return null;
            }
            // If no pixel has a nonzero alpha byte, alpha comes from the AND mask instead.
            boolean hasAlpha = false;
            for (int pixel : color) {
                if ((pixel >>> 24) != 0) {
                    hasAlpha = true;
                    break;
                }
            }
            if (!hasAlpha) {
                int[] mask = info.hbmMask == null ? null : pixels(info.hbmMask, width, height);
                for (int i = 0; i < color.length; i++) {
                    // A white mask pixel marks transparency: color 0x00336699 becomes 0 under a
                    // white mask and 0xFF336699 under a black one.
                    boolean transparent = mask != null && (mask[i] & 0x00FFFFFF) != 0;
                    color[i] = transparent ? 0 : (color[i] | 0xFF000000);
                }
            }

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, color, 0, width);
            return image;
        } finally {
            if (info.hbmColor != null) {
                GDI32.INSTANCE.DeleteObject(info.hbmColor);
            }
            if (info.hbmMask != null) {
                GDI32.INSTANCE.DeleteObject(info.hbmMask);
            }
        }
    }

    private static int[] pixels(WinDef.HBITMAP bitmap, int width, int height) {
        WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
        bmi.bmiHeader.biWidth = width;
        // A negative height asks for top-down rows, matching the row order setRGB expects.
        bmi.bmiHeader.biHeight = -height;
        bmi.bmiHeader.biPlanes = 1;
        bmi.bmiHeader.biBitCount = 32;
        bmi.bmiHeader.biCompression = WinGDI.BI_RGB;
        // The long cast keeps width * height * 4 from overflowing int.
        Memory buffer = new Memory((long) width * height * 4);
        WinDef.HDC dc = User32.INSTANCE.GetDC(null);
        try {
            if (GDI32.INSTANCE.GetDIBits(dc, bitmap, 0, height, buffer, bmi, WinGDI.DIB_RGB_COLORS) == 0) {
                return null;
            }
        } finally {
            User32.INSTANCE.ReleaseDC(null, dc);
        }
        return buffer.getIntArray(0, width * height);
    }

    /**
     * Minimal user32 binding whose LoadIconW takes a raw Pointer name, so an integer resource ID
     * can be passed.
     */
    private interface User32Ext extends StdCallLibrary {
        User32Ext INSTANCE = Native.load(
                "user32", User32Ext.class, W32APIOptions.DEFAULT_OPTIONS);

        WinDef.HICON LoadIconW(WinDef.HINSTANCE hInstance, Pointer name);
    }
}
