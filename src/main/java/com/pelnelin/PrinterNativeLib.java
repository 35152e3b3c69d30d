/*
 * Loads a native library once, when the class is first initialized, and only on API level 21 or
 * later; the `x86_64` check picks which library. init() has an empty body, so calling it only
 * forces that initialization.
 */
package com.pelnelin;

import android.os.Build;
import android.util.Log;

public class PrinterNativeLib {

    static {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                String arch = System.getProperty("os.arch");
                Log.d("PrinterSDK", "Device Architecture: " + arch);

                // Load the appropriate library based on architecture
                if (arch.contains("x86_64")) {
                    System.loadLibrary("msprintdata1");
                } else {
                    System.loadLibrary("mips");
                }

                Log.d("PrinterSDK", "msprintdata1 library loaded successfully");
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e("PrinterSDK", "Failed to load msprintdata1 library", e);
            // Graceful degradation - app can still run
        }
    }

    public static void init() {
    }

}
