/*
 * Drives the timetable screens end to end under Robolectric. Each test gets past the welcome
 * screen, taps its way into a route or stop timetable, and then checks static fields on renvidor,
 * MapRenderer, DrawHelper and DataLoader. The tests call frame() between taps so the app draws
 * each new screen before the next tap or check. Helpers set the favourites and the clock before
 * the taps begin. Because every field these tests read is static, stop() resets the custom-clock
 * flag and display mode so the next test does not inherit them.
 */
package hu.renvidor.miskolc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimetableTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
        // These two are static and would otherwise carry into the next test, which may expect the
        // real clock and display mode 0.
        renvidor.useCustomTime = false;
        renvidor.displayMode = 0;
    }

    /** Starts at the main screen with no favourites and the clock at 07:00 on a Wednesday. */
    private void startAtMainScreen() {
        // The lists are replaced before start() so favourites added by an earlier test do not
        // appear; favouriteRouteOpensRouteDetailsAndBackGoesHome adds to this list afterwards.
        renvidor.favoriteRoutes = new ArrayList();
        renvidor.favoriteStops = new ArrayList();
        app.start();
        app.frame();
        app.tapRect(1);
        app.frame();
        assertEquals(74, renvidor.screenState);
        // setTime also sets useCustomTime, so the frames drawn after this read the custom fields
        // instead of the real clock.
        setTime(2031, Calendar.JANUARY, 15, 7, 0);
    }

    /**
     * The month uses Calendar's 0-based constants, because chosenDay passes customMonth straight
     * back into Calendar.set.
     */
    private static void setTime(int year, int month, int day, int hour, int minute) {
        renvidor.useCustomTime = true;
        renvidor.customYear = year;
        renvidor.customMonth = month;
        renvidor.customDay = day;
        renvidor.customHour = hour;
        renvidor.customMinute = minute;
    }

    /** Opens route item (0-based) of the route list, then direction and stop (1-based rects). */
    private void openRoute(int item, int direction, int stop) {
        app.tapRect(3);
        assertEquals(2017, renvidor.screenState);
        // The list is drawn several times before the tap, because the tap position is read from
        // ScrollableListView.hitLefts and hitTops, which drawing fills.
        app.frame();
        app.frame();
        app.frame();
        // Adding 10 to the item's left and top puts the tap just inside its top-left corner.
        app.tap((Integer) ScrollableListView.hitLefts.get(item) + 10, (Integer) ScrollableListView.hitTops.get(item) + 10);
        app.frame();
        assertEquals(139, renvidor.screenState);
        // Picking a direction opens the stop screen in map mode; picking a stop then leaves map
        // mode and shows that stop's timetable.
        app.tapRect(direction);
        assertEquals(39, renvidor.screenState);
        assertTrue(renvidor.mapMode);
        app.tapRect(stop);
        app.frame();
        assertFalse(renvidor.mapMode);
    }

    /** Taps a bottom-bar button with the finger held over a frame, across the timetable's refresh. */
    private void tapButton(int[] button) {
        // The button array holds left, top, width and height; for example {100, 700, 80, 60} gives
        // the centre (140, 730).
        float x = button[0] + button[2] / 2f, y = button[1] + button[3] / 2f;
        View root = app.activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // The down and up events share one down time so they form a single gesture, and a frame is
        // drawn while the finger is still down.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        app.frame();
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        app.frame();
    }

    @Test
    public void routeListOpensAStopTimetableAndSelectsADeparture() {
        startAtMainScreen();
        openRoute(0, 1, 2);
        // Opening route "1" adds it to the favourite routes as a side effect.
        assertEquals(Arrays.asList("1"), renvidor.favoriteRoutes);
        assertEquals(Arrays.asList(true, true), renvidor.routeDataFlags);
        // route 1 towards Diósgyőr at Villanyrendőr, 4 minutes after the weekday starts 7:00, 7:10...
        assertEquals(Arrays.asList("424_0_0_", "434_0_0_", "444_0_0_"), MapRenderer.timeKeys.subList(0, 3));
        assertEquals(renvidor.bitmapC.getHeight() - 800, renvidor.pendingIndex);
        // A y of 80 + 57 + 28 falls in the second departure row, which is why the selected key is
        // 434_0_0_, the second key.
        app.tap(240, 80 + 57 + 28);
        assertEquals("434_0_0_", MapRenderer.selectedKey);
        // Each back press returns one screen: first to the route details, then to the route list.
        app.back();
        assertEquals(139, renvidor.screenState);
        app.back();
        assertEquals(2017, renvidor.screenState);
    }

    @Test
    public void favouriteRouteOpensRouteDetailsAndBackGoesHome() {
        startAtMainScreen();
        renvidor.favoriteRoutes.add("21");
        app.frame();
        app.tapRect(9);
        app.frame();
        assertEquals(139, renvidor.screenState);
        // "21" is the third route, so currentRoute is index 2.
        assertEquals(2, renvidor.currentRoute);
        app.back();
        assertEquals(74, renvidor.screenState);
    }

    @Test
    public void movingTheDateToSaturdayShowsTheWeekendDepartures() {
        startAtMainScreen();
        // The real clock is used here, so the date steps start from today.
        renvidor.useCustomTime = false;
        renvidor.favoriteStops.add("Villanyrendőr->Diósgyőr");
        renvidor.stopFilterList = new ArrayList(Arrays.asList("Villanyrendőr"));
        // the whole day, so the hour of the test run does not matter
        renvidor.displayMode = 2;
        app.frame();
        app.tapRect(17);
        app.frame();
        assertEquals(39, renvidor.screenState);
        for (int weekDay : new int[]{Calendar.WEDNESDAY, Calendar.SATURDAY}) {
            tapButton(renvidor.timeButtonRect);
            assertEquals(202204, renvidor.screenState);
            app.frame();
            // Rect 8 moves the chosen day forward by one, as dateAndTimeStayBetweenNowAndTenDaysOn
            // shows with selectedIndex 8. At most six taps reach any weekday, which stays inside
            // the ten-day limit, and the Saturday pass continues from the Wednesday already
            // chosen.
            while (chosenDay().get(Calendar.DAY_OF_WEEK) != weekDay) {
                app.tapRect(8);
            }
            app.back();
            app.frame();
            assertEquals(39, renvidor.screenState);
            // 1 (270a weekdays, 360a weekends) and 21 (285a weekdays, 380a weekends), 4 and 3 minutes on;
            // 21's weekday runs 285a and 335a are special runs with a note, 310a is not
            List<String> expected = weekDay == Calendar.SATURDAY
                    ? Arrays.asList("364_0_0_", "383_2_0_", "424_0_0_", "443_2_0_", "484_0_0_", "503_2_0_", "544_0_0_")
                    : Arrays.asList("274_0_0_", "288_2_0_tanítási napokon", "294_0_0_", "313_2_0_", "314_0_0_", "334_0_0_", "338_2_0_tanítási napokon");
            // For example, 270 + 4 = 274 and 285 + 3 = 288; the second field is the route index, 0
            // for route 1 and 2 for route 21.
            assertEquals(expected, MapRenderer.timeKeys.subList(0, 7));
        }
    }

    /**
     * Only year, month and day are set, so the time of day stays the current one; callers read
     * only DAY_OF_WEEK.
     */
    private static Calendar chosenDay() {
        Calendar day = Calendar.getInstance();
        day.set(renvidor.customYear, renvidor.customMonth, renvidor.customDay);
        return day;
    }

    @Test
    public void aDirectionWithoutRunsShowsTheMessage() {
        startAtMainScreen();
        // route 21 keeps only its direction a
        for (int slot = 0; slot != renvidor.timeTableInts[2].length; slot++) {
            // Only codes that leave remainder 0 modulo 100 survive, so every slot of route 21
            // loses its direction b runs.
            renvidor.timeTableInts[2][slot] = Arrays.stream(renvidor.timeTableInts[2][slot]).filter(code -> code % 100 == 0).toArray();
        }
        openRoute(2, 2, 1);
        // The first direction still has data and the second has none.
        assertEquals(Arrays.asList(true, false), renvidor.routeDataFlags);
        assertTrue(MapRenderer.timeKeys.isEmpty());
        // the message row below the header is not blank
        Bitmap content = renvidor.bitmapC;
        boolean hasText = false;
        for (int x = 0; x < content.getWidth(); x++) {
            // Each pixel of the row 28 below the header is compared with that row's leftmost
            // pixel; any difference counts as drawn text.
            hasText |= content.getPixel(x, 80 + 28) != content.getPixel(0, 80 + 28);
        }
        assertTrue(hasText);
    }

    @Test
    public void departureRules() {
        startAtMainScreen();
        // day types: weekday slot 0, weekend slot 1
        Calendar friday = Calendar.getInstance();
        friday.set(2031, Calendar.JANUARY, 17);
        Calendar saturday = Calendar.getInstance();
        saturday.set(2031, Calendar.JANUARY, 18);
        // getActiveDays returns one flag per day-type slot, and a Friday sets only the weekday
        // slot.
        assertArrayEquals(new boolean[]{true, false}, DataLoader.getActiveDays(0, friday));
        assertArrayEquals(new boolean[]{false, true}, DataLoader.getActiveDays(0, saturday));
        // stop offsets are the P minutes of the route data, the last stop the whole run
        int[][] expected = {{0, 4, 9, 12}, {0, 3, 8, 12}, {0, 3, 8}, {0, 5, 8}, {0, 3, 11, 15}, {0, 4, 12, 15}};
        for (int route = 0; route != 3; route++) {
            for (int variant = 0; variant != 2; variant++) {
                ArrayList<String[]> stops = MapRenderer.stopsOf(route, variant);
                for (int s = 0; s != stops.size(); s++) {
                    // Expected values are indexed by route*2+variant. For example, route 0 variant
                    // 0 has its second stop at 4 minutes, the 4 added in the keys of the first
                    // test.
                    assertEquals(expected[route * 2 + variant][s], MapRenderer.offsetOf(route, variant, stops.get(s)));
                }
            }
        }
        // a stop timetable takes only the directions that reach a chosen stop after the start
        renvidor.filterBuilder = new StringBuilder("Újgyőri főtér|Tiszai pályaudvar|Búza tér|");
        DrawHelper.openStopTimetable();
        // Each entry is an int triple whose first value is the route index. Routes 0 and 2 match
        // while route 1 does not, and the two filters differ only in the last value, 1 against 0.
        assertEquals("[[0, 1, 1], [2, 1, 1]]", Arrays.deepToString(MapRenderer.stopRuns.toArray()));
        renvidor.filterBuilder = new StringBuilder("Diósgyőr|Villanyrendőr|");
        DrawHelper.openStopTimetable();
        assertEquals("[[0, 1, 0], [2, 1, 0]]", Arrays.deepToString(MapRenderer.stopRuns.toArray()));
    }

    @Test
    public void dateAndTimeStayBetweenNowAndTenDaysOn() {
        Calendar now = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        setTime(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 10, 59);
        renvidor.selectedIndex = 4;
        DrawHelper.handleDateTimeTouch();
        // At minute 59, a touch at index 4 leaves the minute unchanged rather than wrapping it to
        // 0.
        assertEquals(59, renvidor.customMinute);
        // day up past ten days on: the steps beyond are refused; the date rolls over months and years
        renvidor.selectedIndex = 8;
        // Eleven steps from tomorrow would reach twelve days on, but the check expects today plus
        // ten, so the last two steps are refused.
        for (int i = 0; i != 11; i++) {
            DrawHelper.handleDateTimeTouch();
        }
        now.add(Calendar.DAY_OF_MONTH, 10);
        assertEquals(Arrays.asList(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)),
                Arrays.asList(renvidor.customYear, renvidor.customMonth, renvidor.customDay));
        // back before today: the moment becomes now
        renvidor.selectedIndex = 7;
        // Eleven steps back from ten days on would pass today; the date stops at today instead.
        for (int i = 0; i != 11; i++) {
            DrawHelper.handleDateTimeTouch();
        }
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH), renvidor.customDay);
        // The minus one allows for the clock passing a minute boundary during the test.
        assertTrue(renvidor.customHour * 60 + renvidor.customMinute >= today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE) - 1);
        renvidor.selectedIndex = 1;
        // Index 1 switches back to the real clock.
        DrawHelper.handleDateTimeTouch();
        assertFalse(renvidor.useCustomTime);
    }
}
