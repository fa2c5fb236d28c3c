/*
 * Feeds the app's archive loaders small inputs and checks the static tables in renvidor that they
 * fill. A timetable text goes through DrawHelper.terv_betoltes, a vector map text through
 * vektorterkep_betoltes, and the bundled route archive through a full start. A data directory
 * holding one archive that is no zip and one malformed route archive goes through
 * loadDataArchives. Every assertion reads static fields, so it only holds right after its loader
 * has run. stop() shuts the app down after each test.
 */
package hu.renvidor.miskolc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderTest {
    /**
     * One line, 7, with variants a and b between two stops and two day types. The asserted tables
     * show how the entries of the first day type are stored: each entry becomes its number times
     * 100 plus its variant letter's index, and the results are sorted, so 600b gives 60001, 330a
     * gives 33000 and 331b gives 33101. The second day type is empty and gives an empty array.
     */
    private static final String ADAT = "#7\n7|5|A tér - B tér|busz\nj:a|A tér|B tér|\nj:b|B tér|A tér|B felé\n%7%\n"
            + "_a_min:5\n_A tér_20.8059_48.0975\n_B tér_20.7834_48.1030\n_b_min:5\n_B tér_20.7834_48.1030\n_A tér_20.8059_48.0975\n"
            + "=_munkanap7\n600b 330a 331b\n=_hetvege7\n\n";
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void timetableArchiveFillsRoutesSlotsAndTerminals() {
        // The text is loaded twice so that the counts below also show that a second load replaces
        // the tables rather than appending to them: there is still one line and there are still
        // two terminals.
        DrawHelper.terv_betoltes(ADAT);
        DrawHelper.terv_betoltes(ADAT);
        assertEquals(1, renvidor.stationLines.length);
        assertEquals("7|5|A tér - B tér|busz\nj:a|A tér|B tér|\nj:b|B tér|A tér|B felé", renvidor.stationLines[0]);
        assertTrue(renvidor.lineNames[0].startsWith("%7%\n_a_min:5\n_A tér_"));
        assertArrayEquals(new String[]{"_munkanap7", "_hetvege7"}, renvidor.timeTable[0]);
        assertArrayEquals(new int[]{33000, 33101, 60001}, renvidor.timeTableInts[0][0]);
        assertEquals(0, renvidor.timeTableInts[0][1].length);
        assertEquals(Arrays.asList("A tér", "B tér"), renvidor.terminalNames);
        assertEquals(Arrays.asList("|7_a_-1|", "|7_b_-1|"), renvidor.initialStops);
        // Each terminal's map point comes from its two coordinates: A tér (20.8059, 48.0975) lands
        // at (3238, 893) and B tér (20.7834, 48.1030) at (2976, 797).
        assertEquals(Arrays.asList(3238, 2976), renvidor.pointXs);
        assertEquals(Arrays.asList(893, 797), renvidor.pointYs);
        assertEquals(2, renvidor.lineVisible.size());
    }

    @Test
    public void vectorMapArchiveGivesStopsAndMarkedPolylines() {
        // The S record gives one stop with a name, a type and two coordinate pairs, which become
        // two map points. The L record gives a polyline; in lineXs and lineYs its two points
        // follow one extra leading entry.
        DrawHelper.vektorterkep_betoltes("S|A tér|vm|20.8059|48.0975|20.7838|48.1027\nL|3|20.8059|48.0975|20.7834|48.1030\n");
        assertArrayEquals(new String[]{"A tér"}, renvidor.mapStopNames);
        assertArrayEquals(new String[]{"vm"}, renvidor.mapStopTypes);
        assertArrayEquals(new int[]{3238, 893, 2981, 803}, renvidor.mapStopPoints[0]);
        assertEquals(Arrays.asList(500000003, 3238, 2976), renvidor.lineXs);
        assertEquals(Arrays.asList(500000000, 893, 797), renvidor.lineYs);
        // An empty archive leaves a single entry in lineXs, so reloading drops the earlier
        // polyline's points instead of keeping them.
        DrawHelper.vektorterkep_betoltes("");
        assertEquals(1, renvidor.lineXs.size());
    }

    @Test
    public void routeArchiveSpreadsTimesBetweenStops() {
        app.start();
        // Route 1 comes from the bundled archive that start() loaded, and its index in the tables
        // is found by its label.
        int route = Arrays.asList(renvidor.stopLabels).indexOf("1");
        // The first variant has five times, rising from 0 to 540, and the point table holds six
        // entries; the times are spread over the run rather than all being zero.
        assertArrayEquals(new int[]{0, 120, 240, 390, 540}, renvidor.routeTable[route][0]);
        assertArrayEquals(new int[]{3238, 3238, 2976, 2610, 2235, 1870}, renvidor.stopTable[route][0]);
        assertEquals(12, renvidor.stopTimes[route][0]);
        assertTrue(renvidor.stopTexts2[route][0].startsWith("*Tiszai pályaudvar*_"));
    }

    @Test
    public void brokenDownloadedArchiveIsDeletedAndTheBundledDataUsed() throws Exception {
        app.start();
        File broken = new File(renvidor.appDataDir, "adat2019.zip");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a zip".getBytes());
        }
        File routes = new File(renvidor.appDataDir, "utvonal2019.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(routes))) {
            zip.putNextEntry(new ZipEntry("utvonal2019.txt"));
            zip.write("$1%x\nA|a|broken\nP x|y|1|2\n".getBytes());
        }
        // The flag is cleared before the call and asserted set after it, which shows the load ran
        // to the end despite the broken files.
        renvidor.archivesLoaded = false;
        renvidor.loadDataArchives(app.activity);
        assertTrue(renvidor.archivesLoaded);
        assertFalse(routes.exists());
        assertEquals(3, renvidor.stationLines.length);
        assertEquals(3, renvidor.stopLabels.length);
    }
}
