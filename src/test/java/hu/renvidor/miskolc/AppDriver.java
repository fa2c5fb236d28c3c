/*
 * Wraps a Robolectric controller for the renvidor activity so tests can start it with fresh static
 * state, run its posted work, render 480x800 frames, feed it taps and back presses, and check for
 * process exit. Every input method ends by drawing a frame, so work started by the input has run
 * and the touch rectangles that tapRect reads come from the screen just drawn. Call start before
 * any other instance method, because they all use activity.
 */
package hu.renvidor.miskolc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app as its host does and drives it with frames, taps and keys.
 */
final class AppDriver {
    /**
     * Both stay null until start runs; a new start replaces them.
     */
    ActivityController<renvidor> controller;
    renvidor activity;

    /** Starts the app; the static state a new process would start without is reset first. */
    AppDriver start() {
        renvidor.activityCreated = false;
        renvidor.archivesLoaded = false;
        renvidor.netContRefreshed = false;
        renvidor.deleteFromSettings = false;
        renvidor.freezeValue = 0;
        controller = Robolectric.buildActivity(renvidor.class).setup();
        activity = controller.get();
        // Two frames let work posted while the first frame draws run as well, and get drawn by the
        // second.
        frame();
        frame();
        return this;
    }

    /** Lets the posted work run and draws one frame of the current content view. */
    Bitmap frame() {
        // Advancing the paused looper clock by 1.1 s runs delayed messages due within that time,
        // not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View view = activity.getWindow().getDecorView();
        // A fixed, exact 480x800 size keeps the touch rectangles at the same coordinates from
        // frame to frame.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Taps the centre of touch rectangle index (1-based) of the last frame. */
    void tapRect(int index) {
        // The rectangle lists are 0-based, so index 1 reads element 0; with x 100 and width 51 the
        // tap lands at 125.5, because dividing by 2f is float division.
        tap((Integer) renvidor.rectX.get(index - 1) + (Integer) renvidor.rectWidth.get(index - 1) / 2f,
                (Integer) renvidor.rectY.get(index - 1) + (Integer) renvidor.rectHeight.get(index - 1) / 2f);
    }

    void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Both events are sent straight to the decor view, one after the other, with no looper
        // step between them.
        activity.getWindow().getDecorView().dispatchTouchEvent(down);
        activity.getWindow().getDecorView().dispatchTouchEvent(up);
        frame();
    }

    void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frame();
    }

    void stop() {
        // Writes only appState; the controller's lifecycle is not driven.
        renvidor.appState = 50;
    }

    /** Runs action and expects it to end the process; System.exit is turned into an exception. */
    static void expectExit(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so only checkExit changes behaviour while this
        // manager is installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // AssertionError is not a SecurityException, so this failure passes through the catch.
            throw new AssertionError("the app did not end");
        } catch (SecurityException expected) {
            // System.exit was reached
        } finally {
            // Restored even when action throws something else.
            System.setSecurityManager(previous);
        }
    }
}
