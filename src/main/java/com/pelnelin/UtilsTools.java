package com.pelnelin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilsTools {

    /**
     * "1B 40 0A": two upper-case hex digits a byte, spaced.
     */
    public static String byteArrToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The bytes of a text of hex pairs, white space allowed between them; null when it is not that.
     */
    public static byte[] hexStringToBytes(String text) {
        if (text == null || !text.matches("\\s*([0-9A-Fa-f]{2}\\s*)+")) {
            return null;
        }
        String hex = text.replaceAll("\\s", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * A file: uri's path, or the path a content: uri's provider gives in its _data column; else null.
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * mode 0: the file's text (UTF-8); mode 1: its bytes as byteArrToHex gives them.
     */
    public static String ReadDataFile(String path, int mode) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                data.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return mode == 1 ? byteArrToHex(data.toByteArray()) : new String(data.toByteArray(), "UTF-8");
    }
}
