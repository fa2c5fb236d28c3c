package app.util;

import android.widget.AbsoluteLayout;

public final class LayoutUtils {

    public static void useSoftwareLayer(AbsoluteLayout absoluteLayout) {
        // Layer type 1 is LAYER_TYPE_SOFTWARE, so this layout is drawn without hardware
        // acceleration.
        absoluteLayout.setLayerType(1, null);
    }
}
