package hu.renvidor.miskolc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;

import app.util.MathUtils;

import java.util.ArrayList;
import java.util.Calendar;

public final class MapRenderer2 extends renvidor {
    public static void drawOutlinedText(Canvas canvas, String text, int x,
                                 int y) {
        // The size is computed once and then kept while textSize stays non-zero; with a view 1000
        // px wide the sample string is fitted to a 300 x 300 box.
        if (textSize == 0)
            textSize = fitTextSize(textPaint, (int) (getViewWidth() * 30.0F / 100.0F), (int) (getViewWidth() * 30.0F / 100.0F),
                    "valos hely");

        textPaint.setTypeface(rbcTypeface);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The grey stroke is drawn first so the black fill lands on top of it and the grey shows
        // only as an outline.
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

    public static int getViewWidth() {
        return mapView.getWidth();
    }
    public static Bitmap invertBitmap(Bitmap bm) {

        // The copy must be mutable, or setPixels on it would fail.
        Bitmap inverted = bm.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        // XOR with 0x00FFFFFF flips only the RGB bits and leaves alpha as it was, so 0xFF102030
        // becomes 0xFFEFDFCF.
        for (int i = 0; i < pixels.length; ++i) pixels[i] ^= 0x00FFFFFF;
        inverted.setPixels(pixels, 0, inverted.getWidth(), 0, 0, inverted.getWidth(), inverted.getHeight());
        return inverted;

    }



    static void drawArrow(Paint paint, Canvas canvas, float x0, float y0, float x1, float y1) {
        // Head length follows zoom, so a zoom of 2 gives 20 px.
        float arrowHeadLength = mapZoom * 10;
        // The 40° span is halved so each side of the head sits 20° off the shaft.
        double arrowHeadSpan = (float) (40.0 * Math.PI / 180); // arrowhead span in radians
        arrowHeadSpan /= 2; // half arrowhead span in radians

        float theta = (float) Math.atan2(y1 - y0, x1 - x0); // direction of the line

        canvas.drawLine(x0, y0, x1, y1, paint);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(x1, y1);
        // Subtracting steps back from the tip x1,y1 toward x0,y0.
        path.lineTo((float) (x1 - arrowHeadLength * Math.cos(theta - arrowHeadSpan)),
                (float) (y1 - arrowHeadLength * Math.sin(theta - arrowHeadSpan)));
        path.lineTo((float) (x1 - arrowHeadLength * Math.cos(theta + arrowHeadSpan)),
            (float) (y1 - arrowHeadLength * Math.sin(theta + arrowHeadSpan)));
        path.close();
        canvas.drawPath(path, paint);
    }
    public  static void applyAlpha(int alpha, Paint paint) {
        int color = paint.getColor();
        // Only the alpha changes; the RGB of the current colour is kept.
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
    public  static ArrayList<Integer> pointStartX = new ArrayList<Integer>();
    // scroll direction and offset of the terminal line when it is wider than the screen
    public static boolean ready ;
    public static ArrayList<Integer> linesList = new ArrayList<Integer>();
    public static ArrayList<Integer> labelsList = new ArrayList<Integer>();
    public static ArrayList<Integer> markersList = new ArrayList<Integer>();
    public static boolean enabled = false;

    public static int scale = 1;


    /*
     * Draws one frame of the map view from the shared state in renvidor: the background tiles,
     * the route lines, stops, vehicles and, when showControls is set, the buttons and status texts. It
     * both reads and changes that state: offsets, touch history, tile cache, frame counters and
     * forwardOrder.
     */


    static void drawMap(Canvas canvas) {
        double par = zoomStep;
        if (mapZoom == 1) {
            par = 1;
        }
        // The compound assignment truncates to int: at densityScale 2.75, hk becomes 49. At zoom 1
        // it stays 18.
        int hk = 18;
        hk *= par;
        int column;
        if (dirty) {
            try {
                if (bitmapB == null) {
                    bitmapB = Bitmap.createBitmap(getViewWidth(), getViewHeight(), Bitmap.Config.ARGB_8888);
                }
            } catch (OutOfMemoryError ex) {
                // Without the buffer the frame draws straight to the canvas.
                dirty = false;
                loadingOther = true;
            }
        }
        Canvas bufferCanvas = null;
        if (dirty) {
            bufferCanvas = new Canvas(bitmapB);
        }
        // The canvas is filled even when a buffer is used, because the buffer is copied over it
        // later in the frame.
        textPaint.setColor(colorBackground);
        canvas.drawRect(0, 0, getViewWidth(), getViewHeight(), textPaint);
        boolean wr = false;
        textPaint.setTextSize(hk);
        textPaint.setColor(Color.rgb(255, 0, 0));
        textPaint.setTextAlign(Paint.Align.CENTER);
        //horizontal pályákk meghagyása
        for (column = 0; column != 11; column++) {
            // Clamping offsetX to at most 0 guarantees that column 0 can never pass the first test
            // (0 > -offsetX fails). That is what keeps visibleColumns[column - 1] from reaching
            // index -1. The loop also reads index 10, so visibleColumns needs at least 11 entries.
            if (mapOffsetX > 0) {
                mapOffsetX = 0;
            }
            // Columns are 400 map units wide. When a column's left edge lies strictly inside the
            // view, both it and the column to its left count as visible. Any change to a flag, in
            // either direction, sets wr and forces a tile reload.
            if (column * 400 < getViewWidth() + (mapOffsetX * -1) && column * 400 > mapOffsetX * -1) {
                if (!dayFlags[column - 1]) {
                    wr = true;
                }
                dayFlags[column - 1] = true;
                if (!dayFlags[column]) {
                    wr = true;
                }
                dayFlags[column] = true;
            } else if (column * 400 < getViewWidth() + (mapOffsetX * -1)
                    && column * 400 < (mapOffsetX * -1) + 1
                    && (column + 1) * 400 + 1 > (mapOffsetX * -1)) {
                if (column != 0) {
                    if (!dayFlags[column]) {
                        wr = true;
                    }
                    dayFlags[column] = true;
                }
            } else {
                if (dayFlags[column]) {
                    wr = true;
                }
                dayFlags[column] = false;
            }
        }
        if (forceRedraw) {
            forceRedraw = false;
            wr = true;
        }
        //vertical pályákk meghagyása
        if (600 > (mapOffsetY * -1)) {
            if (zoneFlags[0] == false) {
                wr = true;
                zoneFlags[0] = true;
            }
        } else {
            if (zoneFlags[0] == true) {
                wr = true;
                zoneFlags[0] = false;
            }
        };
        if (600 < (mapOffsetY * -1) + getViewHeight() && 1200 > (mapOffsetY * -1)) {
            if (zoneFlags[1] == false) {
                wr = true;
                zoneFlags[1] = true;
            }
        } else {
            if (zoneFlags[1] == true) {
                wr = true;
                zoneFlags[1] = false;
            }
        };
        if (1200 < (mapOffsetY * -1) + getViewHeight() && 1800 > (mapOffsetY * -1)) {
            if (zoneFlags[2] == false) {
                wr = true;
                zoneFlags[2] = true;
            }
        } else {
            if (zoneFlags[2] == true) {
                wr = true;
                zoneFlags[2] = false;
            }
        }
        //animálás
        if (selectedMenuItem == 0) {
            selectedMenuItem = menuScroll;
            lastRouteIndex = pointerX;
        }
        // hx1 and hx2 are taken from the previous frame's touch point, because lastTouchY and
        // lastTouchX are only refreshed further down.
        int hx1 = (int) MathUtils.multiply((selectedMenuItem - menuScroll) / mapZoom, (selectedMenuItem - menuScroll) / mapZoom, (selectedMenuItem - menuScroll) / mapZoom, tileScale);
        int hx2 = (int) MathUtils.multiply((lastRouteIndex - pointerX) / mapZoom, (lastRouteIndex - pointerX) / mapZoom, (lastRouteIndex - pointerX) / mapZoom, tileScale);
        if (mapOffsetY < mapDefaultY) {
            mapOffsetY = (int) mapDefaultY;
        }
        if (mapOffsetY > 0) {
            mapOffsetY = 0;
        }
        // A negative lastTouchY is replaced by the current touch. Both direction tests then see a
        // zero difference, so no move is applied even though hx1 was computed from the old value.
        if (selectedMenuItem * -1 != menuScroll) {
            if (selectedMenuItem < 0) {
                selectedMenuItem = menuScroll;
            }
            if (menuScroll - selectedMenuItem > 0) {
                // A drag that would push offsetY above 0 is dropped whole rather than clamped. For
                // example, offsetY = -5 and hx1 = -10 would give 5, so offsetY stays at -5.
                // Exactly 0 is still allowed.
                if (mapOffsetY - hx1 < 1) {
                    mapOffsetY = mapOffsetY - hx1;
                }
            }
            if (menuScroll - selectedMenuItem < 0) {
                if (mapOffsetY - hx1 > mapDefaultY) {
                    mapOffsetY = mapOffsetY - hx1;
                }
            }
            // With integer touch coordinates, this needs a move of at least 8 units before the
            // frame counts as scrolled.
            if ((menuScroll - selectedMenuItem) / 8 != 0) {
                routeDetailOpen = true;
            }
            selectedMenuItem = menuScroll;
        }
        // offsetX only gets its lower clamp here. Its upper clamp to 0 happens at the top of the
        // column loop.
        if (mapOffsetX < mapDefaultX) {
            mapOffsetX = (int) mapDefaultX;
        }
        if (lastRouteIndex * -1 != pointerX) {
            if (lastRouteIndex < 0) {
                lastRouteIndex = pointerX;
            }
            if (pointerX - lastRouteIndex < 0) {
                if (mapOffsetX - hx2 > mapDefaultX) {
                    mapOffsetX = mapOffsetX - hx2;
                }
            }
            if (pointerX - lastRouteIndex > 0) {
                if (mapOffsetX - hx2 < 1) {
                    mapOffsetX = mapOffsetX - hx2;
                }
            }
            if ((pointerX - lastRouteIndex) / 8 != 0) {
                routeDetailOpen = true;
            }
            lastRouteIndex = pointerX;
        }
        //Invalid választás
        boolean iv = true;
        // Following the GPS runs after the drag, so it overrides any drag made in this frame. The
        // target offsets centre the position by subtracting half the view in map units: a 1080 px
        // wide view at zoom 2 subtracts 270.
        if (followGps) {
            int ex2 = (int) MathUtils.divide((gpsLongitude - 20527800), (gpsLongitude - 20527800), (gpsLongitude - 20527800), 85.87) - (getViewWidth() / (mapZoom * 2));
            int ey2 = (int) MathUtils.divide((48148800 - gpsLatitude), (48148800 - gpsLatitude), (48148800 - gpsLatitude), 57.4) - (getViewHeight() / (mapZoom * 2));
            // If the centred position falls outside the allowed range, iv becomes false and the
            // offsets stay where they were. iv is only ever false while followGps is set, and it
            // drives the warning text drawn with the controls.
            if (ex2 < 0 || 4000 < ex2) {
                iv = false;
            }
            if (ey2 < getViewHeight() / (mapZoom) * -1 || 1800 - getViewHeight() / (mapZoom * 2) < ey2) {
                iv = false;
            }
            if (iv) {
                mapOffsetX = ex2 * -1;
                mapOffsetY = ey2 * -1;
            }
        }

        // A reload recycles every slot first. Slots for hidden rows are then nulled, and slots for
        // visible rows are decoded again.
        if (wr == true) {
            if (logoBitmap != null) {
                logoBitmap.recycle();
                logoBitmap = null;
            }
            if (tileBitmaps[0] != null) {
                tileBitmaps[0].recycle();
            }
            if (tileBitmaps[1] != null) {
                tileBitmaps[1].recycle();
            }
            if (tileBitmaps[2] != null) {
                tileBitmaps[2].recycle();
            }
            if (tileBitmaps[3] != null) {
                tileBitmaps[3].recycle();
            }
            if (tileBitmaps[4] != null) {
                tileBitmaps[4].recycle();
            }
            if (tileBitmaps[5] != null) {
                tileBitmaps[5].recycle();
            }

            if (tileBitmaps[6] != null) {
                tileBitmaps[6].recycle();
            }
            if (tileBitmaps[7] != null) {
                tileBitmaps[7].recycle();
            }
            if (tileBitmaps[8] != null) {
                tileBitmaps[8].recycle();
            }
            BitmapFactory.Options factCharOptions = new BitmapFactory.Options();
            // With inScaled off, the tiles keep their stored pixel size and are not rescaled by
            // the density system.
            factCharOptions.inScaled = false;
            factCharOptions.inDensity = (int) (160 * screenDensity);
            factCharOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
            tileScale = 160 * screenDensity;
            tileScale = MathUtils.divide((int) tileScale, (int) tileScale, tileScale, (int) tileScale);
            System.gc();
            if (dirty) {
                textPaint.setColor(colorBackground);
                bufferCanvas.drawRect(0, 0, getViewWidth(), getViewHeight(), textPaint);
            }
            int u = 0, icv = 0;
            textPaint.setColor(colorBackground);
            // While mapHidden is set, nothing is decoded and tileCount becomes 0, so the replay
            // branch draws no tiles either.
            if (!vectorMap) {
                for (int i = 0; i != 10; i++) {
                    // tileBitmaps.length has to be a multiple of 3. The bound is only checked at
                    // the start of a column, and every visible column then writes slots u, u+1 and
                    // u+2.
                    if (u > tileBitmaps.length - 1) {
                        break;
                    }
                    if (dayFlags[i]) {
                        // Records which map column the next three slots hold. The replay branch
                        // reads it back in the same order, so it can place cached tiles without
                        // recomputing visibility.
                        loadedColumns[icv] = i;
                        icv++;
                        if (zoneFlags[0] == false) {
                            if (tileBitmaps[u] != null) {
                                tileBitmaps[u].recycle();
                                tileBitmaps[u] = null;
                            }
                        } else {
                            try {
                                if (themeId == 4) {
                                    // Tile resources are laid out three per column, top to bottom:
                                    // column i uses entries i*3, i*3+1 and i*3+2, which match rows
                                    // 0, 1 and 2. themeMode 4 decodes the inverted form of each
                                    // tile.
                                    tileBitmaps[u] = invertBitmap(BitmapFactory.decodeResource(mapView.getResources(), iconIds[(i) * 3], factCharOptions));
                                } else {
                                    tileBitmaps[u] = BitmapFactory.decodeResource(mapView.getResources(), iconIds[(i) * 3], factCharOptions);
                                }
                            } catch (OutOfMemoryError ex) {
                                loadingOther = true;
                            }
                        }
                        if (tileBitmaps[u] != null) {
                            try {
                                if (dirty) {
                                    bufferCanvas.drawBitmap(tileBitmaps[u], (float) MathUtils.multiply((-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), tileScale), textPaint);
                                } else {
                                    canvas.drawBitmap(tileBitmaps[u], (float) MathUtils.multiply((-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), tileScale), textPaint);
                                }
                            } catch (Exception ex) {
                                tileBitmaps[u] = null;
                            }
                        }
                        u++;
                        if (zoneFlags[1] == false) {
                            if (tileBitmaps[u] != null) {
                                tileBitmaps[u].recycle();
                                tileBitmaps[u] = null;
                            }
                        } else {
                            try {
                                if (themeId == 4) {
                                    tileBitmaps[u] = invertBitmap(BitmapFactory.decodeResource(mapView.getResources(), iconIds[(i) * 3 + 1], factCharOptions));
                                } else {
                                    tileBitmaps[u] = BitmapFactory.decodeResource(mapView.getResources(), iconIds[(i) * 3 + 1], factCharOptions);
                                }
                            } catch (OutOfMemoryError ex) {
                                loadingOther = true;
                            }
                        }
                        if (tileBitmaps[u] != null) {
                            try {
                                if (dirty) {
                                    bufferCanvas.drawBitmap(tileBitmaps[u], (float) MathUtils.multiply((-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), tileScale), textPaint);
                                } else {
                                    canvas.drawBitmap(tileBitmaps[u], (float) MathUtils.multiply((-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), tileScale), textPaint);
                                }
                            } catch (Exception eb) {
                                tileBitmaps[u] = null;
                            }
                        }
                        u++;
                        if (zoneFlags[2] == false) {
                            if (tileBitmaps[u] != null) {
                                tileBitmaps[u].recycle();
                                tileBitmaps[u] = null;
                            }
                        } else {
                            try {
                                if (themeId == 4) {
                                    tileBitmaps[u] = invertBitmap(BitmapFactory.decodeResource(mapView.getResources(), iconIds[(i) * 3 + 2], factCharOptions));
                                } else {
                                    tileBitmaps[u] = BitmapFactory.decodeResource(mapView.getResources(), iconIds[(i) * 3 + 2], factCharOptions);
                                }
                            } catch (OutOfMemoryError ex) {
                                loadingOther = true;
                            }
                        }
                        if (tileBitmaps[u] != null) {
                            try {
                                if (dirty) {
                                    bufferCanvas.drawBitmap(tileBitmaps[u], (float) MathUtils.multiply((-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), tileScale), textPaint);
                                } else {
                                    canvas.drawBitmap(tileBitmaps[u], (float) MathUtils.multiply((-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, (-mapOffsetX * -1 + (i) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), tileScale), textPaint);
                                }
                            } catch (Exception ec) {
                                tileBitmaps[u] = null;
                            }
                        }
                        u++;
                    }
                } //forVeg

            }
            tileCount = u;
        } else {
            textPaint.setColor(colorBackground);
            // With no buffer, nothing survives between frames. The key is set to a value that no
            // offsets give, so that an earlier frame's value does not hold back the replay.
            if (!dirty) {
                lastDrawnPosition = Integer.MIN_VALUE;
            }
            // The cached tiles are only redrawn into the buffer when the combined key offsetX *
            // 10000 + offsetY differs from the one stored after the last replay.
            if (wr == false && lastDrawnPosition != mapOffsetX * 10000 + mapOffsetY) {
                if (dirty) {
                    textPaint.setColor(colorBackground);
                    bufferCanvas.drawRect(0, 0, getViewWidth(), getViewHeight(), textPaint);
                }
                int s2 = 0;
                textPaint.setColor(colorBackground);
                for (int i = 0; i != tileCount; i++) {
                    if (tileBitmaps[i] != null) {
                        // The replay depends on tileCount being a multiple of 3. Each pass
                        // advances i three times (two inline increments plus the loop's), so any
                        // other count would step past the loop's exit test.
                        if (dirty) {
                            // The position formula must match the load path above: column * 400 +
                            // offsetX across and the row's 0, 600 or 1200 down. loadedColumns[s2]
                            // supplies the column that was stored when this triple was loaded.
                            bufferCanvas.drawBitmap(tileBitmaps[i], (float) MathUtils.multiply(((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom), tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), tileScale), textPaint);
                        } else {
                            canvas.drawBitmap(tileBitmaps[i], (float) MathUtils.multiply(((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom), tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), tileScale), textPaint);
                        }
                    }
                    i++;
                    if (tileBitmaps[i] != null) {
                        if (dirty) {
                            bufferCanvas.drawBitmap(tileBitmaps[i], (float) MathUtils.multiply(((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom), tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), tileScale), textPaint);
                        } else {
                            canvas.drawBitmap(tileBitmaps[i], (float) MathUtils.multiply((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), tileScale), textPaint);
                        }
                    }
                    i++;
                    if (tileBitmaps[i] != null) {
                        if (dirty) {
                            bufferCanvas.drawBitmap(tileBitmaps[i], (float) MathUtils.multiply((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), tileScale), textPaint);
                        } else {
                            canvas.drawBitmap(tileBitmaps[i], (float) MathUtils.multiply((loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[s2] * 400 - mapOffsetX * -1) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), tileScale), textPaint);
                        }
                    }
                    s2++;
                }
                lastDrawnPosition = mapOffsetX * 10000 + mapOffsetY;
            }
        }
        // The buffer holds only the tiles. Everything drawn after this point goes straight onto
        // the canvas on every frame.
        if (dirty) {
            canvas.drawBitmap(bitmapB, 0, 0, textPaint);
        }
        // mapOpacity is a percentage; times 2.55 it becomes an alpha from 0 to 255. At 40 the wash
        // alpha is 255 - 102 = 153. While mapHidden is set, the paint still holds backgroundColor
        // from the tile pass, so the rect is drawn in that color.
        if (mapVisibility != 100.0f) {
            if (!vectorMap) {
                textPaint.setColor(Color.argb(255 - (int) (mapVisibility * 2.55f), 255, 255, 255));
                if (themeId == 4) {
                textPaint.setColor(Color.argb(255 - (int) (mapVisibility * 2.55f), 0, 0, 0));
                }
            }
            canvas.drawRect(0, 0, getViewWidth(), getViewHeight(), textPaint);
            textPaint.setColor(Color.argb(255, 255, 255, 255));
        }
        int wtz = 0;
        int beleTartozik = 0;
        textPaint.setStrokeWidth(mapZoom);
        // lineXs and lineYs are parallel lists, and each pair of neighbouring entries forms one
        // segment. lineXs needs at least one entry, and lineYs must be at least as long.
        while (wtz != lineXs.size() - 1) {

            int i1 = (Integer) lineXs.get(wtz), i2 = (Integer) lineXs.get(wtz + 1),
                    i3 = (Integer) lineYs.get(wtz), i4 = (Integer) lineYs.get(wtz + 1);
            // An x value of 500000000 or more is a color marker, not a coordinate. The amount
            // above that base selects the color: 0 gives stopLineColor, 3 gives sharedLineColor,
            // and anything else gives vehicleLineColor. The color holds for the segments that
            // follow.
            if (i1 >= 500000000) {
                int szin = i1 - 500000000;
                textPaint.setColor(vehicleLineColor);//Gördülőállomány
                if (szin == 0) {
                    textPaint.setColor(stopLineColor);//megállók
                }
                if (szin == 3) {
                    textPaint.setColor(sharedLineColor);//együttesen
                }
            }//szin
            // Any segment touching a marker value (499999999 and up) is not drawn, so a marker
            // also separates one polyline from the next.
            if (i1 < 499999999 && i2 < 499999999 && i3 < 499999999 && i4 < 499999999) {
                beleTartozik = 0;
                // visible when one end lies in the view horizontally and one end vertically
                if ((i1 + mapOffsetX > 0 && i1 + mapOffsetX < getViewWidth() / mapZoom)
                        || (i2 + mapOffsetX > 0 && i2 + mapOffsetX < getViewWidth() / mapZoom)) {
                    if (i3 + mapOffsetY > 0 && i3 + mapOffsetY < getViewHeight() / mapZoom) {
                        beleTartozik = 1;
                    }
                    if (i4 + mapOffsetY > 0 && i4 + mapOffsetY < getViewHeight() / mapZoom) {
                        beleTartozik = 1;
                    }
                }
                if (beleTartozik == 1) {
                    canvas.drawLine(mapZoom * (mapOffsetX + i1), mapZoom * (mapOffsetY + i3), mapZoom * (mapOffsetX + i2), mapZoom * (mapOffsetY + i4), textPaint);
                }
            }
            wtz = wtz + 1;
        }//while

        textPaint.setColor(Color.argb(199, 100, 100, 0));
        float divY = multiplyPercent(getViewWidth(), 8);
        // The bar is divY long. Its top is at (viewHeight - divY) * offsetY / minOffsetY. At
        // offsetY = 0 it sits at the top, and at offsetY = minOffsetY its bottom reaches the
        // view's bottom edge. The horizontal bar below uses the same rule with offsetX.
        canvas.drawRect(
                getViewWidth() - multiplyPercent(getViewWidth(), 3),
                -divY - ((getViewHeight() - divY) / mapDefaultY * -1) * mapOffsetY + divY,
                getViewWidth() - multiplyPercent(getViewWidth(), 1),
                divY - ((getViewHeight() - divY) / mapDefaultY * -1) * mapOffsetY, textPaint);
        canvas.drawRect(
                -divY - ((getViewWidth() - divY) / mapDefaultX * -1) * mapOffsetX + divY,
                getViewHeight() - multiplyPercent(getViewWidth(), 3),
                divY - ((getViewWidth() - divY) / mapDefaultX * -1) * mapOffsetX,
                getViewHeight() - multiplyPercent(getViewWidth(), 1), textPaint);
        textPaint.setColor(Color.argb(255, 192, 192, 192));
        if (!dialogOpen && !drawing && minuteStep != 1) {
            int nap = 0;
            // forwardOrder flips at the end of every drawn frame. Stops and vehicles are therefore
            // drawn in alternating directions, and overlapping markers swap which one is on top.
            // An empty dayLabels skips the loop in both directions.
            if (forwardOrder == true) {
                nap = 0;
            } else {
                nap = dayLabels.length - 1;
            }
            while ((nap == -1 || nap == dayLabels.length) == false) {
                char[] del = stationNames[nap].toCharArray();
                int x = 0, y = 0;
                int pnt;
                // stopPoints[nap] holds flat x,y pairs and must have an even length, because pnt
                // advances by two per pass. stopTypes[nap] needs one character per pair.
                for (pnt = 0; pnt != stopOrders[nap].length; pnt++) {
                    // Only the first point decides visibility. If it lies off-screen, the whole
                    // stop, including its other points and its label, is skipped. x and y keep
                    // that first point for the label.
                    if (pnt == 0) {
                        x = stopOrders[nap][pnt];
                        y = stopOrders[nap][pnt + 1];
                        if (x + mapOffsetX > 0 && x + mapOffsetX < getViewWidth() / mapZoom && y + mapOffsetY > 0 && y + mapOffsetY < getViewHeight() / mapZoom) {
                            beleTartozik = 1;
                        } else {
                            beleTartozik = 0;
                        }
                        if (beleTartozik == 0) {
                            break;
                        }
                    }
                    // A stop whose name carries this suffix gets neither icons nor a label.
                    if (dayLabels[nap].contains(" (végállomás lesz, törölni)")) {
                    } else {
                        textPaint.setTextSize(mapZoom * 6);
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setColor(Color.GRAY);
                        applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        // The type character of each point chooses the icon color: 'v', 't' and
                        // 'm' each have their own color, and any other character is drawn gray.
                        if ((del[pnt / 2]) == 'v') {
                            textPaint.setColor(Color.rgb(255, 87, 34));
                            applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        }
                        if ((del[pnt / 2]) == 't') {
                            textPaint.setColor(Color.YELLOW);
                            applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        }
                        if ((del[pnt / 2]) == 'm') {
                            textPaint.setColor(Color.MAGENTA);
                            applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        }
                        textPaint.setTypeface(webTypeface);
                        // The icon height is measured once, at the zoom of the first stop drawn,
                        // and then reused at every zoom.
                        if (iconHeight == 0) {
                            Rect bounds = new Rect();
                            textPaint.getTextBounds("\uf55e", 0, 1, bounds);
                            iconHeight = (short) bounds.height();
                        }
                        // Each icon is drawn twice: first filled in the type color, then stroked
                        // in gray as an outline.
                        canvas.drawText("\uf55e", (stopOrders[nap][pnt] + mapOffsetX) * mapZoom, (stopOrders[nap][pnt + 1] + mapOffsetY) * mapZoom + (iconHeight / 2), textPaint);

                        textPaint.setStyle(Paint.Style.STROKE);
                        textPaint.setStrokeWidth(multiplyPercent(mapZoom * 6, 4));
                        textPaint.setColor(Color.rgb(192, 192, 192));
                        if (themeId == 4) {
                            textPaint.setColor(Color.rgb(128, 128, 128));
                        }
                        applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        canvas.drawText("\uf55e", (stopOrders[nap][pnt] + mapOffsetX) * mapZoom, (stopOrders[nap][pnt + 1] + mapOffsetY) * mapZoom + (iconHeight / 2), textPaint);
                        textPaint.setTypeface(rbcTypeface);
                        textPaint.setStyle(Paint.Style.FILL);
                    }
                    pnt = pnt + 1;
                }//while
                if (dayLabels[nap].contains(" (végállomás lesz, törölni)")) {
                } else {
                    textPaint.setTextSize(mapZoom * 8);
                    textPaint.setColor(colorLabelBackground);

                    // The background is measured on the name plus ".", which makes it slightly
                    // wider than the text. It sits 4 map units above the stop's first point.
                    Rect mol = new Rect();
                    String ne = MathUtils.appendBoth(new StringBuilder(), dayLabels[nap], ".");
                    textPaint.getTextBounds(ne, 0, ne.length(), mol);
                    if (labelHeight == 0) {
                        labelHeight = (short) mol.height();
                    }
                    canvas.drawRect(
                            ((mapOffsetX + x) * mapZoom - mol.width() / 2), ((mapOffsetY + y - 4) * mapZoom - mol.height()),
                            ((mapOffsetX + x) * mapZoom + mol.width() / 2), ((mapOffsetY + y - 4) * mapZoom), textPaint);
                    textPaint.setColor(colorLabelText);

                    pnt = 0;
                    // Names containing a descender character or a comma are lifted by the font
                    // descent, which keeps the descenders inside the background rect.
                    if (!dayLabels[nap].toLowerCase().contains("j") && !dayLabels[nap].toLowerCase().contains("p") && !dayLabels[nap].toLowerCase().contains("g")
                            && !dayLabels[nap].toLowerCase().contains("q") && !dayLabels[nap].toLowerCase().contains("y") && !dayLabels[nap].toLowerCase().contains(",")) {
                        pnt = 0;
                    } else {
                        pnt = (int) textPaint.getFontMetrics().descent;
                    }
                    applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                    canvas.drawText(dayLabels[nap], (x + mapOffsetX) * mapZoom, (mapOffsetY + y - 4) * mapZoom - pnt, textPaint);
                }
                if (forwardOrder == true) {
                    nap++;
                } else {
                    nap = nap - 1;
                }
                if ((nap == -1 || nap == dayLabels.length) == true) {
                    break;
                }
            }

            // The clock is read once per frame. The day, the label timing and the vehicle
            // interpolation all use this same instant.
            calendar = Calendar.getInstance();
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            startHour = calendar.get(Calendar.HOUR_OF_DAY);
            currentMinute = calendar.get(Calendar.MINUTE);
            Refresher.updateDepartures();
            nap = 0;
            if (forwardOrder == true) {
                nap = 0;
            } else {
                nap = stopList.size() - 1;
            }
            if (stopList.size() > 0) {
                while ((nap == -1 || nap == stopList.size()) == false) {
                    // Each vehicle entry has '|'-separated fields. Field 0 is the line name,
                    // fields 2–5 are start x,y and next x,y, field 6 is used for the short label,
                    // field 8 is the info text, and fields 9–11 drive the interpolation.
                    String szovegek[] = ((String) stopList.get(nap)).split("\\|");
                    String foSzin = szovegek[0];
                    if (foSzin.equals("")) {
                        foSzin = "00";
                    }
                    // Names longer than 6 characters are cut to their first 5. A name of exactly 6
                    // characters is kept whole.
                    if (foSzin.length() > 6) {
                        foSzin = foSzin.substring(0, 5);
                    }
                    StringBuilder digits = new StringBuilder();
                    for (char cha : foSzin.toCharArray()) {
                        digits.append((int) cha);
                    }
                    // The color key is the name's character codes written one after another as a
                    // decimal number. "12" becomes 4950, and an empty name is treated as "00",
                    // giving 4848.
                    long dnk = Long.parseLong(digits.toString());
                    //Sor szín aszerint
                    dnk = dnk - ((dnk / (palette.length - 1)) * (palette.length - 1));
                    // All four coordinates move by the same small amount, (dnk - (n/2)) / 3 with n
                    // = palette.length - 1. With 13 palette entries the shift ranges from -2 (dnk
                    // 0) to 1 (dnk 11). Lines of different colors on a shared road are therefore
                    // drawn slightly apart.
                    vehicleX = Integer.parseInt(szovegek[2]) + (int) ((dnk - ((palette.length - 1) / 2)) / 3);
                    vehicleY = Integer.parseInt(szovegek[3]) + (int) ((dnk - ((palette.length - 1) / 2)) / 3);//x1,y1,x2,y2
                    vehicleNextX = Integer.parseInt(szovegek[4]) + (int) ((dnk - ((palette.length - 1) / 2)) / 3);
                    vehicleNextY = Integer.parseInt(szovegek[5]) + (int) ((dnk - ((palette.length - 1) / 2)) / 3);

                    int xX = vehicleX;
                    int xY = vehicleY;
                    // Entries with 11 or fewer fields are drawn at their shifted start point with
                    // no interpolation.
                    if (szovegek.length > 11) {
                        int iskde = (int) Integer.parseInt(szovegek[9]);//késés
                        int elso = Integer.parseInt(szovegek[10]);
                        int vege = (int) Integer.parseInt(szovegek[11]);
                        // Seconds since midnight. If the current time is earlier than vege, a day
                        // is added, so a span crossing midnight still yields a positive time since
                        // vege.
                        int idoSec = (((calendar.get(Calendar.HOUR_OF_DAY) * 3600)) + (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND));
                        //aktuális 24 kerekítés ha szükséges
                        if (idoSec < vege) {
                            idoSec = idoSec + 86400;
                        }
                        idoSec = idoSec - vege;

                        Double calc = 0.0;
                        if (elso == -1) {
                            calc = 100.0;
                        } else {
                            // calc is a percentage clamped to 0–100, and elso == -1 pins it at
                            // 100. For example, iskde = 0, elso = 200 and 60 s since vege give
                            // 100/200 * 60 + 50 = 80.
                            calc = Double.valueOf((double) (100f / (elso - iskde)) * ((idoSec + 0) - iskde) + 50.0);
                            if (calc < 0) {
                                calc = 0.0;
                            }
                            if (calc > 100) {
                                calc = 100.0;
                            }
                        }
                        // The term passed in is the start-to-next difference scaled by calc / 100.
                        vehicleX = (int) (MathUtils.add(vehicleX, vehicleX, vehicleX, (((int) vehicleNextX) - ((int) vehicleX)) / 100.0 * calc));
                        vehicleY = (int) (MathUtils.add(vehicleY, vehicleY, vehicleY, (((int) vehicleNextY) - ((int) vehicleY)) / 100.0 * calc));
                    }
                    // Culling happens in map units against the view span at the current zoom.
                    // Vehicles outside it get no marker and no labels.
                    if (vehicleX > (mapOffsetX * -1) && vehicleX < (mapOffsetX * -1) + getViewWidth() / mapZoom) {
                        if (vehicleY > (mapOffsetY * -1) && vehicleY < (mapOffsetY * -1) + getViewHeight() / mapZoom) {
                            // A "*" is added to the name when the info text in field 8 is longer
                            // than one character.
                            String szov = szovegek[0];
                            if (szovegek.length > 8) {
                                if (szovegek[8].length() > 1) {
                                    szov = MathUtils.concat(szov, "*");
                                }//van szöveg
                            }
                            // Field 6 must have at least 2 characters. The shorter the name, the
                            // more characters of field 6 from index 1 are kept: 4 for a
                            // 1-character name, 3 for 2, 2 for 3, and 1 otherwise. "7" with
                            // "xabcde" gives "7.ABCD".
                            String szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 2).toUpperCase());
                            if (szovegek[0].length() == 1 && szovegek[6].length() > 4) {
                                szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 5).toUpperCase());
                            }
                            if (szovegek[0].length() == 2 && szovegek[6].length() > 3) {
                                szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 4).toUpperCase());
                            }
                            if (szovegek[0].length() == 3 && szovegek[6].length() > 2) {
                                szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 3).toUpperCase());
                            }
                            if (szovegek[0].length() > 3 && szovegek[6].length() > 2) {
                                szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 2).toUpperCase());
                            }
                            float nagyLFaktor = 1.1f;
                            // Favourites match with or without the "*" suffix. A match enlarges
                            // the marker from 1.1 to 1.3.
                            if (showFavoritesOnMap == true && (favoriteRoutes.contains(szov) || favoriteRoutes.contains(szov.replaceFirst("\\*", "")))) {
                                nagyLFaktor = 1.3f;
                            }
                            // direction from the unshifted start point to the next point
                            heading = Math.atan2((vehicleNextY - xY), (vehicleNextX - xX)) * 180 / Math.PI;
                            int arrowLength = (int) (mapZoom * 12 * nagyLFaktor);
                            // The square root drops the sign, so it is restored from the heading.
                            // The result equals arrowLength * sin(heading). At heading 0 the tip
                            // is (L, 0).
                            arrowTipX = (float) arrowLength * (float) Math.cos((float) Math.toRadians(heading));
                            arrowTipY = (float) Math.sqrt((arrowLength * arrowLength) - (arrowTipX * arrowTipX));
                            if (heading < 0) {
                                arrowTipY = arrowTipY * -1;
                            }
                            markerRadius = mapZoom * 4 * nagyLFaktor;
                            // The base half-width is perpendicular to the heading. arrowBaseY
                            // comes out as markerRadius * |cos(heading)|, so the two branches
                            // below choose the sign that cos would have had. At heading 0 the base
                            // ends are (0, r) and (0, -r).
                            arrowBaseX = markerRadius * (float) Math.sin((float) Math.toRadians(heading));
                            arrowBaseY = (float) Math.sqrt((markerRadius * markerRadius) - (arrowBaseX * arrowBaseX));
                            textPaint.setColor(markerRingColor);//Kör
                            canvas.drawCircle((vehicleX + mapOffsetX) * mapZoom, (vehicleY + mapOffsetY) * mapZoom, 6.5f * mapZoom * nagyLFaktor, textPaint);
                            textPaint.setColor(Color.argb(255, 0, 0, 0));
                            if (themeId == 4) {
                                textPaint.setColor(Color.argb(255, 192, 192, 192));
                            }
                            canvas.drawCircle((vehicleX + mapOffsetX) * mapZoom, (vehicleY + mapOffsetY) * mapZoom, 5 * mapZoom * nagyLFaktor, textPaint);
                            int szin = palette[(int) dnk];

                            textPaint.setColor(szin);
                            textPaint.setStrokeWidth(1 * mapZoom);
                            // The arrow is drawn under the filled marker circle, so only its tip
                            // shows outside the circle.
                            if (heading > -90 && heading < 90) {
                                Path path = new Path();
                                path.moveTo(((vehicleX + mapOffsetX) * mapZoom) - arrowBaseX, ((vehicleY + mapOffsetY) * mapZoom) + arrowBaseY);
                                path.lineTo(((vehicleX + mapOffsetX) * mapZoom) + arrowTipX, ((vehicleY + mapOffsetY) * mapZoom) + arrowTipY);
                                path.lineTo(((vehicleX + mapOffsetX) * mapZoom) + arrowBaseX, ((vehicleY + mapOffsetY) * mapZoom) - arrowBaseY);
                                path.close();
                                canvas.drawPath(path, textPaint);
                                textPaint.setColor(Color.rgb(0, 0, 0));
                                if (themeId == 4) {
                                    textPaint.setColor(Color.argb(255, 192, 192, 192));
                                }
                                canvas.drawLine((((vehicleX + mapOffsetX) * mapZoom) - arrowBaseX), (((vehicleY + mapOffsetY) * mapZoom) + arrowBaseY), (((vehicleX + mapOffsetX) * mapZoom) + arrowTipX), (((vehicleY + mapOffsetY) * mapZoom) + arrowTipY), textPaint);
                                canvas.drawLine((((vehicleX + mapOffsetX) * mapZoom) + arrowBaseX), (((vehicleY + mapOffsetY) * mapZoom) - arrowBaseY), (((vehicleX + mapOffsetX) * mapZoom) + arrowTipX), (((vehicleY + mapOffsetY) * mapZoom) + arrowTipY), textPaint);
                            } else {
                                Path path = new Path();
                                path.moveTo(((vehicleX + mapOffsetX) * mapZoom) - arrowBaseX, ((vehicleY + mapOffsetY) * mapZoom) - arrowBaseY);
                                path.lineTo(((vehicleX + mapOffsetX) * mapZoom) + arrowTipX, ((vehicleY + mapOffsetY) * mapZoom) + arrowTipY);
                                path.lineTo(((vehicleX + mapOffsetX) * mapZoom) + arrowBaseX, ((vehicleY + mapOffsetY) * mapZoom) + arrowBaseY);
                                path.close();
                                canvas.drawPath(path, textPaint);
                                textPaint.setColor(Color.rgb(0, 0, 0));
                                if (themeId == 4) {
                                    textPaint.setColor(Color.argb(255, 192, 192, 192));
                                }
                                canvas.drawLine((((vehicleX + mapOffsetX) * mapZoom) - arrowBaseX), (((vehicleY + mapOffsetY) * mapZoom) - arrowBaseY), (((vehicleX + mapOffsetX) * mapZoom) + arrowTipX), (((vehicleY + mapOffsetY) * mapZoom) + arrowTipY), textPaint);
                                canvas.drawLine((((vehicleX + mapOffsetX) * mapZoom) + arrowBaseX), (((vehicleY + mapOffsetY) * mapZoom) + arrowBaseY), (((vehicleX + mapOffsetX) * mapZoom) + arrowTipX), (((vehicleY + mapOffsetY) * mapZoom) + arrowTipY), textPaint);
                            }
                            textPaint.setColor(szin);
                            canvas.drawCircle((vehicleX + mapOffsetX) * mapZoom, (vehicleY + mapOffsetY) * mapZoom, markerRadius, textPaint);

                            //felirat
                            if (mapZoom > 1) {
                                float xM = (markerRadius / 4);
                                textPaint.setColor(Color.WHITE);
                                textPaint.setTextSize((hk * nagyLFaktor) - (5));
                                textPaint.setTextAlign(Paint.Align.CENTER);
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom) + 0 - 2, ((vehicleY + mapOffsetY) * mapZoom) + 0 - 1 + (mapZoom * 2) + xM, textPaint);
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom) + 0 - 2, ((vehicleY + mapOffsetY) * mapZoom) + 0 + 1 + (mapZoom * 2) + xM, textPaint);
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom) + 0 + 2, ((vehicleY + mapOffsetY) * mapZoom) + 0 + 1 + (mapZoom * 2) + xM, textPaint);
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom) + 0 + 2, ((vehicleY + mapOffsetY) * mapZoom) + 0 - 1 + (mapZoom * 2) + xM, textPaint);
                                textPaint.setColor(Color.BLACK);
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom) + 0, ((vehicleY + mapOffsetY) * mapZoom) + 0 + (mapZoom * 2) + xM, textPaint);
                                textPaint.setTextSize(hk);
                            }

                            //Felirat line alatt
                            if ((int) scrollPosition == nap % 5 || elapsedSeconds <= infoSeconds) {
                                if (szovegek.length > 8) {
                                    if (szovegek[8].length() > 1) {
                                        // The text size is cached per zoom level, with zoom used
                                        // as the array index.
                                        if (infoTextSizes[mapZoom] == 0) {
                                            infoTextSizes[mapZoom] = fitTextSize(textPaint, hk * 8, hk, "A viszonylat infója alul");
                                        }
                                        textPaint.setTextSize(infoTextSizes[mapZoom]);
                                        int labelY = (int) (markerRadius * 2.0f + (vehicleY + mapOffsetY) * mapZoom);
                                        //Árnyék
                                        textPaint.setColor(Color.WHITE);
                                        applyAlpha(190, textPaint);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom) + 0 + 2, labelY - 2, textPaint);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom) + 0 + 2, labelY + 2, textPaint);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom) + 0 - 2, labelY + 2, textPaint);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom) + 0 - 2, labelY - 2, textPaint);

                                        textPaint.setColor(Color.BLACK);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom) + 0, labelY, textPaint);
                                    }
                                }
                            }
                            if ((int) scrollPosition == nap % 5) {
                                textPaint.setTextSize(hk);

                                textPaint.setColor(Color.argb(145, 255, 255, 255));
                                canvas.drawRect(
                                        ((vehicleX + mapOffsetX) * mapZoom) - (hk * 2), ((vehicleY + mapOffsetY) * mapZoom) - (hk),
                                        ((vehicleX + mapOffsetX) * mapZoom) + (hk * 2), ((vehicleY + mapOffsetY) * mapZoom), textPaint);
                                textPaint.setColor(szin);
                                textPaint.setStyle(Paint.Style.STROKE);
                                textPaint.setStrokeWidth((float) (2 * par));
                                canvas.drawRect(
                                        ((vehicleX + mapOffsetX) * mapZoom) - (hk * 2), ((vehicleY + mapOffsetY) * mapZoom) - (hk),
                                        ((vehicleX + mapOffsetX) * mapZoom) + (hk * 2), ((vehicleY + mapOffsetY) * mapZoom), textPaint);
                                textPaint.setStrokeWidth(1);
                                textPaint.setStyle(Paint.Style.FILL);
                                textPaint.setColor(Color.BLACK);
                                // Slot 9 of labelTextSizes holds the day-name size, so zoom must
                                // stay below 9 to keep its per-zoom slots clear of it.
                                if (labelTextSizes[mapZoom] == 0) {
                                    labelTextSizes[mapZoom] = fitTextSize(textPaint, hk * 4, hk, "AUC1.C");
                                }
                                textPaint.setTextSize(labelTextSizes[mapZoom]);
                                canvas.drawText(szov2, ((vehicleX + mapOffsetX) * mapZoom), ((vehicleY + mapOffsetY) * mapZoom), textPaint);
                                textPaint.setTextSize(hk);
                            }
                        }
                    }
                    if (forwardOrder == true) {
                        nap++;
                    } else {
                        nap = nap - 1;
                    }
                    if ((nap == -1 || nap == stopList.size()) == true) {
                        break;
                    }

                }
            }
            drawFilteredLabels(canvas, "");
            if (forwardOrder == true) {
                forwardOrder = false;
            } else {
                forwardOrder = true;
            }
            // When the second changes, frameCount holds the frames drawn during the previous
            // second, which gives the per-second rate kept in maxFrameCount.
            if (lastSecond != calendar.get(Calendar.SECOND)) {
                if (frameCount > maxFrameCount) {
                    maxFrameCount = frameCount;
                }
                frameCount = 0;
                scrollPosition = scrollPosition + 0.200f;
                animationTick++;
                elapsedSeconds++;
                lastSecond = calendar.get(Calendar.SECOND);
            }
            if (scrollPosition > 5) {
                scrollPosition = 0;
            }
            textPaint.setColor(Color.BLACK);
            frameCount++;
            if (locationWanted == true) {
                if (logoBitmap != null) {
                    logoBitmap.recycle();
                }
                System.gc();
                trackingPaused = true;
                // gomb is the gap left after two square buttons of multiplyPercent(viewHeight, 9) each,
                // split three ways. The zoom buttons are placed from it.
                int gomb = (int) (getViewWidth() - multiplyPercent(getViewHeight(), 9) * 2) / 3;
                textPaint.setTypeface(webTypeface);
                if (iconTextSize == 0) {
                    iconTextSize = fitTextSize(textPaint, (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), "\uf21f");
                }
                textPaint.setTextSize(iconTextSize);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setStrokeWidth(multiplyPercent(iconTextSize, 4));
                if (followGps == true) {

                } else {
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(colorShadow);
                    canvas.drawText("\uf21f", 0 + getViewWidth() - (int) multiplyPercent(getViewHeight(), 9), getViewHeight(), textPaint);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(colorGrayShadow);
                    canvas.drawText("\uf21f", 0 + getViewWidth() - (int) multiplyPercent(getViewHeight(), 9), getViewHeight(), textPaint);

                    drawOutlinedText(canvas, "GPS pozíció", getViewWidth() - (int) multiplyPercent(getViewHeight(), 9) / 2, getViewHeight());
                }
                // The GPS area is registered even while its button is hidden because followGps is
                // on.
                addRect(getViewWidth() - (int) multiplyPercent(getViewHeight(), 9), getViewHeight() - (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9));
                if (realLocationHidden == false) {
                    textPaint.setTypeface(webTypeface);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    textPaint.setTextSize(iconTextSize);
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(colorShadow);
                    canvas.drawText("\uf20c", 0, getViewHeight(), textPaint);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(colorGrayShadow);
                    canvas.drawText("\uf20c", 0, getViewHeight(), textPaint);
                    addRect(0, getViewHeight() - (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9));
                    drawOutlinedText(canvas, "Valós hely", (int) multiplyPercent(getViewHeight(), 9) / 2, getViewHeight());
                } else {
                    // An empty area stands in for the hidden button, so every frame registers the
                    // same number of areas in the same order.
                    addRect(0, 0, 0, 0);
                }
                textPaint.setTypeface(webTypeface);
                textPaint.setTextSize(iconTextSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
                Rect bo = new Rect();
                textPaint.getTextBounds("\uf321", 0, 1, bo);

                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(colorShadow);
                if (mapZoom != 1 && zoomOutDisabled == false) {
                    canvas.drawText("\uf321", (int) multiplyPercent(getViewHeight(), 9) + gomb - (int) (multiplyPercent(getViewHeight(), 9) / 4), getViewHeight(), textPaint);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(colorGrayShadow);
                    canvas.drawText("\uf321", (int) multiplyPercent(getViewHeight(), 9) + gomb - (int) (multiplyPercent(getViewHeight(), 9) / 4), getViewHeight(), textPaint);
                    drawOutlinedText(canvas, "Kicsinyítés", (int) multiplyPercent(getViewHeight(), 9) + gomb - (int) (multiplyPercent(getViewHeight(), 9) / 4), getViewHeight());
                }
                // The zoom-out area stays registered at zoom 1 and when zoom-out is disabled, even
                // though the icon is not drawn.
                addRect((int) multiplyPercent(getViewHeight(), 9) + gomb - (int) (multiplyPercent(getViewHeight(), 9) / 4) - (int) multiplyPercent(getViewHeight(), 9) / 2, getViewHeight() - (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9));

                textPaint.setTypeface(webTypeface);

                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(iconTextSize);
                if (zoomInDisabled == false) {
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(colorShadow);
                    // At densities up to 0.69 the zoom-in icon and label are hidden, but the area
                    // below is still registered.
                    if (screenDensity > 0.69) {
                        canvas.drawText("\uf320", (gomb * 2) + (int) multiplyPercent(getViewHeight(), 9) + (int) (multiplyPercent(getViewHeight(), 9) / 4), getViewHeight(), textPaint);
                    }
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(colorGrayShadow);
                    if (screenDensity > 0.69) {
                        canvas.drawText("\uf320", ((int) multiplyPercent(getViewHeight(), 9) + (gomb * 2) + (int) (multiplyPercent(getViewHeight(), 9) / 4)), getViewHeight(), textPaint);
                        //felirat
                        drawOutlinedText(canvas, "Nagyítás", ((int) multiplyPercent(getViewHeight(), 9) + (gomb * 2) + (int) (multiplyPercent(getViewHeight(), 9) / 4)), getViewHeight());
                    }
                }
                addRect((gomb * 2) + +(int) multiplyPercent(getViewHeight(), 9) + (int) (multiplyPercent(getViewHeight(), 9) / 4) - (int) multiplyPercent(getViewHeight(), 9) / 2, getViewHeight() - (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9));
                int mb = 0;
                textPaint.setTypeface(rbcTypeface);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(Color.argb(255, 255, 0, 0));
                textPaint.setTypeface(webTypeface);
                textPaint.setTextSize(hk * 2);
                // own GPS position marker
                double gpsX = MathUtils.divide(gpsLongitude - 20527800, gpsLongitude - 20527800, gpsLongitude - 20527800, 85.87);
                double gpsY = MathUtils.divide(48148800 - gpsLatitude, 48148800 - gpsLatitude, 48148800 - gpsLatitude, 57.4);
                // At zoom 1 the marker is drawn plain at hk size. At higher zoom it is drawn at
                // twice hk with a yellow outline.
                if (mapZoom == 1) {
                    textPaint.setTextSize(hk);
                    canvas.drawText("\uf224", (int) MathUtils.add(mapOffsetX, mapOffsetX, gpsX, mapOffsetX) * mapZoom, (int) MathUtils.add(mapOffsetY, mapOffsetY, gpsY, mapOffsetY) * mapZoom, textPaint);
                } else {
                    canvas.drawText("\uf224", (int) MathUtils.add(mapOffsetX, mapOffsetX, gpsX, mapOffsetX) * mapZoom, (int) MathUtils.add(mapOffsetY, mapOffsetY, gpsY, mapOffsetY) * mapZoom, textPaint);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeWidth((float) (par * 3.0));
                    textPaint.setColor(Color.argb(255, 255, 255, 0));
                    canvas.drawText("\uf224", (int) MathUtils.add(mapOffsetX, mapOffsetX, gpsX, mapOffsetX) * mapZoom, (int) MathUtils.add(mapOffsetY, mapOffsetY, gpsY, mapOffsetY) * mapZoom, textPaint);
                }
                textPaint.setTypeface(rbcTypeface);
                textPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(Color.rgb(0, 0, 204));
                fillPaint.setTextSize(20);
                if (memoryLow == false) {
                    if (enabled == true) {
                        mb = (int) multiplyPercent(getViewWidth(), 2);
                        textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        if (labelTextSizes[9] == 0) {
                            labelTextSizes[9] = fitTextSize(textPaint, (int) getViewWidth() / 5, (int) getViewHeight(), "Csütörtök");
                        }
                        textPaint.setTextSize(labelTextSizes[9]);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        Rect bounds = new Rect();
                        String k = dateText;
                        if (k == "") {
                            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
                            if (dayOfWeek == 1) {
                                k = "Vasárnap";
                            }
                            if (dayOfWeek == 7) {
                                k = "Szombat";
                            }
                            if (dayOfWeek == 6) {
                                k = "Péntek";
                            }
                            if (dayOfWeek == 5) {
                                k = "Csütörtök";
                            }
                            if (dayOfWeek == 4) {
                                k = "Szerda";
                            }
                            if (dayOfWeek == 3) {
                                k = "Kedd";
                            }
                            if (dayOfWeek == 2) {
                                k = "Hétfő";
                            }
                        }
                        textPaint.getTextBounds(k, 0, k.length(), bounds);
                        textPaint.setColor(colorDarkRed);
                        canvas.drawRect(
                                (getViewWidth() - (bounds.width() + mb / 2)), ((getViewHeight() - bounds.height() - bo.height()) - (int) MathUtils.multiply(mb, mb, mb, 1.5)),
                                (getViewWidth() - mb / 2 + multiplyPercent(bounds.width(), 10)), (getViewHeight() - bo.height()) - (int) (mb * 0.5), textPaint);
                        textPaint.setColor(colorWhiteText);
                        int pnt;
                        if (k.contains("j") || k.contains("p") || k.contains("g")
                                || k.contains("q") || k.contains("y") || k.contains(",")) {
                            pnt = (int) textPaint.getFontMetrics().descent;
                        } else {
                            pnt = 0;
                        }
                        canvas.drawText(k.trim(), getViewWidth() - bounds.width() - mb / 4, getViewHeight() - pnt + multiplyPercent(bounds.height(), 10) - bo.height() - mb, textPaint);
                    }
                    if (touchAreas != null) {
                        // touchAreas holds four values per area: left, top, right, bottom. They
                        // are passed on as position plus width and height. A trailing group of
                        // fewer than four values is ignored.
                        for (int i = 0; i != touchAreas.size() / 4; i++) {
                            addRect((Integer) touchAreas.get(i * 4), (Integer) touchAreas.get((i * 4) + 1), (Integer) touchAreas.get((i * 4) + 2) - (Integer) touchAreas.get((i * 4)), (Integer) touchAreas.get((i * 4) + 3) - (Integer) touchAreas.get((i * 4) + 1));
                        }
                    }
                } else {
                    textPaint.setColor(Color.rgb(255, 0, 0));
                    canvas.drawText("Kevés a memória a nagyításhoz!", 5, 20, textPaint);
                }
                String tex = "Tartományon kívüli GPS pozíció";
                // Zero coordinates take precedence over the access message, which in turn takes
                // precedence over the out-of-range text.
                if (locationPermissionState == 2) {
                    tex = "Helyadat hozzáférés letiltva";
                }
                if (gpsLongitude == 0 && gpsLatitude == 0) {
                    tex = "Pontatlan GPS pozíció";
                }
                if (iv == false) {
                    System.out.println("tex: " + gpsLongitude + " - teY_ " + gpsLatitude);
                    textPaint.setColor(Color.argb(200, 255, 255, 255));
                    Rect felirat = new Rect();
                    textPaint.getTextBounds(tex, 0, tex.length(), felirat);
                    canvas.drawRect(
                            getViewWidth() / 2 - felirat.width() / 2, getViewHeight() / 2 - felirat.height(),
                            getViewWidth() / 2 + felirat.width() / 2, getViewHeight() / 2 + felirat.height(), textPaint);
                    textPaint.setColor(Color.argb(200, 205, 0, 0));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(tex,
                            getViewWidth() / 2, getViewHeight() / 2 + felirat.height() / 4, textPaint);
                }
                fillPaint.setTextAlign(Paint.Align.LEFT);
            }
        } else {
            // While paused, on a skipped frame or when screenMode is 1, only the pending-action
            // flag is raised, and stops, vehicles and controls are not drawn.
            if (mapBitmap != null) {
                actionPending = true;
            }
        }
        // skipFrame suppresses the overlays for exactly one frame.
        drawing = false;
        // Any allocation failure in this frame drops the view to zoom 1 and forces a tile reload.
        // The offsets move by a quarter of the view, 270 and 480 on a 1080×1920 view; a positive
        // result is clamped back at the start of the next frame. lowMemory then stays set.
        if (loadingOther) {
            mapZoom = 1;
            mapOffsetX = mapOffsetX + getViewWidth() / 4;
            mapOffsetY = mapOffsetY + getViewHeight() / 4;
            forceRedraw = true;
            zoomChanged = true;
            loadingOther = false;
            memoryLow = true;
        }
    }

    /*
     * Draws the map view in one pass: background tiles, the routes of the selected line, stops, moving
     * vehicles, and the control and info overlays. All state lives in static fields inherited from
     * renvidor and carries over between frames.
     */


    /**
     * Renders one frame. Order matters here. Tile visibility is computed from the offsets the
     * previous frame left. The pan and follow steps then move the offsets, and tiles are placed
     * with the moved offsets. Screen positions are (map units + offset) * mapZoom, and both
     * offsets are kept at or below zero.
     */
    static void drawMap2(final Canvas canvas) {
        final double scaleFactor = renvidor.zoomStep;
        final double lineScale = renvidor.mapZoom == 1 ? 1.0 : scaleFactor;
        // The off-screen buffer is made once, at view size, while dirty is set. An
        // OutOfMemoryError clears dirty, so frames draw straight to the canvas, and raises
        // loadingOther, which the end of the frame turns into the zoom 1 fallback.
        if (renvidor.dirty && renvidor.bitmapB == null) {
            try {
                renvidor.bitmapB = Bitmap.createBitmap(getViewWidth(), getViewHeight(), Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError outOfMemoryError) {
                renvidor.dirty = false;
                renvidor.loadingOther = true;
            }
        }
        // Null when not buffered. Every later use of bufferCanvas sits behind a dirty check.
        final Canvas bufferCanvas = renvidor.dirty ? new Canvas(renvidor.bitmapB) : null;
        // 18 at zoom 1, otherwise scaled, e.g. scaleFactor 2.0 gives 36. Tag boxes and fitted text
        // sizes are derived from it.
        final int baseTextSize = (int)(18.0 * lineScale);
        renvidor.textPaint.setColor(renvidor.colorBackground);
        // The whole screen is cleared first, so the unbuffered path has to redraw tiles every
        // frame.
        canvas.drawRect(0.0f, 0.0f, (float)getViewWidth(), (float)getViewHeight(), renvidor.textPaint);
        final float textSize = baseTextSize;
        renvidor.textPaint.setTextSize(textSize);
        renvidor.textPaint.setColor(Color.rgb(255, 0, 0));
        renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
        // the map tiles are reloaded whenever the set of visible columns or rows changes
        boolean reload = false;
        // Eleven columns of 400 units span map x 0 to 4400. A column whose left edge lies strictly
        // inside the viewport marks itself and the column to its left, which covers the screen
        // before that edge. A column whose span holds the viewport's left edge marks itself. Every
        // other column is cleared, and any flag change forces a reload. Example: mapOffsetX -500
        // and width 720 show 500 to 1220, so columns 1, 2 and 3 are marked and 0 and 4 to 10 are
        // cleared.
        for (int column = 0; column != 11; ++column) {
            // This clamp runs before the first test, so -mapOffsetX is never negative and column
            // 0, with left edge 0, never takes the first branch. dayFlags[column - 1] therefore
            // never reads index -1.
            if (renvidor.mapOffsetX > 0) {
                renvidor.mapOffsetX = 0;
            }
            final int left = column * 400;
            if (left < getViewWidth() + renvidor.mapOffsetX * -1 && left > renvidor.mapOffsetX * -1) {
                if (!renvidor.dayFlags[column - 1]) {
                    reload = true;
                }
                renvidor.dayFlags[column - 1] = true;
                if (!renvidor.dayFlags[column]) {
                    reload = true;
                }
                renvidor.dayFlags[column] = true;
            }
            else {
                if (left < getViewWidth() + renvidor.mapOffsetX * -1) {
                    final int scrolled = renvidor.mapOffsetX * -1;
                    if (left < scrolled + 1 && (column + 1) * 400 + 1 > scrolled) {
                        // Column 0's flag is not touched here. It is set only through column 1's
                        // first branch.
                        if (column != 0) {
                            if (!renvidor.dayFlags[column]) {
                                reload = true;
                            }
                            renvidor.dayFlags[column] = true;
                        }
                        continue;
                    }
                }
                if (renvidor.dayFlags[column]) {
                    reload = true;
                }
                renvidor.dayFlags[column] = false;
            }
        }
        // A forced redraw is consumed once. The fallback at the end sets it so the next frame
        // reloads.
        if (renvidor.forceRedraw) {
            renvidor.forceRedraw = false;
            reload = true;
        }
        // Three rows of 600 units cover map y 0 to 1800. Row 0 shows while the top of the view is
        // above 600; rows 1 and 2 show while their band overlaps the view. Example: mapOffsetY
        // -700 and height 1000 show 700 to 1700, so row 0 is off and rows 1 and 2 are on.
        final int scrolledY = renvidor.mapOffsetY * -1;
        if (600 > scrolledY) {
            if (!renvidor.zoneFlags[0]) {
                renvidor.zoneFlags[0] = true;
                reload = true;
            }
        }
        else if (renvidor.zoneFlags[0]) {
            renvidor.zoneFlags[0] = false;
            reload = true;
        }
        if (600 < getViewHeight() + scrolledY && 1200 > renvidor.mapOffsetY * -1) {
            if (!renvidor.zoneFlags[1]) {
                renvidor.zoneFlags[1] = true;
                reload = true;
            }
        }
        else if (renvidor.zoneFlags[1]) {
            renvidor.zoneFlags[1] = false;
            reload = true;
        }
        if (1200 < getViewHeight() + scrolledY && 1800 > renvidor.mapOffsetY * -1) {
            if (!renvidor.zoneFlags[2]) {
                renvidor.zoneFlags[2] = true;
                reload = true;
            }
        }
        else if (renvidor.zoneFlags[2]) {
            renvidor.zoneFlags[2] = false;
            reload = true;
        }
        // Zero means no previous position is recorded. Seeding both previous values from the
        // current ones makes the first delta zero, so the map does not jump.
        if (renvidor.selectedMenuItem == 0) {
            renvidor.selectedMenuItem = renvidor.menuScroll;
            renvidor.lastRouteIndex = renvidor.pointerX;
        }
        final int previousY = renvidor.selectedMenuItem;
        final int touchY = renvidor.menuScroll;
        final byte zoom = renvidor.mapZoom;
        // The integer division happens before the value becomes double, so fractions are lost: a
        // 7-pixel move at zoom 2 gives 3. stepY combines this with panY, which is recomputed on
        // every reload at 241.
        final double touchDeltaY = (previousY - touchY) / zoom;
        final double panScale = renvidor.tileScale;
        final int stepY = (int)MathUtils.multiply(touchDeltaY, touchDeltaY, touchDeltaY, panScale);
        final int previousX = renvidor.lastRouteIndex;
        final int touchX = renvidor.pointerX;
        final double touchDeltaX = (previousX - touchX) / zoom;
        final int stepX = (int)MathUtils.multiply(touchDeltaX, touchDeltaX, touchDeltaX, panScale);
        final int minOffsetY = renvidor.mapDefaultY;
        // Both clamps run before the move, so a step always starts from an offset inside
        // [minOffsetY, 0].
        if (renvidor.mapOffsetY < minOffsetY) {
            renvidor.mapOffsetY = minOffsetY;
        }
        if (renvidor.mapOffsetY > 0) {
            renvidor.mapOffsetY = 0;
        }
        // A negative previous value acts as a reset: it is replaced by the current position, which
        // makes this frame's delta zero.
        if (previousY * -1 != touchY) {
            if (previousY < 0) {
                renvidor.selectedMenuItem = touchY;
            }
            // A step is applied only if it keeps the offset in range. A step that would cross the
            // limit is dropped whole, not clamped.
            final int deltaY = touchY - renvidor.selectedMenuItem;
            if (deltaY > 0) {
                final int nextY = renvidor.mapOffsetY - stepY;
                if (nextY < 1) {
                    renvidor.mapOffsetY = nextY;
                }
            }
            if (deltaY < 0) {
                final int nextY = renvidor.mapOffsetY - stepY;
                if (nextY > minOffsetY) {
                    renvidor.mapOffsetY = nextY;
                }
            }
            // This is true for a change of 8 or more pixels either way; -7 / 8 is 0. The flag
            // hides route arrows at 529 and is cleared at 590 when the overlays are drawn.
            if (deltaY / 8 != 0) {
                renvidor.routeDetailOpen = true;
            }
            renvidor.selectedMenuItem = touchY;
        }
        final int minOffsetX = renvidor.mapDefaultX;
        if (renvidor.mapOffsetX < minOffsetX) {
            renvidor.mapOffsetX = minOffsetX;
        }
        // Here mapOffsetX gets only its lower clamp. The clamp to 0 already ran in the column loop
        // at 47.
        if (previousX * -1 != touchX) {
            if (previousX < 0) {
                renvidor.lastRouteIndex = touchX;
            }
            final int deltaX = touchX - renvidor.lastRouteIndex;
            if (deltaX < 0) {
                final int nextX = renvidor.mapOffsetX - stepX;
                if (nextX > minOffsetX) {
                    renvidor.mapOffsetX = nextX;
                }
            }
            if (deltaX > 0) {
                final int nextX = renvidor.mapOffsetX - stepX;
                if (nextX < 1) {
                    renvidor.mapOffsetX = nextX;
                }
            }
            if (deltaX / 8 != 0) {
                renvidor.routeDetailOpen = true;
            }
            renvidor.lastRouteIndex = touchX;
        }
        boolean gpsInRange;
        // Follow mode puts the converted location at the center of the view by subtracting half
        // the view in map units; width 720 at zoom 2 subtracts 180. This runs after the pan, so it
        // overrides a drag. Outside the accepted range the offsets stay as they are, and
        // gpsInRange false brings up the message at 1199.
        if (renvidor.followGps) {
            final double gpsX = renvidor.gpsLongitude - 20527800;
            final int targetX = (int)MathUtils.divide(gpsX, gpsX, gpsX, 85.87) - getViewWidth() / (renvidor.mapZoom * 2);
            final double gpsY = 48148800 - renvidor.gpsLatitude;
            final int targetY = (int)MathUtils.divide(gpsY, gpsY, gpsY, 57.4) - getViewHeight() / (renvidor.mapZoom * 2);
            // The accepted x runs from 0 to 4000. The accepted y runs from minus one view height
            // in map units up to 1800 minus half a view height. A target outside this is not
            // clamped into it.
            boolean inRange = targetX >= 0 && 4000 >= targetX;
            if (targetY < getViewHeight() / renvidor.mapZoom * -1 || 1800 - getViewHeight() / (renvidor.mapZoom * 2) < targetY) {
                inRange = false;
            }
            if (inRange) {
                renvidor.mapOffsetX = targetX * -1;
                renvidor.mapOffsetY = targetY * -1;
            }
            gpsInRange = inRange;
        }
        else {
            gpsInRange = true;
        }
        // Every tile bitmap is recycled before any new decode. The slots are not nulled here: the
        // decode loop overwrites or nulls each slot it reaches, and routeCounter keeps the cached
        // pass away from the rest. In vector mode nothing is decoded and routeCounter becomes 0.
        if (reload) {
            if (renvidor.logoBitmap != null) {
                renvidor.logoBitmap.recycle();
                renvidor.logoBitmap = null;
            }
            if (renvidor.tileBitmaps[0] != null) {
                renvidor.tileBitmaps[0].recycle();
            }
            if (renvidor.tileBitmaps[1] != null) {
                renvidor.tileBitmaps[1].recycle();
            }
            if (renvidor.tileBitmaps[2] != null) {
                renvidor.tileBitmaps[2].recycle();
            }
            if (renvidor.tileBitmaps[3] != null) {
                renvidor.tileBitmaps[3].recycle();
            }
            if (renvidor.tileBitmaps[4] != null) {
                renvidor.tileBitmaps[4].recycle();
            }
            if (renvidor.tileBitmaps[5] != null) {
                renvidor.tileBitmaps[5].recycle();
            }
            if (renvidor.tileBitmaps[6] != null) {
                renvidor.tileBitmaps[6].recycle();
            }
            if (renvidor.tileBitmaps[7] != null) {
                renvidor.tileBitmaps[7].recycle();
            }
            if (renvidor.tileBitmaps[8] != null) {
                renvidor.tileBitmaps[8].recycle();
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Tiles are decoded at the resource's own pixel size, without density scaling, because
            // placement uses fixed steps of 400 and 600 units.
            options.inScaled = false;
            options.inDensity = (int)(160.0 * renvidor.lastDensity);
            // ALPHA_8 keeps only coverage, and such bitmaps are drawn in the paint's color. That
            // is why the paint is set to colorBackground at 247 before any tile is drawn.
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            final double density = renvidor.lastDensity * 160.0;
            final double densityInt = (int)density;
            renvidor.tileScale = MathUtils.divide(densityInt, densityInt, density, densityInt);
            // A hint to collect the recycled tiles before the new decodes.
            System.gc();
            if (renvidor.dirty) {
                renvidor.textPaint.setColor(renvidor.colorBackground);
                bufferCanvas.drawRect(0.0f, 0.0f, (float)getViewWidth(), (float)getViewHeight(), renvidor.textPaint);
            }
            renvidor.textPaint.setColor(renvidor.colorBackground);
            int loaded;
            if (!renvidor.vectorMap) {
                loaded = 0;
                int visibleColumns = 0;
                // Each visible column fills three consecutive slots, top, middle and bottom, from
                // iconIds[column * 3 + row]. routeIndexes records the column for the cached pass.
                // Example: with columns 1 and 2 visible, slots 0 to 5 come from iconIds 3 to 8 and
                // routeCounter becomes 6. Only columns 0 to 9 are loaded. The capacity check runs
                // only at the start of a column, so the length of bitmaps must be a multiple of
                // three.
                for (int column = 0; column != 10; ++column) {
                    if (loaded > renvidor.tileBitmaps.length - 1) {
                        break;
                    }
                    if (renvidor.dayFlags[column]) {
                        renvidor.loadedColumns[visibleColumns] = column;
                        ++visibleColumns;
                        // A row that is off screen has its slot freed and nulled, so nothing is
                        // drawn there.
                        if (!renvidor.zoneFlags[0]) {
                            if (renvidor.tileBitmaps[loaded] != null) {
                                renvidor.tileBitmaps[loaded].recycle();
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        else {
                            // If decoding runs out of memory, the slot keeps what it held, and
                            // loadingOther triggers the zoom 1 fallback at the end of the frame.
                            try {
                                if (renvidor.themeId == 4) {
                                    renvidor.tileBitmaps[loaded] = invertBitmap(BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.iconIds[column * 3], options));
                                }
                                else {
                                    renvidor.tileBitmaps[loaded] = BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.iconIds[column * 3], options);
                                }
                            }
                            catch (OutOfMemoryError outOfMemoryError) {
                                renvidor.loadingOther = true;
                            }
                        }
                        final Bitmap topTile = renvidor.tileBitmaps[loaded];
                        if (topTile != null) {
                            try {
                                // The two minus signs cancel, giving (mapOffsetX + column * 400) *
                                // mapZoom. Example: offset -500, column 1 and zoom 2 give -200.
                                final double tileX = (-renvidor.mapOffsetX * -1 + column * 400) * renvidor.mapZoom;
                                final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                                final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 0, renvidor.mapZoom);
                                final float tileTop = (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale);
                                if (renvidor.dirty) {
                                    bufferCanvas.drawBitmap(topTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                                else {
                                    canvas.drawBitmap(topTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                            }
                            catch (Exception ex) {
                                // A slot whose draw throws is nulled, so the cached pass skips it.
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        ++loaded;
                        if (!renvidor.zoneFlags[1]) {
                            if (renvidor.tileBitmaps[loaded] != null) {
                                renvidor.tileBitmaps[loaded].recycle();
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        else {
                            try {
                                if (renvidor.themeId == 4) {
                                    renvidor.tileBitmaps[loaded] = invertBitmap(BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.iconIds[column * 3 + 1], options));
                                }
                                else {
                                    renvidor.tileBitmaps[loaded] = BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.iconIds[column * 3 + 1], options);
                                }
                            }
                            catch (OutOfMemoryError outOfMemoryError) {
                                renvidor.loadingOther = true;
                            }
                        }
                        final Bitmap middleTile = renvidor.tileBitmaps[loaded];
                        if (middleTile != null) {
                            try {
                                final double tileX = (-renvidor.mapOffsetX * -1 + column * 400) * renvidor.mapZoom;
                                final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                                final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 600, renvidor.mapZoom);
                                final float tileTop = (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale);
                                if (renvidor.dirty) {
                                    bufferCanvas.drawBitmap(middleTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                                else {
                                    canvas.drawBitmap(middleTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                            }
                            catch (Exception ex) {
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        ++loaded;
                        if (!renvidor.zoneFlags[2]) {
                            if (renvidor.tileBitmaps[loaded] != null) {
                                renvidor.tileBitmaps[loaded].recycle();
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        else {
                            try {
                                if (renvidor.themeId == 4) {
                                    renvidor.tileBitmaps[loaded] = invertBitmap(BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.iconIds[column * 3 + 2], options));
                                }
                                else {
                                    renvidor.tileBitmaps[loaded] = BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.iconIds[column * 3 + 2], options);
                                }
                            }
                            catch (OutOfMemoryError outOfMemoryError) {
                                renvidor.loadingOther = true;
                            }
                        }
                        final Bitmap bottomTile = renvidor.tileBitmaps[loaded];
                        if (bottomTile != null) {
                            try {
                                final double tileX = (-renvidor.mapOffsetX * -1 + column * 400) * renvidor.mapZoom;
                                final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                                final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 1200, renvidor.mapZoom);
                                final float tileTop = (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale);
                                if (renvidor.dirty) {
                                    bufferCanvas.drawBitmap(bottomTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                                else {
                                    canvas.drawBitmap(bottomTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                            }
                            catch (Exception ex) {
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        ++loaded;
                    }
                }
            }
            else {
                loaded = 0;
            }
            // routeCounter grows in steps of three, which the cached pass relies on.
            renvidor.tileCount = loaded;
        }
        else {
            renvidor.textPaint.setColor(renvidor.colorBackground);
            final boolean buffered = renvidor.dirty;
            if (!buffered) {
                // Without the buffer the screen was cleared at 39, so setting the key to a value
                // that no offsets give forces a full tile redraw every frame.
                renvidor.lastDrawnPosition = Integer.MIN_VALUE;
            }
            // The key packs both offsets as mapOffsetX * 10000 + mapOffsetY, e.g. (-500, -700)
            // gives -5000700. The buffer is redrawn only when the key changes; otherwise bitmapB
            // from the last frame is shown as it is.
            if (!reload && renvidor.lastDrawnPosition != renvidor.mapOffsetX * 10000 + renvidor.mapOffsetY) {
                if (buffered) {
                    renvidor.textPaint.setColor(renvidor.colorBackground);
                    bufferCanvas.drawRect(0.0f, 0.0f, (float)getViewWidth(), (float)getViewHeight(), renvidor.textPaint);
                }
                renvidor.textPaint.setColor(renvidor.colorBackground);
                int column = 0;
                // tile advances three per pass, two in the body and one in the header, while
                // column advances one. The loop ends because routeCounter is always a multiple of
                // three.
                for (int tile = 0; tile != renvidor.tileCount; ++tile) {
                    final Bitmap topTile = renvidor.tileBitmaps[tile];
                    if (topTile != null) {
                        // Same placement as the reload pass, with the column taken from
                        // routeIndexes.
                        final double tileX = (renvidor.loadedColumns[column] * 400 - renvidor.mapOffsetX * -1) * renvidor.mapZoom;
                        final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                        final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 0, renvidor.mapZoom);
                        if (renvidor.dirty) {
                            bufferCanvas.drawBitmap(topTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                        else {
                            canvas.drawBitmap(topTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                    }
                    ++tile;
                    final Bitmap middleTile = renvidor.tileBitmaps[tile];
                    if (middleTile != null) {
                        final double tileX = (renvidor.loadedColumns[column] * 400 - renvidor.mapOffsetX * -1) * renvidor.mapZoom;
                        final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                        final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 600, renvidor.mapZoom);
                        if (renvidor.dirty) {
                            bufferCanvas.drawBitmap(middleTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                        else {
                            canvas.drawBitmap(middleTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                    }
                    ++tile;
                    final Bitmap bottomTile = renvidor.tileBitmaps[tile];
                    if (bottomTile != null) {
                        final double tileX = (renvidor.loadedColumns[column] * 400 - renvidor.mapOffsetX * -1) * renvidor.mapZoom;
                        final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                        final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 1200, renvidor.mapZoom);
                        if (renvidor.dirty) {
                            bufferCanvas.drawBitmap(bottomTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                        else {
                            canvas.drawBitmap(bottomTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                    }
                    ++column;
                }
                renvidor.lastDrawnPosition = renvidor.mapOffsetX * 10000 + renvidor.mapOffsetY;
            }
        }
        // The buffer goes onto the screen before routes, stops and vehicles, so those are drawn
        // over it.
        if (renvidor.dirty) {
            canvas.drawBitmap(renvidor.bitmapB, 0.0f, 0.0f, renvidor.textPaint);
        }
        final float visibility = renvidor.mapVisibility;
        // mapVisibility is a percent. The veil alpha is 255 minus 2.55 per percent, so 60 gives
        // 102, and 100 draws no veil. In vector mode the color is not set here, so the veil uses
        // the colorBackground left by the tile step.
        if (visibility != 100.0f) {
            if (!renvidor.vectorMap) {
                renvidor.textPaint.setColor(Color.argb(255 - (int)(visibility * 2.55f), 255, 255, 255));
                if (renvidor.themeId == 4) {
                    renvidor.textPaint.setColor(Color.argb(255 - (int)(renvidor.mapVisibility * 2.55f), 0, 0, 0));
                }
            }
            canvas.drawRect(0.0f, 0.0f, (float)getViewWidth(), (float)getViewHeight(), renvidor.textPaint);
            renvidor.textPaint.setColor(Color.argb(255, 255, 255, 255));
        }
        renvidor.textPaint.setStrokeWidth((float)renvidor.mapZoom);
        final ArrayList<String> infos = new ArrayList<String>();
        // Runs only while routeIds is empty. It reads, line by line, the section after the
        // (currentPage + 1)-th "_min:" marker in lineNames[initHour]. Each line with at least four
        // "_" fields adds a name to routeIds, its x to routeStops and its y to routeTimesList. If
        // no line qualifies, the list stays empty and the parse runs again next frame. Resetting
        // ready and scale restarts the terminal scroll.
        if (renvidor.routeIds.size() == 0) {
            renvidor.routeStops = new ArrayList<Integer>();
            renvidor.routeTimesList = new ArrayList<Integer>();
            MapRenderer2.ready = false;
            MapRenderer2.scale = 1;
            final String[] sections = renvidor.lineNames[renvidor.initHour].split("_min:");
            for (int section = 1; section != sections.length; ++section) {
                if (renvidor.currentPage == section - 1) {
                    final String[] lines = sections[section].split("\n");
                    for (int line = 0; line != lines.length; ++line) {
                        final String[] parts = lines[line].split("_");
                        if (parts.length > 3) {
                            renvidor.routeIds.add(parts[1]);
                            // The value is scaled by a million and truncated before the offset is
                            // subtracted, e.g. "20.6" gives 20600000 - 20527800 = 72200. A field
                            // that is not a number throws NumberFormatException out of the frame.
                            final double stopX = (int)(Double.parseDouble(parts[2]) * 1000000.0) - 20527800;
                            renvidor.routeStops.add(Integer.valueOf((int)MathUtils.divide(stopX, stopX, stopX, 85.87)));
                            final double stopY = 48148800 - (int)(Double.parseDouble(parts[3]) * 1000000.0);
                            renvidor.routeTimesList.add(Integer.valueOf((int)MathUtils.divide(stopY, stopY, stopY, 57.4)));
                        }
                    }
                }
            }
        }
        final ArrayList<String> labels = new ArrayList<String>();
        // The line name is the first "|" field of stationLines[initHour]. It must occur in
        // stopLabels: indexOf returns -1 otherwise, and routeTable[-1] throws.
        final String lineName = renvidor.stationLines[renvidor.initHour].split("\\|")[0];
        for (int label = 0; label != renvidor.stopLabels.length; ++label) {
            labels.add(renvidor.stopLabels[label]);
        }
        // Each row after the first gives one info text per route page: the fourth "|" field, or an
        // empty string.
        final String[] rows = renvidor.stationLines[renvidor.initHour].split("\n");
        for (int row = 1; row != rows.length; ++row) {
            final String[] cells = rows[row].split("\\|");
            if (cells.length > 3) {
                infos.add(cells[3]);
            }
            else {
                infos.add("");
            }
        }
        final int lineIndex = labels.indexOf(lineName);
        final int[][] routes = renvidor.stopTable[lineIndex];
        final double firstX = routes[0][0];
        // touchIndex2 and touchIndex are rewritten every frame from the first point of the line's
        // first route. They use the same constants as 186 and 188, in the other direction. Follow
        // mode at 185 reads these values.
        renvidor.gpsLongitude = (int)(firstX * 85.87 + 2.05278E07);
        final double firstY = renvidor.stopYTable[lineIndex][0][0];
        renvidor.gpsLatitude = (int)(4.81488E07 - firstY * 57.4);
        // pageCount is the number of routes of the line. The header and the route buttons use it.
        renvidor.pageCount = routes.length;
        // the other routes of the line, dimmed
        for (int route = 0; route != renvidor.stopTable[lineIndex].length; ++route) {
            // Routes other than currentPage are drawn as thin lines with alpha 100.
            if (route != renvidor.currentPage) {
                renvidor.textPaint.setColor(Color.argb(100, 100, 100, 0));
                for (int point = 0; point != renvidor.stopTable[lineIndex][route].length - 1; ++point) {
                    final int x1 = renvidor.stopTable[lineIndex][route][point];
                    final int x2 = renvidor.stopTable[lineIndex][route][point + 1];
                    final int y1 = renvidor.stopYTable[lineIndex][route][point];
                    final int y2 = renvidor.stopYTable[lineIndex][route][point + 1];
                    // A segment is drawn only when all four coordinates are below 499999999.
                    if (x1 < 499999999 && x2 < 499999999 && y1 < 499999999 && y2 < 499999999) {
                        final int startX = renvidor.mapOffsetX + x1;
                        final int endX = renvidor.mapOffsetX + x2;
                        boolean visible;
                        // A segment counts as visible when at least one end has x strictly inside
                        // the view and at least one end has y strictly inside, in map units. A
                        // segment with both ends off screen is skipped even if it crosses the
                        // view.
                        if ((startX > 0 && startX < getViewWidth() / renvidor.mapZoom) || (endX > 0 && endX < getViewWidth() / renvidor.mapZoom)) {
                            final int startY = renvidor.mapOffsetY + y1;
                            final int endY = renvidor.mapOffsetY + y2;
                            visible = (startY > 0 && startY < getViewHeight() / renvidor.mapZoom) || (endY > 0 && endY < getViewHeight() / renvidor.mapZoom);
                        }
                        else {
                            visible = false;
                        }
                        if (visible) {
                            canvas.drawLine((x1 + renvidor.mapOffsetX) * renvidor.mapZoom, (y1 + renvidor.mapOffsetY) * renvidor.mapZoom, (x2 + renvidor.mapOffsetX) * renvidor.mapZoom, (y2 + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                        }
                    }
                }
            }
        }
        // Integer arithmetic: zoom 3 gives a width of 6.
        renvidor.textPaint.setStrokeWidth(renvidor.mapZoom * 4 / 2);
        // an arrow is drawn in place of every so many visible segments of the selected route
        int arrowEvery;
        // During a drag of 8 or more pixels, only the first visible segment becomes an arrow.
        // Otherwise every eleventh visible segment does.
        if (renvidor.routeDetailOpen) {
            arrowEvery = 10000;
        }
        else {
            arrowEvery = 10;
        }
        for (int route = 0; route != renvidor.stopTable[lineIndex].length; ++route) {
            final int currentPage = renvidor.currentPage;
            if (route == currentPage) {
                // Even route pages are drawn in opaque blue, odd pages in opaque red.
                if (currentPage % 2 == 0) {
                    renvidor.textPaint.setColor(-16776961);
                }
                else {
                    renvidor.textPaint.setColor(-65536);
                }
                // Starting at arrowEvery puts an arrow on the first visible segment. After that,
                // ten plain segments come before the next arrow. Segments off screen do not
                // advance the count.
                int sinceArrow = arrowEvery;
                for (int point = 0; point != renvidor.stopTable[lineIndex][route].length - 1; ++point) {
                    final int x1 = renvidor.stopTable[lineIndex][route][point];
                    final int x2 = renvidor.stopTable[lineIndex][route][point + 1];
                    final int y1 = renvidor.stopYTable[lineIndex][route][point];
                    final int y2 = renvidor.stopYTable[lineIndex][route][point + 1];
                    if (x1 < 499999999 && x2 < 499999999 && y1 < 499999999 && y2 < 499999999) {
                        final int startX = renvidor.mapOffsetX + x1;
                        final int endX = renvidor.mapOffsetX + x2;
                        boolean visible;
                        if ((startX > 0 && startX < getViewWidth() / renvidor.mapZoom) || (endX > 0 && endX < getViewWidth() / renvidor.mapZoom)) {
                            final int startY = renvidor.mapOffsetY + y1;
                            final int endY = renvidor.mapOffsetY + y2;
                            visible = (startY > 0 && startY < getViewHeight() / renvidor.mapZoom) || (endY > 0 && endY < getViewHeight() / renvidor.mapZoom);
                        }
                        else {
                            visible = false;
                        }
                        if (visible) {
                            if (sinceArrow != arrowEvery) {
                                canvas.drawLine((x1 + renvidor.mapOffsetX) * renvidor.mapZoom, (y1 + renvidor.mapOffsetY) * renvidor.mapZoom, (x2 + renvidor.mapOffsetX) * renvidor.mapZoom, (y2 + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                                ++sinceArrow;
                            }
                            else {
                                drawArrow(renvidor.textPaint, canvas, (x1 + renvidor.mapOffsetX) * renvidor.mapZoom, (y1 + renvidor.mapOffsetY) * renvidor.mapZoom, (x2 + renvidor.mapOffsetX) * renvidor.mapZoom, (y2 + renvidor.mapOffsetY) * renvidor.mapZoom);
                                sinceArrow = 0;
                            }
                        }
                    }
                }
            }
        }
        // scroll bars
        renvidor.textPaint.setColor(-16776961);
        renvidor.textPaint.setColor(Color.argb(199, 100, 100, 0));
        // The bars keep a position in proportion to the offset: vRatio maps minOffsetY..0 onto the
        // free track. Example: height 1000, a bar of 60 and minOffsetY -940 give ratio 1, so
        // mapOffsetY -470 draws the bar from 470 to 530.
        final float barSize = renvidor.multiplyPercent(getViewWidth(), 8.0f);
        final float vRatio = (getViewHeight() - barSize) / renvidor.mapDefaultY * -1.0f;
        final float vPos = renvidor.mapOffsetY * vRatio;
        final float barLeft = getViewWidth() - renvidor.multiplyPercent(getViewWidth(), 3.0f);
        final float negBar = barSize * -1.0f;
        canvas.drawRect(barLeft, negBar - vPos + barSize, getViewWidth() - renvidor.multiplyPercent(getViewWidth(), 1.0f), barSize - vPos, renvidor.textPaint);
        final float hRatio = (getViewWidth() - barSize) / renvidor.mapDefaultX * -1.0f;
        final float hPos = renvidor.mapOffsetX * hRatio;
        canvas.drawRect(negBar - hPos + barSize, getViewHeight() - renvidor.multiplyPercent(getViewWidth(), 3.0f), barSize - hPos, getViewHeight() - renvidor.multiplyPercent(getViewWidth(), 1.0f), renvidor.textPaint);
        renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
        // Overlays are drawn only when no dialog is open and viewMode is not 1. forward flips at
        // 969 every frame, so stops and vehicles are drawn in reverse order on alternate frames,
        // and overlapping labels swap which one is on top.
        if (!renvidor.dialogOpen && !renvidor.drawing && renvidor.minuteStep != 1) {
            renvidor.routeDetailOpen = false;
            int station;
            if (renvidor.forwardOrder) {
                station = 0;
            }
            else {
                station = renvidor.dayLabels.length - 1;
            }
            // The loop ends through the check at 724.
            while (station != -1 || station != renvidor.dayLabels.length) {
                // There is one type letter per coordinate pair of stopOrders[station]; letter i
                // belongs to the pair starting at index 2 * i.
                final char[] stopTypes = renvidor.stationNames[station].toCharArray();
                int stopX = 0;
                int stopY = 0;
                int coord = 0;
                // Only the first pair is tested against the view. When it is off screen, no icon
                // of the station is drawn, but its label is still placed at that pair.
                while (coord != renvidor.stopOrders[station].length) {
                    if (coord == 0) {
                        stopX = renvidor.stopOrders[station][coord];
                        stopY = renvidor.stopOrders[station][coord + 1];
                        final int screenX = renvidor.mapOffsetX + stopX;
                        int screenY;
                        final boolean onScreen = screenX > 0 && screenX < getViewWidth() / renvidor.mapZoom && (screenY = renvidor.mapOffsetY + stopY) > 0 && screenY < getViewHeight() / renvidor.mapZoom;
                        if (!onScreen) {
                            break;
                        }
                    }
                    // Each stop icon is drawn twice with the same glyph: filled in its type color,
                    // then stroked in grey as an outline. Both are faded by mapVisibility, where
                    // 100 gives alpha 255.
                    renvidor.textPaint.setTextSize(renvidor.mapZoom * 6);
                    renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    renvidor.textPaint.setColor(-7829368);
                    applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    final int typeIndex = coord / 2;
                    // The letters 'v', 't' and 'm' pick their own fill; any other letter keeps the
                    // grey.
                    if (stopTypes[typeIndex] == 'v') {
                        renvidor.textPaint.setColor(Color.rgb(255, 87, 34));
                        applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    }
                    if (stopTypes[typeIndex] == 't') {
                        renvidor.textPaint.setColor(-256);
                        applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    }
                    if (stopTypes[typeIndex] == 'm') {
                        renvidor.textPaint.setColor(-65281);
                        applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    }
                    renvidor.textPaint.setTypeface(renvidor.webTypeface);
                    // Measured once, at whatever text size is set then, and reused at every zoom.
                    if (renvidor.iconHeight == 0) {
                        final Rect rect = new Rect();
                        renvidor.textPaint.getTextBounds("\uf55e", 0, 1, rect);
                        renvidor.iconHeight = (short)rect.height();
                    }
                    final int nextCoord = coord + 1;
                    canvas.drawText("\uf55e", (renvidor.stopOrders[station][coord] + renvidor.mapOffsetX) * renvidor.mapZoom, renvidor.iconHeight / 2 + (renvidor.stopOrders[station][nextCoord] + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    renvidor.textPaint.setStrokeWidth(renvidor.multiplyPercent(renvidor.mapZoom * 6, 4.0f));
                    renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
                    if (renvidor.themeId == 4) {
                        renvidor.textPaint.setColor(Color.argb(255, 128, 128, 128));
                    }
                    applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    canvas.drawText("\uf55e", (renvidor.stopOrders[station][coord] + renvidor.mapOffsetX) * renvidor.mapZoom, renvidor.iconHeight / 2 + (renvidor.stopOrders[station][nextCoord] + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                    renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    coord = nextCoord + 1;
                }
                final int labelX = stopX;
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextSize(renvidor.mapZoom * 8);
                renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                renvidor.textPaint.setStyle(Paint.Style.FILL);
                renvidor.textPaint.setStrokeWidth(renvidor.multiplyPercent(renvidor.mapZoom * 9, 4.0f));
                renvidor.textPaint.setColor(Color.argb(255, 173, 51, 180));
                applyAlpha(180, renvidor.textPaint);
                if (renvidor.themeId == 4) {
                    renvidor.textPaint.setColor(Color.argb(255, 128, 128, 128));
                }
                if (renvidor.iconHeight == 0) {
                    final Rect rect = new Rect();
                    renvidor.textPaint.getTextBounds("\uf55e", 0, 1, rect);
                    renvidor.iconHeight = (short)rect.height();
                }
                // These markers do not depend on the station apart from the label check, so they
                // are drawn again for every station that passes it.
                for (int j = 0; j != renvidor.routeStops.size(); ++j) {
                    if (!renvidor.dayLabels[station].contains(" (végállomás lesz, törölni)")) {
                        final float iconX = (((Integer)renvidor.routeStops.get(j)).intValue() + renvidor.mapOffsetX) * renvidor.mapZoom;
                        final int iconY = (((Integer)renvidor.routeTimesList.get(j)).intValue() + renvidor.mapOffsetY) * renvidor.mapZoom;
                        canvas.drawText("\uf55e", iconX, renvidor.iconHeight / 2 + iconY, renvidor.textPaint);
                    }
                }
                renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
                renvidor.textPaint.setStyle(Paint.Style.FILL);
                // Names with the " (végállomás lesz, törölni)" suffix are hidden unless they are
                // in routeIds. Those are shown larger and without the suffix.
                boolean showLabel = !renvidor.dayLabels[station].contains(" (végállomás lesz, törölni)");
                renvidor.textPaint.setTextSize(renvidor.mapZoom * 8);
                if (renvidor.routeIds.contains(renvidor.dayLabels[station])) {
                    renvidor.textPaint.setTextSize(renvidor.mapZoom * 10);
                    showLabel = true;
                }
                if (showLabel) {
                    final String label = renvidor.dayLabels[station].replace(" (végállomás lesz, törölni)", "");
                    renvidor.textPaint.setColor(renvidor.colorLabelBackground);
                    final Rect bounds = new Rect();
                    final String measured = MathUtils.concat(label, ".");
                    renvidor.textPaint.getTextBounds(measured, 0, measured.length(), bounds);
                    if (renvidor.labelHeight == 0) {
                        renvidor.labelHeight = (short)bounds.height();
                    }
                    final float boxLeft = (renvidor.mapOffsetX + labelX) * renvidor.mapZoom - bounds.width() / 2;
                    // The label box sits four map units above the stop, and its bottom edge is the
                    // text baseline.
                    final int labelY = stopY - 4;
                    final float boxTop = (renvidor.mapOffsetY + labelY) * renvidor.mapZoom - bounds.height();
                    final int centerX = (renvidor.mapOffsetX + labelX) * renvidor.mapZoom;
                    final float boxRight = bounds.width() / 2 + centerX;
                    final float boxBottom = (renvidor.mapOffsetY + labelY) * renvidor.mapZoom;
                    canvas.drawRect(boxLeft, boxTop, boxRight, boxBottom, renvidor.textPaint);
                    renvidor.textPaint.setColor(renvidor.colorLabelText);
                    // Labels with descenders are lifted by the font descent so the tail stays
                    // inside the box; other labels sit on the box edge.
                    int descent;
                    if (!label.toLowerCase().contains("j") && !label.toLowerCase().contains("p")) {
                        if (!label.contains("g") && !label.toLowerCase().contains("q") && !label.toLowerCase().contains("y") && !label.toLowerCase().contains(",")) {
                            descent = 0;
                        }
                        else {
                            descent = (int)renvidor.textPaint.getFontMetrics().descent;
                        }
                    }
                    else {
                        descent = (int)renvidor.textPaint.getFontMetrics().descent;
                    }
                    applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    if (renvidor.routeIds.contains(renvidor.dayLabels[station])) {
                        renvidor.textPaint.setColor(-12303292);
                    }
                    canvas.drawText(label, (labelX + renvidor.mapOffsetX) * renvidor.mapZoom, (labelY + renvidor.mapOffsetY) * renvidor.mapZoom - descent, renvidor.textPaint);
                }
                if (renvidor.forwardOrder) {
                    ++station;
                }
                else {
                    --station;
                }
                if (station == -1 || station == renvidor.dayLabels.length) {
                    break;
                }
            }
            // Calendar fields 7, 11, 12 and 13 are DAY_OF_WEEK, HOUR_OF_DAY, MINUTE and SECOND.
            renvidor.dayOfWeek = (renvidor.calendar = Calendar.getInstance()).get(7);
            renvidor.startHour = renvidor.calendar.get(11);
            renvidor.currentMinute = renvidor.calendar.get(12);
            Refresher.updateDepartures();
            final int firstVehicle = renvidor.forwardOrder ? 0 : renvidor.stopList.size() - 1;
            if (renvidor.stopList.size() > 0) {
                int vehicle = firstVehicle;
                while (true) {
                    if (vehicle == -1 && vehicle == renvidor.stopList.size()) {
                        break;
                    }
                    // Fields used: [0] line name, [1] route letter, [2..5] start x, start y, end x
                    // and end y, [6] tag letters, [8] optional info, [9] and [10] start and end
                    // second of the day, [11] delay in seconds.
                    final String[] fields = ((String)renvidor.stopList.get(vehicle)).split("\\|");
                    if (lineName.equals(fields[0])) {
                        // scrollX to scrollW serve as scratch for the current vehicle. scrollX and
                        // scrollY are then moved to the position between the stops.
                        renvidor.vehicleX = Integer.parseInt(fields[2]);
                        renvidor.vehicleY = Integer.parseInt(fields[3]);
                        renvidor.vehicleNextX = Integer.parseInt(fields[4]);
                        renvidor.vehicleNextY = Integer.parseInt(fields[5]);
                        final int fromX = renvidor.vehicleX;
                        final int fromY = renvidor.vehicleY;
                        final int startTime = Integer.parseInt(fields[9]);
                        final int endTime = Integer.parseInt(fields[10]);
                        final int delay = Integer.parseInt(fields[11]);
                        final int now = renvidor.calendar.get(13) + renvidor.calendar.get(12) * 60 + renvidor.calendar.get(11) * 3600 - delay;
                        // position between the two stops in percent
                        double progress;
                        // An end time of -1 puts the vehicle at its end point. Otherwise the
                        // position starts at 50% at the start time and gains 100 / (end - start)
                        // percent per second, clamped to 0..100. Example: start 36000, end 36120
                        // and now 36030 give 30 * 0.833 + 50 = 75.
                        if (endTime == -1) {
                            progress = 100.0;
                        }
                        else {
                            final double percentPerSecond = 100.0f / (endTime - startTime);
                            final double elapsed = now - startTime;
                            progress = elapsed * percentPerSecond + 50.0;
                            if (progress < 0.0) {
                                progress = 0.0;
                            }
                            if (progress > 100.0) {
                                progress = 100.0;
                            }
                        }
                        // The share of the span covered, e.g. a span of 200 at 75% gives 150.
                        final double spanX = renvidor.vehicleNextX - fromX;
                        final double spanY = renvidor.vehicleNextY - fromY;
                        final double startX = fromX;
                        final int currentX = (int)MathUtils.add(startX, startX, startX, spanX / 100.0 * progress);
                        renvidor.vehicleX = currentX;
                        final double startY = fromY;
                        renvidor.vehicleY = (int)MathUtils.add(startY, startY, startY, spanY / 100.0 * progress);
                        final int viewLeft = renvidor.mapOffsetX * -1;
                        // Tested in map units, with the view size divided by zoom.
                        if (currentX > viewLeft && currentX < getViewWidth() / renvidor.mapZoom + viewLeft) {
                            final int currentY = renvidor.vehicleY;
                            final int viewTop = renvidor.mapOffsetY * -1;
                            if (currentY > viewTop && currentY < getViewHeight() / renvidor.mapZoom + viewTop) {
                                String vehicleName = fields[0];
                                if (vehicleName.equals("")) {
                                    vehicleName = "00";
                                }
                                if (vehicleName.length() > 6) {
                                    vehicleName = vehicleName.substring(0, 5);
                                }
                                final StringBuilder builder = new StringBuilder();
                                for (final char c : vehicleName.toCharArray()) {
                                    builder.append((int)c);
                                }
                                final long vehicleCode = Long.parseLong(builder.toString()) / 23L;
                                final int toX = renvidor.vehicleNextX;
                                final int toY = renvidor.vehicleNextY;
                                String badge = fields[0];
                                // Vehicles with an info text get a trailing "*" on their badge.
                                if (fields.length > 8 && fields[8].length() > 1) {
                                    badge = MathUtils.concat(badge, "*");
                                }
                                // The tag is the line name, a dot and upper-cased letters of
                                // fields[6] from index 1. Names of 1, 2 and 3 characters take 4, 3
                                // and 2 letters when fields[6] is long enough; longer names take
                                // one. Example: "7" with "xabcd" gives "7.ABCD". fields[6] needs
                                // at least two characters, or substring throws.
                                String tag = fields[0] + "." + fields[6].substring(1, 2).toUpperCase();
                                if (fields[0].length() == 1 && fields[6].length() > 4) {
                                    tag = fields[0] + "." + fields[6].substring(1, 5).toUpperCase();
                                }
                                if (fields[0].length() == 2 && fields[6].length() > 3) {
                                    tag = fields[0] + "." + fields[6].substring(1, 4).toUpperCase();
                                }
                                if (fields[0].length() == 3 && fields[6].length() > 2) {
                                    tag = fields[0] + "." + fields[6].substring(1, 3).toUpperCase();
                                }
                                if (fields[0].length() > 3 && fields[6].length() > 2) {
                                    tag = fields[0] + "." + fields[6].substring(1, 2).toUpperCase();
                                }
                                final int argb = Color.argb(122, 192, 192, 192);
                                float sizeFactor;
                                int vehicleColor;
                                // The vehicle on the shown route page ('a' for page 0, 'b' for
                                // page 1) is drawn larger and in opaque cyan; the others are drawn
                                // in translucent grey.
                                if (fields[1].charAt(0) == renvidor.currentPage + 'a') {
                                    sizeFactor = 1.4f;
                                    vehicleColor = -16711681;
                                }
                                else {
                                    vehicleColor = argb;
                                    sizeFactor = 1.1f;
                                }
                                // atan2 gives the heading in degrees from -180 to 180, with y
                                // growing downwards. arrowDx and arrowDy are the tip offset at
                                // arrowSize. The square root drops the sign of the sine, and the
                                // heading's sign puts it back.
                                final double heading = renvidor.heading = Math.atan2(toY - fromY, toX - fromX) * 180.0 / 3.141592653589793;
                                final int arrowSize = (int)(renvidor.mapZoom * 12 * sizeFactor);
                                final float arrowDx = (float)arrowSize * (float)Math.cos((float)Math.toRadians(heading));
                                renvidor.arrowTipX = arrowDx;
                                final float arrowDy = renvidor.arrowTipY = (float)Math.sqrt(arrowSize * arrowSize - arrowDx * arrowDx);
                                final double headingAgain = renvidor.heading;
                                if (headingAgain < 0.0) {
                                    renvidor.arrowTipY = arrowDy * -1.0f;
                                }
                                // arrowOffsetX and panSpeed are the half base of the arrow at
                                // arrowLength, across the heading. panSpeed comes from a square
                                // root, so it is the cosine part without its sign.
                                final float arrowOffsetX = (renvidor.markerRadius = renvidor.mapZoom * 4 * sizeFactor) * (float)Math.sin((float)Math.toRadians(headingAgain));
                                renvidor.arrowBaseX = arrowOffsetX;
                                final float arrowLength = renvidor.markerRadius;
                                renvidor.arrowBaseY = (float)Math.sqrt(arrowLength * arrowLength - arrowOffsetX * arrowOffsetX);
                                renvidor.textPaint.setColor(renvidor.markerRingColor);
                                // A disc in colorStop with a smaller dark disc on top (grey in
                                // theme 4) leaves a ring. The arrow and a disc of radius
                                // arrowLength are drawn over it.
                                canvas.drawCircle((renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.mapZoom * 6.5f * sizeFactor, renvidor.textPaint);
                                renvidor.textPaint.setColor(Color.argb(255, 0, 0, 0));
                                if (renvidor.themeId == 4) {
                                    renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
                                }
                                canvas.drawCircle((renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.mapZoom * 5 * sizeFactor, renvidor.textPaint);
                                renvidor.textPaint.setColor(vehicleColor);
                                renvidor.textPaint.setStrokeWidth(renvidor.mapZoom * 1);
                                final double direction = renvidor.heading;
                                // The two branches put back the sign of the cosine that panSpeed
                                // lost. For headings between -90 and 90 the base corners are
                                // (-offsetX, +offsetY) and (+offsetX, -offsetY); otherwise the
                                // vertical signs flip. Example: heading 0 gives offsetX 0 and
                                // offsetY arrowLength, so the tip points right and the base is
                                // vertical.
                                if (direction > -90.0 && direction < 90.0) {
                                    final float centerX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float offsetX = renvidor.arrowBaseX;
                                    final float centerY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    final float offsetY = renvidor.arrowBaseY;
                                    final float tipX = centerX + renvidor.arrowTipX;
                                    final float tipY = renvidor.arrowTipY + centerY;
                                    final Path path = new Path();
                                    path.moveTo(centerX - offsetX, centerY + offsetY);
                                    path.lineTo(tipX, tipY);
                                    path.lineTo(centerX + offsetX, centerY - offsetY);
                                    path.close();
                                    canvas.drawPath(path, renvidor.textPaint);
                                    renvidor.textPaint.setColor(Color.rgb(0, 0, 0));
                                    if (renvidor.themeId == 4) {
                                        renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
                                    }
                                    final float lineX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float lineY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawLine(lineX - renvidor.arrowBaseX, renvidor.arrowBaseY + lineY, renvidor.arrowTipX + lineX, renvidor.arrowTipY + lineY, renvidor.textPaint);
                                    final float lineX2 = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float lineY2 = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawLine(renvidor.arrowBaseX + lineX2, lineY2 - renvidor.arrowBaseY, renvidor.arrowTipX + lineX2, renvidor.arrowTipY + lineY2, renvidor.textPaint);
                                }
                                else {
                                    final float centerX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float offsetX = renvidor.arrowBaseX;
                                    final float centerY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    final float offsetY = renvidor.arrowBaseY;
                                    final float tipX = renvidor.arrowTipX + centerX;
                                    final float tipY = renvidor.arrowTipY + centerY;
                                    final Path path = new Path();
                                    path.moveTo(centerX - offsetX, centerY - offsetY);
                                    path.lineTo(tipX, tipY);
                                    path.lineTo(centerX + offsetX, offsetY + centerY);
                                    path.close();
                                    canvas.drawPath(path, renvidor.textPaint);
                                    renvidor.textPaint.setColor(Color.rgb(0, 0, 0));
                                    if (renvidor.themeId == 4) {
                                        renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
                                    }
                                    final float lineX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float lineY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawLine(lineX - renvidor.arrowBaseX, lineY - renvidor.arrowBaseY, renvidor.arrowTipX + lineX, renvidor.arrowTipY + lineY, renvidor.textPaint);
                                    final float lineX2 = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float lineY2 = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawLine(renvidor.arrowBaseX + lineX2, renvidor.arrowBaseY + lineY2, renvidor.arrowTipX + lineX2, renvidor.arrowTipY + lineY2, renvidor.textPaint);
                                }
                                renvidor.textPaint.setColor(vehicleColor);
                                canvas.drawCircle((renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.markerRadius, renvidor.textPaint);
                                // At zoom 1 the badge is left out. The text is drawn in white at
                                // four diagonal 2-pixel offsets, then in black at the center,
                                // which gives it an outline.
                                if (renvidor.mapZoom > 1) {
                                    final float textShift = renvidor.markerRadius / 4.0f;
                                    renvidor.textPaint.setColor(-1);
                                    renvidor.textPaint.setTextSize(textSize * sizeFactor - 5.0f);
                                    renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom - 2, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom - 1 + textShift, renvidor.textPaint);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom - 2, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom + 1 + textShift, renvidor.textPaint);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom + 2, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom + 1 + textShift, renvidor.textPaint);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom + 2, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom - 1 + textShift, renvidor.textPaint);
                                    renvidor.textPaint.setColor(-16777216);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom + textShift, renvidor.textPaint);
                                    renvidor.textPaint.setTextSize(textSize);
                                }
                                // each vehicle shows its tag in turn, one slot per second
                                final int slot = vehicle - vehicle / 5 * 5;
                                // mapTouchX steps once per calendar second and wraps after 5 at
                                // 985, so it takes values 0 to 5. slot is vehicle % 5, from 0 to
                                // 4, so each vehicle's tag shows for one second in six, and in the
                                // sixth second no tag is shown.
                                if (renvidor.scrollPosition == slot) {
                                    if (fields.length > 8 && fields[8].length() > 1) {
                                        // Text sizes are fitted once per zoom level and cached; 0
                                        // means not fitted yet.
                                        if (renvidor.infoTextSizes[renvidor.mapZoom] == 0) {
                                            renvidor.infoTextSizes[renvidor.mapZoom] = renvidor.fitTextSize(renvidor.textPaint, baseTextSize * 8, baseTextSize, "A viszonylat infója alul");
                                        }
                                        renvidor.textPaint.setTextSize(renvidor.infoTextSizes[renvidor.mapZoom]);
                                        final int infoX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                        final float infoBase = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                        final int infoY = (int)(renvidor.markerRadius * 2.0f + infoBase);
                                        renvidor.textPaint.setColor(-1);
                                        applyAlpha(190, renvidor.textPaint);
                                        final float rightX = infoX + 2;
                                        final float upperY = infoY - 2;
                                        canvas.drawText(fields[8], rightX, upperY, renvidor.textPaint);
                                        final float lowerY = infoY + 2;
                                        canvas.drawText(fields[8], rightX, lowerY, renvidor.textPaint);
                                        final float leftX = infoX - 2;
                                        canvas.drawText(fields[8], leftX, lowerY, renvidor.textPaint);
                                        canvas.drawText(fields[8], leftX, upperY, renvidor.textPaint);
                                        renvidor.textPaint.setColor(-16777216);
                                        canvas.drawText(fields[8], infoX, infoY, renvidor.textPaint);
                                    }
                                    renvidor.textPaint.setTextSize(textSize);
                                    renvidor.textPaint.setColor(Color.argb(145, 255, 255, 255));
                                    final int tagX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    // The tag box is four base text sizes wide and one high, with
                                    // its bottom edge at the vehicle center.
                                    final int halfWidth = baseTextSize * 2;
                                    final int tagY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawRect(tagX - halfWidth, tagY - baseTextSize, tagX + halfWidth, tagY, renvidor.textPaint);
                                    renvidor.textPaint.setColor(vehicleColor);
                                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                                    renvidor.textPaint.setStrokeWidth((float)(2.0 * lineScale));
                                    final int frameX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final int frameY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawRect(frameX - halfWidth, frameY - baseTextSize, frameX + halfWidth, frameY, renvidor.textPaint);
                                    renvidor.textPaint.setStrokeWidth(1.0f);
                                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                                    renvidor.textPaint.setColor(-16777216);
                                    if (renvidor.labelTextSizes[renvidor.mapZoom] == 0) {
                                        renvidor.labelTextSizes[renvidor.mapZoom] = renvidor.fitTextSize(renvidor.textPaint, baseTextSize * 4, baseTextSize, "AUC1.C");
                                    }
                                    renvidor.textPaint.setTextSize(renvidor.labelTextSizes[renvidor.mapZoom]);
                                    canvas.drawText(tag, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                                    renvidor.textPaint.setTextSize(textSize);
                                }
                            }
                        }
                    }
                    if (renvidor.forwardOrder) {
                        vehicle = vehicle + 1;
                    }
                    else {
                        vehicle = vehicle - 1;
                    }
                    // The loop ends through this check, after stepping in the current direction.
                    if (vehicle == -1 || vehicle == renvidor.stopList.size()) {
                        break;
                    }
                }
            }
            renvidor.textPaint.setColor(-16777216);
            drawFilteredLabels(canvas, "|" + lineName + "_");
            if (renvidor.forwardOrder) {
                renvidor.forwardOrder = false;
            }
            else {
                renvidor.forwardOrder = true;
            }
            // Once per wall-clock second: the peak frame count goes to maxFrames, the counter
            // restarts, tickCount grows and the tag slot advances.
            if (renvidor.lastSecond != renvidor.calendar.get(13)) {
                final int frames = renvidor.frameCount;
                if (frames > renvidor.maxFrameCount) {
                    renvidor.maxFrameCount = frames;
                }
                renvidor.frameCount = 0;
                renvidor.scrollPosition += 1.0f;
                ++renvidor.animationTick;
                renvidor.lastSecond = renvidor.calendar.get(13);
            }
            if (renvidor.scrollPosition > 5) {
                renvidor.scrollPosition = 0.0f;
            }
            renvidor.textPaint.setColor(-16777216);
            ++renvidor.frameCount;
            if (renvidor.locationWanted) {
                if (renvidor.logoBitmap != null) {
                    renvidor.logoBitmap.recycle();
                }
                System.gc();
                renvidor.trackingPaused = true;
                // Buttons are squares of 9% of the view height, and the gap splits the rest of the
                // width into three. Example: width 720 and height 1280 give buttons of 115.2 and a
                // gap of (int)(720 - 230.4) / 3 = 163.
                final int buttonGap = (int)(getViewWidth() - renvidor.multiplyPercent(getViewHeight(), 9.0f) * 2.0f) / 3;
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                // stopCount holds the fitted size of the control glyphs; 0 means not fitted yet.
                if (renvidor.iconTextSize == 0) {
                    renvidor.iconTextSize = renvidor.fitTextSize(renvidor.textPaint, (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), "\uf320");
                }
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
                renvidor.textPaint.setStrokeWidth(renvidor.multiplyPercent(renvidor.iconTextSize, 4.0f));
                if (!renvidor.zoomInDisabled) {
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    renvidor.textPaint.setColor(renvidor.colorShadow);
                    if (renvidor.lastDensity > 0.69) {
                        canvas.drawText("\uf320", (float)(getViewWidth() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f)), (float)getViewHeight(), renvidor.textPaint);
                    }
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    renvidor.textPaint.setColor(renvidor.colorGrayShadow);
                    if (renvidor.lastDensity > 0.69) {
                        canvas.drawText("\uf320", (float)(getViewWidth() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f)), (float)getViewHeight(), renvidor.textPaint);
                    }
                    drawOutlinedText(canvas, "Nagyítás", getViewWidth() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) / 2, getViewHeight());
                }
                // The rectangle is added whether or not the button was drawn, and the same holds
                // for the other buttons.
                renvidor.addRect(getViewWidth() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), getViewHeight() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f));
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                // The "- útvonal" button is shown from the second route page on.
                if (renvidor.currentPage != 0) {
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    renvidor.textPaint.setColor(renvidor.colorShadow);
                    canvas.drawText("\uf3c6", 0.0f, (float)getViewHeight(), renvidor.textPaint);
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    renvidor.textPaint.setColor(renvidor.colorGrayShadow);
                    canvas.drawText("\uf3c6", 0.0f, (float)getViewHeight(), renvidor.textPaint);
                    drawOutlinedText(canvas, "- útvonal", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) / 2, getViewHeight());
                }
                renvidor.addRect(0.0f, getViewHeight() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f));
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                final Rect buttonBounds = new Rect();
                renvidor.textPaint.getTextBounds("\uf3c9", 0, 1, buttonBounds);
                renvidor.textPaint.setStyle(Paint.Style.FILL);
                renvidor.textPaint.setColor(renvidor.colorShadow);
                // The "+ útvonal" button is shown up to the second-to-last page.
                if (renvidor.currentPage != renvidor.pageCount - 1) {
                    canvas.drawText("\uf3c9", (float)((int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + buttonGap - (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f)), (float)getViewHeight(), renvidor.textPaint);
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    renvidor.textPaint.setColor(renvidor.colorGrayShadow);
                    canvas.drawText("\uf3c9", (float)((int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + buttonGap - (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f)), (float)getViewHeight(), renvidor.textPaint);
                    drawOutlinedText(canvas, "+ útvonal", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + buttonGap - (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f), getViewHeight());
                }
                renvidor.addRect((int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + buttonGap - (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f) - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) / 2, getViewHeight() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f));
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                // The zoom-out button is shown only above zoom 1 and while hideScale is not set.
                if (renvidor.mapZoom != 1 && !renvidor.zoomOutDisabled) {
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    renvidor.textPaint.setColor(renvidor.colorShadow);
                    final int doubleGap = buttonGap * 2;
                    canvas.drawText("\uf321", (float)((int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + doubleGap + (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f)), (float)getViewHeight(), renvidor.textPaint);
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    renvidor.textPaint.setColor(renvidor.colorGrayShadow);
                    canvas.drawText("\uf321", (float)((int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + doubleGap + (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f)), (float)getViewHeight(), renvidor.textPaint);
                    drawOutlinedText(canvas, "Kicsinyítés", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + doubleGap + (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f), getViewHeight());
                }
                renvidor.addRect(buttonGap * 2 + (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f) - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) / 2, getViewHeight() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f));
                renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
                renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
                renvidor.textPaint.setStyle(Paint.Style.FILL);
                renvidor.fillPaint.setColor(Color.rgb(0, 0, 204));
                renvidor.fillPaint.setTextSize(20.0f);
                if (!renvidor.memoryLow) {
                    if (MapRenderer2.enabled) {
                        final int pad = (int)renvidor.multiplyPercent(getViewWidth(), 2.0f);
                        renvidor.textPaint.setStyle(Paint.Style.FILL);
                        renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
                        // Slot 9 of titleSizes holds the header size. The same array is indexed by
                        // mapZoom at 946, so a zoom of 9 would share this slot.
                        if (renvidor.labelTextSizes[9] == 0) {
                            renvidor.labelTextSizes[9] = renvidor.fitTextSize(renvidor.textPaint, getViewWidth() / 5, getViewHeight(), "Csütörtök");
                        }
                        renvidor.textPaint.setTextSize(renvidor.labelTextSizes[9]);
                        renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
                        String dayName = renvidor.dateText;
                        if (dayName == "") {
                            final int dayOfWeek = renvidor.dayOfWeek;
                            // Calendar numbering: 1 is Sunday and 7 is Saturday.
                            if (dayOfWeek == 1) {
                                dayName = "Vasárnap";
                            }
                            if (dayOfWeek == 7) {
                                dayName = "Szombat";
                            }
                            if (dayOfWeek == 6) {
                                dayName = "Péntek";
                            }
                            if (dayOfWeek == 5) {
                                dayName = "Csütörtök";
                            }
                            if (dayOfWeek == 4) {
                                dayName = "Szerda";
                            }
                            if (dayOfWeek == 3) {
                                dayName = "Kedd";
                            }
                            if (dayOfWeek == 2) {
                                dayName = "Hétfő";
                            }
                        }
                        final String header = renvidor.stationLines[renvidor.initHour].split("\n")[0].split("\\|")[0] + " | Útvonal: " + (renvidor.currentPage + 1) + " / " + renvidor.pageCount + " | " + dayName;
                        String info;
                        // A page beyond the info rows gets a fixed message instead.
                        if (renvidor.currentPage >= infos.size()) {
                            info = "Az irány nincs a menetrendben";
                        }
                        else {
                            info = infos.get(renvidor.currentPage);
                        }
                        // without an info line the header moves into the info row
                        String infoLine;
                        String headerLine;
                        if (info.length() == 0) {
                            infoLine = header;
                            headerLine = "";
                        }
                        else {
                            headerLine = header;
                            infoLine = "Infó: ".concat(info);
                        }
                        String terminals;
                        if (renvidor.routeIds.size() > 0) {
                            // Only the last name has the suffix removed.
                            terminals = (String)renvidor.routeIds.get(0) + " ˔ " + ((String)renvidor.routeIds.get(renvidor.routeIds.size() - 1)).replace(" (végállomás lesz, törölni)", "");
                        }
                        else {
                            terminals = "";
                        }
                        final Rect headerBounds = new Rect();
                        renvidor.textPaint.getTextBounds(headerLine, 0, headerLine.length(), headerBounds);
                        final Rect terminalsBounds = new Rect();
                        renvidor.textPaint.getTextBounds(terminals, 0, terminals.length(), terminalsBounds);
                        final Rect infoBounds = new Rect();
                        renvidor.textPaint.getTextBounds(infoLine, 0, infoLine.length(), infoBounds);
                        renvidor.textPaint.setColor(renvidor.colorDarkRed);
                        // The three boxes are aligned half a pad from the right edge and run 10%
                        // of the text width past it. They stack above the control bar: the header
                        // is raised 7.5 pads, the info 4 pads and the terminals about one pad.
                        // Example: width 720 gives a pad of 14, a header lift of 105 and an info
                        // lift of 56.
                        final int halfPad = pad / 2;
                        final float headerLeft = getViewWidth() - (headerBounds.width() + halfPad);
                        final double padD = pad;
                        final float headerTop = getViewHeight() - headerBounds.height() - buttonBounds.height() - (int)MathUtils.multiply(padD, padD, padD, 8.5);
                        final float headerRight = renvidor.multiplyPercent(headerBounds.width(), 10.0f) + (getViewWidth() - halfPad);
                        final int headerLift = (int)(padD * 7.5);
                        canvas.drawRect(headerLeft, headerTop, headerRight, getViewHeight() - buttonBounds.height() - headerLift, renvidor.textPaint);
                        final float infoLeft = getViewWidth() - (infoBounds.width() + halfPad);
                        final float infoTop = getViewHeight() - infoBounds.height() - buttonBounds.height() - pad * 5;
                        final float infoRight = renvidor.multiplyPercent(infoBounds.width(), 10.0f) + (getViewWidth() - halfPad);
                        final int infoLift = pad * 4;
                        canvas.drawRect(infoLeft, infoTop, infoRight, getViewHeight() - buttonBounds.height() - infoLift, renvidor.textPaint);
                        // a terminal line wider than the screen scrolls back and forth
                        if (terminalsBounds.width() > getViewWidth()) {
                            // visiblePercent is the share of the text that fits, and the same
                            // share of characters is shown. Example: 1440 px of text in a 720 px
                            // view with 40 characters shows 20.
                            final float visiblePercent = 100.0f / terminalsBounds.width() * getViewWidth();
                            final int visibleChars = (int)renvidor.multiplyPercent(terminals.length(), visiblePercent);
                            // scale is the first shown character and moves one step per frame;
                            // ready means moving forward. It turns at length - visibleChars (20 in
                            // the example) and at 0, so substring stays in range.
                            if (MapRenderer2.ready) {
                                if (++MapRenderer2.scale + visibleChars >= terminals.length() + 1) {
                                    MapRenderer2.ready = false;
                                    --MapRenderer2.scale;
                                }
                            }
                            else if (--MapRenderer2.scale < 0) {
                                MapRenderer2.ready = true;
                                MapRenderer2.scale = 0;
                            }
                            final int start = MapRenderer2.scale;
                            terminals = terminals.substring(start, visibleChars + start);
                        }
                        final Rect shownBounds = new Rect();
                        renvidor.textPaint.getTextBounds(terminals, 0, terminals.length(), shownBounds);
                        final float terminalsLeft = getViewWidth() - (shownBounds.width() + halfPad);
                        final int terminalsTop = getViewHeight() - shownBounds.height() - buttonBounds.height();
                        final float terminalsRight = renvidor.multiplyPercent(shownBounds.width(), 10.0f) + (getViewWidth() - halfPad);
                        final int terminalsBottom = getViewHeight() - buttonBounds.height();
                        canvas.drawRect(terminalsLeft, terminalsTop - (int)(padD * 1.5), terminalsRight, terminalsBottom - (int)(0.5 * padD), renvidor.textPaint);
                        renvidor.textPaint.setColor(renvidor.colorWhiteText);
                        int descent;
                        // Only the terminal line is tested, and its descent is applied to all
                        // three rows.
                        if (!terminals.contains("j") && !terminals.contains("p") && !terminals.contains("g") && !terminals.contains("q") && !terminals.contains("y") && !terminals.contains(",")) {
                            descent = 0;
                        }
                        else {
                            descent = (int)renvidor.textPaint.getFontMetrics().descent;
                        }
                        final int quarterPad = pad / 4;
                        final float descentF = descent;
                        canvas.drawText(headerLine.trim(), getViewWidth() - headerBounds.width() - quarterPad, getViewHeight() - (renvidor.multiplyPercent(headerBounds.height(), 10.0f) + descentF) - buttonBounds.height() - headerLift, renvidor.textPaint);
                        canvas.drawText(infoLine.trim(), getViewWidth() - infoBounds.width() - quarterPad, getViewHeight() - (descentF + renvidor.multiplyPercent(infoBounds.height(), 10.0f)) - buttonBounds.height() - infoLift, renvidor.textPaint);
                        canvas.drawText(terminals.trim(), getViewWidth() - shownBounds.width() - quarterPad, getViewHeight() - descent + renvidor.multiplyPercent(shownBounds.height(), 10.0f) - buttonBounds.height() - pad, renvidor.textPaint);
                    }
                    if (renvidor.touchAreas != null) {
                        // yList holds groups of four values: left, top, right and bottom. They are
                        // passed on as left, top, width and height. A trailing incomplete group is
                        // ignored.
                        for (int area = 0; area != renvidor.touchAreas.size() / 4; ++area) {
                            final int base = area * 4;
                            final float areaLeft = ((Integer)renvidor.touchAreas.get(base)).intValue();
                            final int topIndex = base + 1;
                            renvidor.addRect(areaLeft, ((Integer)renvidor.touchAreas.get(topIndex)).intValue(), ((Integer)renvidor.touchAreas.get(base + 2)).intValue() - ((Integer)renvidor.touchAreas.get(base)).intValue(), ((Integer)renvidor.touchAreas.get(base + 3)).intValue() - ((Integer)renvidor.touchAreas.get(topIndex)).intValue());
                        }
                    }
                }
                else {
                    renvidor.textPaint.setColor(Color.rgb(255, 0, 0));
                    canvas.drawText("Kevés a memória a nagyításhoz!", 5.0f, 20.0f, renvidor.textPaint);
                }
                if (!gpsInRange) {
                    final String reason = renvidor.locationPermissionState == 2 ? "Helyadat hozzáférés letiltva" : "Tartományon kívüli GPS pozíció";
                    // Both location values at 0 show the third message in place of the other two.
                    final String message = renvidor.gpsLongitude == 0 && renvidor.gpsLatitude == 0 ? "Pontatlan GPS pozíció" : reason;
                    System.out.println("tex: " + renvidor.gpsLongitude + " - teY_ " + renvidor.gpsLatitude);
                    renvidor.textPaint.setColor(Color.argb(200, 255, 255, 255));
                    final Rect messageBounds = new Rect();
                    renvidor.textPaint.getTextBounds(message, 0, message.length(), messageBounds);
                    final float boxLeft = getViewWidth() / 2 - messageBounds.width() / 2;
                    final float boxTop = getViewHeight() / 2 - messageBounds.height();
                    final float boxRight = messageBounds.width() / 2 + getViewWidth() / 2;
                    canvas.drawRect(boxLeft, boxTop, boxRight, messageBounds.height() + getViewHeight() / 2, renvidor.textPaint);
                    renvidor.textPaint.setColor(Color.argb(200, 205, 0, 0));
                    renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                    final float messageX = getViewWidth() / 2;
                    canvas.drawText(message, messageX, getViewHeight() / 2 + messageBounds.height() / 4, renvidor.textPaint);
                }
                renvidor.fillPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
        else if (renvidor.mapBitmap != null) {
            // When overlays are skipped, a non-null mapBitmap only marks the view as invalidated.
            renvidor.actionPending = true;
        }
        // Cleared on every frame, whichever branch ran.
        renvidor.drawing = false;
        // out of memory: fall back to the smallest zoom level
        if (renvidor.loadingOther) {
            // Falls back to zoom 1 and shifts each offset by a quarter of the view, which keeps
            // the view center when coming from zoom 2. Example: width 720 and offset -1000 have
            // center 1180 at zoom 2, and the new offset -820 has center 1180 at zoom 1.
            // forceRedraw reloads the tiles on the next frame. memoryLow stays set and replaces
            // the info panel with a warning.
            renvidor.mapZoom = 1;
            renvidor.mapOffsetX = getViewWidth() / 4 + renvidor.mapOffsetX;
            renvidor.mapOffsetY = getViewHeight() / 4 + renvidor.mapOffsetY;
            renvidor.forceRedraw = true;
            renvidor.zoomChanged = true;
            renvidor.loadingOther = false;
            renvidor.memoryLow = true;
        }
    }


    /*
     * Draws stop labels into a cached bitmap and markers over the map. The four static lists are
     * parallel: index i of each belongs to the same label, and rectCoords holds four entries per label
     * (left, top, right, bottom), so all of them must grow and be cleared together.
     */

	/**
	 * Builds labels only when mapBitmap is null; on later calls it only redraws markers from the
	 * cached lists. An empty filter shows every stop. Otherwise a stop is shown when its search
	 * text contains the filter, and a route row is kept only when the filter equals "|" + route +
	 * "_".
	 */
	static void drawFilteredLabels(Canvas mapCanvas, String filter) {

		// Clears the cache and every parallel list at once, so that rectCoords at bgColor * 4 and
		// the marker lists keep matching indexes.
		if (changed) {
			mapBitmap = null;
			pointStartX = new ArrayList<Integer>();
			linesList = new ArrayList<Integer>();
			labelsList = new ArrayList<Integer>();
			markersList = new ArrayList<Integer>();
			changed = false;
			rectCoords = new ArrayList<>();
		}
		int bgColor = 0;

		final int bandWidth = 4;

		// The selected label advances every three animation ticks; tick 7 selects label 2.
		int curLbl = renvidor.animationTick / 3;
		int outlineColor = Color.argb(255, 0, 0, 0);
		int blurColor = Color.argb(255, 56, 56, 56);

		boolean shown = false;
		Canvas labelCanvas = null;
		int firstEventAsListSize;
		double textScale = zoomStep;

		// Labels are appended to the lists only on this fresh-bitmap path, so a frame that reuses
		// the bitmap never adds them twice.
		if (renvidor.mapBitmap == null) {
			try {
				renvidor.mapBitmap = Bitmap.createBitmap(
						getViewWidth(), getViewHeight(),
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				// No labels this frame; the next frame tries again after the zoom 1 fallback.
				renvidor.loadingOther = true;
				return;
			}
			labelCanvas = new Canvas(renvidor.mapBitmap);
			renvidor.textPaint.setColor(Color.argb(0, 0, 0, 0));
			labelCanvas.drawRect(0, 0, renvidor.mapBitmap.getWidth(),
					renvidor.mapBitmap.getHeight(),
					renvidor.textPaint);
			shown = true;
		}

		// Labels are rendered into the cached bitmap only when it was just created
		if (shown) {

			if (renvidor.mapZoom == 1) {
				textScale = 1;
			}

			ArrayList<String> labelsAsList = new ArrayList<String>();
			ArrayList<String> labelsAsList2 = new ArrayList<String>();
			ArrayList<Integer> labelsAsList3 = new ArrayList<Integer>();

			for (int i = 0; i != renvidor.xList.size(); i++) {

				boolean showIt = false;

				if (filter.length() == 0) {
					showIt = true;
				} else {
					if (((String) renvidor.initialStops.get(i))
							.contains(filter)) {
						showIt = true;
					} else {
						showIt = false;
					}
				}

				if (showIt) {

					int x = 0;
					int y = 0;
					x = (Integer) renvidor.pointXs.get(i);
					y = (Integer) renvidor.pointYs.get(i);
					ArrayList<String> labels = new ArrayList<String>();

					// Keeps stops inside the viewport in map units. With mapOffsetX -100, width
					// 800 and zoom 2, x must lie strictly between 100 and 500.
					if (x > renvidor.mapOffsetX * -1
							&& x < (getViewWidth() / renvidor.mapZoom)
									+ (renvidor.mapOffsetX * -1)
							&& y > renvidor.mapOffsetY * -1
							&& y < (getViewHeight() / renvidor.mapZoom)
									+ (renvidor.mapOffsetY * -1)) {

						// These are the negated screen coordinates. Sign does not matter for the
						// distance, so the labels nearest the view's top-left come first.
						int xc = -(renvidor.mapOffsetX + x)
								* renvidor.mapZoom;
						int yc = -(renvidor.mapOffsetY + y)
								* renvidor.mapZoom;
						// Labels are ordered by this distance
						float distance = (float) Math.sqrt(yc * yc + xc
								* xc);
						labels.add((String) renvidor.xList.get(i));

						String coords = (String) renvidor.stopEntries
								.get(i);

						// Entries are "|"-separated, each "route_text_minute". Entries without "_"
						// are skipped, and kept entries need all three parts.
						String[] evAsList2 = coords.split("\\|");

						for (int j3 = 0; j3 != evAsList2.length; j3++) {

							String evAsStr4 = evAsList2[j3];

							if (evAsStr4.split("_").length > 1) {
								String lline = "";

								boolean show = false;

								if (filter.length() == 0) {
									show = true;
								} else {

									if ((filter.equals("|"
											+ (evAsStr4.split("_"))[0]
											.toString() + "_"))) {
										show = true;
									}
								}

								if (show) {

									// A minute of "-1" gives "route: - | text", which is later
									// coloured with delayTextColor. Otherwise the minutes left are
									// shown: 615 at 10:05 (605) gives "route: 10 '| text", and a
									// past time goes negative.
									if ((evAsStr4.split("_"))[2]
											.equals("-1")) {
										lline = (evAsStr4.split("_"))[0]
												.toString()
												+ ": - | "
												+ (evAsStr4.split("_"))[1]
														.toString();
									} else {
										lline = (evAsStr4.split("_"))[0]
												.toString()
												+ ": "
												+ (Integer
														.parseInt((evAsStr4
																.split("_"))[2])
														- (renvidor.startHour
																* 60 + renvidor.currentMinute))
												+ " '| "
												+ (evAsStr4.split("_"))[1]
														.toString();

									}
									// Duplicate rows for the same stop are dropped.
									if (!labels.contains(lline)) {
										labels.add(lline);
									}
								}

							}
						}

						// Rows are joined with "_", with the stop name first. Route and text come
						// from a split on "_", so they cannot contain it.
						String labelsComb = "";
						for (int j3 = 0; j3 != labels.size(); j3++) {
							labelsComb += labels.get(j3) + "_";
						}

						labelsAsList.add(labelsComb);
						labelsAsList2.add(x + "_" + y);
						labelsAsList3.add(Integer.valueOf((int) distance));
					}
				}
			}

			// Sort labels by distance
			for (firstEventAsListSize = 0; firstEventAsListSize < labelsAsList3
					.size() - 1; firstEventAsListSize++) {

				// Every swap moves the distance, the label text and the coordinates together,
				// keeping the three lists aligned.
				for (int k = firstEventAsListSize + 1; k < labelsAsList3.size(); k++) {
					if (labelsAsList3.get(firstEventAsListSize) > labelsAsList3
							.get(k)) {
						int tNum = labelsAsList3.get(firstEventAsListSize);
						String tStr = labelsAsList.get(firstEventAsListSize);
						String tStr2 = labelsAsList2.get(firstEventAsListSize);
						labelsAsList3.set(firstEventAsListSize, labelsAsList3
								.get(k));
						labelsAsList3.set(k, tNum);
						labelsAsList.set(firstEventAsListSize, labelsAsList
								.get(k));
						labelsAsList.set(k, tStr);
						labelsAsList2
								.set(firstEventAsListSize, labelsAsList2.get(k));
						labelsAsList2.set(k, tStr2);
					}
				}
			}

			renvidor.selectableItems = new ArrayList<>();

			int lastX = 0;

			for (firstEventAsListSize = 0; firstEventAsListSize != labelsAsList
					.size(); firstEventAsListSize++) {

				// Counts one row per entry, plus one when the text after "|" is longer than one
				// character. "5: 3 '| Vá.:x" counts as 2.
				int needsWarn = 0;

				String labelData = labelsAsList.get(firstEventAsListSize);
				String[] evAsList = labelData.split("_");

				// Count the text rows of the label
				for (int i_ = 0; i_ != evAsList.length; i_++) {

					String evAsStr = evAsList[i_];

					String[] evAsList2 = evAsStr.split("\\|");

					needsWarn++;

					if (evAsList2.length > 1) {
						if (evAsList2[1].trim().length() > 1) {
							needsWarn++;
						}

					}
				}

				// The base is 18 px times textScale, doubled when zoomed in.
				int textSize_i = (int) (textScale * 18.0);
				renvidor.textPaint.setTextSize(textSize_i);

				if (renvidor.mapZoom > 1) {
					renvidor.textPaint.setTextSize(textSize_i * 2);
				}

				int fitZoom = renvidor.mapZoom;

				// Shrink the text until at least three labels fit in a row
				while (renvidor.mapZoom != 1 || fitZoom != 1) {

					Rect textBounds = new Rect();
					renvidor.textPaint.getTextBounds("AUCH: 999' ", 0, 11,
							textBounds);

					renvidor.textPaint.getTextSize();

					// Stops once three sample widths fit the view or fitZoom reaches 1. Because
					// fitZoom starts at mapZoom, the loop never runs at zoom 1.
					if (getViewWidth() / (textBounds.width() + 2) >= 3 || fitZoom == 1) {
						break;
					}

					fitZoom--;

					double density = renvidor.mapDensity;
					double fitScale;

					// Density cancels out, so fitScale is 4 for 8, 2.5 for 5, 1 for 2 and 0.5 for
					// 1. fitZoom 4 gives size 72 and textSize_i 36.
					if (fitZoom == 8) {
						fitScale = density / (0.25 * density);
					} else if (fitZoom == 7) {
						fitScale = density / (0.2857142984867096 * density);
					} else if (fitZoom == 6) {
						fitScale = density / (0.3333333432674408 * density);
					} else if (fitZoom == 5) {
						fitScale = density / (0.4 * density);
					} else if (fitZoom == 4) {
						fitScale = density / (0.5 * density);
					} else if (fitZoom == 3) {
						fitScale = density / (0.6666666666666666 * density);
					} else if (fitZoom == 2) {
						fitScale = density / density;
					} else if (fitZoom == 1) {
						fitScale = density / (2.0 * density);
					} else {
						fitScale = 1.000100016593933;
					}

					float fitSize = (int) (fitScale * 18.0);

					renvidor.textPaint.setTextSize(fitSize);
					renvidor.textPaint.setTextSize(2.0F * fitSize);
					textSize_i = (int) fitSize;
				}

				Rect textBounds2 = new Rect();
				renvidor.textPaint.getTextBounds("AUCH: 999' ", 0, 11,
						textBounds2);

				// Labels per row and two rows at most. A width of 1080 with a 200 px sample gives
				// 5 per row, 10 labels, and a label width of 214.
				int tagsPerWindow = getViewWidth() / (textBounds2.width() + 2);
				int maxLabels = tagsPerWindow * 2;

				if (firstEventAsListSize >= maxLabels) {
					break;
				}

				int k3 = getViewWidth() / tagsPerWindow - 2;

				// Restarts the selection animation once it passes the last drawable label.
				if (curLbl >= maxLabels
						|| labelsAsList.size() + 1 == curLbl) {
					renvidor.animationTick = 0;
				}

				// Long labels of stops not marked in nameStops are cut to five rows
				boolean twoTextLabelContainer;
				// Long labels are cut to five rows, stop name included. nameStops is read at the
				// first position of the stop name in xList.
				int evAsListSize = 5;
				if (!(Boolean) renvidor.lineVisible.get(renvidor.xList.indexOf(evAsList[0]))
						&& needsWarn > evAsListSize) {
					needsWarn = evAsListSize;
					twoTextLabelContainer = true;
				} else {
					twoTextLabelContainer = false;
				}

				Bitmap bandsLabelBitmap = null;
				try {
					// The height leaves one spare row beyond the counted rows.
					bandsLabelBitmap = Bitmap.createBitmap(k3, (needsWarn + 1)
							* textBounds2.height(), Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					// This label is left out.
					renvidor.loadingOther = true;
					continue;
				}
				Canvas mapCanvas2 = new Canvas(bandsLabelBitmap);

				renvidor.textPaint.setColor(fontColor);

				mapCanvas2.drawRect(0, 0, mapCanvas2.getWidth(), mapCanvas2.getHeight(),
						renvidor.textPaint);

				// Row height in unzoomed units; it is multiplied by mapZoom again when drawing.
				float lastY3 = textBounds2.height() * 1.0F / renvidor.mapZoom;

				int evRow = 0;

				float lastY4 = -1.0F;

				for (int eventIndex = 0; eventIndex != evAsList.length; eventIndex++) {

					String evAsStr = evAsList[eventIndex];

					String evAsStr4 = evAsStr.split("\\|")[0];

					if (renvidor.fullLabels) {
						evAsStr4 = evAsStr;
					}

					renvidor.textPaint
							.setTextAlign(Paint.Align.LEFT);

					if (renvidor.mapZoom > 1) {
						renvidor.textPaint.setTextSize(textSize_i * 2);
					}

					Rect textBounds = new Rect();
					renvidor.textPaint.getTextBounds(evAsStr, 0, evAsStr
							.length(), textBounds);

					if (lastY4 == -1.0F) {
						lastY4 = lastY3;
					}

					// Rows alternate main and alt colours. The name row is recoloured to
					// headerTextColor further down.
					if (evRow != 0) {
						renvidor.textPaint
								.setColor(renvidor.altTextColor);

						evRow = 0;

					} else {

						renvidor.textPaint
								.setColor(renvidor.mainTextColor);

						evRow = 1;
					}

					if (evAsStr.contains(": -")) {
						renvidor.textPaint
								.setColor(renvidor.delayTextColor);
					}

					if (renvidor.mapZoom > 1) {
						renvidor.textPaint
								.setTextSize((int) (textSize_i * 1.7));
					}

					int baselineShift = 0, descentShift = 0;

					// The first row is the stop name on a header band
					if (eventIndex == 0) {
						renvidor.selectableItems
								.add(evAsStr);

						if (renvidor.mapZoom > 1) {

							renvidor.textPaint
									.setTextSize((int) (textSize_i * 1.5));

							int origTextSize = (int) renvidor.textPaint
									.getTextSize();

							if (origTextSize < 1) {
								origTextSize = 1;
							}

							// The extra "z" keeps a margin. The size drops by 1 px until the text
							// fits inside the padding, but never below 1.
							String checkText = evAsStr + "z";

							while (origTextSize != 1) {

								Rect textBounds3 = new Rect();
								renvidor.textPaint.getTextBounds(
										checkText, 0, checkText.length(),
										textBounds3);

								if (textBounds3.width() + (2 * renvidor.mapZoom) <= mapCanvas2
										.getWidth()) {
									break;
								}

								origTextSize -= 1;

								renvidor.textPaint
										.setTextSize(origTextSize);

							}
						}

						// For descenders, the row is raised by the font descent so they stay
						// inside the header band.
						if (evAsStr.toLowerCase().contains("j")
								|| evAsStr.toLowerCase().contains("p")
								|| evAsStr.toLowerCase().contains("g")
								|| evAsStr.toLowerCase().contains("q")
								|| evAsStr.toLowerCase().contains("y")
								|| evAsStr.toLowerCase().contains(",")) {
							descentShift = (int) renvidor.textPaint
									.getFontMetrics().descent;
						} else {
							if (eventIndex == 0) {
								baselineShift = (int) (renvidor.mapZoom * lastY4
										+ renvidor.mapZoom * 2 - textBounds.height());
							}
						}
						renvidor.textPaint
								.setColor(renvidor.headerColor);
						mapCanvas2.drawRect(0, 0, mapCanvas2.getWidth(), renvidor.mapZoom
								* lastY4 + renvidor.mapZoom * 2,
								renvidor.textPaint);
						renvidor.textPaint
								.setColor(renvidor.headerTextColor);
					}
					mapCanvas2.drawText(evAsStr4.trim(), 2 * renvidor.mapZoom,
							renvidor.mapZoom * lastY4 - baselineShift - descentShift
									+ 2 * renvidor.mapZoom,
							renvidor.textPaint);
					// After the header, the next row starts two row heights down.
					if (eventIndex == 0) {
						lastY4 = lastY3;
					}

					lastY4 += lastY3;

					String secondStr = null;

					String[] evAsList3 = evAsStr.split("\\|");
					if (evAsList3.length > 1) {
						if (evAsList3[1].trim().length() > 1) {

							secondStr = evAsList3[1].trim();
							secondStr = secondStr.substring(1, secondStr
									.length());
							// The abbreviations let the second line fit the label width.
							secondStr = secondStr.replace("Végállomása:",
									"Vá.:");
							secondStr = secondStr.replace("Közlekedik:",
									"Közl.:");
						}
					}

					if (secondStr != null) {
						if (renvidor.mapZoom > 1) {
							renvidor.textPaint
									.setTextSize((int) (textSize_i * 1.3));

							int origTextSize = (int) renvidor.textPaint
									.getTextSize();

							if (origTextSize < 1) {
								origTextSize = 1;
							}

							while (origTextSize != 1) {

								Rect textBounds3 = new Rect();
								renvidor.textPaint.getTextBounds(
										secondStr, 0, secondStr.length(),
										textBounds3);

								if (textBounds3.width()
										+ (2 * renvidor.mapZoom) <= mapCanvas2
										.getWidth()) {
									break;
								}

								origTextSize -= 1;

								renvidor.textPaint
										.setTextSize(origTextSize);
							}
						}
						Rect textBounds4 = new Rect();
						renvidor.textPaint.getTextBounds("AUCH: 999' ",
								0, 11, textBounds4);

						secondStr = secondStr.trim();

						// The second line is raised by the gap between the row height and the
						// sample height, divided by 1.5.
						mapCanvas2.drawText(secondStr, 2 * renvidor.mapZoom,
								renvidor.mapZoom * lastY4 + (2 * renvidor.mapZoom)
										- (int) ((textBounds2.height() - textBounds4.height()) / 1.5),
								renvidor.textPaint);

						lastY4 += lastY3;
					}

					// Restores size, alignment and typeface after each row.
					renvidor.textPaint.setTextSize(textSize_i);

					renvidor.textPaint.setTextAlign(Paint.Align.CENTER);

					renvidor.textPaint.setTypeface(renvidor.rbcTypeface);

				}

				String coords = labelsAsList2.get(firstEventAsListSize);

				String[] coordParts = coords.split("_");

				enabled = false;
				if (firstEventAsListSize < tagsPerWindow + 1) {
					enabled = true;
				}
				int newX_i = 0, newY_i = 0, lastX_i = 0;

				// Labels beyond the first row go to the bottom of the view
				if (firstEventAsListSize >= tagsPerWindow) {
					// Bottom-row labels sit 9% of the view height above the bottom. With height
					// 1920 and a 300 px label, the top is 1448. newY_i is then reused as one row's
					// width, so x restarts at 0.
					newY_i = (int) (getViewHeight() * 9f / 100);
					lastX_i = getViewHeight() - mapCanvas2.getHeight() - newY_i;
					newX_i = getViewHeight() - mapCanvas2.getHeight()
							- newY_i - mapCanvas2.getHeight();
					newY_i = tagsPerWindow * (bandsLabelBitmap.getWidth() + bandWidth);
				}

				renvidor.textPaint.setStyle(Paint.Style.STROKE);
				float strokeWidth = (float) (8.0 * textScale);
				renvidor.textPaint.setStrokeWidth(strokeWidth);
				renvidor.textPaint.setColor(blurColor);

				// Marker position in screen pixels: (map + offset) * zoom. The leader line ends at
				// the label's horizontal centre, on its bottom edge for the top row and its top
				// edge for the bottom row.
				pointStartX.add(Integer.valueOf((Integer.parseInt(coordParts[0])
						+ renvidor.mapOffsetX)
						* renvidor.mapZoom));
				linesList.add(Integer.valueOf((Integer.parseInt(coordParts[1])
						+ renvidor.mapOffsetY)
						* renvidor.mapZoom));

				labelsList.add(Integer.valueOf(lastX - newY_i
						+ mapCanvas2.getWidth() / 2));
				markersList.add(Integer
						.valueOf(mapCanvas2.getHeight() + newX_i));

				if (twoTextLabelContainer) {

					renvidor.textPaint.setStrokeWidth(strokeWidth);
					renvidor.textPaint.setColor(outlineColor);
				}

				renvidor.textPaint.setStrokeWidth(1);

				renvidor.textPaint.setStyle(Paint.Style.FILL);
				renvidor.textPaint.setColor(Color.rgb(0, 0, 0));

				// These match the bitmap position drawn below and are later outlined for the
				// selected label.
				renvidor.rectCoords
						.add(Integer.valueOf(lastX - newY_i));
				renvidor.rectCoords.add(Integer.valueOf(lastX_i));
				renvidor.rectCoords
						.add(Integer.valueOf(mapCanvas2.getWidth() + lastX
								- newY_i));
				renvidor.rectCoords.add(Integer.valueOf(mapCanvas2
						.getHeight()
						+ lastX_i));
				labelCanvas.drawBitmap(bandsLabelBitmap,
						(float) (lastX - newY_i), (float) (lastX_i),
						renvidor.textPaint);

				// Mark cut labels with a bar at their bottom
				if (twoTextLabelContainer) {
					// The bar covers the bottom 5% of the label. lastX_i of 0 means the top row.
					int tagHeight = (int) renvidor.textPaint.getTextSize();
					renvidor.textPaint.setTextSize(tagHeight * 2);
					renvidor.textPaint.setColor(highlightColor);
					if (lastX_i != 0) {

						labelCanvas.drawRect((float) (lastX - newY_i),
								(float) (lastX_i + (mapCanvas2.getHeight() * 95f / 100)),
								(float) (lastX - newY_i
										+ mapCanvas2.getWidth()), lastX_i
										+ mapCanvas2.getHeight(),
								renvidor.textPaint);
					} else {
						labelCanvas.drawRect(lastX,
								(float) ((mapCanvas2.getHeight() * 95f / 100)),
								lastX + mapCanvas2.getWidth(),
								mapCanvas2.getHeight(),
								renvidor.textPaint);
					}

					renvidor.textPaint.setTextSize(tagHeight);
					renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
					renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
				}

				// The next label starts after this one plus the 4 px band.
				lastX += bandsLabelBitmap.getWidth() + bandWidth;
			}

		}

		renvidor.touchAreas = new ArrayList<>();

		// While a dialog is shown, the loop starts at the end, so no markers are drawn and yList
		// stays empty.
		if (renvidor.dialogShown) {
			bgColor = pointStartX.size();
		}
		// Draw markers, and the leader line of the selected label
		for (; bgColor != pointStartX.size(); bgColor++) {

			PathEffect actualPathEffect = renvidor.textPaint
					.getPathEffect();
			renvidor.textPaint.getPathEffect();
			Path path2 = new Path();
			PathEffect effect2 = new DashPathEffect(new float[] { 10, 10 }, 0);
			renvidor.textPaint.setPathEffect(effect2);

			// Only the selected label gets the dashed line (10 on, 10 off), the highlight circle
			// and the outlined rectangle. Every label gets the circleColor circle.
			if (curLbl == bgColor) {

				renvidor.textPaint.setStyle(Paint.Style.STROKE);
				renvidor.textPaint.setStrokeWidth((float) (3.0 * textScale));

				renvidor.textPaint.setColor(renvidor.selectedColor);

				path2.moveTo(pointStartX.get(bgColor), linesList
						.get(bgColor));
				path2.lineTo(labelsList.get(bgColor), markersList.get(bgColor));
				path2.close();
				mapCanvas.drawPath(path2, renvidor.textPaint);

				renvidor.textPaint.setStyle(Paint.Style.STROKE);
				mapCanvas.drawCircle(pointStartX.get(bgColor), linesList
						.get(bgColor), 5 * renvidor.mapZoom,
						renvidor.textPaint);

				renvidor.textPaint
						.setColor(renvidor.selectedColor);

				mapCanvas.drawRect(
						(Integer) renvidor.rectCoords.get(bgColor * 4),
						(Integer) renvidor.rectCoords.get(bgColor * 4 + 1),
						(Integer) renvidor.rectCoords.get(bgColor * 4 + 2),
						(Integer) renvidor.rectCoords.get(bgColor * 4 + 3),
						renvidor.textPaint);
			}

			// yList gets the four rectangle edges of every drawn marker's label.
			renvidor.touchAreas.add((Integer) renvidor.rectCoords.get(bgColor * 4));
			renvidor.touchAreas.add((Integer) renvidor.rectCoords
					.get((bgColor * 4) + 1));
			renvidor.touchAreas.add((Integer) renvidor.rectCoords
					.get((bgColor * 4) + 2));
			renvidor.touchAreas.add((Integer) renvidor.rectCoords
					.get((bgColor * 4) + 3));

			renvidor.textPaint.setStyle(Paint.Style.STROKE);
			renvidor.textPaint.setStrokeWidth((float) (textScale * 2.0));
			renvidor.textPaint.setColor(renvidor.circleColor);

			mapCanvas.drawCircle(pointStartX.get(bgColor), linesList.get(bgColor),
					5 * renvidor.mapZoom, renvidor.textPaint);

			// Restores the path effect so the dashes do not reach other drawing.
			renvidor.textPaint.setPathEffect(actualPathEffect);
		}

		if (curLbl >= pointStartX.size()) {
			// Java division truncates toward zero, so ticks -7 to -3 give curLbl -2 or -1. No
			// label is selected for those ticks before label 0 comes back.
			renvidor.animationTick = -7;
		}

		// The cached labels are drawn last, over the markers and leader lines.
		mapCanvas.drawBitmap(renvidor.mapBitmap, 0, 0, renvidor.textPaint);

	}
}
