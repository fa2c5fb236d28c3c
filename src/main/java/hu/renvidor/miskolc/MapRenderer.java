/*
 * Builds and draws a stop timetable. drawFrame is the entry point: it takes the runs in stopRuns,
 * or outside viewMode 3 a single run built from the current route, direction and scrollIndex.
 * departures turns those runs into sorted "minute_route_variant_note" keys, using stopsOf and
 * variantsOf to parse lineNames and offsetOf to find each run's minutes to the stop. drawFrame
 * then filters the keys by displayMode and paints them as rows into a newly sized bitmapC, while
 * the header and bottom-bar bitmaps are reused across frames. Along the way it writes shared
 * state: the button rectangles, timeKeys with one segment per row, currentRoute and currentPage of
 * a selected row, and pendingIndex and pageIndex. In mapMode it draws the stop chooser and returns
 * before any departure is computed.
 */
package hu.renvidor.miskolc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * The stop timetable (screens 390/39): the departures of one stop in the chosen directions on the
 * chosen day, drawn into bitmapC (the list), timetableHeaderBitmap (the header) and
 * timetableBarBitmap (the bottom bar with the three buttons). In mapMode it draws the stop chooser
 * of the route's direction instead.
 */
public final class MapRenderer extends renvidor {
    /**
     * Only its length is read here: more than one character makes drawFrame subtract a tenth of
     * the view height from the list height for pendingIndex, otherwise the whole height.
     */
    static String titleText = "";
    /**
     * Rebuilt on every frame in row order, so entry i is the key of the i-th segment that
     * drawFrame adds with addSegment in the same frame.
     */
    static ArrayList<String> timeKeys = new ArrayList<>();
    /**
     * A departure key in the same format; the row whose key equals it is highlighted and sets
     * currentRoute and currentPage.
     */
    static String selectedKey = "";
    // The runs shown: {route, variant, stop index in the variant} each. openStopTimetable fills
    // it for a stop timetable (viewMode 3); the route path (viewMode 4) is rebuilt from
    // currentRoute, selectedRouteDetail and scrollIndex on every frame.
    static ArrayList<int[]> stopRuns = new ArrayList<>();
    // Header text of a stop timetable, set by openStopTimetable.
    static String stopTitle = "";

    /**
     * The stops of each variant of a route in order, from the "_min:" sections of lineNames:
     * {"", name, lon, lat} each.
     */
    static ArrayList<ArrayList<String[]>> variantsOf(int route) {
        ArrayList<ArrayList<String[]>> variants = new ArrayList<>();
        // Splitting on the marker leaves the text before the first "_min:" in sections[0], which
        // the loop skips, so variant 0 is the first section after a marker.
        String[] sections = lineNames[route].split("_min:");
        for (int variant = 1; variant < sections.length; variant++) {
            ArrayList<String[]> stops = new ArrayList<>();
            for (String line : sections[variant].split("\n")) {
                String[] parts = line.split("_");
                // Lines with fewer than four "_"-separated parts are dropped; a line "_A_1_2"
                // splits into {"", "A", "1", "2"} and is kept.
                if (parts.length > 3) {
                    stops.add(parts);
                }
            }
            variants.add(stops);
        }
        return variants;
    }

    /**
     * The stops of one variant in order; empty when the route has no such variant.
     */
    static ArrayList<String[]> stopsOf(int route, int variant) {
        ArrayList<ArrayList<String[]>> variants = variantsOf(route);
        // variantsOf reparses lineNames on every call; callers that then index the list, such as
        // get(scrollIndex), need a variant that exists.
        return variant < variants.size() ? variants.get(variant) : new ArrayList<String[]>();
    }

