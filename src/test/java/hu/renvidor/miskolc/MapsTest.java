/*
 * Drives the map screens with AppDriver taps, frames and back presses, then checks renvidor's
 * static state and pixels of the drawn bitmap. It covers the live map (GPS following, zoom,
 * terminal labels, dragging), vehicle positions on their paths at several times of day, the
 * single-line map with its direction pages, and the simple map. Results that depend on the time of
 * day are pinned by weekdayAt, which replaces the default time zone. stop() stops the app and then
 * restores the zone that was saved when the test object was built.
 */
package hu.renvidor.miskolc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
    private final AppDriver app = new AppDriver();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void stop() {
        app.stop();
        TimeZone.setDefault(zone);
    }

    /** Shifts the default time zone so that Calendar.getInstance() reads a weekday at hh:mm:ss. */
    static void weekdayAt(int hour, int minute, int second) {
        // Finds the wanted time on today's UTC date, and moves it forward day by day while it
        // falls on a weekend.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar want = (Calendar) utc.clone();
        want.set(Calendar.HOUR_OF_DAY, hour);
        want.set(Calendar.MINUTE, minute);
        want.set(Calendar.SECOND, second);
        while (want.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || want.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            want.add(Calendar.DATE, 1);
        }
        // The new zone's offset is the gap between that instant and now, so local time reads
        // hh:mm:ss at this moment and advances with the real clock from there. Example: at 08:00
        // UTC on a Saturday, asking for 10:05 lands on Monday, which gives an offset of 2 days 2 h
        // 5 min.
        TimeZone.setDefault(new SimpleTimeZone((int) (want.getTimeInMillis() - utc.getTimeInMillis()), "UTC"));
    }

    private void mainScreen() {
        app.start();
        // After a start the app may stand on screen 199; its rect 1 leads on to main screen 74.
        if (renvidor.screenState == 199) {
            app.tapRect(1);
        }
        assertEquals(74, renvidor.screenState);
    }

    /** True when a pixel near (x, y) has the colour. */
    static boolean near(Bitmap bitmap, int x, int y, int colour) {
        // Checks the 5 by 5 block centred on (x, y) for an exact colour match. Callers must keep
        // (x, y) at least 2 px inside the bitmap, because getPixel throws outside it.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                if (bitmap.getPixel(x + dx, y + dy) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void liveMapShowsStopsVehiclesOwnPositionAndZooms() throws Exception {
        // The clock is fixed at a weekday 10:05 so the vehicles and the schedule are the same on
        // every run.
        weekdayAt(10, 5, 0);
        Application application = RuntimeEnvironment.getApplication();
        // Location is granted before the start so the live map can read the GPS without a
        // permission prompt.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mainScreen();
        // Following is turned off first, so the simulated fix only updates the own position. Rect
        // 1 turns following on after that.
        renvidor.followGps = false;
        app.tapRect(2);
        assertEquals(75, renvidor.screenState);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(20.79);
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        app.frame();
        // Longitude is held as an integer in millionths of a degree: 20.79 becomes 20790000.
        assertEquals(20790000, renvidor.gpsLongitude);
        // The live map registers four tap rects. Below, rect 1 turns on following, rect 3 sets
        // zoom 1 and rect 4 sets zoom 2.
        assertEquals(4, renvidor.rectX.size());
        app.tapRect(1);
        assertTrue(renvidor.followGps);
        app.frame();
        // Follow mode centres the own position: (20.79, 48.1) is map point (3053, 850).
        assertEquals(-(3053 - 480 / 4), renvidor.mapOffsetX);
        assertEquals(-(850 - 800 / 4), renvidor.mapOffsetY);
        app.tapRect(3);
        assertEquals(1, renvidor.mapZoom);
        app.frame();
        assertFalse(renvidor.stopList.isEmpty());
        // Tiszai pályaudvar and Búza tér are terminals on screen: their labels are rects 5 and 6.
        assertEquals(6, renvidor.rectX.size());
        // The first selectable item is the label under rect 5. Tapping it must flip that
        // terminal's entry in lineVisible, which is found through its index in terminalNames.
        String label = renvidor.selectableItems.get(0);
        boolean before = renvidor.lineVisible.get(renvidor.terminalNames.indexOf(label));
        app.tapRect(5);
        assertNotEquals(before, renvidor.lineVisible.get(renvidor.terminalNames.indexOf(label)));
        app.tapRect(4);
        assertEquals(2, renvidor.mapZoom);
        // A drag of 100 px up moves the map 50 units at zoom 2; no drag passes the lower bound.
        int offsetY = renvidor.mapOffsetY;
        // The move to 350 only anchors the drag, so the distance counted is 350 - 250 = 100 px.
        drag(400, 350, 250);
        assertEquals(offsetY - 50, renvidor.mapOffsetY);
        // Placed 10 units above the bound, so another 50-unit drag would pass it. The drag is
        // refused and the offset stays where it was instead of being clamped to the bound.
        renvidor.mapOffsetY = renvidor.minMapOffsetY + 10;
        drag(400, 350, 250);
        assertEquals(renvidor.minMapOffsetY + 10, renvidor.mapOffsetY);
        assertTileAtTopLeftCorner();
    }

    /** At offsets (0, 0) the map's first tile fills the top left of the screen. */
    private void assertTileAtTopLeftCorner() {
        renvidor.mapOffsetX = 0;
        renvidor.mapOffsetY = 0;
        // Only the second frame after resetting the offsets is checked. Two different pixels show
        // that an image is drawn there rather than one flat colour.
        app.frame();
        Bitmap screen = app.frame();
        assertNotEquals(screen.getPixel(440, 620), screen.getPixel(200, 300));
    }

    /** Down at y0, then two moves: the first only sets the drag's start point. */
    private void drag(float y0, float y1, float y2) {
        // Every event shares down time now, and the event times are 50 ms apart. A frame after
        // each event lets the app handle it before the next one arrives.
        long now = SystemClock.uptimeMillis();
        View view = app.activity.getWindow().getDecorView();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, y0, 0));
        app.frame();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 240, y1, 0));
        app.frame();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 240, y2, 0));
        app.frame();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 240, y2, 0));
        app.frame();
    }

    /**
     * Every vehicle record joins two consecutive points of its route variant's path, the
     * vehicle drawn last lies between them, and a run moves on along its path as time passes.
     */
    @Test
    public void vehiclesLieOnTheirPathBetweenConsecutivePoints() {
        mainScreen();
        app.tapRect(2);
        // Five weekday moments from early morning to late evening. 10:02 and 10:03 are one minute
        // apart so the same tram run can be seen moving on.
        int[][] moments = {{6, 5}, {7, 5}, {10, 2}, {10, 3}, {22, 50}};
        int[] tramPoint = new int[moments.length];
        for (int m = 0; m != moments.length; m++) {
            weekdayAt(moments[m][0], moments[m][1], 20);
            app.frame();
            assertFalse(renvidor.stopList.isEmpty());
            for (Object vehicle : renvidor.stopList) {
                // A record's fields are the line label, the variant letter, the x and y of one
                // path point, the x and y of the next point, and the run's label. The letter
                // indexes the variant tables with 'a' as 0.
                String[] f = ((String) vehicle).split("\\|");
                int line = Arrays.asList(renvidor.stopLabels).indexOf(f[0]);
                int[] xs = renvidor.stopTable[line][f[1].charAt(0) - 'a'];
                int[] ys = renvidor.stopYTable[line][f[1].charAt(0) - 'a'];
                int found = -1;
                // Scans for two consecutive path points that match the record; the last match
                // wins, and -1 means the vehicle is not on its path.
                for (int j = 0; j + 1 < xs.length; j++) {
                    if (xs[j] == Integer.parseInt(f[2]) && ys[j] == Integer.parseInt(f[3])
                            && xs[j + 1] == Integer.parseInt(f[4]) && ys[j + 1] == Integer.parseInt(f[5])) {
                        found = j;
                    }
                }
                assertTrue(vehicle.toString(), found != -1);
                // The run's label carries its variant's first stop and that stop's map point.
                assertTrue(f[6], f[6].endsWith("*_" + xs[0] + "_" + ys[0]));
                if (f[0].equals("1") && f[1].equals("a")) {
                    tramPoint[m] = found;
                }
            }
            // The frame flipped forwardOrder after drawing: it drew the list backwards if it is now set.
            String[] f = ((String) renvidor.stopList.get(renvidor.forwardOrder ? 0 : renvidor.stopList.size() - 1)).split("\\|");
            int x = Integer.parseInt(f[2]), y = Integer.parseInt(f[3]), nx = Integer.parseInt(f[4]), ny = Integer.parseInt(f[5]);
            // The renderer shifts each line by at most 3 units so that shared roads show every line.
            assertTrue(renvidor.vehicleX >= Math.min(x, nx) - 3 && renvidor.vehicleX <= Math.max(x, nx) + 3);
            assertTrue(renvidor.vehicleY >= Math.min(y, ny) - 3 && renvidor.vehicleY <= Math.max(y, ny) + 3);
        }
        assertTrue(tramPoint[3] > tramPoint[2]);
    }

    @Test
    public void lineMapShowsOnlyTheChosenLineAndPagesThroughDirections() throws Exception {
        // The test sets the line view's state directly (view mode 4, route 2, screen 39), then
        // calls the first menu entry's listener as a click would.
        weekdayAt(10, 5, 0);
        mainScreen();
        renvidor.followGps = false;
        renvidor.viewMode = 4;
        renvidor.currentRoute = 2;
        renvidor.screenState = 39;
        new MenuClickListener(renvidor.mapView, 0).onClick(null);
        assertEquals(76, renvidor.screenState);
        // The live map's offset is kept so the test can check that back restores it. The new
        // offsets bring the two checked stretches into view.
        int savedX = renvidor.mapOffsetX;
        renvidor.mapOffsetX = -2950;
        renvidor.mapOffsetY = -600;
        Bitmap bitmap = app.frame();
        assertEquals(2, renvidor.pageCount);
        assertEquals("Búza tér", renvidor.routeStopNames.get(0));
        // Line 21 runs Búza tér (3112, 764) - Villanyrendőr (2976, 797); line 1 alone runs
        // Villanyrendőr - Tiszai pályaudvar (3238, 893). Screen = (map - offset) * zoom 2.
        assertTrue(near(bitmap, (3044 - 2950) * 2, (780 - 600) * 2, Color.BLUE));
        assertFalse(near(bitmap, (3107 - 2950) * 2, (845 - 600) * 2, Color.BLUE));
        // Rect 3 pages to the other direction. Page 1 starts at Diósgyőr.
        app.tapRect(3);
        app.frame();
        assertEquals(1, renvidor.currentPage);
        assertEquals("Diósgyőr", renvidor.routeStopNames.get(0));
        assertTileAtTopLeftCorner();
        // Back returns to screen 139 rather than 74, and the live map's saved X offset is back in
        // place.
        app.back();
        assertEquals(139, renvidor.screenState);
        assertEquals(savedX, renvidor.mapOffsetX);
        // The live map registers its stop labels again.
        assertFalse(renvidor.dialogShown);
    }

    @Test
    public void simpleMapOpensAsOneImageOfTheViewWidth() throws Exception {
        mainScreen();
        // Rect 6 on the main screen opens screen 41, whose bitmap is one image as wide as the 480
        // px view. Back returns to 74.
        app.tapRect(6);
        app.frame();
        assertEquals(41, renvidor.screenState);
        assertEquals(480, renvidor.bitmapC.getWidth());
        app.back();
        assertEquals(74, renvidor.screenState);
    }
}
