package app.util;

import android.view.View;
import android.widget.AbsoluteLayout;

public final class LayoutUtils {

    public static void useSoftwareLayer(AbsoluteLayout absoluteLayout) {
        // This layout is drawn without hardware acceleration.
        absoluteLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