    /**
     * Minutes from the start of a run to the stop: the time of the variant's path point nearest
     * to the stop (Refresher's routeTable, in seconds), or the whole run time past the last timed
     * point.
     */
    static int offsetOf(int route, int variant, String[] stop) {
        // The path tables are indexed by the position of the route's first "|" field in
        // stopLabels, not by the route itself, so that label must be present in stopLabels.
        int line = Arrays.asList(stopLabels).indexOf(stationLines[route].split("\\|")[0].trim());
        int x = DrawHelper.mapX(stop[2]);
        int y = DrawHelper.mapY(stop[3]);
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        // Linear search on squared distance held in long, so large map coordinates do not overflow
        // int; because the comparison is strict, the earlier point wins a tie.
        for (int k = 0; k != stopTable[line][variant].length; k++) {
            long dx = stopTable[line][variant][k] - x;
            long dy = stopYTable[line][variant][k] - y;
            if (dx * dx + dy * dy < bestDistance) {
                bestDistance = dx * dx + dy * dy;
                best = k;
            }
        }
        // routeTable holds seconds, so 150 s at the nearest point gives an offset of 2 minutes by
        // integer division.
        return best < routeTable[line][variant].length ? routeTable[line][variant][best] / 60 : stopTimes[line][variant];
    }

    /**
     * The day's departures of the runs as "minuteOfDay_route_variant_note" keys, sorted by time,
     * from the timetable slots that run on that day. note is the special-run text of the run's
     * start minute, if the route has any.
     */
    static ArrayList<String> departures(ArrayList<int[]> runs, Calendar day) {
        ArrayList<String> keys = new ArrayList<>();
        for (int[] run : runs) {
            // The offset is computed once per run and added to every start minute of that run.
            int offset = offsetOf(run[0], run[1], stopsOf(run[0], run[1]).get(run[2]));
            boolean[] active = DataLoader.getActiveDays(run[0], day);
            for (int slot = 0; slot != active.length; slot++) {
                if (!active[slot]) {
                    continue;
                }
                ArrayList<String> markerTimes = new ArrayList<>();
                ArrayList<String> markerNames = new ArrayList<>();
                if (nameList.get(run[0]) != "") {
                    String[] parts = timeTable[run[0]][slot].split("_");
                    String[] fields = timeTable[run[0]][slot].replaceAll("\n", "").split("\\|");
                    DataLoader.setStopInfo(nameList.get(run[0]), parts[1], fields[4]);
                    for (int group = 0; group != searchResults.size(); group++) {
                        for (String minute : ((String) filterResults.get(group)).split("_")) {
                            markerTimes.add(minute.trim());
                            markerNames.add((String) favoriteStopIds.get(group));
                        }
                    }
                }
                // Each code packs a start minute and a variant as minute * 100 + variant, so 61503
                // is minute 615 of variant 3; only codes of this run's variant are kept, and the
                // marker lookup compares the start minute as text.
                for (int code : timeTableInts[run[0]][slot]) {
                    if (code % 100 == run[1]) {
                        int marker = markerTimes.indexOf("" + code / 100);
                        // The key holds the minute at the stop, which can pass 1439 for runs after
                        // midnight; drawFrame wraps it with % 24 only when printing.
                        keys.add((code / 100 + offset) + "_" + run[0] + "_" + run[1] + "_" + (marker != -1 ? markerNames.get(marker) : ""));
                    }
                }
            }
        }
        // Sorted numerically on the leading minute, since a text sort would put "1000" before
        // "615"; Collections.sort is stable, so equal minutes keep their run order.
        Collections.sort(keys, (p, q) -> Integer.parseInt(p.split("_")[0]) - Integer.parseInt(q.split("_")[0]));
        return keys;
    }

