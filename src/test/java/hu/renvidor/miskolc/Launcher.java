// Launcher: the host's part. Starts the app under Robolectric (as Android would start it) and
// feeds it taps and keys, writing a screenshot after every step. Not a test: its name is outside
// surefire's default includes, so it runs only when asked for:
//   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="wait:2000 tap:540,1500"
// Steps: tap:X,Y (screen pixels), back, wait:MS (Back on main screen 74 makes the app System.exit).
// Optional: -Dkeep=DIR (app data dir kept in DIR across runs), -Dproxy=HOST:PORT (http proxy,
// e.g. the data host stand-in under stubs/).
package hu.renvidor.miskolc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {

    @Test
    public void run() throws Exception {
        String proxy = System.getProperty("proxy", "");
        if (!proxy.isEmpty()) {
            System.setProperty("http.proxyHost", proxy.substring(0, proxy.lastIndexOf(':')));
            System.setProperty("http.proxyPort", proxy.substring(proxy.lastIndexOf(':') + 1));
            System.setProperty("http.nonProxyHosts", "");
        }
        Path data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).toPath();
        String keep = System.getProperty("keep", "");
        if (!keep.isEmpty() && new File(keep).isDirectory()) copy(Path.of(keep), data);

        // Android grants the manifest's INTERNET permission on install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        renvidor.activityCreated = false;
        renvidor activity = Robolectric.buildActivity(renvidor.class).setup().get();

        File screens = new File("target/screens");
        screens.mkdirs();
        for (File old : screens.listFiles()) old.delete(); // only this run's pictures
        List<String> steps = new ArrayList<>(List.of("start"));
        String given = System.getProperty("steps", "").trim();
        if (!given.isEmpty()) steps.addAll(Arrays.asList(given.split("\\s+")));
        for (int i = 0; i < steps.size(); i++) {
            String step = steps.get(i);
            if (step.startsWith("tap:")) {
                String[] xy = step.substring(4).split(",");
                float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                long t = SystemClock.uptimeMillis();
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent event = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
                    activity.dispatchTouchEvent(event);
                    event.recycle();
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                }
            } else if (step.equals("back")) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (step.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(step.substring(5)), TimeUnit.MILLISECONDS);
            } else if (!step.equals("start")) {
                throw new IllegalArgumentException("unknown step: " + step + " (use tap:X,Y, back, wait:MS)");
            }
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            int before = renvidor.screenState;
            File png = new File(screens, String.format("%02d-%s.png", i, step.replaceAll("[^A-Za-z0-9.-]", "_")));
            shoot(activity.getWindow().getDecorView(), png); // drawing it is also the forced onDraw
            System.out.printf("%02d %-18s screen %d -> %d  %s%n", i, step, before, renvidor.screenState, png);
            if (!keep.isEmpty()) copy(data, Path.of(keep)); // after every step: Back on 74 ends the JVM
        }
        renvidor.appState = 50; // stops MainView's loop (anything but 10 and 26, which exits)
    }

    private static void shoot(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
