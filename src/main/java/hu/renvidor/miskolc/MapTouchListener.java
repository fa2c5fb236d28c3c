/*
 * Turns a short tap on the main view into a segment selection. On touch down it records the raw
 * point in renvidor.touchX and touchY. On touch up it compares the lift point with that record,
 * and if the finger barely moved it converts the point to scrolled content coordinates. When
 * screenState is 39 it then hit-tests the segment rectangles. A hit stores the matching
 * MapRenderer time key, resets shared renvidor view state and asks the parent view to redraw.
 */
package hu.renvidor.miskolc;

import android.view.MotionEvent;
import android.view.View;

final class MapTouchListener implements View.OnTouchListener {
    final MainView parent;

    MapTouchListener(MainView mainView) {
        this.parent = mainView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Moves and other actions change nothing.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                // The event coordinate is truncated to int before subtracting, and a negative
                // difference is flipped to give an absolute distance.
                float x = renvidor.touchX - ((int) motionEvent.getX());
                if (x < 0.0f) {
                    x *= -1.0f;
                }
                float y = renvidor.touchY - ((int) motionEvent.getY());
                if (y < 0.0f) {
                    y *= -1.0f;
                }
                MainView mainView = this.parent;
                int height = mainView.getHeight();
                int width = mainView.getWidth();
                // a tap only counts if the finger moved less than 1% of the larger view side
                int tolerance = (int) ((height > width ? height : width) / 100.0f);
                if (x < tolerance && y < tolerance) {
                    // Until here touchX and touchY hold the down point; they now become content
                    // coordinates by adding the scroll view's offsets.
                    renvidor.touchX = motionEvent.getX() + renvidor.scrollView.getScrollX();
                    renvidor.touchY = motionEvent.getY() + renvidor.scrollView.getScrollY();
                    // Zero means no segment was hit; a hit stores the one-based position seg + 1.
                    renvidor.selectedIndex = 0;
                    if (renvidor.screenState == 39 && renvidor.segmentX != null) {
                        // The four segment lists are read by the same index, so segmentY,
                        // segmentWidth and segmentHeight must be at least as long as segmentX. The
                        // loop does not stop at a hit, so if rectangles overlap the last match
                        // wins.
                        for (int seg = 0; seg != renvidor.segmentX.size(); seg++) {
                            int segLeft = ((Integer) renvidor.segmentX.get(seg)).intValue();
                            int segTop = ((Integer) renvidor.segmentY.get(seg)).intValue();
                            int segWidth = ((Integer) renvidor.segmentWidth.get(seg)).intValue();
                            int segHeight = ((Integer) renvidor.segmentHeight.get(seg)).intValue();
                            int tapX = (int) renvidor.touchX;
                            int tapY = (int) renvidor.touchY;
                            // Bounds are strict, so a tap exactly on a segment edge misses it.
                            if (segLeft < tapX && segLeft + segWidth > tapX && segTop < tapY && segTop + segHeight > tapY) {
                                renvidor.selectedIndex = seg + 1;
                            }
                        }
                        if (renvidor.selectedIndex > 0) {
                            renvidor.resetSegments();
                            // Subtracting one maps the selection back to a zero-based timeKeys
                            // index. The key text before the first underscore must parse as an
                            // integer, or parseInt throws.
                            int hour = Integer.parseInt(MapRenderer.timeKeys.get(renvidor.selectedIndex - 1).split("_")[0]) / 60;
                            MapRenderer.selectedKey = MapRenderer.timeKeys.get(renvidor.selectedIndex - 1);
                            renvidor.trackingPaused = false;
                            renvidor.selectedStop = 0;
                            renvidor.mapScale = 0.0f;
                            renvidor.saveSettings();
                            renvidor.redrawPending = true;
                            renvidor.redrawNeeded = true;
                            renvidor.pendingIndex = -1;
                            renvidor.stopAdded = true;
                            renvidor.pageIndex = renvidor.currentMinute - 1;
                            this.parent.scheduleRedraw();
                            this.parent.invalidate();
                        }
                    }
                }
            }
        } else {
            renvidor.touchX = (int) motionEvent.getX();
            renvidor.touchY = (int) motionEvent.getY();
        }
        // Returning false leaves the event unconsumed in every case.
        return false;
    }
}
