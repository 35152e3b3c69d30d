/*
 * Checks PrintCmd's byte builders and status decoding, and UtilsTools' hex conversions, by
 * comparing bytes and codes directly, without a device or an activity.
 */
package com.pelnelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class PrintCmdTest {

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void feedDotsAreSplitIntoPiecesOfAtMost255() {
        assertArrayEquals(bytes(0x1B, 0x4A, 255), PrintCmd.PrintFeedDot(255));
        // 400 dots are 255 plus 145, so two ESC J commands.
        assertArrayEquals(bytes(0x1B, 0x4A, 255, 0x1B, 0x4A, 145), PrintCmd.PrintFeedDot(400));
    }

    @Test
    public void tabPositionsStopAtTheCountOrTheArrayEnd() {
        // An empty array gives n = min(3, 0) = 0, leaving only ESC D and the closing NUL, which is
        // the array's zeroed last byte.
        assertArrayEquals(bytes(0x1B, 0x44, 0), PrintCmd.SetHTseat(new byte[]{}, 3));
        // Count 2 stops before 24, then NUL.
        assertArrayEquals(bytes(0x1B, 0x44, 8, 16, 0), PrintCmd.SetHTseat(new byte[]{8, 16, 24}, 2));
    }

    @Test
    public void qrCodeStoreHeaderCountsTheDataItCarries() {
        byte[] qr = PrintCmd.PrintQrcodeII("AB", 2, 6);
        // The model, size and error-correction commands take 9 + 8 + 8 = 25 bytes, so the store
        // command starts at index 25; its length 5 is the two data bytes plus 3.
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'A', 'B'), Arrays.copyOfRange(qr, 25, 35));
    }

    @Test
    public void statusBitsGiveTheirCodesInOrder() {
        assertEquals(0, PrintCmd.CheckStatus1((byte) 0x12));
        assertEquals(1, PrintCmd.CheckStatus1((byte) 0x1A));
        // 0x7C sets 0x04, 0x08, 0x20 and 0x40; table order wins, so 0x04 gives 2.
        assertEquals(2, PrintCmd.CheckStatus2((byte) 0x7C));
        assertEquals(3, PrintCmd.CheckStatus2((byte) 0x68));
        assertEquals(4, PrintCmd.CheckStatus2((byte) 0x60));
        assertEquals(5, PrintCmd.CheckStatus2((byte) 0x40));
        assertEquals(6, PrintCmd.CheckStatus3((byte) 0x68));
        assertEquals(7, PrintCmd.CheckStatus3((byte) 0x60));
        assertEquals(8, PrintCmd.CheckStatus3((byte) 0x52));
        assertEquals(0, PrintCmd.CheckStatus3((byte) 0x12));
        assertEquals(4, PrintCmd.CheckStatus4((byte) 0x7E));
        assertEquals(9, PrintCmd.CheckStatus4((byte) 0x1E));
        assertEquals(4, PrintCmd.CheckStatus5((byte) 0x0F));
        assertEquals(9, PrintCmd.CheckStatus5((byte) 0x03));
        assertEquals(0, PrintCmd.CheckStatus5((byte) 0x00));
        // Byte 0 (0x12) decodes to 0 and byte 1 (0x16) has 0x04, giving 2 before byte 3 (0x72,
        // which alone would give 4) is read.
        assertEquals(2, PrintCmd.CheckStatus(bytes(0x12, 0x16, 0x12, 0x72)));
        assertEquals(0, PrintCmd.CheckStatus(bytes(0x12, 0x12, 0x12, 0x12)));
        // An empty answer gives -1, unlike all-ready bytes, which give 0.
        assertEquals(-1, PrintCmd.CheckStatus(new byte[0]));
        // 10 is one past the last description.
        assertEquals("Unknown status", PrintCmd.getStatusDescriptionEn(10));
    }

    @Test
    public void hexTextIsWholePairsWithSpaceOnlyBetweenThem() {
        // Spaces and tabs may come around and between pairs.
        assertArrayEquals(bytes(0x1B, 0x40, 0x0A), UtilsTools.hexStringToBytes(" 1b40\t0A "));
        // A space inside a pair, or an odd digit left over, makes the whole text invalid.
        assertNull(UtilsTools.hexStringToBytes("1 B"));
        assertNull(UtilsTools.hexStringToBytes("1B4"));
        assertEquals("1B 40 0A", UtilsTools.byteArrToHex(bytes(0x1B, 0x40, 0x0A)));
    }
}
