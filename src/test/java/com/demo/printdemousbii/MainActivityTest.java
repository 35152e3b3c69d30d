/*
 * Runs MainActivity under Robolectric and checks, through its views, what it sends to and shows
 * from the printer. StandInPrinter.plugIn puts a device on the UsbManager, and as the shadow of
 * UsbDeviceConnection it records every byte written and answers status queries on the IN endpoint.
 * sentBy isolates the bytes one click produced, and messages reads the lines of edit_Info.
 * MainActivity.mSb_Info is static, so it is cleared before each test, and each test ends by
 * tearing the activity down and waiting for its read thread. Status answers arrive asynchronously,
 * so query polls until one is shown.
 */
package com.demo.printdemousbii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnelin.UsbDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activity fills its fields from at start and saves them to when
     * printing.
     */
    private final SharedPreferences data = app.getSharedPreferences("data", 0);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void clearMessages() {
        // Being static, the buffer outlives the activity; without this, a previous test's messages
        // would show in lastMessage.
        MainActivity.mSb_Info.setLength(0);
    }

    @After
    public void stopReadThread() throws InterruptedException {
        if (controller != null) {
            // The sleep gives the activity's read thread time to end before the next test plugs a
            // printer in.
            controller.pause().stop().destroy();
        }
        Thread.sleep(400);
    }

    private void start() {
        // setup() runs the activity through create, start and resume, so its views and lists are
        // ready.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void idle() {
        // Runs what is queued on the main looper, such as broadcast receivers and UI updates
        // posted from another thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] messages() {
        // split drops trailing empty strings, so when the text ends with CRLF the last element is
        // still the last message.
        return text(R.id.edit_Info).split("\r\n");
    }

    private String lastMessage() {
        String[] messages = messages();
        return messages[messages.length - 1];
    }

    /** Sends status query number position, then waits until the read thread has shown the printer's answer. */
    private byte[] query(int position) throws InterruptedException {
        // Clears both the buffer and the view so the loop below cannot match a status line left by
        // an earlier query.
        MainActivity.mSb_Info.setLength(0);
        ((EditText) view(R.id.edit_Info)).setText("");
        ((Spinner) view(R.id.spinner_FunGet)).setSelection(position);
        byte[] sent = sentBy(R.id.btn_FunGet);
        // At most 100 tries of 20 ms, about two seconds; after that it returns anyway and the
        // caller's assertion shows what was there.
        for (int i = 0; i < 100 && !lastMessage().startsWith("Status code"); i++) {
            Thread.sleep(20);
            idle();
        }
        return sent;
    }

    private UsbDevice openPrinter() {
        // plugIn(true) resets the printer and its recorded bytes and grants permission, so the
        // click opens the device without a permission broadcast.
        UsbDevice device = StandInPrinter.plugIn(true);
        start();
        view(R.id.btn_UsbDev).performClick();
        return device;
    }

    /** What the printer received from the click on view id. */
    private byte[] sentBy(int id) {
        // received() holds everything since plugIn, so this click's bytes are what lies past the
        // earlier length; this relies on the click writing before performClick returns.
        int before = StandInPrinter.received().length;
        view(id).performClick();
        byte[] all = StandInPrinter.received();
        return Arrays.copyOfRange(all, before, all.length);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static boolean endsWith(byte[] data, byte[] end) {
        // Only the tail is compared, since the print functions send other commands before their
        // own.
        return data.length >= end.length
                && Arrays.equals(Arrays.copyOfRange(data, data.length - end.length, data.length), end);
    }

    private void sendBroadcast(Intent intent) {
        // Receivers run on the main looper, so idle delivers the broadcast before the caller
        // checks.
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void startFillsTheListsDisablesPrintingAndRestoresSavedValues() {
        // The empty-string key holds the cut box: "1" here must show as mChk_Cut ticked.
        data.edit().putString("txtString", "Hello").putString("txtHex", "1B 40").putString("imgFile", "/sdcard/a.png")
                .putString("", "1").commit();
        start();
        // 1305 and 8211 are StandInPrinter's VENDOR_ID 0x0519 and PRODUCT_ID 0x2013 in decimal.
        assertEquals("VendorId:1305;ProductId:8211;", ((Spinner) view(R.id.spinner_Dev)).getItemAtPosition(0));
        assertEquals("PrintSelfcheck", ((Spinner) view(R.id.spinner_FunPrint)).getItemAtPosition(0));
        assertEquals(7, ((Spinner) view(R.id.spinner_FunGet)).getCount());
        for (int id : new int[]{R.id.btn_FunPrint, R.id.btn_FunGet, R.id.btn_ContentPrint, R.id.btn_FindFile, R.id.btn_ImgPrint}) {
            assertFalse(view(id).isEnabled());
        }
        assertEquals("Open", text(R.id.btn_UsbDev));
        assertEquals("Hello", text(R.id.edit_TxtString));
        assertEquals("1B 40", text(R.id.edit_TxtHex));
        assertEquals("/sdcard/a.png", text(R.id.editText_Img));
        assertTrue(MainActivity.mChk_Cut.isChecked());
        assertEquals(View.GONE, view(R.id.edit_TxtHex).getVisibility());
    }

    @Test
    public void openAsksPermissionAndOpensWhenGranted() {
        start();
        view(R.id.btn_UsbDev).performClick();
        // Nothing is plugged in yet.
        assertEquals("Printer not connected!", lastMessage());

        UsbDevice device = StandInPrinter.plugIn(false);
        view(R.id.btn_UsbDev).performClick();
        assertEquals("Printer unauthorized!", lastMessage());
        // The action must be the one the activity listens on for its permission answer.
        Intent answer = new Intent("com.usb.sample.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device);
        // Copying answer makes the two replies differ only in EXTRA_PERMISSION_GRANTED.
        sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertEquals("permission denied for device", lastMessage());
        assertEquals("Open", text(R.id.btn_UsbDev));

        // Plugging in again with permission lets the open that follows the granted reply succeed.
        StandInPrinter.plugIn(true);
        sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals("Open Device VendorId:1305;ProductId:8211.", lastMessage());
        assertEquals("Close", text(R.id.btn_UsbDev));
        assertTrue(view(R.id.btn_FunPrint).isEnabled());
    }

    @Test
    public void closeAndUnplugCloseTheDevice() {
        UsbDevice device = openPrinter();
        view(R.id.btn_UsbDev).performClick();
        assertEquals("Close device.", lastMessage());
        assertFalse(view(R.id.btn_FunPrint).isEnabled());

        // Reopens first, so the detach broadcast below closes an open device.
        view(R.id.btn_UsbDev).performClick();
        assertEquals("Close", text(R.id.btn_UsbDev));
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).removeUsbDevice(device);
        sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertEquals("Device Close.", lastMessage());
        assertEquals("Open", text(R.id.btn_UsbDev));
    }

    @Test
    public void printFunctionsSendTheirCommands() {
        openPrinter();
        Spinner functions = view(R.id.spinner_FunPrint);
        // Expected tails by position: the test page command GS ( A; a partial cut then FS .
        // (double-byte off); a partial cut. Any later function must send nothing.
        byte[][] ends = {bytes(0x1D, 0x28, 0x41, 2, 0, 0, 2), bytes(0x1D, 0x56, 1, 0x1C, 0x2E), bytes(0x1D, 0x56, 1)};
        for (int i = 0; i < functions.getCount(); i++) {
            functions.setSelection(i);
            byte[] sent = sentBy(R.id.btn_FunPrint);
            if (i < ends.length) {
                assertTrue(functions.getSelectedItem().toString(), endsWith(sent, ends[i]));
            } else {
                assertEquals(0, sent.length);
            }
        }
        assertFalse(text(R.id.edit_Info).contains("Example0"));
    }

    @Test
    public void printTextFeedsAndCutsOnlyWhenCutIsTicked() {
        openPrinter();
        ((EditText) view(R.id.edit_TxtString)).setText("Hi");
        MainActivity.mChk_Cut.setChecked(true);
        // ESC @ resets, FS & turns on double-byte characters, "Hi" then LF is PrintString with n
        // 0, ESC d 5 feeds five lines, and GS V 0 is a full cut.
        assertArrayEquals(bytes(0x1B, 0x40, 0x1C, 0x26, 'H', 'i', 0x0A, 0x1B, 0x64, 5, 0x1D, 0x56, 0),
                sentBy(R.id.btn_ContentPrint));
        // The cut box is saved as "1" or "0" under the empty key, the text under txtString.
        assertEquals("1", data.getString("", null));
        MainActivity.mChk_Cut.setChecked(false);
        assertArrayEquals(bytes(0x1B, 0x40, 0x1C, 0x26, 'H', 'i', 0x0A, 0x1B, 0x64, 5), sentBy(R.id.btn_ContentPrint));
        assertEquals("0", data.getString("", null));
        assertEquals("Hi", data.getString("txtString", null));
    }

    @Test
    public void hexBoxSwitchesFieldsAndHexIsSentAsItIs() {
        openPrinter();
        view(R.id.check_Hex).performClick();
        assertEquals(View.VISIBLE, view(R.id.edit_TxtHex).getVisibility());
        assertEquals(View.GONE, view(R.id.edit_TxtString).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.check_Cut).getVisibility());

        ((EditText) view(R.id.edit_TxtHex)).setText("1b 40 0a");
        // Hex text is sent exactly, lower case included, with no reset, feed or cut added.
        assertArrayEquals(bytes(0x1B, 0x40, 0x0A), sentBy(R.id.btn_ContentPrint));
        assertEquals("1b 40 0a", data.getString("txtHex", null));
        // "1G" has a non-hex digit and "" has no pair, so each is rejected with nothing sent.
        for (String bad : new String[]{"1G", ""}) {
            ((EditText) view(R.id.edit_TxtHex)).setText(bad);
            assertEquals(0, sentBy(R.id.btn_ContentPrint).length);
            assertEquals("Invalid hexadecimal string.", lastMessage());
        }

        view(R.id.check_Hex).performClick();
        assertEquals(View.GONE, view(R.id.edit_TxtHex).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.edit_TxtString).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.check_Cut).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printImageSendsTheRaster() throws Exception {
        openPrinter();
        // An empty path sends nothing and asks for a file.
        sentBy(R.id.btn_ImgPrint);
        assertEquals("Please select image file...", lastMessage());

        // 9 wide gives (9+7)/8 = 2 bytes a row. Row 0: black pixel 0 sets bit 0x80 of byte 0;
        // pixel 1 has luminance (128*299+128*587+128*114)/1000 = 128, not below the threshold 128.
        // Row 1: pixel 8 has luminance 127, so bit 0x80 of byte 8/8 = 1. Pixels left unset are
        // transparent and print nothing. So the raster is 0x80 0, 0 0x80 after GS v 0 with mode 0,
        // width 2 and height 2, between ESC @ with left margin GS L 16 and ESC d 12 with a full
        // cut.
        Bitmap picture = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
        picture.setPixel(0, 0, 0xFF000000);
        picture.setPixel(1, 0, 0xFF808080); // not darker than the threshold
        picture.setPixel(8, 1, 0xFF7F7F7F);
        File file = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((EditText) view(R.id.editText_Img)).setText(file.getPath());
        assertArrayEquals(bytes(0x1B, 0x40, 0x1D, 0x4C, 16, 0, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0x80, 0, 0, 0x80,
                0x1B, 0x64, 12, 0x1D, 0x56, 0), sentBy(R.id.btn_ImgPrint));
        assertEquals(file.getPath(), data.getString("imgFile", null));
    }

    @Test
    public void chosenFilesFillThePathAndTheText() throws Exception {
        openPrinter();
        File file = new File(app.getCacheDir(), "data.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("AB\n".getBytes(StandardCharsets.UTF_8));
        }
        // A file: uri, so the chosen file's path is the uri's own path.
        Intent result = new Intent().setData(Uri.fromFile(file));

        // A click on the path field opens a chooser; the result fills in the path.
        view(R.id.editText_Img).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals(file.getPath(), text(R.id.editText_Img));

        view(R.id.btn_FindFile).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals("AB\n", text(R.id.edit_TxtString));
        // With the hex box ticked the same file shows as its bytes in hex: A, B and LF are 41, 42
        // and 0A.
        MainActivity.mChk_Hex.setChecked(true);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals("41 42 0A", text(R.id.edit_TxtHex));
    }

    @Test
    public void statusQueriesAreAnsweredThroughTheReadThread() throws InterruptedException {
        openPrinter();
        // Position 0 sends the four DLE EOT queries at once, positions 1 to 4 one each, position 5
        // GS r 1.
        byte[][] sent = {bytes(0x10, 4, 1, 0x10, 4, 2, 0x10, 4, 3, 0x10, 4, 4),
                bytes(0x10, 4, 1), bytes(0x10, 4, 2), bytes(0x10, 4, 3), bytes(0x10, 4, 4), bytes(0x1D, 0x72, 1)};
        for (int i = 0; i < sent.length; i++) {
            assertArrayEquals(sent[i], query(i));
            // A ready printer answers 0x12 to each DLE EOT query and 0 to GS r 1, which all decode
            // to code 0.
            assertEquals("Status code :0;Status:Ready", lastMessage());
        }
        // The first line is the raw reply: here the 00 answer to GS r 1 from the last query.
        assertEquals("Receive data:00", messages()[0]);
        // The four queries go in one write, so their four 0x12 answers come back as one reply.
        query(0);
        assertEquals("Receive data:12 12 12 12", messages()[0]);

        // Paper out makes GS r 1 answer 0x0C, code 4; DLE EOT 1 then answers 0x12 | 0x08 = 0x1A,
        // whose bit 0x08 gives code 1.
        StandInPrinter.paperOut = true;
        query(4);
        assertEquals("Status code :4;Status:Paper out", lastMessage());
        query(1);
        assertEquals("Status code :1;Status:Offline", lastMessage());
    }

    @Test
    public void getDevicesListsThePluggedInPrinters() {
        UsbDevice device = openPrinter();
        ((Spinner) view(R.id.spinner_FunGet)).setSelection(6);
        view(R.id.btn_FunGet).performClick();
        assertTrue(text(R.id.edit_Info).contains("; VendorId:1305; ProductId:8211; InterfaceCount:1;"));
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).removeUsbDevice(device);
        view(R.id.btn_FunGet).performClick();
        assertEquals("No USB device.", lastMessage());
    }

    @Test
    public void usbDriverWritesInPiecesAndFailsWhenNotOpen() {
        UsbDevice device = StandInPrinter.plugIn(true);
        UsbDriver driver = new UsbDriver((UsbManager) app.getSystemService(Context.USB_SERVICE), app);
        // Before any open there is no connection, so write gives -1 and read nothing.
        assertEquals(-1, driver.write(new byte[]{1}));
        assertTrue(driver.read(new byte[8]) <= 0);
        assertTrue(driver.openUsbDevice(device));
        assertEquals(0, driver.write(null));
        // 40000 bytes go out in three transfers of at most 16384; received counts all of them,
        // since plugIn reset it.
        assertEquals(40000, driver.write(new byte[40000]));
        assertEquals(40000, StandInPrinter.received().length);
        driver.closeUsbDevice(device);
        // Closed again, write is back to -1.
        assertEquals(-1, driver.write(new byte[]{1}));
    }
}
