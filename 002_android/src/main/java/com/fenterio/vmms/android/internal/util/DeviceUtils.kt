/*
 * Guesses whether the app runs on an emulator by matching android.os.Build fields against emulator
 * names.
 */
package com.fenterio.vmms.android.internal.util

import android.os.Build

class DeviceUtils {
    companion object {
        /**
         * Returns true as soon as any one check matches, across manufacturer, model, hardware,
         * fingerprint, product, board, brand and device. Some checks lowercase the field first so
         * case does not matter, and brand and device must both start with generic to count.
         */
        fun isEmulator(): Boolean {
            return Build.MANUFACTURER.contains("Genymotion")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.lowercase().contains("droid4x")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MODEL.contains("Android SDK built for arm64")
                    || Build.HARDWARE == "goldfish"
                    || Build.HARDWARE == "vbox86"
                    || Build.HARDWARE.lowercase().contains("nox")
                    || Build.FINGERPRINT.startsWith("generic")
                    || Build.PRODUCT == "sdk"
                    || Build.PRODUCT == "google_sdk"
                    || Build.PRODUCT == "sdk_x86"
                    || Build.PRODUCT == "vbox86p"
                    || Build.PRODUCT.lowercase().contains("nox")
                    || Build.BOARD.lowercase().contains("nox")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        }
    }
}
