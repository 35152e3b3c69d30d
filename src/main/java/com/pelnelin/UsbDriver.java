/*
 * Connects the app to a USB printer through the Android USB host API. usbAttached checks
 * permission and, when it is missing, asks for it with the PendingIntent given to
 * setPermissionIntent, so that intent should be set first. openUsbDevice finds an interface with
 * bulk OUT and bulk IN endpoints, opens the device and claims that interface, then stores the
 * connection and endpoints that write and read use until closeUsbDevice releases them. Each method
 * that uses mConnection copies it into a local first, so a close on another thread cannot turn it
 * null partway through a call.
 */
package com.pelnelin;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The printer's USB link: permission, open and close, bulk writes and reads.
 */
public class UsbDriver {

    /**
     * write splits data into bulk transfers of at most this many bytes; for example 40000 bytes go
     * as 16384, 16384 and 7232 when each transfer sends all it is given.
     */
    private static final int MAX_TRANSFER = 16384;
    /**
     * Both timeouts are in milliseconds, as bulkTransfer takes them; the short read timeout makes
     * a read return soon when the printer has nothing to say.
     */
    private static final int WRITE_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 100;

    private final UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    /**
     * Set only by usbAttached, so isUsbPermission reports the last check, not a grant that came
     * later.
     */
    private boolean mUsbPermission = false;
    /**
     * Null while closed; write and read return -1 then.
     */
    private volatile UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;

    public UsbDriver(UsbManager usbManager, Context context) {
        mUsbManager = usbManager;
    }

    public void setPermissionIntent(PendingIntent permissionIntent) {
        mPermissionIntent = permissionIntent;
    }

    public boolean isUsbPermission() {
        return mUsbPermission;
    }

    /**
     * True when the app may use the device; otherwise asks the user and answers false.
     */
    public boolean usbAttached(UsbDevice device) {
        mUsbPermission = mUsbManager.hasPermission(device);
        if (!mUsbPermission) {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
        return mUsbPermission;
    }

    /**
     * Opens the device and claims its first interface with a bulk OUT and a bulk IN endpoint.
     */
    public boolean openUsbDevice(UsbDevice device) {
        // The first interface holding both a bulk OUT and a bulk IN endpoint wins; within it, a
        // later endpoint of the same direction replaces an earlier one.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint endpointOut = null;
            UsbEndpoint endpointIn = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                // Any bulk endpoint that is not OUT is taken as IN, the only other USB direction.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endpoint;
                } else {
                    endpointIn = endpoint;
                }
            }
            if (endpointOut != null && endpointIn != null) {
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                // On failure the stored fields are left as they were.
                if (connection == null) {
                    return false;
                }
                // Passing true lets Android detach a kernel driver that holds the interface; if
                // the claim still fails, the connection is closed so it does not stay open unused.
                if (!connection.claimInterface(usbInterface, true)) {
                    connection.close();
                    return false;
                }
                mInterface = usbInterface;
                mEndpointOut = endpointOut;
                mEndpointIn = endpointIn;
                // Stored last: because mConnection is volatile, a thread that sees it non-null
                // also sees the interface and endpoints written before it.
                mConnection = connection;
                return true;
            }
        }
        return false;
    }

    public void closeUsbDevice(UsbDevice device) {
        UsbDeviceConnection connection = mConnection;
        if (connection != null) {
            // Cleared before the release, so a write or read starting now gets -1, and a second
            // close finds null and does nothing.
            mConnection = null;
            connection.releaseInterface(mInterface);
            connection.close();
        }
    }

    /**
     * Sends the whole array; returns the count sent, 0 for nothing to send, -1 on failure.
     */
    public int write(byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            return -1;
        }
        int sent = 0;
        while (sent < data.length) {
            // Each transfer starts at offset sent; a transfer that takes fewer bytes than asked
            // just moves sent on by that count.
            int count = connection.bulkTransfer(mEndpointOut, data, sent,
                    Math.min(MAX_TRANSFER, data.length - sent), WRITE_TIMEOUT);
            // A zero or negative count means timeout or error; -1 is returned even if earlier
            // pieces went out, so the caller cannot tell how much arrived.
            if (count <= 0) {
                return -1;
            }
            sent += count;
        }
        return sent;
    }

    /**
     * One read of what the printer sent; the count read, 0 or less when nothing came.
     */
    public int read(byte[] buffer) {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            return -1;
        }
        // Asks for up to buffer.length bytes, so buffer must not be null; a negative result also
        // covers the timeout when nothing came.
        return connection.bulkTransfer(mEndpointIn, buffer, buffer.length, READ_TIMEOUT);
    }
}
