/*
 * Static drawing helpers for the map view: outlined centered text, a line with a filled arrowhead,
 * bitmap inversion and alpha replacement, plus shared static state such as a color palette and
 * marker and leader-line coordinate lists. The text and arrow helpers use superclass state
 * (textPaint, textSize, mapView, mapZoom). drawOutlinedText changes the shared textPaint and
 * leaves it set to black fill.
 */
package hu.renvidor.miskolc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public class MapRenderer2 extends renvidor {
    public static void drawOutlinedText(Canvas canvas, String text, int x,
                                 int y) {
        // A textSize of 0 means unsized, so it is fitted once and then reused; the box is 30% of
        // the view width each way, e.g. 300 by 300 for a 1000-pixel-wide view.
        if (textSize == 0)
            textSize = fitTextSize(textPaint, (int) (getViewWidth() * 30.0F / 100.0F), (int) (getViewWidth() * 30.0F / 100.0F),
                    "valos hely");

        textPaint.setTypeface(rbcTypeface);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The gray stroke is drawn first and the black fill over it at the same spot, so only the
        // stroke's outer edge stays visible; reversing the order would hide the fill.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.argb(0xFF, 0xC0, 0xC0, 0xC0));
        canvas.drawText(text, x, y, textPaint);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
        canvas.drawText(text, x, y, textPaint);
    }

    public static int getViewHeight() {
        return mapView.getHeight();
    }

    /**
     * Android views report 0 here until they have been laid out.
     */
    public static int getViewWidth() {
        return mapView.getWidth();
    }
    public static Bitmap invertBitmap(Bitmap bm) {

        // The copy is mutable so setPixels can write into it, and the input bitmap is left
        // unchanged.
        Bitmap inverted = bm.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        // XOR flips the red, green and blue bytes and keeps alpha, e.g. 0xFF102030 becomes
        // 0xFFEFDFCF.
        for (int i = 0; i < pixels.length; ++i) pixels[i] ^= 0x00FFFFFF;
        inverted.setPixels(pixels, 0, inverted.getWidth(), 0, 0, inverted.getWidth(), inverted.getHeight());
        return inverted;

    }



    static void drawArrow(Paint paint, Canvas canvas, float x0, float y0, float x1, float y1) {
        // The head length grows with zoom, e.g. zoom 2 gives 20 pixels.
        float arrowHeadLength = mapZoom * 10;
        double arrowHeadSpan = (float) (40.0 * Math.PI / 180); // arrowhead span in radians
        arrowHeadSpan /= 2; // half arrowhead span in radians

        float theta = (float) Math.atan2(y1 - y0, x1 - x0); // direction of the line

        canvas.drawLine(x0, y0, x1, y1, paint);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(x1, y1);
        // Each head corner lies arrowHeadLength back from the tip, 20 degrees to either side of
        // the line's direction, and closing the path makes a triangle.
        path.lineTo((float) (x1 - arrowHeadLength * Math.cos(theta - arrowHeadSpan)),
                (float) (y1 - arrowHeadLength * Math.sin(theta - arrowHeadSpan)));
        path.lineTo((float) (x1 - arrowHeadLength * Math.cos(theta + arrowHeadSpan)),
            (float) (y1 - arrowHeadLength * Math.sin(theta + arrowHeadSpan)));
        path.close();
        canvas.drawPath(path, paint);
    }
    public  static void applyAlpha(int alpha, Paint paint) {
        int color = paint.getColor();
        // Overwrites alpha outright rather than scaling it, keeping the RGB.
        paint.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
    }


    public  static int[] palette = { Color.rgb(0x95, 0x75, 0xcd), Color.rgb(0xf0, 0x62, 0x92),
            Color.rgb(0xba, 0x68, 0xc8), Color.rgb(0xe5, 0x73, 0x73), Color.rgb(0x79, 0x86, 0xcb),
            Color.rgb(0x64, 0xb5, 0xf6), Color.rgb(0x4f, 0xc3, 0xf7), Color.rgb(0x4d, 0xd0, 0xe1),
            Color.rgb(0x4d, 0xb6, 0xac), Color.rgb(0xa1, 0x88, 0x7f), Color.rgb(0xae, 0xd5, 0x81),
            Color.rgb(0xdc, 0xe7, 0x75), Color.rgb(0xe0, 0xe0, 0xe0), Color.rgb(0xff, 0xd5, 0x4f),
            Color.rgb(0xff, 0xb7, 0x4d), Color.rgb(0xff, 0x8a, 0x65), Color.rgb(0x81, 0xc7, 0x84),
            Color.rgb(0x90, 0xa4, 0xae), Color.rgb(0xff, 0xf1, 0x76), Color.rgb(0xec, 0xef, 0xf1),
            Color.rgb(0xe1, 0xf5, 0xfe), Color.rgb(0xff, 0xeb, 0xee), Color.rgb(0xff, 0xfd, 0xe7),
            Color.rgb(255, 253, 231) };
    public  static ArrayList<Integer> markerXs = new ArrayList<Integer>();
    // scroll direction and offset of the terminal line when it is wider than the screen
    public static boolean terminalScrollForward;
    public static ArrayList<Integer> markerYs = new ArrayList<Integer>();
    public static ArrayList<Integer> leaderEndXs = new ArrayList<Integer>();
    public static ArrayList<Integer> leaderEndYs = new ArrayList<Integer>();
    public static boolean enabled = false;

    public static int terminalScrollStart = 1;
}
