// Launcher: the host's part. Starts the app under Robolectric (as Android would start it) and
// plays the device: it draws a frame every FRAME ms of looper time, feeds the app taps, drags, keys,
// menu picks and GPS fixes, answers its permission prompts as a user allowing them, prints the links
// it opens and writes a screenshot after every step. Not a test: its name is outside surefire's
// default includes, so it runs only when asked for:
//   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="wait:2000 tap:540,1500"
// Steps: tap:X,Y (screen pixels), drag:X1,Y1,X2,Y2, back, menu:TITLE (options menu item), wait:MS,
// gps:LAT,LON (the GPS reports this position from now on). Back on main screen 74 and menu:Kilépés
// make the app System.exit.
// Optional: -Dkeep=DIR (app data dir kept in DIR across runs), -Dproxy=HOST:PORT (http proxy,
// e.g. the data host stand-in under stubs/).
package hu.renvidor.miskolc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {
    /**
     * Also the step of frames(): a 50 ms wait runs as two idles, 30 ms and then 20 ms, each
     * followed by a draw.
     */
    private static final long FRAME = 30; // ms of looper time between two frames the display draws
    /**
     * One bitmap reused for every draw and recreated only when the decor view's size changes. Each
     * screenshot is compressed from it before the next draw paints over it.
     */
    private static Bitmap screen;

    @Test
    public void run() throws Exception {
        // A run first takes the "start" step and then the given steps in order. An unknown step, a
        // bad number or a missing menu item throws and ends the run, keeping the pictures taken so
        // far.
        String proxy = System.getProperty("proxy", "");
        if (!proxy.isEmpty()) {
            // HOST is everything before the last colon and PORT everything after it, so proxy:3128
            // gives host proxy and port 3128. A value without a colon throws here.
            System.setProperty("http.proxyHost", proxy.substring(0, proxy.lastIndexOf(':')));
            System.setProperty("http.proxyPort", proxy.substring(proxy.lastIndexOf(':') + 1));
            // Emptying nonProxyHosts clears the JDK's default exclusions, so local hosts such as
            // localhost also go through the proxy.
            System.setProperty("http.nonProxyHosts", "");
        }
        Path data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).toPath();
        String keep = System.getProperty("keep", "");
        // The kept files are copied in before the activity is built, so the app finds them when it
        // starts.
        if (!keep.isEmpty() && new File(keep).isDirectory()) copy(Path.of(keep), data);

        // Android grants the manifest's INTERNET permission on install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        renvidor.activityCreated = false;
        // setup() runs create, start, postCreate, resume and visible, so the view is attached and
        // laid out before the first draw.
        ActivityController<renvidor> app = Robolectric.buildActivity(renvidor.class).setup();
        renvidor activity = app.get();
        // Shadow of the app's LocationManager: gps steps enable the GPS provider through it and
        // push fixes to the app's listeners.
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Position from the last gps step; it is null until one runs, and after that it is
        // reported again after every step.
        Location fix = null;
        // The permission request already allowed, so that a request that is still the last one
        // recorded is not answered again on later steps.
        PermissionsRequest answered = null;

        File screens = new File("target/screens");
        screens.mkdirs();
        for (File old : screens.listFiles()) old.delete(); // only this run's pictures
        // "start" sends no input. It only settles the app and captures the opening screen as
        // picture 00.
        List<String> steps = new ArrayList<>(List.of("start"));
        String given = System.getProperty("steps", "").trim();
        // Steps are split on any whitespace, so a menu title containing a space becomes two steps
        // and the second is rejected as unknown.
        if (!given.isEmpty()) steps.addAll(Arrays.asList(given.split("\\s+")));
        for (int i = 0; i < steps.size(); i++) {
            // arg is the text after the first colon, or the whole step when it has no colon
            // (indexOf gives -1, so substring(0)).
            String step = steps.get(i), arg = step.substring(step.indexOf(':') + 1);
            // Holds up to four coordinates: a tap uses two and a drag four. Missing values stay 0,
            // and a fifth value throws.
            float[] p = new float[4];
            if (step.startsWith("tap:") || step.startsWith("drag:")) {
                String[] n = arg.split(",");
                for (int k = 0; k < n.length; k++) p[k] = Float.parseFloat(n[k]);
            }
            // The screen before the step is printed next to the screen after it, showing where the
            // step led.
            int before = renvidor.screenState;
            // All events of one gesture share this down time, as one real touch sequence does.
            long t = SystemClock.uptimeMillis();
            if (step.startsWith("tap:")) {
                // Press and release are 50 ms of looper time apart with frames in between, so the
                // app draws while the finger is down.
                touch(activity, t, MotionEvent.ACTION_DOWN, p[0], p[1]);
                frames(activity, 50);
                touch(activity, t, MotionEvent.ACTION_UP, p[0], p[1]);
                frames(activity, 50);
            } else if (step.startsWith("drag:")) { // a frame between moves: the first move anchors the app's drag
                touch(activity, t, MotionEvent.ACTION_DOWN, p[0], p[1]);
                // Eight evenly spaced moves: move k goes to start + (end - start) * k / 8, so
                // drag:0,0,800,0 passes x = 100, 200, … 800.
                for (int k = 1; k <= 8; k++) {
                    frames(activity, FRAME);
                    touch(activity, t, MotionEvent.ACTION_MOVE,
                            p[0] + (p[2] - p[0]) * k / 8, p[1] + (p[3] - p[1]) * k / 8);
                }
                // One more frame after the last move lets the app apply it before the release
                // arrives.
                frames(activity, FRAME);
                touch(activity, t, MotionEvent.ACTION_UP, p[2], p[3]);
                frames(activity, 50);
            } else if (step.equals("back")) {
                // Only a key-down goes straight to onKeyDown; no key-up follows.
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (step.startsWith("menu:")) { // the menu key builds the options menu; the user picks the item
                RoboMenu menu = new RoboMenu(activity);
                // Both create and prepare run, so items the app changes in onPrepareOptionsMenu
                // look as a user would see them. The item is then found by the title given after
                // "menu:".
                activity.onCreateOptionsMenu(menu);
                activity.onPrepareOptionsMenu(menu);
                MenuItem item = menu.findMenuItem(arg);
                if (item == null) throw new IllegalArgumentException("no menu item " + arg);
                activity.onOptionsItemSelected(item);
            } else if (step.startsWith("wait:")) {
                // wait:0 runs no slice and advances nothing; wait:45 idles 30 ms and then 15 ms.
                frames(activity, Long.parseLong(arg));
            } else if (step.startsWith("gps:")) {
                fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(arg.split(",")[0]));
                fix.setLongitude(Double.parseDouble(arg.split(",")[1]));
                // The fix is only stored here; it is reported below, after any permission prompt
                // has been answered.
                gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            } else if (!step.equals("start")) {
                throw new IllegalArgumentException("unknown step: " + step
                        + " (use tap:X,Y, drag:X1,Y1,X2,Y2, back, menu:TITLE, wait:MS, gps:LAT,LON)");
            }
            // Robolectric keeps only the last requestPermissions call. Comparing by identity with
            // the one already answered allows each request once.
            PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && asked != answered) { // the prompt covers the app; the user allows
                answered = asked;
                app.pause();
                // The grant is recorded before the callback, so permission checks made inside
                // onRequestPermissionsResult already see it.
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
                app.resume();
            }
            if (fix != null) gps.simulateLocation(fix); // the GPS reports the position again
            // Every step ends with 1.5 s of looper time, which is 50 frames of 30 ms, so the
            // screenshot shows the screen after it has settled.
            frames(activity, 1500);
            // The name is the two-digit index plus the step with every character other than
            // letters, digits, dot and minus turned into '_': step 3 tap:540,1500 becomes
            // 03-tap_540_1500.png.
            File png = new File(screens, String.format("%02d-%s.png", i, step.replaceAll("[^A-Za-z0-9.-]", "_")));
            try (OutputStream out = new FileOutputStream(png)) {
                // The capture is a fresh draw, so it is also one more onDraw for the app.
                draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.printf("%02d %-18s screen %d -> %d  %s%n", i, step, before, renvidor.screenState, png);
            // Empties the queue of activities started during the step. A permission request is
            // printed with the names it asks for; anything else is printed with its data, or as
            // the whole intent when it has none.
            for (Intent opened; (opened = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                String[] allowed = opened.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                System.out.println(PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.getAction())
                        ? "   allows " + String.join(", ", allowed)
                        : "   opens " + (opened.getData() != null ? opened.getData() : opened));
            }
            // Copying only adds and overwrites, so files the app deleted stay in DIR.
            if (!keep.isEmpty()) copy(data, Path.of(keep)); // after every step: Back on 74 ends the JVM
        }
        renvidor.appState = 50; // stops MainView's loop (anything but 10 and 26, which exits)
    }

    private static void touch(renvidor activity, long down, int action, float x, float y) {
        // The event time is the current looper time, while the down time stays the gesture's own.
        // The event goes through the activity as a window would deliver it and is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the app run ms of looper time, drawing a frame every FRAME ms as the display does. */
    private static void frames(renvidor activity, long ms) {
        for (long t = 0; t < ms; t += FRAME) {
            // The last slice is shortened so the total is exactly ms: 100 ms runs as 30, 30, 30
            // and 10.
            ShadowLooper.idleMainLooper(Math.min(FRAME, ms - t), TimeUnit.MILLISECONDS);
            draw(activity);
        }
    }

    /** Draws the screen; drawing is also the app's onDraw, which advances its screens. */
    private static Bitmap draw(renvidor activity) {
        View view = activity.getWindow().getDecorView();
        // Clamped to 1 because createBitmap rejects a zero size, which the view reports before its
        // first layout.
        int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
        if (screen == null || screen.getWidth() != w || screen.getHeight() != h) {
            screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // Cleared because the bitmap is reused; areas the view does not paint would otherwise keep
        // the previous frame.
        screen.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(screen));
        return screen;
    }

    private static void copy(Path from, Path to) throws Exception {
        // The walk yields each directory before its contents, so createDirectories runs before the
        // files inside are copied. Its first entry is from itself, which maps onto to.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
