/*
 * Runs the activity under Robolectric against a local HTTP server started from a Python script,
 * routing the app's plain HTTP through it with the JVM proxy properties. Each test starts that
 * server either running or already stopped, takes the app through a first start or a restart, and
 * checks files in appDataDir and static fields on renvidor. These cover the saved info file, the
 * banner flags canRetry, loadingFuggo and dataLoadOnly, the loaded archive and timetable, and the
 * real-time message with its link. Static fields are reset before each test, and the server and
 * proxy properties are cleared after it.
 */
package hu.renvidor.miskolc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The data host jobs against the stand-in under stubs/datahost: info file, data update, real-time info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataHostTest {
    /**
     * The info text the tests expect the server to deliver and the app to save as net_fuggo.mxe
     * and read into fuggoText.
     */
    private static final String INFO = "1/2024.09.01\n";
    private final AppDriver app = new AppDriver();
    private Process host;

    @Before
    public void reset() {
        // These are static, so without this reset one test's values would reach the next.
        renvidor.canRetry = false;
        renvidor.downloadRunning = false;
        renvidor.messageText = "";
        renvidor.netContRefreshed = false;
    }

    @After
    public void stop() {
        app.stop();
        if (host != null) {
            host.destroy();
        }
        // Cleared so later tests are not routed to a port that no longer answers.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /** Starts the stand-in and points the http proxy at it; a stopped one leaves its port refusing. */
    private void host(boolean running) throws Exception {
        // Port 0 lets the script take any free port. readLine blocks until it prints the port as
        // its first output line. Discarding stderr keeps an unread pipe from filling.
        host = new ProcessBuilder("python3", "stubs/datahost/server.py", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String port = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // An empty list means no host bypasses the proxy.
        System.setProperty("http.nonProxyHosts", "");
        if (!running) {
            host.destroy();
            // Waiting for the process to end makes the port refuse connections before the app
            // makes its first request.
            host.waitFor();
        }
    }

    private String read(String name) throws Exception {
        File file = new File(renvidor.appDataDir, name);
        // Returns null for a missing file, which the tests check with assertNull.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** First start to the main screen, waiting for the info fetch of screen 94 to end. */
    private void firstStart() throws Exception {
        // Android grants the manifest's normal permissions (INTERNET) on install; screen 82 checks it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        app.start();
        app.frame();
        app.tapRect(1);
        // The fetch runs off the looper, so real time is waited: at most 50 × 100 ms = 5 s, until
        // some message text appears.
        for (int i = 0; i != 50 && renvidor.messageText.isEmpty(); i++) {
            Thread.sleep(100);
        }
        app.frame();
        assertEquals(74, renvidor.screenState);
    }

    /**
     * Starts again on the same appDataDir; with the first-start choice already made, one frame is
     * expected to reach screen 74 without a tap.
     */
    private void restart() {
        app.stop();
        renvidor.netContRefreshed = false;
        app.start();
        app.frame();
        assertEquals(74, renvidor.screenState);
    }

    private boolean hasLateDeparture() {
        // Tests use the presence of 140000 in timeTableInts[0][0] to tell whether the newer
        // archive's timetable was loaded.
        for (int code : renvidor.timeTableInts[0][0]) {
            if (code == 140000) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void infoFileIsSavedAndReadOnTheNextStart() throws Exception {
        host(true);
        firstStart();
        assertEquals(INFO, read("net_fuggo.mxe"));
        restart();
        assertEquals(INFO, renvidor.fuggoText);
    }

    @Test
    public void failedInfoFetchKeepsTheSavedInfo() throws Exception {
        // With the server stopped, the fetch fails with the error prefix and nothing is saved. The
        // file is then written by hand, as if a previous run had saved it.
        host(false);
        firstStart();
        assertTrue(renvidor.messageText.startsWith("HIBAhhhh"));
        assertNull(read("net_fuggo.mxe"));
        Files.write(new File(renvidor.appDataDir, "net_fuggo.mxe").toPath(), INFO.getBytes(StandardCharsets.UTF_8));
        restart();
        assertEquals(INFO, read("net_fuggo.mxe"));
        assertEquals(INFO, renvidor.fuggoText);
        assertTrue(renvidor.canRetry);
    }

    @Test
    public void updateBannerLoadsTheNewerArchives() throws Exception {
        host(true);
        firstStart();
        assertFalse(renvidor.canRetry);
        restart();
        // The restart sees the saved info and raises the banner, while the timetable still comes
        // from the old data.
        assertTrue(renvidor.canRetry && renvidor.loadingFuggo);
        assertFalse(hasLateDeparture());
        app.tapRect(1);
        // Each frame idles 1.1 s, so the download gets up to about 13 s to return to screen 74.
        for (int i = 0; i != 12 && renvidor.screenState != 74; i++) {
            app.frame();
        }
        assertEquals(74, renvidor.screenState);
        assertTrue(new File(renvidor.appDataDir, "utvonal2019.zip").exists());
        assertEquals(INFO, read("net_cont.mxe"));
        assertTrue(hasLateDeparture());
        assertFalse(renvidor.canRetry);
    }

    @Test
    public void brokenUpdateKeepsTheDataInUse() throws Exception {
        host(true);
        firstStart();
        if (host != null) {
            host.destroy();
        }
        // The server is gone, so tapping the banner cannot download the newer data.
        host.waitFor();
        restart();
        assertTrue(renvidor.canRetry);
        app.tapRect(1);
        for (int i = 0; i != 12 && renvidor.screenState != 74; i++) {
            app.frame();
        }
        assertEquals(74, renvidor.screenState);
        assertFalse(renvidor.loadingFuggo);
        assertNull(read("adat2019.zip"));
        assertFalse(hasLateDeparture());
    }

    @Test
    public void bannerShowsOnlyForANewerAnnouncedVersion() {
        // Columns are netContText, fuggoText and the expected canRetry. Equal versions, an older
        // announcement, or an empty or non-matching fuggoText give false; "0\n" against
        // "1/2024.09.01\n" gives true.
        String[][] cases = {{"1/2024.09.01", "1/2024.09.01", "false"}, {"2/2024.10.01", "1/2024.09.01", "false"},
                {"0\n", "", "false"}, {"0\n", "<html>", "false"}, {"0\n", "1/2024.09.01\n", "true"}};
        for (String[] c : cases) {
            renvidor.netContText = c[0];
            renvidor.fuggoText = c[1];
            DrawHelper.checkDataVersion();
            assertEquals(c[1], Boolean.parseBoolean(c[2]), renvidor.canRetry);
            assertEquals(renvidor.canRetry, renvidor.dataLoadOnly);
        }
        // serverTime ends up holding the date part of the last case's fuggoText.
        assertEquals("2024.09.01", renvidor.serverTime);
    }

    /** Main screen -> live map -> "Valós hely" (13900), until the fetch or its fallback gave a message. */
    private void openRealTimeInfo() throws Exception {
        app.tapRect(2);
        assertEquals(75, renvidor.screenState);
        app.frame();
        app.tapRect(2);
        // Waits while the message is empty or still shows the error prefix, since the saved-copy
        // fallback follows a failed fetch.
        for (int i = 0; i != 50 && (renvidor.messageText.isEmpty() || renvidor.messageText.startsWith("HIBA")); i++) {
            Thread.sleep(100);
            app.frame();
        }
        assertEquals(13900, renvidor.screenState);
    }

    @Test
    public void realTimeInfoShowsTheMessageAndOpensItsLink() throws Exception {
        host(true);
        firstStart();
        openRealTimeInfo();
        assertTrue(renvidor.messageText.contains("Valós idejű információk"));
        // Tapping the first rectangle starts an activity whose data URI is the link field of the
        // message.
        app.tapRect(1);
        assertEquals("https://example.org/valos", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void realTimeInfoFallsBackToTheSavedCopy() throws Exception {
        host(false);
        firstStart();
        // Fields are separated by '>', and the last one is the link; the message must equal this
        // text exactly.
        String saved = "valos>1>Mentett információ>https://example.org/mentett";
        Files.write(new File(renvidor.appDataDir, "valosinfo.egg").toPath(), saved.getBytes(StandardCharsets.UTF_8));
        openRealTimeInfo();
        assertEquals(saved, renvidor.messageText);
        app.tapRect(1);
        assertEquals("https://example.org/mentett", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }
}
