package hu.renvidor.miskolc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    private void toMainScreen() {
        app.start();
        if (renvidor.screenState == 199) {
            app.tapRect(1);
        }
        assertEquals(74, renvidor.screenState);
    }

    private static void write(String name, String text) throws Exception {
        String dir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void themeAndMapSettingsAreSavedAndSurviveARestart() {
        toMainScreen();
        app.tapRect(7);
        assertEquals(125, renvidor.screenState);
        int standard = renvidor.colorLightCyan;
        app.tapRect(3);
        assertEquals(4, renvidor.themeId);
        assertNotEquals(standard, renvidor.colorLightCyan);
        app.tapRect(5);
        assertFalse(renvidor.stopDisplayByMinutes);
        app.tapRect(7);
        assertEquals("https://data-host.example/w/?p=2350",
                shadowOf(app.activity).getNextStartedActivity().getDataString());
        app.tapRect(1);
        assertEquals(124, renvidor.screenState);
        app.tapRect(3);
        app.tapRect(6);
        assertTrue(renvidor.vectorMap);
        float visibility = renvidor.mapVisibility;
        app.tapRect(9);
        assertEquals(74, renvidor.screenState);
        app.stop();

        renvidor.themeId = 3;
        renvidor.vectorMap = false;
        renvidor.mapVisibility = 100;
        renvidor.stopDisplayByMinutes = true;
        app.start();
        assertEquals(74, renvidor.screenState);
        assertEquals(4, renvidor.themeId);
        assertTrue(renvidor.vectorMap);
        assertFalse(renvidor.stopDisplayByMinutes);
        assertEquals(visibility, renvidor.mapVisibility, 0);
    }

    @Test
    public void backFollowsTheSettingsScreensAndLeavesFromTheMainScreen() {
        toMainScreen();
        app.tapRect(7);
        app.tapRect(1);
        app.back();
        assertEquals(125, renvidor.screenState);
        app.back();
        assertEquals(74, renvidor.screenState);
        AppDriver.expectExit(app::back);
        AppDriver.expectExit(() -> app.activity.onOptionsItemSelected(new RoboMenuItem(0)));
    }

    @Test
    public void deleteDataRemovesTheAppFilesOnlyWhenConfirmed() {
        toMainScreen();
        File settings = new File(renvidor.appDataDir, "alapok2020.mxe");
        app.tapRect(7);
        app.tapRect(8);
        assertEquals(100, renvidor.screenState);
        app.tapRect(2);
        assertEquals(125, renvidor.screenState);
        assertTrue(settings.exists());
        app.tapRect(8);
        AppDriver.expectExit(() -> app.tapRect(1));
        assertFalse(settings.exists());
        assertFalse(new File(renvidor.appDataDir, "net_cont.mxe").exists());
    }

    @Test
    public void olderSavesAreConvertedToTheCurrentForm() throws Exception {
        write("mentes_uj.txt", "0123456789abcd\u0002\u0001\u0000\u00011   21  #Búza tér%Diósgyőr%%%");
        write("alapok.txt", "-51~123~true~");
        write("ment_u.txt", "Búza tér%Tiszai pályaudvar%");
        app.start();
        assertTrue(new File(renvidor.appDataDir, "alapok2020.mxe").exists());
        assertTrue(renvidor.vectorMap);
        assertFalse(renvidor.stopDisplayByMinutes);
        assertTrue(renvidor.favoriteRoutes.contains("21"));
        assertEquals("Búza tér", renvidor.favoriteStops.get(0));
        assertEquals("Tiszai pályaudvar", renvidor.toStopName);
        assertTrue(renvidor.appUpdated);
        assertEquals(199, renvidor.screenState);
        // The converted save keeps the old base file's hardware-acceleration flag.
        app.stop();
        renvidor.hardwareAccelerated = false;
        app.start();
        assertTrue(renvidor.hardwareAccelerated);
    }

    @Test
    public void olderSavesWithoutPlannerStopsOrBaseFileStillStart() throws Exception {
        write("mentes_uj.txt", "0123456789abcd\u0002\u0000\u0001\u00002   #%%%%");
        write("ment_u.txt", "\u0000garbage without stops");
        renvidor.fromStopName = "x";
        app.start();
        assertEquals("", renvidor.fromStopName);
        assertTrue(renvidor.favoriteRoutes.contains("2"));
        assertTrue(new File(renvidor.appDataDir, "alapok2020.mxe").exists());
    }
}