    /**
     * The bars come first, so the layout MainView builds right after the stop choice already
     * finds them and the button geometry; later frames draw into the same header and bar bitmaps.
     */
    static void drawFrame(Canvas canvas, int width, int height) {
        if (viewMode != 3) {
            stopRuns = new ArrayList<>();
            stopRuns.add(new int[]{currentRoute, selectedRouteDetail, scrollIndex});
        }
        Calendar day = Calendar.getInstance();
        // The custom moment replaces the clock; its seconds are set to zero.
        if (useCustomTime) {
            day.set(customYear, customMonth, customDay, customHour, customMinute, 0);
        }
        // Minute of the day, comparable with the departure keys: 10:05 gives 605.
        int moment = day.get(Calendar.HOUR_OF_DAY) * 60 + day.get(Calendar.MINUTE);
        int barHeight = height / 10;
        // Both bars always share one size, so checking the header alone decides whether both must
        // be recreated.
        if (timetableHeaderBitmap == null || timetableHeaderBitmap.getWidth() != width || timetableHeaderBitmap.getHeight() != barHeight) {
            timetableHeaderBitmap = Bitmap.createBitmap(width, barHeight, Bitmap.Config.RGB_565);
            timetableBarBitmap = Bitmap.createBitmap(width, barHeight, Bitmap.Config.RGB_565);
        }
        Canvas header = new Canvas(timetableHeaderBitmap);
        textPaint.setColor(colorCyan);
        header.drawRect(0, 0, width, barHeight, textPaint);
        String title = stopTitle;
        if (viewMode != 3) {
            ArrayList<String[]> stops = stopsOf(currentRoute, selectedRouteDetail);
            title = stationLines[currentRoute].split("\\|")[0].trim() + ": " + stops.get(scrollIndex)[1] + " \u2192 " + stops.get(stops.size() - 1)[1];
        }
        DrawHelper.drawTextBox(header, title, width / 2, 0, width * 9 / 10, barHeight / 2, colorTextBlack, true);
        // The second half of the header shows date and time; months are printed 1-based because
        // Calendar months start at 0, and minutes are padded to two digits, so 9 h 5 min reads
        // 9:05.
        DrawHelper.drawTextBox(header, day.get(Calendar.YEAR) + ". " + (day.get(Calendar.MONTH) + 1) + ". " + day.get(Calendar.DAY_OF_MONTH) + ". "
                + day.get(Calendar.HOUR_OF_DAY) + ":" + (day.get(Calendar.MINUTE) < 10 ? "0" : "") + day.get(Calendar.MINUTE), width / 2, barHeight / 2, width * 9 / 10, barHeight / 2, colorTextBlack, false);
        // The bottom bar: line map, display mode, date/time or stop choice.
        Canvas bar = new Canvas(timetableBarBitmap);
        textPaint.setColor(colorCyan);
        bar.drawRect(0, 0, width, barHeight, textPaint);
        String[] labels = {"Térkép", "Nézet " + (displayMode + 1) + "/5", viewMode == 3 ? "Időpont" : "Megálló"};
        int[][] buttons = {mapButtonRect, viewButtonRect, timeButtonRect};
        int pad = barHeight / 8;
        for (int b = 0; b != 3; b++) {
            int x = b * width / 3 + pad;
            textPaint.setColor(colorPanel);
            bar.drawRect(x, pad, x + width / 3 - 2 * pad, barHeight - pad, textPaint);
            DrawHelper.drawTextBox(bar, labels[b], x + width / 6 - pad, pad, width / 4, barHeight - 2 * pad, colorPanelText, false);
            // The rectangles are {left, top, width, height} in screen coordinates, with the top
            // shifted by height - barHeight because the bar is drawn at the bottom. At 900 x 1600,
            // barHeight is 160 and pad 20, so button 1 is {320, 1460, 260, 120}.
            buttons[b][0] = x;
            buttons[b][1] = height - barHeight + pad;
            buttons[b][2] = width / 3 - 2 * pad;
            buttons[b][3] = barHeight - 2 * pad;
        }
        // Returns before anything list-related is rebuilt, so bitmapC, timeKeys and the row
        // segments keep the previous frame's values.
        if (mapMode) {
            // The stop chooser: one button a stop of the direction; MainView takes the tap.
            textPaint.setColor(colorLightCyan);
            canvas.drawRect(0, 0, width, height, textPaint);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 0, stationLines[currentRoute].split("\\|")[0].trim() + ": válasszon megállót", false, colorLightCyan);
            for (String[] stop : stopsOf(currentRoute, selectedRouteDetail)) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, stop[1], false, colorLightCyan);
            }
            DrawHelper.drawRow(canvas, (byte) 0, (byte) 5, " ", true, colorLightCyan);
            return;
        }
        ArrayList<String> all = departures(stopRuns, day);
        // displayMode: 0 the departures from the chosen moment on, 2 the whole day, 4 the next
        // departure of each route and direction; odd modes show the times in the other form than
        // the setting (clock time when stopDisplayByMinutes, else minutes from the moment).
        boolean clock = stopDisplayByMinutes != (displayMode % 2 == 1);
        ArrayList<String> shown = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        for (String key : all) {
            String[] parts = key.split("_");
            int minute = Integer.parseInt(parts[0]);
            // Modes 2-3 keep every key and modes 0-1 keep those at or after moment. Modes 4-5 keep
            // only the first such key per route and variant, which is the earliest because the
            // list is sorted; seen is consulted only in those modes.
            if (displayMode / 2 == 1 || minute >= moment && (displayMode / 2 == 0 || !seen.contains(parts[1] + "_" + parts[2]))) {
                shown.add(key);
                seen.add(parts[1] + "_" + parts[2]);
            }
        }
        // && binds tighter than ||, so the message shows when there are no departures at all, or
        // on a route path whose routeHasData is false.
        String message = all.isEmpty() || viewMode != 3 && !routeHasData ? "Az irány nincs a menetrendben" : "";
        int rowHeight = height / 14;
        timeKeys = new ArrayList<>();
        // resetSegments runs just before the rows add their segments again, in step with timeKeys
        // being renewed above.
        resetSegments();
        // The height reserves both bar heights plus one row per departure and one for the message:
        // 10 departures at height 1400 give 280 + 100 * 11 = 1380.
        bitmapC = Bitmap.createBitmap(width, barHeight * 2 + rowHeight * (shown.size() + 1), Bitmap.Config.RGB_565);
        Canvas content = new Canvas(bitmapC);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(colorLightCyan);
        content.drawRect(0, 0, width, bitmapC.getHeight(), textPaint);
        for (int i = 0; i != shown.size(); i++) {
            String[] parts = shown.get(i).split("_");
            int minute = Integer.parseInt(parts[0]);
            int route = Integer.parseInt(parts[1]);
            // Rows start below barHeight, where the header bitmap drawn at the end covers the top
            // of the list.
            int y = barHeight + rowHeight * i;
            if (shown.get(i).equals(selectedKey)) {
                // the line map opens on the selected run's route and direction
                currentRoute = route;
                currentPage = Integer.parseInt(parts[2]);
                textPaint.setColor(colorCyan);
                content.drawRect(0, y, width, y + rowHeight, textPaint);
            }
            ArrayList<String[]> stops = stopsOf(route, Integer.parseInt(parts[2]));
            // minute / 60 % 24 wraps runs past midnight, so 1505 prints as 1:05.
            String time = minute / 60 % 24 + ":" + (minute % 60 < 10 ? "0" : "") + minute % 60;
            // Only departures not yet passed switch to the minutes form; past rows in whole-day
            // mode keep the clock form.
            if (!clock && minute >= moment) {
                time = (minute - moment) + " perc";
            }
            DrawHelper.drawTextBox(content, time, width / 6, y, width / 4, rowHeight, colorTextBlack, true);
            DrawHelper.drawTextBox(content, stationLines[route].split("\\|")[0].trim(), width * 3 / 8, y, width / 8, rowHeight, colorTextBlack, true);
            // String.split drops trailing empty strings, so parts.length > 3 holds only when the
            // key's note is non-empty; the destination is the variant's last stop.
            DrawHelper.drawTextBox(content, stops.get(stops.size() - 1)[1] + (parts.length > 3 ? " (" + parts[3] + ")" : ""), width * 23 / 32, y, width * 9 / 16, rowHeight, colorTextBlack, false);
            addSegment(0, y, width, y + rowHeight);
            timeKeys.add(shown.get(i));
        }
        DrawHelper.drawTextBox(content, message, width / 2, barHeight + rowHeight * shown.size(), width * 9 / 10, rowHeight, colorTextBlack, true);
        // The header and bar bitmaps are drawn after the list so that they cover its top and
        // bottom.
        canvas.drawBitmap(bitmapC, 0, 0, null);
        canvas.drawBitmap(timetableHeaderBitmap, 0, 0, null);
        canvas.drawBitmap(timetableBarBitmap, 0, height - barHeight, null);
        int headerHeight = titleText.length() > 1 ? height * 10 / 100 : height;
        pendingIndex = bitmapC.getHeight() - headerHeight;
        pageIndex = currentMinute;
    }
}
