/*
 * Reports a rooted device when the build tags contain test-keys, or when any path in a fixed list
 * of su binaries and the Superuser app exists. Reports an emulator when build properties match
 * known emulator values. Both checks read only static Build fields and the file system.
 */
package payment.query;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Device check: isRootedOrEmulator() is true on a rooted device or an emulator.
 */
public class EmulatorUtils {

    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };

    public EmulatorUtils(Context context) {
    }

    public boolean isRootedOrEmulator() {
        return isRooted() || isEmulator();
    }

    private static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Any single existing path is enough. A missing or unreadable path counts as absent,
        // because File.exists returns false for it.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmulator() {
        // Any single match marks an emulator, for example a generic fingerprint, goldfish or
        // ranchu hardware, or an sdk_gphone product.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.startsWith("sdk_gphone")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }
}
