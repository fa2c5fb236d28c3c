/*
 * Draws the app's screens onto a Canvas and parses the timetable and vector map archives into the
 * shared static tables that drawing and search then read. Every tappable area registers a touch
 * rectangle through addRect in drawing order, and the touch code finds a tap by that position, so
 * placeholders keep the count fixed where a button is hidden. Row-based pages are buffered by
 * drawRow and laid out only when their last row arrives. The download and version-check methods
 * step downloadProgress, canRetry and dataLoadOnly between frames.
 */
package hu.renvidor.miskolc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;

import java.io.IOException;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Draws the screens that are built from rows and the main screen, and parses the timetable and
 * vector map archives into the shared tables.
 */
final class DrawHelper extends renvidor {
    // Pixels per row unit of the page drawRow laid out last.
    static int baseHeight;
    // Rows of the page being built: {height units, kind, text, colour}. They are laid out and
    // drawn when the page's last row arrives, so a page always fills the screen.
    private static final ArrayList<Object[]> pageRows = new ArrayList<>();

    static int getScreenWidth() {
        return mapView.getWidth();
    }

    static int getScreenHeight() {
        return mapView.getHeight();
    }

    /**
     * Adds one row to the page. kind 0 is text, 1 the selected button, 2 a button, 3 a caption,
     * 4 a row with a left and a right button ("#-#label#+#", or "#LR#" with 'X' for a hidden
     * one), 5 a spacer. Buttons add a touch rectangle each, a kind 4 row always two; the last row
     * of a page adds one more for the closing row.
     */
    static void drawRow(Canvas canvas, byte height, byte kind, String text, boolean last, int color) {
        // pageRows is shared, so a page must end with a last row before another page begins, or
        // its rows join the next page.
        pageRows.add(new Object[]{height, kind, text, color});
        if (!last) {
            return;
        }
        // Total height units of the page; each unit becomes an equal share of the screen height.
        int units = 0;
        for (Object[] row : pageRows) {
            units += (Byte) row[0];
        }
        int width = getScreenWidth();
        // Example: drawMapsPrompt's rows give 2+1+4+2+2 = 11 units, so on a 1200-pixel screen
        // baseHeight is 109 and the integer division leaves 1 pixel unused at the bottom.
        baseHeight = getScreenHeight() / units;
        int y = 0;
        for (int i = 0; i != pageRows.size(); i++) {
            Object[] row = pageRows.get(i);
            int rowHeight = (Byte) row[0] * baseHeight;
            drawRowAt(canvas, (Byte) row[1], (String) row[2], (Integer) row[3], y, width, rowHeight);
            // The closing rectangle covers the whole last row and comes after any rectangles that
            // row's own drawing added.
            if (i == pageRows.size() - 1) {
                addRect(0, y, width, rowHeight);
            }
            y += rowHeight;
        }
        // Emptied so the next page starts with no rows.
        pageRows.clear();
    }

    private static void drawRowAt(Canvas canvas, byte kind, String text, int color, int y, int width, int height) {
        // Buttons are inset by an eighth of a row unit from the row's top and bottom.
        int pad = baseHeight / 8;
        textPaint.setStyle(Paint.Style.FILL);
        // The row is first filled in its own colour, so buttons and text are drawn over it.
        textPaint.setColor(color);
        canvas.drawRect(0, y, width, y + height, textPaint);
        // Kinds 1 and 2 are one button from 10% to 90% of the width; only kind 1 is drawn
        // selected.
        if (kind == 1 || kind == 2) {
            drawButton(canvas, text, width / 10, y + pad, width * 8 / 10, height - 2 * pad, kind == 1);
        } else if (kind == 4) {
            String left = "";
            String right = "";
            // The "-" and "+" markers are stripped from the label, so only the middle text is
            // drawn between the buttons.
            if (text.startsWith("#-#")) {
                left = "-";
                text = text.substring(3);
            }
            if (text.endsWith("#+#")) {
                right = "+";
                text = text.substring(0, text.length() - 3);
            }
            int buttonWidth = width / 5;
            int rightX = width * 9 / 10 - buttonWidth;
            // A four-character "#LR#" text gives two wide buttons with no label, e.g. "#+X#" shows
            // a "+" button on the left and hides the right one.
            if (text.length() == 4 && text.charAt(0) == '#' && text.charAt(3) == '#') {
                // hour and minute buttons side by side
                left = text.substring(1, 2);
                right = text.substring(2, 3);
                text = "";
                buttonWidth = width * 4 / 10 - pad;
                rightX = width / 2 + pad;
            }
            // Both side buttons are always handled, so the row always adds exactly two rectangles,
            // left first.
            drawSideButton(canvas, left, width / 10, y + pad, buttonWidth, height - 2 * pad);
            drawSideButton(canvas, right, rightX, y + pad, buttonWidth, height - 2 * pad);
            drawTextBox(canvas, text, width / 2, y, width * 4 / 10, height, colorTextBlack, false);
        } else if (kind != 5) {
            // Kind 0 and 3 are text across 90% of the width, kind 3 bold; kind 5 draws only the
            // background and adds no rectangle.
            drawTextBox(canvas, text, width / 2, y, width * 9 / 10, height, colorTextBlack, kind == 3);
        }
    }

    private static void drawSideButton(Canvas canvas, String label, int x, int y, int width, int height) {
        // A hidden or empty side button still adds a zero-size rectangle, so the numbers of all
        // later rectangles stay the same.
        if (label.length() == 0 || label.equals("X")) {
            addRect(0, 0, 0, 0);
        } else {
            drawButton(canvas, label, x, y, width, height, false);
        }
    }

