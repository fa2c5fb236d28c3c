/*
 * Static arithmetic, string and text-size helpers that compute each result directly from their
 * arguments; only appendBoth and scaleTextSize change an argument passed in.
 */
package app.util;

import android.graphics.Paint;

public final class MathUtils {

    public static double add(double d, double d2, double d3, double d4) {
        return d3 + d4;
    }

    /**
     * Computes (i3 - i * i2) * i4, so i=2, i2=3, i3=10, i4=4 gives (10 - 6) * 4 = 16.
     */
    public static int scaledDifference(int i, int i2, int i3, int i4) {
        return (i3 - (i * i2)) * i4;
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

    public static String appendBoth(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    /**
     * Text size is f / f2 * f3, e.g. 12, 2, 3 gives 18.
     */
    public static void scaleTextSize(float f, float f2, float f3, Paint paint) {
        paint.setTextSize((f / f2) * f3);
    }

    public static double multiply(double d, double d2, double d3, double d4) {
        return d3 * d4;
    }

    public static double divide(double d, double d2, double d3, double d4) {
        return d3 / d4;
    }
}
