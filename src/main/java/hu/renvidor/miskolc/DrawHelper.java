package hu.renvidor.miskolc;

import android.graphics.Canvas;

final class DrawHelper extends renvidor {
    static int baseHeight;

    static int getScreenWidth() { return mapView.getWidth(); }
    static int getScreenHeight() { return mapView.getHeight(); }
    static void drawRow(Canvas canvas, byte height, byte kind, String text, boolean last, int color) { }
    static void initialize() { }
    static void drawSplash(Canvas canvas, int width, int height) { }
    static void applySettings() { }
    static void terv_betoltes(String text) { }
    static void vektorterkep_betoltes(String text) { }
    static void utvonalKeres() { }
    static void drawMainScreen(Canvas canvas, int width, int height) { }
    static void drawRouteDetails(Canvas canvas) { }
    static void drawMapsPrompt(Canvas canvas) { }
    static void drawSimpleMap(Canvas canvas, int width, int height) { }
    static void drawSearchKeyboard(Canvas canvas) { }
    static void drawSearchResults(Canvas canvas) { }
    static void prepareSelection() { }
    static void openStopTimetable() { }
    static void handleDateTimeTouch() { }
    static void initDownload() { }
    static void refreshData() { }
}
