package hu.renvidor.miskolc;

import android.graphics.Canvas;

import java.util.ArrayList;

public final class MapRenderer extends renvidor {
    static String titleText = "";
    static ArrayList<String> timeKeys = new ArrayList<>();
    static String selectedKey = "";

    static void drawFrame(Canvas canvas, int width, int height) {
    }
}
