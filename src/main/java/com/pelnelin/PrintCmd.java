package com.pelnelin;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * ESC/POS command bytes for the printer, and the decoding of its status answers.
 */
public class PrintCmd {

    private static final byte ESC = 0x1B, FS = 0x1C, GS = 0x1D, DLE = 0x10, EOT = 0x04;
    private static final Charset GBK = Charset.forName("GBK");

    /** For each status query n, its bits and their codes: the first bit found set gives the code. */
    private static final int[][] STATUS_BITS = {
            {0x08, 1},
            {0x04, 2, 0x08, 3, 0x20, 4, 0x40, 5},
            {0x08, 6, 0x20, 7, 0x40, 8},
            {0x60, 4, 0x0C, 9},
            {0x0C, 4, 0x03, 9}
    };

    private static final String[] STATUS_TEXT = {
            "Ready", "Offline", "Cover open", "Paper fed by the feed button", "Paper out", "Error",
            "Cutter error", "Unrecoverable error", "Recoverable error", "Paper near end"
    };

    private static byte[] cmd(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static void put(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    public static byte[] SetClean() {
        return cmd(ESC, '@');
    }

    /** 0: double-byte characters on; 1: off. */
    public static byte[] SetReadZKmode(int m) {
        return m == 0 ? cmd(FS, '&') : cmd(FS, '.');
    }

    /** The text in GBK; n 0 ends the line, n 1 leaves it open. */
    public static byte[] PrintString(String text, int n) {
        byte[] data = text.getBytes(GBK);
        if (n != 0) {
            return data;
        }
        byte[] line = new byte[data.length + 1];
        System.arraycopy(data, 0, line, 0, data.length);
        line[data.length] = '\n';
        return line;
    }

    public static byte[] PrintFeedline(int n) {
        return cmd(ESC, 'd', n);
    }

    /** Feeds n dots, as several ESC J of at most 255 each. */
    public static byte[] PrintFeedDot(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (; n > 255; n -= 255) {
            put(out, cmd(ESC, 'J', 255));
        }
        put(out, cmd(ESC, 'J', n));
        return out.toByteArray();
    }

    /** 0 full cut, 1 partial. */
    public static byte[] PrintCutpaper(int m) {
        return cmd(GS, 'V', m);
    }

    public static byte[] SetLeftmargin(int n) {
        return cmd(GS, 'L', n & 0xFF, n >> 8);
    }

    public static byte[] SetAlignment(int n) {
        return cmd(ESC, 'a', n);
    }

    public static byte[] SetBold(int n) {
        return cmd(ESC, 'E', n);
    }

    /** Height and width magnification, 0 to 7 each. */
    public static byte[] SetSizetext(int h, int w) {
        return cmd(GS, '!', (w & 7) << 4 | (h & 7));
    }

    /** ESC D: the first count tab positions, then NUL. */
    public static byte[] SetHTseat(byte[] positions, int count) {
        int n = Math.min(count, positions.length);
        byte[] bytes = new byte[n + 3];
        bytes[0] = ESC;
        bytes[1] = 'D';
        System.arraycopy(positions, 0, bytes, 2, n);
        return bytes;
    }

    public static byte[] PrintNextHT() {
        return cmd('\t');
    }

    /** QR code: model 2, module size, error correction M, the data stored, then printed. */
    public static byte[] PrintQrcodeII(String data, int length, int size) {
        byte[] bytes = data.substring(0, Math.min(length, data.length())).getBytes(GBK);
        int stored = bytes.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, cmd(GS, '(', 'k', 4, 0, 49, 65, 50, 0));
        put(out, cmd(GS, '(', 'k', 3, 0, 49, 67, size));
        put(out, cmd(GS, '(', 'k', 3, 0, 49, 69, 49));
        put(out, cmd(GS, '(', 'k', stored & 0xFF, stored >> 8, 49, 80, 48));
        put(out, bytes);
        put(out, cmd(GS, '(', 'k', 3, 0, 49, 81, 48));
        return out.toByteArray();
    }

    /** A barcode; type 0 to 8: UPC-A, UPC-E, EAN13, EAN8, CODE39, ITF, CODABAR, CODE93, CODE128. */
    public static byte[] Print1Dbar(int width, int height, int hriFont, int hriPosition, int type, String data) {
        byte[] bytes = data.getBytes(GBK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, cmd(GS, 'w', width, GS, 'h', height, GS, 'f', hriFont, GS, 'H', hriPosition,
                GS, 'k', 65 + type, bytes.length));
        put(out, bytes);
        return out.toByteArray();
    }

    /**
     * GS v 0 raster image: a dot prints where the pixel is opaque and darker than threshold
     * (a negative threshold means 128); null for no bitmap.
     */
    public static byte[] PrintBitmap(Bitmap bitmap, int mode, int threshold) {
        if (bitmap == null) {
            return null;
        }
        if (threshold < 0) {
            threshold = 128;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] bytes = new byte[8 + rowBytes * height];
        System.arraycopy(cmd(GS, 'v', '0', mode, rowBytes, rowBytes >> 8, height, height >> 8), 0, bytes, 0, 8);
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && luminance < threshold) {
                    bytes[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return bytes;
    }

    /** The printer's test page. */
    public static byte[] PrintSelfcheck() {
        return cmd(GS, '(', 'A', 2, 0, 0, 2);
    }

    /** The four real-time status queries at once. */
    public static byte[] GetStatus() {
        return cmd(DLE, EOT, 1, DLE, EOT, 2, DLE, EOT, 3, DLE, EOT, 4);
    }

    public static byte[] GetStatus1() {
        return cmd(DLE, EOT, 1);
    }

    public static byte[] GetStatus2() {
        return cmd(DLE, EOT, 2);
    }

    public static byte[] GetStatus3() {
        return cmd(DLE, EOT, 3);
    }

    public static byte[] GetStatus4() {
        return cmd(DLE, EOT, 4);
    }

    /** GS r 1: the paper sensor. */
    public static byte[] GetStatus5() {
        return cmd(GS, 'r', 1);
    }

    private static int checkStatus(int n, byte b) {
        int[] bits = STATUS_BITS[n - 1];
        for (int i = 0; i < bits.length; i += 2) {
            if ((b & bits[i]) != 0) {
                return bits[i + 1];
            }
        }
        return 0;
    }

    public static int CheckStatus1(byte b) {
        return checkStatus(1, b);
    }

    public static int CheckStatus2(byte b) {
        return checkStatus(2, b);
    }

    public static int CheckStatus3(byte b) {
        return checkStatus(3, b);
    }

    public static int CheckStatus4(byte b) {
        return checkStatus(4, b);
    }

    public static int CheckStatus5(byte b) {
        return checkStatus(5, b);
    }

    /** The answers to GetStatus, byte i read as CheckStatus(i+1) reads it: the first code not 0; -1 for none. */
    public static int CheckStatus(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return -1;
        }
        for (int i = 0; i < bytes.length && i < STATUS_BITS.length; i++) {
            int code = checkStatus(i + 1, bytes[i]);
            if (code != 0) {
                return code;
            }
        }
        return 0;
    }

    public static String getStatusDescriptionEn(int code) {
        return code >= 0 && code < STATUS_TEXT.length ? STATUS_TEXT[code] : "Unknown status";
    }
}
