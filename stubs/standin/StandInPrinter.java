package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB thermal printer at the other end of the cable, a device that can't be had here.
 * plugIn() puts it on Robolectric's UsbManager. As the shadow of UsbDeviceConnection (robolectric.properties)
 * it is the printer's end of the cable: it keeps every byte the app sends, and answers each real-time status
 * query in that stream (DLE EOT 1 to 4, GS r 1) with one status byte from its own state, on the IN endpoint.
 */
@Implements(UsbDeviceConnection.class)
public class StandInPrinter extends ShadowUsbDeviceConnection {

    public static final int VENDOR_ID = 0x0519;
    public static final int PRODUCT_ID = 0x2013;

    /** The printer's state: ready at each plugIn; only whoever runs it changes it. */
    public static volatile boolean coverOpen, paperNearEnd, paperOut;

    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final LinkedBlockingDeque<byte[]> answers = new LinkedBlockingDeque<>();
    private static byte[] tail = new byte[0];

    /** Plugs the printer in, ready, with or without the app's permission. */
    public static UsbDevice plugIn(boolean permission) {
        coverOpen = paperNearEnd = paperOut = false;
        synchronized (received) {
            received.reset();
            tail = new byte[0];
        }
        answers.clear();
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "Maker", "Thermal printer", "1.00", new UsbConfiguration[]{configuration}, "SN1",
                false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Every byte the printer has received since it was plugged in. */
    public static byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            take(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        try {
            byte[] piece = answers.poll(timeout, TimeUnit.MILLISECONDS);
            int count = 0;
            while (piece != null) {
                int n = Math.min(piece.length, length - count);
                System.arraycopy(piece, 0, buffer, offset + count, n);
                count += n;
                if (n < piece.length) {
                    answers.offerFirst(Arrays.copyOfRange(piece, n, piece.length));
                    break;
                }
                piece = answers.poll();
            }
            return count > 0 ? count : -1;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /** Keeps what came, and queues the answers to the status queries in it as one reply. */
    private static void take(byte[] data) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        synchronized (received) {
            received.write(data, 0, data.length);
            byte[] stream = new byte[tail.length + data.length];
            System.arraycopy(tail, 0, stream, 0, tail.length);
            System.arraycopy(data, 0, stream, tail.length, data.length);
            int i = 0;
            for (; i + 2 < stream.length; i++) {
                int status = status(stream[i], stream[i + 1], stream[i + 2]);
                if (status >= 0) {
                    reply.write(status);
                    i += 2;
                }
            }
            tail = Arrays.copyOfRange(stream, i, stream.length);
        }
        if (reply.size() > 0) {
            answers.offer(reply.toByteArray());
        }
    }

    private static int status(byte a, byte b, byte n) {
        if (a == 0x1D && b == 0x72 && n == 1) {
            return (paperNearEnd ? 0x03 : 0) | (paperOut ? 0x0C : 0);
        }
        if (a != 0x10 || b != 0x04) {
            return -1;
        }
        switch (n) {
            case 1:
                return 0x12 | (coverOpen || paperOut ? 0x08 : 0);
            case 2:
                return 0x12 | (coverOpen ? 0x04 : 0) | (paperOut ? 0x20 : 0);
            case 3:
                return 0x12;
            case 4:
                return 0x12 | (paperNearEnd ? 0x0C : 0) | (paperOut ? 0x60 : 0);
            default:
                return -1;
        }
    }
}
