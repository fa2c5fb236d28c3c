/*
 * Tests stop search, favourites and route planning from the main screen by tapping rects through
 * AppDriver and reading renvidor's static fields. Before each test the app is started and moved to
 * main screen 74. The favourites are cleared, order and warning flags are reset and the network is
 * marked reachable, so earlier settings cannot change the results. On the search screen rects 1 to
 * 23 are the letter keys in LETTERS order, and enabledLetters reads which keys the stop names
 * still allow.
 */
package hu.renvidor.miskolc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    /**
     * Order of the 23 letter keys: q, x and y are absent and w comes last, so key k is
     * LETTERS.charAt(k) and sits at rect k + 1.
     */
    private static final String LETTERS = "abcdefghijklmnoprstuvzw";
    private final AppDriver app = new AppDriver();

    @Before
    public void toSearch() {
        app.start();
        app.frame();
        app.tapRect(1);
        app.frame();
        assertEquals(74, renvidor.screenState);
        renvidor.favoriteStops.clear();
        renvidor.reverseOrder = false;
        renvidor.routeWarning = false;
        renvidor.networkReachable = true;
    }

    @After
    public void stop() {
        app.stop();
    }

    private static String enabledLetters() {
        String letters = "";
        for (int k = 0; k != LETTERS.length(); k++) {
            // Keeps only the keys whose flag is set; an empty input, for example, gives bdtuv.
            letters += renvidor.letterEnabled[k] ? LETTERS.charAt(k) : "";
        }
        return letters;
    }

    private void key(char letter) {
        app.tapRect(LETTERS.indexOf(letter) + 1);
    }

    @Test
    public void stopAndTwoDirectionsOpenTimetableAndStayAsFavourite() {
        app.tapRect(4);
        assertEquals(400, renvidor.screenState);
        // 'k' is disabled on the empty input, so tapping it adds nothing and requests no GPS. Then
        // 'v' leaves only 'i' enabled, because Villanyrendőr is the only match.
        key('k');
        assertEquals("", renvidor.inputText);
        assertEquals(0, renvidor.gpsRequestState);
        key('v');
        assertEquals("v", renvidor.inputText);
        assertEquals("i", enabledLetters());
        assertEquals(Arrays.asList("Villanyrendőr"), Arrays.asList(renvidor.lineTexts));
        // With one stop listed, rect 25 opens it on direction screen 401, which lists the three
        // end stops that can be reached.
        app.tapRect(25);
        assertEquals(401, renvidor.screenState);
        assertEquals(Arrays.asList("Diósgyőr", "Tiszai pályaudvar", "Búza tér"), renvidor.choiceList);
        // Rect 4 alone stays on 401 because no direction is chosen yet. Taps 3 and 1 pick two
        // directions, which appear in the filter in tap order, and rect 4 then opens the timetable
        // as screen 390 or 39.
        app.tapRect(4);
        assertEquals(401, renvidor.screenState);
        app.tapRect(3);
        app.tapRect(1);
        app.tapRect(4);
        assertTrue(renvidor.screenState == 390 || renvidor.screenState == 39);
        assertEquals("Villanyrendőr|Búza tér|Diósgyőr|", renvidor.filterBuilder.toString());
        // both directions: routes 1 a and 21 a to Diósgyőr, 2 b and 21 b to Búza tér
        HashSet<String> runs = new HashSet<>();
        for (int[] run : MapRenderer.stopRuns) {
            // Each run is a route index and a variant index, turned into names such as 1a.
            runs.add(renvidor.stopLabels[run[0]] + (char) ('a' + run[1]));
        }
        assertEquals(new HashSet<>(Arrays.asList("1a", "21a", "2b", "21b")), runs);
        assertEquals(Arrays.asList("Villanyrendőr->Búza tér_Diósgyőr"), renvidor.favoriteStops);
        app.back();
        app.back();
        app.back();
        assertEquals(74, renvidor.screenState);
        // The filter is emptied so that the favourite at rect 17 on the main screen has to rebuild
        // it by itself.
        renvidor.filterBuilder = new StringBuilder();
        app.tapRect(17);
        assertTrue(renvidor.screenState == 390 || renvidor.screenState == 39);
        assertEquals("Villanyrendőr|Búza tér|Diósgyőr|", renvidor.filterBuilder.toString());
        app.back();
        assertEquals(74, renvidor.screenState);
        // After rect 8, a tap on the favourite at rect 17 removes it instead of opening it.
        app.tapRect(8);
        app.tapRect(17);
        assertEquals(0, renvidor.favoriteStops.size());
    }

    @Test
    public void routePlanningContinuesToMaps() {
        // Rect 5 opens planner screen 500. Its rect 1 returns to 74 and starts an activity whose
        // data is a Google Maps address.
        app.tapRect(5);
        assertEquals(500, renvidor.screenState);
        app.tapRect(1);
        assertEquals(74, renvidor.screenState);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertTrue(intent.getDataString().startsWith("https://www.google.hu/maps/"));
    }

    @Test
    public void lettersFollowStopNamesWithoutAccents() {
        app.tapRect(4);
        assertEquals("bdtuv", enabledLetters());
        // Matching ignores accents: 'u' finds Újgyőri főtér, so U and Ú share one key.
        key('u');
        assertEquals(Arrays.asList("Újgyőri főtér"), Arrays.asList(renvidor.lineTexts));
        assertEquals("j", enabledLetters());
        // Rect 24 clears the input without requesting GPS.
        app.tapRect(24);
        assertEquals("", renvidor.inputText);
        assertEquals(0, renvidor.gpsRequestState);
        key('d');
        key('i');
        key('o');
        assertEquals("dio", renvidor.inputText);
        // dio matches Diósgyőr with ó read as o, so only 's' stays enabled.
        assertEquals("s", enabledLetters());
    }

    @Test
    public void gpsListsNearestStopFirstOrFarthestReversed() {
        app.tapRect(4);
        app.tapRect(25);
        // With an empty input, rect 25 asks for a GPS fix instead of opening a stop. The fix is
        // written straight into the fields in millionths of a degree, and a frame lets the app use
        // it.
        assertEquals(1, renvidor.gpsRequestState);
        renvidor.gpsLatitude = 48104900;
        renvidor.gpsLongitude = 20795100;
        app.frame();
        assertEquals(5, renvidor.menuOffset);
        // After that frame menuOffset is 5. Rect 1 opens the nearest stop, Búza tér. On a second
        // request, rect menuOffset + 2 picks the reversed list, whose first entry is Diósgyőr.
        app.tapRect(1);
        assertEquals(401, renvidor.screenState);
        assertEquals("Búza tér", renvidor.currentText);
        app.back();
        app.tapRect(25);
        app.tapRect(renvidor.menuOffset + 2);
        app.tapRect(1);
        assertEquals("Diósgyőr", renvidor.currentText);
    }
}