    /**
     * A button: its box, its centred label and its touch rectangle.
     */
    static void drawButton(Canvas canvas, String text, int x, int y, int width, int height, boolean selected) {
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(selected ? colorDeepBlue : colorPanel);
        canvas.drawRect(x, y, x + width, y + height, textPaint);
        // The grey 2-pixel border is stroked over the fill; the style goes back to FILL afterwards
        // so later rectangles are drawn solid.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(2);
        textPaint.setColor(colorGray);
        canvas.drawRect(x, y, x + width, y + height, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        drawTextBox(canvas, text, x + width / 2, y, width * 9 / 10, height, selected ? colorWhite : colorPanelText, false);
        // The rectangle is added after drawing, so its number follows those of anything drawn
        // before it.
        addRect(x, y, width, height);
    }

    /**
     * Draws text centred on centerX inside a box, wrapped by words and shrunk until it fits.
     */
    static void drawTextBox(Canvas canvas, String text, int centerX, int y, int width, int height, int color, boolean bold) {
        textPaint.setTypeface(rbcTypeface);
        textPaint.setFakeBoldText(bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(color);
        // Starting size is 60% of the box height, capped at a thirtieth of the screen height, e.g.
        // box 100 and screen 1200 give min(60, 40) = 40.
        float size = Math.min(height * 0.6f, getScreenHeight() / 30.0f);
        ArrayList<String> lines;
        while (true) {
            textPaint.setTextSize(size);
            lines = new ArrayList<>();
            String line = "";
            // Words are joined greedily while the line still fits; a word wider than the box stays
            // alone on its own line. Runs of spaces collapse, and empty text gives one empty line.
            for (String word : text.trim().split(" +")) {
                String longer = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && textPaint.measureText(longer) > width) {
                    lines.add(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line);
            // Stops when all lines fit in the height at 1.2 line spacing and the first line fits
            // the width, or at size 6 or less; otherwise shrinks by 10%, e.g. 40, 36, 32.4.
            if (size <= 6 || lines.size() * size * 1.2f <= height && textPaint.measureText(lines.get(0)) <= width) {
                break;
            }
            size *= 0.9f;
        }
        // Centres the block vertically; the first baseline lies one text size below the block top,
        // e.g. height 100, two lines at size 30: block 72, baseline at y + 14 + 30.
        float lineY = y + (height - lines.size() * size * 1.2f) / 2 + size;
        for (String line : lines) {
            canvas.drawText(line, centerX, lineY, textPaint);
            lineY += size * 1.2f;
        }
        // Only bold is reset; typeface, alignment and colour stay set on the shared paint.
        textPaint.setFakeBoldText(false);
    }

    /**
     * Decides whether the welcome screen shows: on the first start (the bundled info file was
     * just copied) or after an update from an older version, whose notes it shows.
     */
    static void initialize() {
        // netContRefreshed marks the first start; an update is reported only when it is not the
        // first start and the stored version code differs.
        restartNeeded = netContRefreshed;
        appUpdated = !netContRefreshed && versionCode != latestVersionCode;
        // Storing and saving the new version code makes the welcome notes show only once per
        // update.
        versionCode = latestVersionCode;
        saveSettings();
        applySettings();
    }

    static void drawSplash(Canvas canvas, int width, int height) {
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(colorLightCyan);
        canvas.drawRect(0, 0, width, height, textPaint);
        drawTextBox(canvas, "Miskolc Menetrend", width / 2, height / 3, width * 8 / 10, height / 8, colorTextBlack, true);
        drawTextBox(canvas, "Betöltés...", width / 2, height / 2, width * 8 / 10, height / 12, colorTextBlack, false);
    }

    /**
     * Applies the colours of the chosen theme (3 standard, 4 dark, 5 light) and has the map
     * reload its tiles, which the dark theme draws inverted and the vector map leaves out.
     */
    static void applySettings() {
        // Any theme id other than 4 and 5 gets the standard colours.
        if (themeId == 4) {
            colorLightCyan = Color.rgb(38, 50, 56);
            colorCyan = Color.rgb(55, 71, 79);
            colorPanel = Color.rgb(84, 110, 122);
            colorPanelText = Color.rgb(255, 255, 255);
            colorTextBlack = Color.rgb(255, 255, 255);
            colorBackground = Color.rgb(20, 20, 20);
            colorSecondary = Color.rgb(0, 150, 136);
        } else if (themeId == 5) {
            colorLightCyan = Color.rgb(250, 250, 250);
            colorCyan = Color.rgb(224, 224, 224);
            colorPanel = Color.rgb(255, 255, 255);
            colorPanelText = Color.rgb(0, 0, 0);
            colorTextBlack = Color.rgb(0, 0, 0);
            colorBackground = Color.rgb(255, 255, 255);
            colorSecondary = Color.rgb(255, 167, 38);
        } else {
            colorLightCyan = Color.rgb(178, 235, 242);
            colorCyan = Color.rgb(128, 222, 234);
            colorPanel = Color.rgb(255, 255, 255);
            colorPanelText = Color.rgb(0, 0, 0);
            colorTextBlack = Color.rgb(0, 0, 0);
            colorBackground = Color.rgb(245, 245, 246);
            colorSecondary = Color.rgb(3, 155, 229);
        }
        // Set so the next frame is drawn again with the new colours.
        forceRedraw = true;
    }

    /**
     * The main screen. Touch rectangles in the order MainView tests them: 1 update banner or
     * website, 2 live map, 3 routes, 4 stop search, 5 route planning, 6 simple map, 7 settings,
     * 8 delete mode, 9-16 the favourite routes, then the favourite stops and the store button.
     */
    static void drawMainScreen(Canvas canvas, int width, int height) {
        // The start got this far, so the next one need not offer to delete the data.
        if (freezeValue == 3) {
            freezeValue = 0;
            saveSettings();
        }
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(colorLightCyan);
        canvas.drawRect(0, 0, width, height, textPaint);
        // Layout in fifteenths of the height: title 1, banner 1, three rows of 1.5 for the six
        // buttons, delete 1, two captions of 2/3, favourite routes 2, favourite stops 2 and the
        // store button 1.
        int unit = height / 15;
        int pad = unit / 10;
        drawTextBox(canvas, "Miskolc Menetrend", width / 2, 0, width * 9 / 10, unit, colorTextBlack, true);
        int y = unit;
        // The banner is drawn selected and offers the download only while a newer data version is
        // announced and loadingFuggo holds.
        boolean update = canRetry && loadingFuggo;
        drawButton(canvas, update ? "Új menetrend érhető el, letöltés" : "Weboldal", pad, y + pad, width - 2 * pad, unit - 2 * pad, update);
        y += unit;
        String[] names = {"Élő térkép", "Járatok", "Megálló keresés", "Útvonaltervezés", "Egyszerű térkép", "Beállítások"};
        for (int i = 0; i != names.length; i++) {
            // Two columns: i % 2 picks the column and i / 2 the row, e.g. i = 3 is the right
            // button of the second row, 1.5 units down.
            drawButton(canvas, names[i], (i % 2) * width / 2 + pad, y + (i / 2) * unit * 3 / 2 + pad, width / 2 - 2 * pad, unit * 3 / 2 - 2 * pad, false);
        }
        y += unit * 9 / 2;
        drawButton(canvas, deleteMode ? "Törlés bekapcsolva: koppintson a törlendőre" : "Kedvencek törlése", pad, y + pad, width - 2 * pad, unit - 2 * pad, deleteMode);
        y += unit;
        drawTextBox(canvas, "Kedvenc járatok", width / 2, y, width * 9 / 10, unit * 2 / 3, colorTextBlack, true);
        y += unit * 2 / 3;
        // Always eight rectangles, empty slots as zero-size placeholders, so the stop and store
        // rectangles start at 17.
        for (int i = 0; i != 8; i++) {
            if (i < favoriteRoutes.size()) {
                drawButton(canvas, (String) favoriteRoutes.get(i), (i % 4) * width / 4 + pad, y + (i / 4) * unit + pad, width / 4 - 2 * pad, unit - 2 * pad, false);
            } else {
                addRect(0, 0, 0, 0);
            }
        }
        y += unit * 2;
        drawTextBox(canvas, "Kedvenc megállók", width / 2, y, width * 9 / 10, unit * 2 / 3, colorTextBlack, true);
        y += unit * 2 / 3;
        // With the store button the two stop slots are a full unit high, otherwise four slots of
        // half a unit; both fill two units.
        int stopSlots = fileStateEnabled ? 2 : 4;
        int slotHeight = unit * 2 / stopSlots;
        for (int i = 0; i != stopSlots; i++) {
            if (i < favoriteStops.size()) {
                // "A->B_C" is shown as "A → B, C".
                String stop = ((String) favoriteStops.get(i)).replace("->", " \u2192 ").replace("_", ", ");
                drawButton(canvas, stop, pad, y + pad, width - 2 * pad, slotHeight - 2 * pad, false);
            } else {
                addRect(0, 0, 0, 0);
            }
            y += slotHeight;
        }
        if (fileStateEnabled) {
            drawButton(canvas, "Értékelés az áruházban", pad, y + pad, width - 2 * pad, unit - 2 * pad, false);
        }
    }

    /**
     * Route details: one button a direction (variant) of route currentRoute, from its "j:" rows.
     * routeDataFlags holds, index-aligned, whether the direction runs on the chosen day. The last
     * row has no height, so its closing rectangle takes no tap.
     */
    static void drawRouteDetails(Canvas canvas) {
        MapRenderer.selectedKey = "";
        textPaint.setColor(colorLightCyan);
        canvas.drawRect(0, 0, getScreenWidth(), getScreenHeight(), textPaint);
        // rows[0] is the route header; its fields 0 and 2 form the title, and each following row
        // is one variant.
        String[] rows = stationLines[currentRoute].split("\n");
        String[] header = rows[0].split("\\|");
        drawRow(canvas, (byte) 2, (byte) 0, header[0].trim() + "  " + header[2], false, colorLightCyan);
        boolean[] active = DataLoader.getActiveDays(currentRoute, calendar);
        routeDataFlags = new ArrayList<>();
        for (int variant = 0; variant + 1 < rows.length; variant++) {
            boolean runs = false;
            for (int slot = 0; slot != active.length; slot++) {
                // Departure codes are minute * 100 + variant index, so code % 100 is the variant,
                // e.g. 34501 is minute 345 of variant b; a variant runs if any active slot has one
                // of its codes.
                for (int code : timeTableInts[currentRoute][slot]) {
                    runs |= active[slot] && code % 100 == variant;
                }
            }
            // Added in the same order as the buttons, so the flag of button n is routeDataFlags
            // entry n - 1.
            routeDataFlags.add(runs);
            String[] cells = rows[variant + 1].split("\\|");
            drawRow(canvas, (byte) 1, (byte) 2, cells[1] + " \u2192 " + cells[2], false, colorLightCyan);
        }
        drawRow(canvas, (byte) 0, (byte) 5, " ", true, colorLightCyan);
    }

    /**
     * Route planning is left to Google Maps in the browser: rect 1 continues there.
     */
    static void drawMapsPrompt(Canvas canvas) {
        // Eleven row units in all; "Tovább" is the only button, so its rectangle is number 1 and
        // the closing spacer's is number 2.
        drawRow(canvas, (byte) 2, (byte) 5, " ", false, colorLightCyan);
        drawRow(canvas, (byte) 1, (byte) 3, "Útvonaltervezés", false, colorLightCyan);
        drawRow(canvas, (byte) 4, (byte) 0, "Az útvonalat a Google Térkép tervezi meg, a böngészőben. Ott adja meg, honnan hová utazna. Ehhez internetkapcsolat szükséges.", false, colorLightCyan);
        drawRow(canvas, (byte) 2, (byte) 2, "Tovább", false, colorLightCyan);
        drawRow(canvas, (byte) 2, (byte) 5, " ", true, colorLightCyan);
    }

    /**
     * The whole map (10 x 3 tiles of 400 x 600 map units) scaled to the view width into bitmapC,
     * which screen 41 shows in its scroll view: the tiles unless the vector map is on, the vector
     * lines as the live map draws them, then every map stop with its name.
     */
    static void drawSimpleMap(Canvas canvas, int width, int height) {
        // 4000 map units across and 1800 down, e.g. a 1080-pixel view gives scale 0.27 and a
        // 486-pixel-high bitmap.
        float scale = width / 4000f;
        bitmapC = Bitmap.createBitmap(width, (int) (1800 * scale), Bitmap.Config.RGB_565);
        Canvas map = new Canvas(bitmapC);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(colorBackground);
        map.drawRect(0, 0, width, bitmapC.getHeight(), textPaint);
        // Tiles go column by column: i / 3 is the column and i % 3 the row, e.g. tile 4 covers x
        // 400-800 and y 600-1200 in map units.
        for (int i = 0; i != tileResIds.length && !vectorMap; i++) {
            Bitmap tile = BitmapFactory.decodeResource(mapView.getResources(), tileResIds[i]);
            map.drawBitmap(tile, null, new RectF(i / 3 * 400 * scale, i % 3 * 600 * scale, (i / 3 + 1) * 400 * scale, (i % 3 + 1) * 600 * scale), textPaint);
            // Each tile's bitmap is released right after drawing, so only one decoded tile is held
            // at a time.
            tile.recycle();
        }
        textPaint.setStrokeWidth(2);
        for (int i = 0; i + 1 < lineXs.size(); i++) {
            // Entries from 500000000 up are colour markers: 0 above it is the stop line colour, 3
            // the shared one and any other the vehicle colour.
            if (lineXs.get(i) >= 500000000) {
                int colour = lineXs.get(i) - 500000000;
                textPaint.setColor(colour == 0 ? stopLineColor : colour == 3 ? sharedLineColor : vehicleLineColor);
            } else if (lineXs.get(i + 1) < 500000000) {
                map.drawLine(lineXs.get(i) * scale, lineYs.get(i) * scale, lineXs.get(i + 1) * scale, lineYs.get(i + 1) * scale, textPaint);
            }
        }
        textPaint.setTypeface(rbcTypeface);
        textPaint.setTextSize(width / 40f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int n = 0; n != mapStopNames.length; n++) {
            // Stops whose name carries this marker text are left off; every other stop gets a dot
            // at its first point and its name just above.
            if (!mapStopNames[n].contains(" (végállomás lesz, törölni)")) {
                textPaint.setColor(Color.rgb(255, 87, 34));
                map.drawCircle(mapStopPoints[n][0] * scale, mapStopPoints[n][1] * scale, width / 160f, textPaint);
                textPaint.setColor(colorLabelText);
                map.drawText(mapStopNames[n], mapStopPoints[n][0] * scale, mapStopPoints[n][1] * scale - width / 80f, textPaint);
            }
        }
        // bitmapC stays set after drawing, so the scroll view can show the same bitmap again.
        canvas.drawBitmap(bitmapC, 0, 0, textPaint);
    }

    /**
     * A stop name in lower case without accents, as the letter keys type it.
     */
    static String plainName(String name) {
        // NFD splits accented letters into a base letter and combining marks, which \p{M} removes,
        // e.g. "Újgyőri" becomes "ujgyori".
        return Normalizer.normalize(name.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * The variants of all the bundled routes, each the list of its stops.
     */
    static ArrayList<ArrayList<String[]>> variantStops() {
        // Route boundaries are lost; each stop's fields 1, 2 and 3 are name, longitude and
        // latitude, as the callers read them.
        ArrayList<ArrayList<String[]>> variants = new ArrayList<>();
        for (int route = 0; route != lineNames.length; route++) {
            variants.addAll(MapRenderer.variantsOf(route));
        }
        return variants;
    }

    /**
     * Stop search. Touch rectangles in the order MainView tests them: 1-23 the letters
     * a b c d e f g h i j k l m n o p r s t u v z w, each usable only if a stop name goes on
     * with it (letterEnabled), 24 backspace, then 25 the GPS button (gpsRequestState 0), or
     * from 25 on the stops found (lineTexts). In GPS mode the stops nearest to the own position
     * come first (1..menuOffset), then follow, reverse order, zoom out and zoom in.
     */
    static void drawSearchKeyboard(Canvas canvas) {
        int width = getScreenWidth();
        int height = getScreenHeight();
        // The screen is laid out in twelfths of its height.
        int unit = height / 12;
        int pad = unit / 10;
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(colorLightCyan);
        canvas.drawRect(0, 0, width, height, textPaint);
        if (gpsRequestState == 1) {
            drawTextBox(canvas, "Legközelebbi megállók", width / 2, 0, width * 9 / 10, unit, colorTextBlack, true);
            menuOffset = 0;
            // Both coordinates zero means no position yet.
            if (gpsLatitude == 0 && gpsLongitude == 0) {
                drawTextBox(canvas, "Helymeghatározás folyamatban...", width / 2, unit, width * 9 / 10, unit, colorTextBlack, false);
            } else {
                final HashMap<String, Double> distances = new HashMap<>();
                // The GPS values are taken in millionths of a degree and converted with the same
                // offsets and divisors as mapX and mapY.
                double ownX = (gpsLongitude - 20527800) / 85.87;
                double ownY = (48148800 - gpsLatitude) / 57.4;
                for (ArrayList<String[]> variant : variantStops()) {
                    for (String[] stop : variant) {
                        // Keyed by name, so a stop in several variants keeps the distance of the
                        // last variant read; every name in stopFilterList is a stop of some
                        // variant, so each has a distance.
                        distances.put(stop[1], Math.hypot(mapX(stop[2]) - ownX, mapY(stop[3]) - ownY));
                    }
                }
                // Farthest first: MainView reads row i from the end unless reverseOrder.
                Collections.sort(stopFilterList, new Comparator<Object>() {
                    public int compare(Object a, Object b) {
                        return Double.compare(distances.get(b), distances.get(a));
                    }
                });
                // Zooming in shows fewer, nearer stops in larger rows.
                int rowHeight = height * mapZoom / 24;
                menuOffset = Math.min(stopFilterList.size(), (height - 2 * unit) / rowHeight);
                for (int i = 1; i <= menuOffset; i++) {
                    // The list is sorted farthest first, so counting from the end puts the nearest
                    // stop at the top; reverseOrder counts from the start instead.
                    String name = (String) stopFilterList.get(reverseOrder ? i - 1 : stopFilterList.size() - i);
                    drawButton(canvas, name, pad, unit + (i - 1) * rowHeight + pad, width - 2 * pad, rowHeight - 2 * pad, selectedIndex == i);
                }
            }
            String[] buttons = {"Követés", "Fordított sorrend", "-", "+"};
            // The bottom row holds follow, reverse order, zoom out and zoom in; follow shows
            // selected while followGps is on, reverse while reverseOrder is on.
            for (int i = 0; i != 4; i++) {
                drawButton(canvas, buttons[i], i * width / 4 + pad, height - unit + pad, width / 4 - 2 * pad, unit - 2 * pad, i == 0 ? followGps : i == 1 && reverseOrder);
            }
            // GPS mode draws no letter keys and adds no letter rectangles.
            return;
        }
        // Key k is rectangle k + 1, so the order of these letters is the order of the rectangles.
        String letters = "abcdefghijklmnoprstuvzw";
        ArrayList<String> found = new ArrayList<>();
        // Recomputed each frame: a key is enabled when the letter following the typed text in some
        // matching name is one of these letters, e.g. typed "ti" and "tiszai" enable s, key 17,
        // rectangle 18.
        Arrays.fill(letterEnabled, false);
        for (Object name : stopFilterList) {
            String plain = plainName((String) name);
            if (plain.startsWith(inputText)) {
                found.add((String) name);
                if (plain.length() > inputText.length() && letters.indexOf(plain.charAt(inputText.length())) != -1) {
                    letterEnabled[letters.indexOf(plain.charAt(inputText.length()))] = true;
                }
            }
        }
        // Sorted by Hungarian collation; lineTexts keeps this order, so found stop i is rectangle
        // i + 25.
        Collections.sort(found, Collator.getInstance(new Locale("hu", "HU")));
        lineTexts = found.toArray(new String[0]);
        // Title, four key rows and either one GPS row or one row per found stop; e.g. 12 stops at
        // unit 100 on a 1200-pixel screen overshoot by 500 pixels.
        int rows = gpsRequestState == 2 ? found.size() : 1;
        MainView.updateScrollOffset(Math.max(0, (5 + rows) * unit - height));
        // Everything below is offset by scrollOffset, so the whole page scrolls together.
        int y = scrollOffset;
        drawTextBox(canvas, inputText.length() == 0 ? "Megálló keresése" : inputText.toUpperCase(), width / 2, y, width * 9 / 10, unit, colorTextBlack, true);
        y += unit;
        int keyWidth = width / 6;
        for (int k = 0; k != 24; k++) {
            int x = (k % 6) * keyWidth + pad;
            int keyY = y + (k / 6) * unit + pad;
            // The 24th cell of the 6 x 4 grid is backspace, always enabled.
            if (k == 23 || letterEnabled[k]) {
                drawButton(canvas, k == 23 ? "Töröl" : letters.substring(k, k + 1).toUpperCase(), x, keyY, keyWidth - 2 * pad, unit - 2 * pad, selectedIndex == k + 1);
            } else {
                drawTextBox(canvas, letters.substring(k, k + 1).toUpperCase(), x + keyWidth / 2 - pad, keyY, keyWidth - 2 * pad, unit - 2 * pad, colorGray, false);
                // A disabled letter is drawn grey but still adds its rectangle, keeping the
                // numbers of later rectangles fixed.
                addRect(x, keyY, keyWidth - 2 * pad, unit - 2 * pad);
            }
        }
        y += 4 * unit;
        if (gpsRequestState != 2) {
            drawButton(canvas, "Megállók a közelben (GPS)", pad, y + pad, width - 2 * pad, unit - 2 * pad, false);
            return;
        }
        for (int i = 0; i != found.size(); i++) {
            drawButton(canvas, found.get(i), pad, y + i * unit + pad, width - 2 * pad, unit - 2 * pad, selectedIndex == i + 25);
        }
    }

    /**
     * The directions of the chosen stop: rows 1..choiceList.size() toggle a direction, the row
     * after them opens the timetable of the chosen ones.
     */
    static void drawSearchResults(Canvas canvas) {
        int width = getScreenWidth();
        int height = getScreenHeight();
        int unit = height / 12;
        int pad = unit / 10;
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(colorLightCyan);
        canvas.drawRect(0, 0, width, height, textPaint);
        // Title, question, one row per direction and the timetable button make choiceList.size() +
        // 3 units.
        MainView.updateScrollOffset(Math.max(0, (choiceList.size() + 3) * unit - height));
        int y = scrollOffset;
        drawTextBox(canvas, currentText, width / 2, y, width * 9 / 10, unit, colorTextBlack, true);
        drawTextBox(canvas, "Melyik irányba utazik?", width / 2, y + unit, width * 9 / 10, unit, colorTextBlack, false);
        y += 2 * unit;
        for (int i = 0; i != choiceList.size(); i++) {
            drawButton(canvas, "\u2192 " + choiceList.get(i), pad, y + pad, width - 2 * pad, unit - 2 * pad, selectedChoices.contains(choiceList.get(i)));
            y += unit;
        }
        // The timetable button is rectangle choiceList.size() + 1 and shows selected once any
        // direction is chosen.
        drawButton(canvas, selectedChoices.size() == 0 ? "Válasszon irányt" : "Menetrend", width / 4, y + pad, width / 2, unit - 2 * pad, selectedChoices.size() != 0);
    }

    /**
     * The directions reachable from the chosen stop (currentText): the last stops of the
     * variants that pass it, none chosen yet.
     */
    static void prepareSelection() {
        choiceList = new ArrayList<>();
        selectedChoices = new ArrayList<>();
        for (ArrayList<String[]> variant : variantStops()) {
            // A direction is named by the variant's last stop; the loop stops before that stop, so
            // a variant ending at the chosen stop offers nothing.
            String last = variant.get(variant.size() - 1)[1];
            for (int i = 0; i < variant.size() - 1; i++) {
                // Each direction is listed once, in the order it is first found across the
                // variants.
                if (variant.get(i)[1].equals(currentText) && !choiceList.contains(last)) {
                    choiceList.add(last);
                }
            }
        }
    }

    /**
     * Builds the stop timetable of the key in filterBuilder, "Start|Dir1|Dir2|": every direction
     * (variant) of every route that calls at Start and reaches one of the Dir stops later on.
     */
    static void openStopTimetable() {
        // split drops the trailing empty field, e.g. "A|B|C|" gives A as start and B, C as
        // targets, titled "A → B, C".
        String[] key = filterBuilder.toString().split("\\|");
        List<String> targets = Arrays.asList(key).subList(1, key.length);
        MapRenderer.stopRuns = new ArrayList<>();
        MapRenderer.stopTitle = key[0] + " \u2192 " + String.join(", ", targets);
        MapRenderer.selectedKey = "";
        for (int route = 0; route != lineNames.length; route++) {
            ArrayList<ArrayList<String[]>> variants = MapRenderer.variantsOf(route);
            for (int variant = 0; variant != variants.size(); variant++) {
                ArrayList<String[]> stops = variants.get(variant);
                for (int i = 0; i != stops.size(); i++) {
                    // Only the first call at the start stop in a variant counts, and at most one
                    // entry {route, variant, stop index} is added per variant.
                    if (stops.get(i)[1].equals(key[0])) {
                        for (int j = i + 1; j != stops.size(); j++) {
                            if (targets.contains(stops.get(j)[1])) {
                                MapRenderer.stopRuns.add(new int[]{route, variant, i});
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The date and time screen's buttons (selectedIndex): 1 now, 2 tomorrow, 3/4 hour/minute up,
     * 5/6 hour/minute down, 7/8 day down/up, 9 back to the timetable. The moment stays between
     * now and ten days on.
     */
    static void handleDateTimeTouch() {
        Calendar now = Calendar.getInstance();
        Calendar chosen = Calendar.getInstance();
        chosen.set(customYear, customMonth, customDay, customHour, customMinute, 0);
        if (selectedIndex == 1) {
            useCustomTime = false;
            return;
        }
        if (selectedIndex == 2) {
            // Tomorrow keeps the chosen hour and minute on today's date plus one.
            chosen.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            chosen.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Hour and minute steps stop at 0 and 23 or 59, so they never roll over into another day
        // or hour.
        if (selectedIndex == 3 && customHour < 23 || selectedIndex == 5 && customHour > 0) {
            chosen.add(Calendar.HOUR_OF_DAY, selectedIndex == 3 ? 1 : -1);
        }
        if (selectedIndex == 4 && customMinute < 59 || selectedIndex == 6 && customMinute > 0) {
            chosen.add(Calendar.MINUTE, selectedIndex == 4 ? 1 : -1);
        }
        if (selectedIndex == 7 || selectedIndex == 8) {
            chosen.add(Calendar.DAY_OF_MONTH, selectedIndex == 7 ? -1 : 1);
        }
        if (selectedIndex == 9) {
            heldIndex = -1;
            mapView.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return;
        }
        // The limit is 23:59 ten days from today; a later moment leaves the chosen time unchanged.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_MONTH, 10);
        last.set(Calendar.HOUR_OF_DAY, 23);
        last.set(Calendar.MINUTE, 59);
        if (chosen.after(last)) {
            return;
        }
        // A moment in the past becomes now, e.g. one minute down from the current minute shows the
        // current time again.
        if (chosen.before(now)) {
            chosen = now;
        }
        // Any button other than "now" and "back" leaves custom time switched on, even when nothing
        // changed.
        useCustomTime = true;
        customYear = chosen.get(Calendar.YEAR);
        customMonth = chosen.get(Calendar.MONTH);
        customDay = chosen.get(Calendar.DAY_OF_MONTH);
        customHour = chosen.get(Calendar.HOUR_OF_DAY);
        customMinute = chosen.get(Calendar.MINUTE);
    }

    /**
     * One step of the archive download on screen 82 per frame: 1, 2, 4 and 5 become 20, 40, 50
     * and 60, and at those the next archive is downloaded into the data folder; downloadFile's
     * factor 10 and MainView's division by 100 then give 2, 4, 5 and 6. A timetable-only update
     * (dataLoadOnly false) takes only the first archive, as MainView goes on from 2 to 9. A failed
     * download goes to 9 with loadingFuggo cleared, so the data in use is kept.
     */
    static void initDownload() {
        String[] names = {"adat2019.zip", "utvonal2019.zip", "vektorterkep2019.zip", "kiegeszito2019.zip"};
        float[] from = {1.0f, 2.0f, 4.0f, 5.0f};
        float[] to = {20.0f, 40.0f, 50.0f, 60.0f};
        // A timetable-only update runs only the first archive's stages.
        for (int i = 0; i != (dataLoadOnly ? names.length : 1); i++) {
            // Each call either advances one stage or downloads at one, so the download starts only
            // on a later call than the stage change.
            if (downloadProgress == from[i]) {
                downloadProgress = to[i];
            } else if (downloadProgress == to[i]) {
                try {
                    downloadFile("http://data-host.example/android/miskolc/adat2024/" + names[i], dataDirWithSlash + names[i]);
                } catch (IOException ex) {
                    loadingFuggo = false;
                    downloadProgress = 9.0f;
                }
            }
        }
    }

    /**
     * After the last archive (6) the announced data is the installed one, and 9 fetches its info
     * file into net_cont.mxe and reloads the archives.
     */
    static void refreshData() {
        // Only exactly 6 moves on; clearing canRetry hides the update banner.
        if (downloadProgress == 6.0f) {
            canRetry = false;
            downloadProgress = 9.0f;
        }
    }

    /**
     * The update banner's rule. An info file is one line, "version/time" of the timetable data it
     * describes, for example "1/2024.09.01" (the bundled net_cont is "0"). netContText is the one
     * of the installed data, fuggoText the one the data host announced at the last start; the
     * banner shows, and the update loads all the archives, when the announced version is higher.
     */
    static void checkDataVersion() {
        // E.g. installed "0" and announced "2" give dataVersion 0 and serverTime "???", and the
        // banner shows.
        String[] server = fuggoText.trim().split("/");
        try {
            dataVersion = Integer.parseInt(netContText.trim().split("/")[0]);
            serverVersion = server[0];
            serverTime = server.length > 1 ? server[1] : "???";
            canRetry = Integer.parseInt(serverVersion) > dataVersion;
        } catch (NumberFormatException e) {
            // A version that is not a number on either side turns the banner off.
            canRetry = false;
        }
        dataLoadOnly = canRetry;
    }

    /**
     * Takes over the route planner's stops saved by an older version in ment_u.txt, whose bytes
     * fileBuffer holds: '%'-terminated stop names, the start first and the destination second.
     * Anything else leaves the planner empty.
     */
    static void utvonalKeres() {
        // Line breaks are removed before splitting, e.g. "Start%Cél%" gives start "Start" and
        // destination "Cél"; fewer than two names leave both empty.
        String[] names = bytesToUtf8String().replace("\r", "").replace("\n", "").split("%");
        fromStopName = names.length > 1 ? names[0].trim() : "";
        toStopName = names.length > 1 ? names[1].trim() : "";
    }

    // Map units from longitude and latitude, as the route loader computes them.
    static int mapX(String lon) {
        // Degrees are truncated to whole millionths before the offset, e.g. "20.625" gives
        // 20625000 - 20527800 = 97200 and 97200 / 85.87 = 1131.9, so 1131.
        double x = (int) (Double.parseDouble(lon) * 1000000.0) - 20527800;
        return (int) (x / 85.87);
    }

    static int mapY(String lat) {
        // Latitudes below the reference give positive y, so y grows downward like screen
        // coordinates, e.g. "48.125" gives 23800 / 57.4 = 414.
        double y = 48148800 - (int) (Double.parseDouble(lat) * 1000000.0);
        return (int) (y / 57.4);
    }

    /**
     * Parses the timetable archive. Each route starts with a "#CODE" line; the lines up to the
     * first '%' line are its stationLines entry (header, then one "j:letter|from|to|info" row a
     * variant), the lines from there up to the first '=' line its lineNames entry ("%CODE%",
     * then "_letter_min:N" and "_stop_lon_lat" lines a variant). Each "=TEXT" line then opens a
     * day-type slot whose next line lists the departures as minute of day and variant letter,
     * e.g. "330a 345b". "!dayType|text|minute_minute..." lines after the slots give the route's
     * special-run groups (nameList, "" for none); the slots of such a route read "=rules_dayType_"
     * and five '|' fields, e.g. "=_munkanap21_||||hétköznap". The first stop of every variant is
     * a terminal, listed in terminalNames with its position and the "|CODE_letter_-1|" tokens of the
     * variants that start there.
     */
    static void terv_betoltes(String text) {
        ArrayList<String> routes = new ArrayList<>();
        ArrayList<String> stops = new ArrayList<>();
        ArrayList<String[]> slots = new ArrayList<>();
        ArrayList<int[][]> runs = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Splits where '#' starts the text or a line; the block's first line is the route code,
        // which i = 1 skips, and an empty block before a leading '#' is dropped.
        for (String block : text.replace("\r", "").split("(^|\n)#")) {
            if (block.trim().length() == 0) {
                continue;
            }
            String[] lines = block.split("\n");
            int i = 1;
            StringBuilder route = new StringBuilder();
            while (i < lines.length && !lines[i].startsWith("%")) {
                route.append(route.length() > 0 ? "\n" : "").append(lines[i++]);
            }
            StringBuilder stopText = new StringBuilder();
            // The '%' line itself is the first line of the lineNames entry.
            while (i < lines.length && !lines[i].startsWith("=")) {
                stopText.append(stopText.length() > 0 ? "\n" : "").append(lines[i++]);
            }
            ArrayList<String> slotTexts = new ArrayList<>();
            ArrayList<int[]> slotRuns = new ArrayList<>();
            while (i < lines.length && !lines[i].startsWith("!")) {
                // The '=' is dropped; a slot followed directly by another '=' line has no
                // departures.
                slotTexts.add(lines[i++].substring(1));
                String departures = i < lines.length && !lines[i].startsWith("=") ? lines[i++].trim() : "";
                String[] items = departures.length() == 0 ? new String[0] : departures.split(" +");
                int[] codes = new int[items.length];
                for (int k = 0; k != items.length; k++) {
                    int last = items[k].length() - 1;
                    // The last character is the variant letter and the rest the minute, e.g.
                    // "345b" gives 345 * 100 + 1 = 34501.
                    codes[k] = Integer.parseInt(items[k].substring(0, last)) * 100 + (items[k].charAt(last) - 'a');
                }
                // Sorted so each slot's departures run by minute, then by variant.
                Arrays.sort(codes);
                slotRuns.add(codes);
            }
            StringBuilder special = new StringBuilder();
            while (i < lines.length) {
                // Every remaining line loses its '!' and goes into the route's special-run text,
                // one group a line.
                special.append(special.length() > 0 ? "\n" : "").append(lines[i++].substring(1));
            }
            names.add(special.length() > 0 ? special.toString() : "");
            routes.add(route.toString());
            stops.add(stopText.toString());
            slots.add(slotTexts.toArray(new String[0]));
            runs.add(slotRuns.toArray(new int[0][]));
        }
        // Assigned before the terminal pass, whose loop runs over lineNames and calls
        // MapRenderer.variantsOf with these route indexes.
        stationLines = routes.toArray(new String[0]);
        lineNames = stops.toArray(new String[0]);
        // The stops a timetable can be opened from: every stop of the bundled routes. The first
        // stop of every variant is a terminal.
        stopFilterList = new ArrayList<>();
        terminalNames = new ArrayList<>();
        pointXs = new ArrayList<>();
        pointYs = new ArrayList<>();
        initialStops = new ArrayList();
        lineVisible = new ArrayList<>();
        for (int r = 0; r != lineNames.length; r++) {
            ArrayList<ArrayList<String[]>> variants = MapRenderer.variantsOf(r);
            for (int variant = 0; variant != variants.size(); variant++) {
                String[] first = variants.get(variant).get(0);
                // Terminals are kept once by name; the position comes from the first variant that
                // starts there.
                int t = terminalNames.indexOf(first[1]);
                if (t == -1) {
                    terminalNames.add(first[1]);
                    pointXs.add(mapX(first[2]));
                    pointYs.add(mapY(first[3]));
                    initialStops.add("|");
                    lineVisible.add(Boolean.FALSE);
                    t = terminalNames.size() - 1;
                }
                // The route code is the header's first field, e.g. variants a and b of route 12
                // leave "|12_a_-1|12_b_-1|".
                initialStops.set(t, initialStops.get(t) + stationLines[r].split("\\|")[0].trim() + "_" + (char) ('a' + variant) + "_-1|");
                for (String[] stop : variants.get(variant)) {
                    if (!stopFilterList.contains(stop[1])) {
                        stopFilterList.add(stop[1]);
                    }
                }
            }
        }
        // Index-aligned by route and slot with the slot texts, which getActiveDays and
        // drawRouteDetails read together.
        timeTable = slots.toArray(new String[0][]);
        timeTableInts = runs.toArray(new int[0][][]);
        nameList = names;
        lastRefreshMinute = -1;
    }

    /**
     * Parses the vector map archive: "S|name|types|lon|lat[|lon|lat...]" lines give the map
     * stops (one type letter per point), "L|colour|lon|lat|lon|lat..." lines the polylines, each
     * preceded in lineXs/lineYs by a colour marker of 500000000 plus the colour.
     */
    static void vektorterkep_betoltes(String text) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        ArrayList<int[]> points = new ArrayList<>();
        ArrayList<Integer> xs = new ArrayList<>();
        ArrayList<Integer> ys = new ArrayList<>();
        for (String line : text.replace("\r", "").split("\n")) {
            String[] fields = line.split("\\|");
            if (fields[0].equals("S")) {
                names.add(fields[1]);
                types.add(fields[2]);
                // One x and one y per point, e.g. "S|name|t|lon|lat" gives an array of two.
                int[] xy = new int[fields.length - 3];
                for (int k = 3; k + 1 < fields.length; k += 2) {
                    xy[k - 3] = mapX(fields[k]);
                    xy[k - 2] = mapY(fields[k + 1]);
                }
                points.add(xy);
            }
            if (fields[0].equals("L")) {
                // Each polyline starts with a marker pair, e.g. "L|3|..." puts 500000003 in
                // lineXs, which drawSimpleMap shows in the shared line colour.
                xs.add(500000000 + Integer.parseInt(fields[1]));
                ys.add(500000000);
                for (int k = 2; k + 1 < fields.length; k += 2) {
                    xs.add(mapX(fields[k]));
                    ys.add(mapY(fields[k + 1]));
                }
            }
        }
        mapStopNames = names.toArray(new String[0]);
        mapStopTypes = types.toArray(new String[0]);
        mapStopPoints = points.toArray(new int[0][]);
        // An empty archive still leaves one marker, so lineXs and lineYs are never empty.
        if (xs.isEmpty()) {
            xs.add(500000000);
            ys.add(500000000);
        }
        lineXs = xs;
        lineYs = ys;
        mapBitmap = null;
    }
}
