/*
 * Runs one of three menu actions, chosen by the fixed index. Index 0 clears selection and scroll
 * state and shows mapView, either on a short path when viewMode is 3 and startAction is 1 or after
 * saving the map offset and reloading settings. Index 1 cycles displayMode, saves settings and
 * redraws the owner view in place. Any other index shows mapView, first setting screenState and
 * reloading settings when viewMode is 3.
 */
package hu.renvidor.miskolc;

import android.view.View;

import java.util.ArrayList;

final class MenuClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick and stays fixed after construction.
     */
    public final int index;

    final MainView owner;

    public MenuClickListener(MainView mainView, int index) {
        this.index = index;
        this.owner = mainView;
    }

    @Override
    public final void onClick(View view) {
        if (index != 0) {
            if (index == 1) {
                renvidor.trackingPaused = false;
                renvidor.selectedStop = 0;
                renvidor.mapScale = 0.0f;
                // displayMode cycles through 0 to 4; after 4 it wraps back to 0.
                renvidor.displayMode++;
                if (renvidor.displayMode == 5) {
                    renvidor.displayMode = 0;
                }
                renvidor.saveSettings();
                renvidor.redrawPending = true;
                renvidor.redrawNeeded = true;
                renvidor.pendingIndex = -1;
                renvidor.stopAdded = true;
                renvidor.pageIndex = renvidor.currentMinute - 1;
                owner.scheduleRedraw();
                owner.invalidate();
            } else if (renvidor.viewMode == 3) {
                renvidor.screenState = 202204;
                renvidor.reloadSettings();
                owner.activity.setContentView(renvidor.mapView);
            } else {
                renvidor.mapMode = true;
                owner.activity.setContentView(renvidor.mapView);
            }
        } else {
            renvidor.pendingIndex = 0;
            renvidor.redrawPending = true;
            renvidor.mapMode = true;
            renvidor.trackingPaused = false;
            renvidor.redrawNeeded = true;
            renvidor.selectedStop = 0;
            renvidor.scrollIndex = 0;
            renvidor.scrollPosition = 0.0f;
            renvidor.useCustomTime = false;
            // The short path sets startAction back to 0, so the next click with index 0 takes the
            // longer path unless startAction is set to 1 again.
            if (renvidor.viewMode == 3 && renvidor.startAction == 1) {
                renvidor.lastDragY = 0;
                renvidor.dragY = 0;
                renvidor.dragMoved = false;
                renvidor.scrollOffset = 0;
                renvidor.screenState = 74;
                renvidor.startAction = 0;
                owner.activity.setContentView(renvidor.mapView);
            } else {
                renvidor.lastRefreshMinute = -1;
                renvidor.selectedIndex = 0;
                // mapMode, set true above, ends false on this path; only the short startAction
                // path keeps it true.
                renvidor.mapMode = false;
                renvidor.locationWanted = true;
                renvidor.lastDragY = 0;
                owner.handleZoom(false);
                renvidor.reloadNeeded = true;
                renvidor.redrawPending = true;
                renvidor.dialogShown = true;
                // An empty selected key resets currentPage to 0; a non-empty key keeps the current
                // page. selectedKey must not be null here.
                if (MapRenderer.selectedKey.length() < 1) {
                    renvidor.currentPage = 0;
                }
                // routeStopNames gets a new list, so any holder of the old list keeps its contents.
                renvidor.routeStopNames = new ArrayList();
                // The current map offset is copied before screenState and reloadSettings run.
                renvidor.savedOffsetX = renvidor.mapOffsetX;
                renvidor.savedOffsetY = renvidor.mapOffsetY;
                renvidor.screenState = 76;
                renvidor.reloadSettings();
                owner.activity.setContentView(renvidor.mapView);
            }
        }
    }
}
