package util;

import android.os.Build;

/**
 * The platform level the app runs on.
 */
public final class Compat {
    public static int sdkLevel = Build.VERSION.SDK_INT;
}
