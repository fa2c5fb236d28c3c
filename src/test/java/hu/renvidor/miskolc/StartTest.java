/*
 * Launches the app for the first time through AppDriver under Robolectric. It dismisses the
 * welcome screen by tapping its first hit rectangle, then checks the static state left on
 * renvidor: the screen state, three station lines and route "21" in the route code list.
 */
package hu.renvidor.miskolc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * A new driver for every test; JUnit runs stop() after each test, whether the test passed or
     * not.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void firstStartShowsWelcomeThenMainScreen() {
        app.start();
        app.frame();
        assertEquals(199, renvidor.screenState);
        // Rect numbers are 1-based, the same numbering openRoute in TimetableTest relies on.
        app.tapRect(1);
        app.frame();
        assertEquals(74, renvidor.screenState);
        assertEquals(3, renvidor.stationLines.length);
        assertTrue(renvidor.routeCodeList.contains("21"));
    }
}
