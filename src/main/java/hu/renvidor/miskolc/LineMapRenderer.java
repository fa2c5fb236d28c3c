/*
 * Each call paints one frame by running a fixed sequence of steps over static state kept in
 * renvidor and MapRenderer2, and most of that state carries over to the next frame. The steps run
 * in this order. Visibility flags for 11 tile columns of 400 units and 3 rows of 600 units are
 * updated first. Drag deltas and follow mode then move mapOffsetX and mapOffsetY, and tiles are
 * decoded or redrawn after that, into bufferBitmap when one could be allocated. The selected line
 * is found by name in stopLabels, its routes are read from stopTable and stopYTable, and its
 * vehicles are parsed from the "|" records in stopList and placed by interpolating between two
 * points by the clock. Control buttons register their touch rectangles through addRect, and an
 * OutOfMemoryError during buffer creation or decoding only sets flags, which the last step turns
 * into a fallback to zoom 1 for the next frame.
 */
package hu.renvidor.miskolc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import app.util.MathUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Draws the map view in one pass: background tiles, the routes of the selected line, stops, moving
 * vehicles, and the control and info overlays. All state lives in static fields inherited from
 * renvidor and carries over between frames.
 */
public final class LineMapRenderer extends MapRenderer2
{

    /**
     * Renders one frame. Order matters here. Tile visibility is computed from the offsets the
     * previous frame left. The pan and follow steps then move the offsets, and tiles are placed
     * with the moved offsets. Screen positions are (map units + offset) * mapZoom, and both
     * offsets are kept at or below zero.
     */
    static void drawMap(final Canvas canvas) {
        // lineScale is 1 at zoom 1 and zoomStep at every other zoom, so all zoom levels above 1
        // share one scale whatever the value of mapZoom. It sizes baseTextSize and the stroke of
        // the vehicle tag frame.
        final double lineScale = renvidor.mapZoom == 1 ? 1.0 : renvidor.zoomStep;
        // The off-screen buffer is made once, at view size, while useBuffer is set. An
        // OutOfMemoryError clears useBuffer, so frames draw straight to the canvas, and raises
        // outOfMemory, which the end of the frame turns into the zoom 1 fallback.
        if (renvidor.useBuffer && renvidor.bufferBitmap == null) {
            try {
                // The buffer takes the view size at the moment it is created. This method creates
                // it only while bufferBitmap is null and never resizes it.
                renvidor.bufferBitmap = Bitmap.createBitmap(getViewWidth(), getViewHeight(), Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError outOfMemoryError) {
                renvidor.useBuffer = false;
                renvidor.outOfMemory = true;
            }
        }
        // Null when not buffered. Every later use of bufferCanvas sits behind a useBuffer check.
        final Canvas bufferCanvas = renvidor.useBuffer ? new Canvas(renvidor.bufferBitmap) : null;
        // 18 at zoom 1, otherwise scaled, e.g. zoomStep 2.0 gives 36. Tag boxes and fitted text
        // sizes are derived from it.
        final int baseTextSize = (int)(18.0 * lineScale);
        // textPaint serves almost every draw in the frame. Each step therefore sets the color,
        // size, style and alignment it needs, and whatever a step leaves behind carries into the
        // next one.
        renvidor.textPaint.setColor(renvidor.colorBackground);
        // The whole screen is cleared first, so the unbuffered path has to redraw tiles every
        // frame.
        canvas.drawRect(0.0f, 0.0f, getViewWidth(), getViewHeight(), renvidor.textPaint);
        // Centered text at baseTextSize is the starting state. The badge, info and tag drawing
        // below set the size back to baseTextSize after changing it.
        renvidor.textPaint.setTextSize(baseTextSize);
        renvidor.textPaint.setColor(Color.rgb(255, 0, 0));
        renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
        // the map tiles are reloaded whenever the set of visible columns or rows changes
        boolean reload = false;
        // Eleven columns of 400 units span map x 0 to 4400. A column whose left edge lies strictly
        // inside the viewport marks itself and the column to its left, which covers the screen
        // before that edge. A column whose span holds the viewport's left edge marks itself. Every
        // other column is cleared, and any flag change forces a reload. Example: mapOffsetX -500
        // and width 720 show 500 to 1220, so columns 1, 2 and 3 are marked and 0 and 4 to 10 are
        // cleared.
        for (int column = 0; column != 11; ++column) {
            // This clamp runs before the first test, so -mapOffsetX is never negative and column
            // 0, with left edge 0, never takes the first branch. columnVisible[column - 1] therefore
            // never reads index -1.
            if (renvidor.mapOffsetX > 0) {
                renvidor.mapOffsetX = 0;
            }
            // left is the column's left edge in map units. The view is taken to span from
            // -mapOffsetX to -mapOffsetX plus the view width, with the width used in pixels and
            // not divided by mapZoom.
            final int left = column * 400;
            if (left < getViewWidth() + renvidor.mapOffsetX * -1 && left > renvidor.mapOffsetX * -1) {
                if (!renvidor.columnVisible[column - 1]) {
                    reload = true;
                }
                renvidor.columnVisible[column - 1] = true;
                if (!renvidor.columnVisible[column]) {
                    reload = true;
                }
                renvidor.columnVisible[column] = true;
            }
            else {
                if (left < getViewWidth() + renvidor.mapOffsetX * -1) {
                    final int scrolled = renvidor.mapOffsetX * -1;
                    // The +1 on each side makes both comparisons inclusive. A scrolled distance
                    // equal to the column's left edge or to its right edge, (column + 1) * 400,
                    // still counts as inside the column.
                    if (left < scrolled + 1 && (column + 1) * 400 + 1 > scrolled) {
                        // Column 0's flag is not touched here. It is set only through column 1's
                        // first branch.
                        if (column != 0) {
                            if (!renvidor.columnVisible[column]) {
                                reload = true;
                            }
                            renvidor.columnVisible[column] = true;
                        }
                        continue;
                    }
                }
                // A column reaching this point lies either to the right of the view or wholly to
                // its left. Clearing a flag that was set counts as a change and forces a reload.
                if (renvidor.columnVisible[column]) {
                    reload = true;
                }
                renvidor.columnVisible[column] = false;
            }
        }
        // A forced redraw is consumed once. The fallback at the end sets it so the next frame
        // reloads.
        if (renvidor.forceRedraw) {
            renvidor.forceRedraw = false;
            reload = true;
        }
        // Three rows of 600 units cover map y 0 to 1800. Row 0 shows while the top of the view is
        // above 600; rows 1 and 2 show while their band overlaps the view. Example: mapOffsetY
        // -700 and height 1000 show 700 to 1700, so row 0 is off and rows 1 and 2 are on.
        final int scrolledY = renvidor.mapOffsetY * -1;
        if (600 > scrolledY) {
            if (!renvidor.rowVisible[0]) {
                renvidor.rowVisible[0] = true;
                reload = true;
            }
        }
        else if (renvidor.rowVisible[0]) {
            renvidor.rowVisible[0] = false;
            reload = true;
        }
        // Rows 1 and 2 test their band against scrolledY plus the view height in pixels, in the
        // same way the columns use the width.
        if (600 < getViewHeight() + scrolledY && 1200 > renvidor.mapOffsetY * -1) {
            if (!renvidor.rowVisible[1]) {
                renvidor.rowVisible[1] = true;
                reload = true;
            }
        }
        else if (renvidor.rowVisible[1]) {
            renvidor.rowVisible[1] = false;
            reload = true;
        }
        if (1200 < getViewHeight() + scrolledY && 1800 > renvidor.mapOffsetY * -1) {
            if (!renvidor.rowVisible[2]) {
                renvidor.rowVisible[2] = true;
                reload = true;
            }
        }
        else if (renvidor.rowVisible[2]) {
            renvidor.rowVisible[2] = false;
            reload = true;
        }
        // Zero means no previous position is recorded. Seeding both previous values from the
        // current ones makes the first delta zero, so the map does not jump.
        if (renvidor.lastDragY == 0) {
            renvidor.lastDragY = renvidor.dragY;
            renvidor.lastDragX = renvidor.dragX;
        }
        // previousY is read after the seeding above, so on the first frame it equals currentDragY
        // and both deltas come out as zero.
        final int previousY = renvidor.lastDragY;
        final int currentDragY = renvidor.dragY;
        // The integer division happens before the value becomes double, so fractions are lost: a
        // 7-pixel move at zoom 2 gives 3. stepY combines this with tileScale, which is recomputed
        // on every reload.
        final double touchDeltaY = (previousY - currentDragY) / renvidor.mapZoom;
        // The cast to int drops any fraction of the result. A small move at high zoom can
        // therefore give a step of 0 and leave the offset unchanged.
        final int stepY = (int)MathUtils.multiply(touchDeltaY, touchDeltaY, touchDeltaY, renvidor.tileScale);
        final int previousX = renvidor.lastDragX;
        final int currentDragX = renvidor.dragX;
        final double touchDeltaX = (previousX - currentDragX) / renvidor.mapZoom;
        final int stepX = (int)MathUtils.multiply(touchDeltaX, touchDeltaX, touchDeltaX, renvidor.tileScale);
        // minMapOffsetY is the most negative offset allowed. The clamp and the range test below
        // both use this copy, taken once per frame.
        final int minOffsetY = renvidor.minMapOffsetY;
        // Both clamps run before the move, so a step always starts from an offset inside
        // [minOffsetY, 0].
        if (renvidor.mapOffsetY < minOffsetY) {
            renvidor.mapOffsetY = minOffsetY;
        }
        if (renvidor.mapOffsetY > 0) {
            renvidor.mapOffsetY = 0;
        }
        // A negative previous value acts as a reset: it is replaced by the current position, which
        // makes this frame's delta zero.
        if (previousY * -1 != currentDragY) {
            if (previousY < 0) {
                renvidor.lastDragY = currentDragY;
            }
            // A step is applied only if it keeps the offset in range. A step that would cross the
            // limit is dropped whole, not clamped.
            final int deltaY = currentDragY - renvidor.lastDragY;
            if (deltaY > 0) {
                final int nextY = renvidor.mapOffsetY - stepY;
                // nextY < 1 is the integer form of nextY <= 0, the upper end of the allowed range.
                if (nextY < 1) {
                    renvidor.mapOffsetY = nextY;
                }
            }
            if (deltaY < 0) {
                final int nextY = renvidor.mapOffsetY - stepY;
                // This test is strict, so a step that would land exactly on minOffsetY is dropped
                // along with steps that would go past it.
                if (nextY > minOffsetY) {
                    renvidor.mapOffsetY = nextY;
                }
            }
            // This is true for a change of 8 or more pixels either way; -7 / 8 is 0. The flag
            // hides route arrows and is cleared when the overlays are drawn.
            if (deltaY / 8 != 0) {
                renvidor.dragMoved = true;
            }
            // The current position is stored last, so the next frame measures its delta from where
            // this frame ended.
            renvidor.lastDragY = currentDragY;
        }
        final int minOffsetX = renvidor.minMapOffsetX;
        if (renvidor.mapOffsetX < minOffsetX) {
            renvidor.mapOffsetX = minOffsetX;
        }
        // Here mapOffsetX gets only its lower clamp. The clamp to 0 already ran in the column loop.
        if (previousX * -1 != currentDragX) {
            if (previousX < 0) {
                renvidor.lastDragX = currentDragX;
            }
            final int deltaX = currentDragX - renvidor.lastDragX;
            // The X branches mirror the Y ones in swapped order. deltaX cannot be both negative
            // and positive, so at most one of them applies.
            if (deltaX < 0) {
                final int nextX = renvidor.mapOffsetX - stepX;
                if (nextX > minOffsetX) {
                    renvidor.mapOffsetX = nextX;
                }
            }
            if (deltaX > 0) {
                final int nextX = renvidor.mapOffsetX - stepX;
                if (nextX < 1) {
                    renvidor.mapOffsetX = nextX;
                }
            }
            if (deltaX / 8 != 0) {
                renvidor.dragMoved = true;
            }
            renvidor.lastDragX = currentDragX;
        }
        boolean gpsInRange;
        // Follow mode puts the converted location at the center of the view by subtracting half
        // the view in map units; width 720 at zoom 2 subtracts 180. This runs after the pan, so it
        // overrides a drag. Outside the accepted range the offsets stay as they are, and
        // gpsInRange false brings up the message.
        if (renvidor.followGps) {
            // Follow mode subtracts fixed offsets from the stored location. gpsY subtracts the
            // latitude from its constant, so map y grows as gpsLatitude falls, the same direction
            // in which screen y grows.
            final double gpsX = renvidor.gpsLongitude - 20527800;
            final int targetX = (int)MathUtils.divide(gpsX, gpsX, gpsX, 85.87) - getViewWidth() / (renvidor.mapZoom * 2);
            final double gpsY = 48148800 - renvidor.gpsLatitude;
            final int targetY = (int)MathUtils.divide(gpsY, gpsY, gpsY, 57.4) - getViewHeight() / (renvidor.mapZoom * 2);
            // The accepted x runs from 0 to 4000. The accepted y runs from minus one view height
            // in map units up to 1800 minus half a view height. A target outside this is not
            // clamped into it.
            boolean inRange = targetX >= 0 && 4000 >= targetX;
            if (targetY < getViewHeight() / renvidor.mapZoom * -1 || 1800 - getViewHeight() / (renvidor.mapZoom * 2) < targetY) {
                inRange = false;
            }
            if (inRange) {
                // The offsets become the negated targets; for example, targetX 300 gives
                // mapOffsetX -300. The drag clamps of this frame have already run, so these values
                // are first clamped on the next frame.
                renvidor.mapOffsetX = targetX * -1;
                renvidor.mapOffsetY = targetY * -1;
            }
            gpsInRange = inRange;
        }
        else {
            gpsInRange = true;
        }
        // Every tile bitmap is recycled before any new decode. The slots are not nulled here: the
        // decode loop overwrites or nulls each slot it reaches, and tileCount keeps the cached
        // pass away from the rest. In vector mode nothing is decoded and tileCount becomes 0.
        if (reload) {
            // logoBitmap is recycled and nulled on every reload, and nothing in this method
            // decodes it again.
            if (renvidor.logoBitmap != null) {
                renvidor.logoBitmap.recycle();
                renvidor.logoBitmap = null;
            }
            if (renvidor.tileBitmaps[0] != null) {
                renvidor.tileBitmaps[0].recycle();
            }
            if (renvidor.tileBitmaps[1] != null) {
                renvidor.tileBitmaps[1].recycle();
            }
            if (renvidor.tileBitmaps[2] != null) {
                renvidor.tileBitmaps[2].recycle();
            }
            if (renvidor.tileBitmaps[3] != null) {
                renvidor.tileBitmaps[3].recycle();
            }
            if (renvidor.tileBitmaps[4] != null) {
                renvidor.tileBitmaps[4].recycle();
            }
            if (renvidor.tileBitmaps[5] != null) {
                renvidor.tileBitmaps[5].recycle();
            }
            if (renvidor.tileBitmaps[6] != null) {
                renvidor.tileBitmaps[6].recycle();
            }
            if (renvidor.tileBitmaps[7] != null) {
                renvidor.tileBitmaps[7].recycle();
            }
            if (renvidor.tileBitmaps[8] != null) {
                renvidor.tileBitmaps[8].recycle();
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Tiles are decoded at the resource's own pixel size, without density scaling, because
            // placement uses fixed steps of 400 and 600 units.
            options.inScaled = false;
            // DENSITY_DEFAULT is 160, so lastDensity 2.0 gives 320. With inScaled false the
            // decoder does not rescale, and inDensity is only recorded as the density of the
            // decoded bitmap.
            options.inDensity = (int)(DisplayMetrics.DENSITY_DEFAULT * renvidor.lastDensity);
            // ALPHA_8 keeps only coverage, and such bitmaps are drawn in the paint's color. That
            // is why the paint is set to colorBackground before any tile is drawn.
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            final double density = renvidor.lastDensity * DisplayMetrics.DENSITY_DEFAULT;
            // The cast truncates. For example, lastDensity 1.33 gives a density of 212.8 and a
            // densityInt of 212, and tileScale is derived from both values.
            final double densityInt = (int)density;
            renvidor.tileScale = MathUtils.divide(densityInt, densityInt, density, densityInt);
            // A hint to collect the recycled tiles before the new decodes.
            System.gc();
            // The buffer is cleared before any new tile goes in, so tiles of columns that are no
            // longer visible do not stay behind in it.
            if (renvidor.useBuffer) {
                renvidor.textPaint.setColor(renvidor.colorBackground);
                bufferCanvas.drawRect(0.0f, 0.0f, getViewWidth(), getViewHeight(), renvidor.textPaint);
            }
            renvidor.textPaint.setColor(renvidor.colorBackground);
            int loaded;
            // In vector mode no tile is decoded or drawn. The buffer then holds only the cleared
            // background, and the cached pass has no slots to draw.
            if (!renvidor.vectorMap) {
                // loaded indexes tileBitmaps and visibleColumns indexes loadedColumns. Both
                // restart at 0 on every reload, so the slots are always packed from the front.
                loaded = 0;
                int visibleColumns = 0;
                // Each visible column fills three consecutive slots, top, middle and bottom, from
                // tileResIds[column * 3 + row]. loadedColumns records the column for the cached
                // pass. Example: with columns 1 and 2 visible, slots 0 to 5 come from tileResIds 3
                // to 8 and tileCount becomes 6. Only columns 0 to 9 are loaded. The capacity check
                // runs only at the start of a column, so the length of tileBitmaps must be a
                // multiple of three.
                for (int column = 0; column != 10; ++column) {
                    if (loaded > renvidor.tileBitmaps.length - 1) {
                        break;
                    }
                    if (renvidor.columnVisible[column]) {
                        // loadedColumns is filled in column order, so loadedColumns[k] is the
                        // column whose tiles sit in slots 3k, 3k + 1 and 3k + 2. The cached pass
                        // depends on this when it pairs slots with columns.
                        renvidor.loadedColumns[visibleColumns] = column;
                        ++visibleColumns;
                        // A row that is off screen has its slot freed and nulled, so nothing is
                        // drawn there.
                        if (!renvidor.rowVisible[0]) {
                            if (renvidor.tileBitmaps[loaded] != null) {
                                renvidor.tileBitmaps[loaded].recycle();
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        else {
                            // If decoding runs out of memory, the slot keeps what it held, and
                            // outOfMemory triggers the zoom 1 fallback at the end of the frame.
                            try {
                                // In theme 4 every decoded tile passes through invertBitmap before
                                // it is stored; the other themes store the tile as decoded. The
                                // same choice repeats for the middle and bottom rows.
                                if (renvidor.themeId == 4) {
                                    renvidor.tileBitmaps[loaded] = invertBitmap(BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.tileResIds[column * 3], options));
                                }
                                else {
                                    renvidor.tileBitmaps[loaded] = BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.tileResIds[column * 3], options);
                                }
                            }
                            catch (OutOfMemoryError outOfMemoryError) {
                                renvidor.outOfMemory = true;
                            }
                        }
                        final Bitmap topTile = renvidor.tileBitmaps[loaded];
                        if (topTile != null) {
                            try {
                                // The two minus signs cancel, giving (mapOffsetX + column * 400) *
                                // mapZoom. Example: offset -500, column 1 and zoom 2 give -200.
                                final double tileX = (-renvidor.mapOffsetX * -1 + column * 400) * renvidor.mapZoom;
                                final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                                // The row's top edge in map units, 0 here and 600 or 1200 for the
                                // middle and bottom tiles, is passed as the third argument; the
                                // rest of the call is the same for all three rows.
                                final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 0, renvidor.mapZoom);
                                final float tileTop = (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale);
                                // With a buffer the tile lands only in bufferBitmap. It reaches
                                // the screen when the whole buffer is copied onto the canvas after
                                // the tile step.
                                if (renvidor.useBuffer) {
                                    bufferCanvas.drawBitmap(topTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                                else {
                                    canvas.drawBitmap(topTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                            }
                            catch (Exception ex) {
                                // A slot whose draw throws is nulled, so the cached pass skips it.
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        // loaded advances even when the slot stays null, so every visible column
                        // takes exactly three slots, whether or not its rows are shown.
                        ++loaded;
                        if (!renvidor.rowVisible[1]) {
                            if (renvidor.tileBitmaps[loaded] != null) {
                                renvidor.tileBitmaps[loaded].recycle();
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        else {
                            try {
                                if (renvidor.themeId == 4) {
                                    renvidor.tileBitmaps[loaded] = invertBitmap(BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.tileResIds[column * 3 + 1], options));
                                }
                                else {
                                    renvidor.tileBitmaps[loaded] = BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.tileResIds[column * 3 + 1], options);
                                }
                            }
                            catch (OutOfMemoryError outOfMemoryError) {
                                renvidor.outOfMemory = true;
                            }
                        }
                        final Bitmap middleTile = renvidor.tileBitmaps[loaded];
                        if (middleTile != null) {
                            try {
                                final double tileX = (-renvidor.mapOffsetX * -1 + column * 400) * renvidor.mapZoom;
                                final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                                final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 600, renvidor.mapZoom);
                                final float tileTop = (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale);
                                if (renvidor.useBuffer) {
                                    bufferCanvas.drawBitmap(middleTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                                else {
                                    canvas.drawBitmap(middleTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                            }
                            catch (Exception ex) {
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        ++loaded;
                        if (!renvidor.rowVisible[2]) {
                            if (renvidor.tileBitmaps[loaded] != null) {
                                renvidor.tileBitmaps[loaded].recycle();
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        else {
                            try {
                                if (renvidor.themeId == 4) {
                                    renvidor.tileBitmaps[loaded] = invertBitmap(BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.tileResIds[column * 3 + 2], options));
                                }
                                else {
                                    renvidor.tileBitmaps[loaded] = BitmapFactory.decodeResource(renvidor.mapView.getResources(), renvidor.tileResIds[column * 3 + 2], options);
                                }
                            }
                            catch (OutOfMemoryError outOfMemoryError) {
                                renvidor.outOfMemory = true;
                            }
                        }
                        final Bitmap bottomTile = renvidor.tileBitmaps[loaded];
                        if (bottomTile != null) {
                            try {
                                final double tileX = (-renvidor.mapOffsetX * -1 + column * 400) * renvidor.mapZoom;
                                final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                                final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 1200, renvidor.mapZoom);
                                final float tileTop = (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale);
                                if (renvidor.useBuffer) {
                                    bufferCanvas.drawBitmap(bottomTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                                else {
                                    canvas.drawBitmap(bottomTile, tileLeft, tileTop, renvidor.textPaint);
                                }
                            }
                            catch (Exception ex) {
                                renvidor.tileBitmaps[loaded] = null;
                            }
                        }
                        ++loaded;
                    }
                }
            }
            else {
                loaded = 0;
            }
            // tileCount grows in steps of three, which the cached pass relies on.
            renvidor.tileCount = loaded;
        }
        else {
            // This branch runs when no visibility flag changed and no redraw was forced. Tiles
            // then come from the slots filled by the last reload, placed at the current offsets.
            renvidor.textPaint.setColor(renvidor.colorBackground);
            final boolean buffered = renvidor.useBuffer;
            if (!buffered) {
                // Without the buffer the screen was cleared at the start of the frame, so setting
                // the key to a value that no offsets give forces a full tile redraw every frame.
                renvidor.lastDrawnPosition = Integer.MIN_VALUE;
            }
            // The key packs both offsets as mapOffsetX * 10000 + mapOffsetY, e.g. (-500, -700)
            // gives -5000700. The buffer is redrawn only when the key changes; otherwise bufferBitmap
            // from the last frame is shown as it is.
            if (!reload && renvidor.lastDrawnPosition != renvidor.mapOffsetX * 10000 + renvidor.mapOffsetY) {
                if (buffered) {
                    renvidor.textPaint.setColor(renvidor.colorBackground);
                    // The buffer is cleared before the redraw, so tiles drawn at the old position
                    // do not show through at the new one.
                    bufferCanvas.drawRect(0.0f, 0.0f, getViewWidth(), getViewHeight(), renvidor.textPaint);
                }
                renvidor.textPaint.setColor(renvidor.colorBackground);
                int column = 0;
                // tile advances three per pass, two in the body and one in the header, while
                // column advances one. The loop ends because tileCount is always a multiple of
                // three.
                for (int tile = 0; tile != renvidor.tileCount; ++tile) {
                    // Null slots are skipped. This covers rows that were off screen at the last
                    // reload and tiles whose earlier draw threw.
                    final Bitmap topTile = renvidor.tileBitmaps[tile];
                    if (topTile != null) {
                        // Same placement as the reload pass, with the column taken from
                        // loadedColumns.
                        final double tileX = (renvidor.loadedColumns[column] * 400 - renvidor.mapOffsetX * -1) * renvidor.mapZoom;
                        final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                        final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 0, renvidor.mapZoom);
                        if (renvidor.useBuffer) {
                            bufferCanvas.drawBitmap(topTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                        else {
                            canvas.drawBitmap(topTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                    }
                    ++tile;
                    final Bitmap middleTile = renvidor.tileBitmaps[tile];
                    if (middleTile != null) {
                        final double tileX = (renvidor.loadedColumns[column] * 400 - renvidor.mapOffsetX * -1) * renvidor.mapZoom;
                        final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                        final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 600, renvidor.mapZoom);
                        if (renvidor.useBuffer) {
                            bufferCanvas.drawBitmap(middleTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                        else {
                            canvas.drawBitmap(middleTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                    }
                    ++tile;
                    final Bitmap bottomTile = renvidor.tileBitmaps[tile];
                    if (bottomTile != null) {
                        final double tileX = (renvidor.loadedColumns[column] * 400 - renvidor.mapOffsetX * -1) * renvidor.mapZoom;
                        final float tileLeft = (float)MathUtils.multiply(tileX, tileX, tileX, renvidor.tileScale);
                        final double tileY = MathUtils.scaledDifference(renvidor.mapOffsetY, -1, 1200, renvidor.mapZoom);
                        if (renvidor.useBuffer) {
                            bufferCanvas.drawBitmap(bottomTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                        else {
                            canvas.drawBitmap(bottomTile, tileLeft, (float)MathUtils.multiply(tileY, tileY, tileY, renvidor.tileScale), renvidor.textPaint);
                        }
                    }
                    ++column;
                }
                renvidor.lastDrawnPosition = renvidor.mapOffsetX * 10000 + renvidor.mapOffsetY;
            }
        }
        // The buffer goes onto the screen before routes, stops and vehicles, so those are drawn
        // over it.
        if (renvidor.useBuffer) {
            canvas.drawBitmap(renvidor.bufferBitmap, 0.0f, 0.0f, renvidor.textPaint);
        }
        // mapVisibility is a percent. The veil alpha is 255 minus 2.55 per percent, so 60 gives
        // 102, and 100 draws no veil. In vector mode the color is not set here, so the veil uses
        // the colorBackground left by the tile step.
        if (renvidor.mapVisibility != 100.0f) {
            if (!renvidor.vectorMap) {
                // Theme 4 veils the map in black and the other themes in white, both at the same
                // alpha taken from mapVisibility.
                renvidor.textPaint.setColor(Color.argb(255 - (int)(renvidor.mapVisibility * 2.55f), 255, 255, 255));
                if (renvidor.themeId == 4) {
                    renvidor.textPaint.setColor(Color.argb(255 - (int)(renvidor.mapVisibility * 2.55f), 0, 0, 0));
                }
            }
            canvas.drawRect(0.0f, 0.0f, getViewWidth(), getViewHeight(), renvidor.textPaint);
            // The paint is left opaque white after the veil. The route steps below set their own
            // colors before they draw.
            renvidor.textPaint.setColor(Color.argb(255, 255, 255, 255));
        }
        // The stroke width in pixels equals mapZoom, so the dimmed routes are 1 pixel wide at zoom
        // 1 and 3 pixels wide at zoom 3.
        renvidor.textPaint.setStrokeWidth(renvidor.mapZoom);
        final ArrayList<String> infos = new ArrayList<String>();
        // Runs only while routeStopNames is empty. It reads, line by line, the section after the
        // (currentPage + 1)-th "_min:" marker in lineNames[currentRoute]. Each line with at least
        // four "_" fields adds a name to routeStopNames, its x to routeStopXs and its y to
        // routeStopYs. If no line qualifies, the list stays empty and the parse runs again next
        // frame. Resetting terminalScrollForward and terminalScrollStart restart the terminal
        // scroll.
        if (renvidor.routeStopNames.size() == 0) {
            // routeStopXs and routeStopYs get new lists, but routeStopNames is appended to in
            // place. The three lists stay index-aligned because the parse runs only while
            // routeStopNames starts empty.
            renvidor.routeStopXs = new ArrayList<Integer>();
            renvidor.routeStopYs = new ArrayList<Integer>();
            MapRenderer2.terminalScrollForward = false;
            MapRenderer2.terminalScrollStart = 1;
            // split puts the text before the first marker into sections[0], so the loop starts at
            // 1 and sections[section] belongs to page section - 1. Example: "A_min:B_min:C" gives
            // A, B and C, and page 0 reads B.
            final String[] sections = renvidor.lineNames[renvidor.currentRoute].split("_min:");
            for (int section = 1; section != sections.length; ++section) {
                if (renvidor.currentPage == section - 1) {
                    final String[] lines = sections[section].split("\n");
                    for (int line = 0; line != lines.length; ++line) {
                        // parts[1] is the stop name, and parts[2] and parts[3] are the two
                        // coordinates. parts[0] is not read.
                        final String[] parts = lines[line].split("_");
                        if (parts.length > 3) {
                            renvidor.routeStopNames.add(parts[1]);
                            // The value is scaled by a million and truncated before the offset is
                            // subtracted, e.g. "20.6" gives 20600000 - 20527800 = 72200. A field
                            // that is not a number throws NumberFormatException out of the frame.
                            final double stopX = (int)(Double.parseDouble(parts[2]) * 1000000.0) - 20527800;
                            // Each converted coordinate is cast to int before it is stored, so the
                            // stop lists hold whole map units.
                            renvidor.routeStopXs.add((int)MathUtils.divide(stopX, stopX, stopX, 85.87));
                            final double stopY = 48148800 - (int)(Double.parseDouble(parts[3]) * 1000000.0);
                            renvidor.routeStopYs.add((int)MathUtils.divide(stopY, stopY, stopY, 57.4));
                        }
                    }
                }
            }
        }
        final ArrayList<String> labels = new ArrayList<String>();
        // The line name is the first "|" field of stationLines[currentRoute]. It must occur in
        // stopLabels: indexOf returns -1 otherwise, and routeTable[-1] throws.
        final String lineName = renvidor.stationLines[renvidor.currentRoute].split("\\|")[0];
        // stopLabels is copied into a list so that indexOf can look up the line name below.
        for (int label = 0; label != renvidor.stopLabels.length; ++label) {
            labels.add(renvidor.stopLabels[label]);
        }
        // Each row after the first gives one info text per route page: the fourth "|" field, or an
        // empty string.
        final String[] rows = renvidor.stationLines[renvidor.currentRoute].split("\n");
        // Row 0 is skipped, and the header reads the line name from its first "|" field. Row r
        // therefore belongs to route page r - 1, so infos.get(currentPage) gives the text of the
        // shown page.
        for (int row = 1; row != rows.length; ++row) {
            final String[] cells = rows[row].split("\\|");
            if (cells.length > 3) {
                infos.add(cells[3]);
            }
            else {
                infos.add("");
            }
        }
        // lineTableIndex selects the same line in stopTable and stopYTable. Route r of the line is
        // stopTable[index][r] for x and stopYTable[index][r] for y, read point by point.
        final int lineTableIndex = labels.indexOf(lineName);
        final int[][] routes = renvidor.stopTable[lineTableIndex];
        // The first point of route 0 has to exist. An empty entry for the line throws here, before
        // anything of the line is drawn.
        final double firstX = routes[0][0];
        // gpsLongitude and gpsLatitude are rewritten every frame from the first point of the line's
        // first route. They use the same constants as follow mode, in the other direction. Follow
        // mode reads these values.
        renvidor.gpsLongitude = (int)(firstX * 85.87 + 2.05278E07);
        final double firstY = renvidor.stopYTable[lineTableIndex][0][0];
        renvidor.gpsLatitude = (int)(4.81488E07 - firstY * 57.4);
        // pageCount is the number of routes of the line. The header and the route buttons use it.
        renvidor.pageCount = routes.length;
        // the other routes of the line, dimmed
        for (int route = 0; route != renvidor.stopTable[lineTableIndex].length; ++route) {
            // Routes other than currentPage are drawn as thin lines with alpha 100.
            if (route != renvidor.currentPage) {
                // Alpha 100 of 255 lets the tiles show through the dimmed lines. The color is set
                // again for every route that is not the shown page.
                renvidor.textPaint.setColor(Color.argb(100, 100, 100, 0));
                // Segment i joins point i to point i + 1, so a route of n points gives n - 1
                // segments, and a route of one point draws nothing.
                for (int point = 0; point != renvidor.stopTable[lineTableIndex][route].length - 1; ++point) {
                    final int x1 = renvidor.stopTable[lineTableIndex][route][point];
                    final int x2 = renvidor.stopTable[lineTableIndex][route][point + 1];
                    final int y1 = renvidor.stopYTable[lineTableIndex][route][point];
                    final int y2 = renvidor.stopYTable[lineTableIndex][route][point + 1];
                    // A segment is drawn only when all four coordinates are below 499999999.
                    if (x1 < 499999999 && x2 < 499999999 && y1 < 499999999 && y2 < 499999999) {
                        final int startX = renvidor.mapOffsetX + x1;
                        final int endX = renvidor.mapOffsetX + x2;
                        boolean visible;
                        // A segment counts as visible when at least one end has x strictly inside
                        // the view and at least one end has y strictly inside, in map units. A
                        // segment with both ends off screen is skipped even if it crosses the
                        // view.
                        if ((startX > 0 && startX < getViewWidth() / renvidor.mapZoom) || (endX > 0 && endX < getViewWidth() / renvidor.mapZoom)) {
                            final int startY = renvidor.mapOffsetY + y1;
                            final int endY = renvidor.mapOffsetY + y2;
                            visible = (startY > 0 && startY < getViewHeight() / renvidor.mapZoom) || (endY > 0 && endY < getViewHeight() / renvidor.mapZoom);
                        }
                        else {
                            visible = false;
                        }
                        if (visible) {
                            // Both ends use the same transform as the tiles, (coordinate + offset)
                            // * mapZoom. Example: x 1200 with offset -1000 at zoom 2 lands at
                            // screen x 400.
                            canvas.drawLine((x1 + renvidor.mapOffsetX) * renvidor.mapZoom, (y1 + renvidor.mapOffsetY) * renvidor.mapZoom, (x2 + renvidor.mapOffsetX) * renvidor.mapZoom, (y2 + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                        }
                    }
                }
            }
        }
        // Integer arithmetic: zoom 3 gives a width of 6.
        renvidor.textPaint.setStrokeWidth(renvidor.mapZoom * 4 / 2);
        // an arrow is drawn in place of every so many visible segments of the selected route
        int arrowEvery;
        // During a drag of 8 or more pixels, only the first visible segment becomes an arrow.
        // Otherwise every eleventh visible segment does.
        if (renvidor.dragMoved) {
            arrowEvery = 10000;
        }
        else {
            arrowEvery = 10;
        }
        for (int route = 0; route != renvidor.stopTable[lineTableIndex].length; ++route) {
            if (route == renvidor.currentPage) {
                // Even route pages are drawn in opaque blue, odd pages in opaque red.
                if (renvidor.currentPage % 2 == 0) {
                    renvidor.textPaint.setColor(Color.BLUE);
                }
                else {
                    renvidor.textPaint.setColor(Color.RED);
                }
                // Starting at arrowEvery puts an arrow on the first visible segment. After that,
                // ten plain segments come before the next arrow. Segments off screen do not
                // advance the count.
                int sinceArrow = arrowEvery;
                for (int point = 0; point != renvidor.stopTable[lineTableIndex][route].length - 1; ++point) {
                    final int x1 = renvidor.stopTable[lineTableIndex][route][point];
                    final int x2 = renvidor.stopTable[lineTableIndex][route][point + 1];
                    final int y1 = renvidor.stopYTable[lineTableIndex][route][point];
                    final int y2 = renvidor.stopYTable[lineTableIndex][route][point + 1];
                    if (x1 < 499999999 && x2 < 499999999 && y1 < 499999999 && y2 < 499999999) {
                        final int startX = renvidor.mapOffsetX + x1;
                        final int endX = renvidor.mapOffsetX + x2;
                        boolean visible;
                        if ((startX > 0 && startX < getViewWidth() / renvidor.mapZoom) || (endX > 0 && endX < getViewWidth() / renvidor.mapZoom)) {
                            final int startY = renvidor.mapOffsetY + y1;
                            final int endY = renvidor.mapOffsetY + y2;
                            visible = (startY > 0 && startY < getViewHeight() / renvidor.mapZoom) || (endY > 0 && endY < getViewHeight() / renvidor.mapZoom);
                        }
                        else {
                            visible = false;
                        }
                        if (visible) {
                            if (sinceArrow != arrowEvery) {
                                canvas.drawLine((x1 + renvidor.mapOffsetX) * renvidor.mapZoom, (y1 + renvidor.mapOffsetY) * renvidor.mapZoom, (x2 + renvidor.mapOffsetX) * renvidor.mapZoom, (y2 + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                                ++sinceArrow;
                            }
                            else {
                                // drawArrow takes the segment's screen end points and is drawn in
                                // place of drawLine. It is passed textPaint, which carries the
                                // route color and the stroke width set above.
                                drawArrow(renvidor.textPaint, canvas, (x1 + renvidor.mapOffsetX) * renvidor.mapZoom, (y1 + renvidor.mapOffsetY) * renvidor.mapZoom, (x2 + renvidor.mapOffsetX) * renvidor.mapZoom, (y2 + renvidor.mapOffsetY) * renvidor.mapZoom);
                                sinceArrow = 0;
                            }
                        }
                    }
                }
            }
        }
        // scroll bars
        renvidor.textPaint.setColor(Color.BLUE);
        renvidor.textPaint.setColor(Color.argb(199, 100, 100, 0));
        // The bars keep a position in proportion to the offset: vRatio maps minOffsetY..0 onto the
        // free track. Example: height 1000, a bar of 60 and minOffsetY -940 give ratio 1, so
        // mapOffsetY -470 draws the bar from 470 to 530.
        final float barSize = renvidor.multiplyPercent(getViewWidth(), 8.0f);
        // minMapOffsetY is negative, so the minus sign makes vRatio positive. vPos, computed from
        // an offset that is zero or below, comes out zero or negative.
        final float vRatio = (getViewHeight() - barSize) / renvidor.minMapOffsetY * -1.0f;
        final float vPos = renvidor.mapOffsetY * vRatio;
        // The vertical bar runs between 97% and 99% of the view width, a strip 2% of the width
        // wide next to the right edge.
        final float barLeft = getViewWidth() - renvidor.multiplyPercent(getViewWidth(), 3.0f);
        final float negBar = barSize * -1.0f;
        // Written out, the top edge is -vPos and the bottom edge is barSize - vPos. The bar
        // touches the top of the view when mapOffsetY is 0 and moves down as the offset falls.
        canvas.drawRect(barLeft, negBar - vPos + barSize, getViewWidth() - renvidor.multiplyPercent(getViewWidth(), 1.0f), barSize - vPos, renvidor.textPaint);
        final float hRatio = (getViewWidth() - barSize) / renvidor.minMapOffsetX * -1.0f;
        final float hPos = renvidor.mapOffsetX * hRatio;
        // The horizontal bar mirrors the vertical one: its left edge is -hPos and its right edge
        // is barSize - hPos. Its thickness is also 2% of the view width, placed between 3% and 1%
        // of the width above the bottom edge.
        canvas.drawRect(negBar - hPos + barSize, getViewHeight() - renvidor.multiplyPercent(getViewWidth(), 3.0f), barSize - hPos, getViewHeight() - renvidor.multiplyPercent(getViewWidth(), 1.0f), renvidor.textPaint);
        renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
        // Overlays are drawn only when no dialog is open and viewMode is not 1. forwardOrder flips
        // every frame, so stops and vehicles are drawn in reverse order on alternate frames, and
        // overlapping labels swap which one is on top.
        if (!renvidor.dialogOpen && !renvidor.drawing && renvidor.viewMode != 1) {
            // The routes of this frame have already been drawn when dragMoved is cleared, so a
            // drag affects the arrows of the frame it was measured in. While the overlays are
            // skipped, the flag stays set.
            renvidor.dragMoved = false;
            int station;
            if (renvidor.forwardOrder) {
                station = 0;
            }
            else {
                station = renvidor.mapStopNames.length - 1;
            }
            // The loop ends through the check at the end of its body.
            while (station != -1 || station != renvidor.mapStopNames.length) {
                // There is one type letter per coordinate pair of mapStopPoints[station]; letter i
                // belongs to the pair starting at index 2 * i.
                final char[] stopTypes = renvidor.mapStopTypes[station].toCharArray();
                int stopX = 0;
                int stopY = 0;
                int coord = 0;
                // Only the first pair is tested against the view. When it is off screen, no icon
                // of the station is drawn, but its label is still placed at that pair.
                while (coord != renvidor.mapStopPoints[station].length) {
                    if (coord == 0) {
                        stopX = renvidor.mapStopPoints[station][coord];
                        stopY = renvidor.mapStopPoints[station][coord + 1];
                        final int screenX = renvidor.mapOffsetX + stopX;
                        int screenY;
                        // screenY is assigned inside the condition, and short-circuit evaluation
                        // reaches that assignment only after the x tests pass. That is why it is
                        // never read unassigned.
                        final boolean onScreen = screenX > 0 && screenX < getViewWidth() / renvidor.mapZoom && (screenY = renvidor.mapOffsetY + stopY) > 0 && screenY < getViewHeight() / renvidor.mapZoom;
                        if (!onScreen) {
                            break;
                        }
                    }
                    // Each stop icon is drawn twice with the same glyph: filled in its type color,
                    // then stroked in grey as an outline. Both are faded by mapVisibility, where
                    // 100 gives alpha 255.
                    renvidor.textPaint.setTextSize(renvidor.mapZoom * 6);
                    renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    renvidor.textPaint.setColor(Color.GRAY);
                    // setColor replaces the alpha as well as the color, so applyAlpha is called
                    // again after every color change. The percent in mapVisibility becomes 0 to
                    // 255 through the factor 2.55.
                    applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    final int typeIndex = coord / 2;
                    // The letters 'v', 't' and 'm' pick their own fill; any other letter keeps the
                    // grey.
                    if (stopTypes[typeIndex] == 'v') {
                        renvidor.textPaint.setColor(Color.rgb(255, 87, 34));
                        applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    }
                    if (stopTypes[typeIndex] == 't') {
                        renvidor.textPaint.setColor(Color.YELLOW);
                        applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    }
                    if (stopTypes[typeIndex] == 'm') {
                        renvidor.textPaint.setColor(Color.MAGENTA);
                        applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    }
                    // The icon glyph is drawn with webTypeface. rbcTypeface is put back after each
                    // pair, and the marker and label steps below switch between the two again.
                    renvidor.textPaint.setTypeface(renvidor.webTypeface);
                    // Measured once, at whatever text size is set then, and reused at every zoom.
                    if (renvidor.iconHeight == 0) {
                        final Rect rect = new Rect();
                        renvidor.textPaint.getTextBounds("\uf55e", 0, 1, rect);
                        renvidor.iconHeight = (short)rect.height();
                    }
                    final int nextCoord = coord + 1;
                    // The icon is moved down by half its measured height, so its middle rather
                    // than its baseline lands on the stop.
                    canvas.drawText("\uf55e", (renvidor.mapStopPoints[station][coord] + renvidor.mapOffsetX) * renvidor.mapZoom, renvidor.iconHeight / 2 + (renvidor.mapStopPoints[station][nextCoord] + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    // The outline stroke is 4% of the icon size, for example 0.72 pixels for the
                    // 18-pixel icons at zoom 3.
                    renvidor.textPaint.setStrokeWidth(renvidor.multiplyPercent(renvidor.mapZoom * 6, 4.0f));
                    renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
                    if (renvidor.themeId == 4) {
                        renvidor.textPaint.setColor(Color.argb(255, 128, 128, 128));
                    }
                    applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    canvas.drawText("\uf55e", (renvidor.mapStopPoints[station][coord] + renvidor.mapOffsetX) * renvidor.mapZoom, renvidor.iconHeight / 2 + (renvidor.mapStopPoints[station][nextCoord] + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                    renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    // coord moves two values ahead to the next pair, and typeIndex, which is coord
                    // / 2, follows it to the next type letter.
                    coord = nextCoord + 1;
                }
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextSize(renvidor.mapZoom * 8);
                renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                renvidor.textPaint.setStyle(Paint.Style.FILL);
                renvidor.textPaint.setStrokeWidth(renvidor.multiplyPercent(renvidor.mapZoom * 9, 4.0f));
                renvidor.textPaint.setColor(Color.argb(255, 173, 51, 180));
                applyAlpha(180, renvidor.textPaint);
                // In theme 4 the color is set after applyAlpha, so these markers are drawn opaque
                // there. The other themes keep alpha 180.
                if (renvidor.themeId == 4) {
                    renvidor.textPaint.setColor(Color.argb(255, 128, 128, 128));
                }
                if (renvidor.iconHeight == 0) {
                    final Rect rect = new Rect();
                    renvidor.textPaint.getTextBounds("\uf55e", 0, 1, rect);
                    renvidor.iconHeight = (short)rect.height();
                }
                // These markers do not depend on the station apart from the label check, so they
                // are drawn again for every station that passes it.
                for (int j = 0; j != renvidor.routeStopXs.size(); ++j) {
                    if (!renvidor.mapStopNames[station].contains(" (végállomás lesz, törölni)")) {
                        final float iconX = (renvidor.routeStopXs.get(j) + renvidor.mapOffsetX) * renvidor.mapZoom;
                        final int iconY = (renvidor.routeStopYs.get(j) + renvidor.mapOffsetY) * renvidor.mapZoom;
                        canvas.drawText("\uf55e", iconX, renvidor.iconHeight / 2 + iconY, renvidor.textPaint);
                    }
                }
                renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
                renvidor.textPaint.setStyle(Paint.Style.FILL);
                // Names with the " (végállomás lesz, törölni)" suffix are hidden unless they are
                // in routeStopNames. Those are shown larger and without the suffix.
                boolean showLabel = !renvidor.mapStopNames[station].contains(" (végállomás lesz, törölni)");
                // Names that are stops of the shown route are drawn at mapZoom * 10 and the others
                // at mapZoom * 8, for example 30 against 24 at zoom 3.
                renvidor.textPaint.setTextSize(renvidor.mapZoom * 8);
                if (renvidor.routeStopNames.contains(renvidor.mapStopNames[station])) {
                    renvidor.textPaint.setTextSize(renvidor.mapZoom * 10);
                    showLabel = true;
                }
                if (showLabel) {
                    final String label = renvidor.mapStopNames[station].replace(" (végállomás lesz, törölni)", "");
                    renvidor.textPaint.setColor(renvidor.colorLabelBackground);
                    final Rect bounds = new Rect();
                    final String measured = MathUtils.concat(label, ".");
                    renvidor.textPaint.getTextBounds(measured, 0, measured.length(), bounds);
                    if (renvidor.labelHeight == 0) {
                        renvidor.labelHeight = (short)bounds.height();
                    }
                    // The box is centered on the stop with half the measured width on each side. A
                    // width of 60 with the stop at screen x 500 gives a box from 470 to 530.
                    final float boxLeft = (renvidor.mapOffsetX + stopX) * renvidor.mapZoom - bounds.width() / 2;
                    // The label box sits four map units above the stop, and its bottom edge is the
                    // text baseline.
                    final int labelBaseY = stopY - 4;
                    final float boxTop = (renvidor.mapOffsetY + labelBaseY) * renvidor.mapZoom - bounds.height();
                    final int centerX = (renvidor.mapOffsetX + stopX) * renvidor.mapZoom;
                    final float boxRight = bounds.width() / 2 + centerX;
                    final float boxBottom = (renvidor.mapOffsetY + labelBaseY) * renvidor.mapZoom;
                    canvas.drawRect(boxLeft, boxTop, boxRight, boxBottom, renvidor.textPaint);
                    renvidor.textPaint.setColor(renvidor.colorLabelText);
                    // Labels with descenders are lifted by the font descent so the tail stays
                    // inside the box; other labels sit on the box edge.
                    int descent;
                    if (!label.toLowerCase().contains("j") && !label.toLowerCase().contains("p")) {
                        if (!label.contains("g") && !label.toLowerCase().contains("q") && !label.toLowerCase().contains("y") && !label.toLowerCase().contains(",")) {
                            descent = 0;
                        }
                        else {
                            descent = (int)renvidor.textPaint.getFontMetrics().descent;
                        }
                    }
                    else {
                        descent = (int)renvidor.textPaint.getFontMetrics().descent;
                    }
                    applyAlpha((int)(renvidor.mapVisibility * 2.55f), renvidor.textPaint);
                    // Route stops get dark grey text. setColor comes after applyAlpha here, so
                    // that text is opaque however mapVisibility is set.
                    if (renvidor.routeStopNames.contains(renvidor.mapStopNames[station])) {
                        renvidor.textPaint.setColor(Color.DKGRAY);
                    }
                    canvas.drawText(label, (stopX + renvidor.mapOffsetX) * renvidor.mapZoom, (labelBaseY + renvidor.mapOffsetY) * renvidor.mapZoom - descent, renvidor.textPaint);
                }
                if (renvidor.forwardOrder) {
                    ++station;
                }
                else {
                    --station;
                }
                if (station == -1 || station == renvidor.mapStopNames.length) {
                    break;
                }
            }
            // One Calendar snapshot serves the rest of the overlay step. Vehicle positions and the
            // once-per-second tick read the same instant, and dayOfWeek, startHour and
            // currentMinute are stored before Refresher.updateDepartures is called.
            renvidor.dayOfWeek = (renvidor.calendar = Calendar.getInstance()).get(Calendar.DAY_OF_WEEK);
            renvidor.startHour = renvidor.calendar.get(Calendar.HOUR_OF_DAY);
            renvidor.currentMinute = renvidor.calendar.get(Calendar.MINUTE);
            Refresher.updateDepartures();
            final int firstVehicle = renvidor.forwardOrder ? 0 : renvidor.stopList.size() - 1;
            if (renvidor.stopList.size() > 0) {
                int vehicle = firstVehicle;
                while (true) {
                    if (vehicle == -1 && vehicle == renvidor.stopList.size()) {
                        break;
                    }
                    // Fields used: [0] line name, [1] route letter, [2..5] start x, start y, end x
                    // and end y, [6] tag letters, [8] optional info, [9] and [10] start and end
                    // second of the day, [11] delay in seconds.
                    final String[] fields = ((String)renvidor.stopList.get(vehicle)).split("\\|");
                    // Only records whose first field equals the selected line name are drawn. The
                    // other records still advance the index, and with it the tag slot.
                    if (lineName.equals(fields[0])) {
                        // vehicleX to vehicleNextY serve as scratch for the current vehicle.
                        // vehicleX and vehicleY are then moved to the position between the stops.
                        renvidor.vehicleX = Integer.parseInt(fields[2]);
                        renvidor.vehicleY = Integer.parseInt(fields[3]);
                        renvidor.vehicleNextX = Integer.parseInt(fields[4]);
                        renvidor.vehicleNextY = Integer.parseInt(fields[5]);
                        final int fromX = renvidor.vehicleX;
                        final int fromY = renvidor.vehicleY;
                        final int startTime = Integer.parseInt(fields[9]);
                        final int endTime = Integer.parseInt(fields[10]);
                        final int delay = Integer.parseInt(fields[11]);
                        // now counts seconds since midnight, less the delay. For example, 10:00:30
                        // with a delay of 30 gives 36000, so a late vehicle is placed as if the
                        // clock were behind.
                        final int now = renvidor.calendar.get(Calendar.SECOND) + renvidor.calendar.get(Calendar.MINUTE) * 60 + renvidor.calendar.get(Calendar.HOUR_OF_DAY) * 3600 - delay;
                        // position between the two stops in percent
                        double progress;
                        // An end time of -1 puts the vehicle at its end point. Otherwise the
                        // position starts at 50% at the start time and gains 100 / (end - start)
                        // percent per second, clamped to 0..100. Example: start 36000, end 36120
                        // and now 36030 give 30 * 0.833 + 50 = 75.
                        if (endTime == -1) {
                            progress = 100.0;
                        }
                        else {
                            // 100.0f is a float, so the rate is computed in float and then widened
                            // to double. A span of 120 seconds gives about 0.833 percent per
                            // second.
                            final double percentPerSecond = 100.0f / (endTime - startTime);
                            final double elapsed = now - startTime;
                            progress = elapsed * percentPerSecond + 50.0;
                            if (progress < 0.0) {
                                progress = 0.0;
                            }
                            if (progress > 100.0) {
                                progress = 100.0;
                            }
                        }
                        // The share of the span covered, e.g. a span of 200 at 75% gives 150.
                        final double spanX = renvidor.vehicleNextX - fromX;
                        final double spanY = renvidor.vehicleNextY - fromY;
                        final double startX = fromX;
                        final int currentX = (int)MathUtils.add(startX, startX, startX, spanX / 100.0 * progress);
                        renvidor.vehicleX = currentX;
                        final double startY = fromY;
                        renvidor.vehicleY = (int)MathUtils.add(startY, startY, startY, spanY / 100.0 * progress);
                        // viewLeft is the map x at the left edge of the screen. The vehicle must
                        // lie strictly inside the view on both axes, so one exactly on an edge is
                        // not drawn.
                        final int viewLeft = renvidor.mapOffsetX * -1;
                        // Tested in map units, with the view size divided by zoom.
                        if (currentX > viewLeft && currentX < getViewWidth() / renvidor.mapZoom + viewLeft) {
                            final int currentY = renvidor.vehicleY;
                            final int viewTop = renvidor.mapOffsetY * -1;
                            if (currentY > viewTop && currentY < getViewHeight() / renvidor.mapZoom + viewTop) {
                                String vehicleName = fields[0];
                                if (vehicleName.equals("")) {
                                    vehicleName = "00";
                                }
                                if (vehicleName.length() > 6) {
                                    vehicleName = vehicleName.substring(0, 5);
                                }
                                final StringBuilder builder = new StringBuilder();
                                for (final char c : vehicleName.toCharArray()) {
                                    builder.append((int)c);
                                }
                                final long vehicleCode = Long.parseLong(builder.toString()) / 23L;
                                final int toX = renvidor.vehicleNextX;
                                final int toY = renvidor.vehicleNextY;
                                String badge = fields[0];
                                // Vehicles with an info text get a trailing "*" on their badge.
                                if (fields.length > 8 && fields[8].length() > 1) {
                                    badge = MathUtils.concat(badge, "*");
                                }
                                // The tag is the line name, a dot and upper-cased letters of
                                // fields[6] from index 1. Names of 1, 2 and 3 characters take 4, 3
                                // and 2 letters when fields[6] is long enough; longer names take
                                // one. Example: "7" with "xabcd" gives "7.ABCD". fields[6] needs
                                // at least two characters, or substring throws.
                                String tag = fields[0] + "." + fields[6].substring(1, 2).toUpperCase();
                                if (fields[0].length() == 1 && fields[6].length() > 4) {
                                    tag = fields[0] + "." + fields[6].substring(1, 5).toUpperCase();
                                }
                                if (fields[0].length() == 2 && fields[6].length() > 3) {
                                    tag = fields[0] + "." + fields[6].substring(1, 4).toUpperCase();
                                }
                                if (fields[0].length() == 3 && fields[6].length() > 2) {
                                    tag = fields[0] + "." + fields[6].substring(1, 3).toUpperCase();
                                }
                                if (fields[0].length() > 3 && fields[6].length() > 2) {
                                    tag = fields[0] + "." + fields[6].substring(1, 2).toUpperCase();
                                }
                                final int otherVehicleColor = Color.argb(122, 192, 192, 192);
                                float sizeFactor;
                                int vehicleColor;
                                // The vehicle on the shown route page ('a' for page 0, 'b' for
                                // page 1) is drawn larger and in opaque cyan; the others are drawn
                                // in translucent grey.
                                if (fields[1].charAt(0) == renvidor.currentPage + 'a') {
                                    sizeFactor = 1.4f;
                                    vehicleColor = Color.CYAN;
                                }
                                else {
                                    vehicleColor = otherVehicleColor;
                                    sizeFactor = 1.1f;
                                }
                                // atan2 gives the heading in degrees from -180 to 180, with y
                                // growing downwards. arrowDx and arrowDy are the tip offset at
                                // arrowSize. The square root drops the sign of the sine, and the
                                // heading's sign puts it back.
                                final double headingDegrees = renvidor.heading = Math.atan2(toY - fromY, toX - fromX) * 180.0 / 3.141592653589793;
                                // The arrow length is 12 pixels per zoom step times sizeFactor,
                                // cast to int. Zoom 2 with sizeFactor 1.4 gives 33.
                                final int arrowSize = (int)(renvidor.mapZoom * 12 * sizeFactor);
                                final float arrowDx = arrowSize * (float)Math.cos((float)Math.toRadians(headingDegrees));
                                renvidor.arrowTipX = arrowDx;
                                final float arrowDy = renvidor.arrowTipY = (float)Math.sqrt(arrowSize * arrowSize - arrowDx * arrowDx);
                                // Example: a move straight up gives heading -90. The cosine is
                                // then 0, so arrowDx is 0, the root is 33, and the negative
                                // heading turns the tip offset into -33, pointing up.
                                if (headingDegrees < 0.0) {
                                    renvidor.arrowTipY = arrowDy * -1.0f;
                                }
                                // arrowOffsetX and arrowBaseY are the half base of the arrow at
                                // markerRadius, across the heading. arrowBaseY comes from a square
                                // root, so it is the cosine part without its sign.
                                final float arrowOffsetX = (renvidor.markerRadius = renvidor.mapZoom * 4 * sizeFactor) * (float)Math.sin((float)Math.toRadians(headingDegrees));
                                renvidor.arrowBaseX = arrowOffsetX;
                                renvidor.arrowBaseY = (float)Math.sqrt(renvidor.markerRadius * renvidor.markerRadius - arrowOffsetX * arrowOffsetX);
                                renvidor.textPaint.setColor(renvidor.markerRingColor);
                                // A disc in markerRingColor with a smaller dark disc on top (grey
                                // in theme 4) leaves a ring. The arrow and a disc of radius
                                // markerRadius are drawn over it.
                                canvas.drawCircle((renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.mapZoom * 6.5f * sizeFactor, renvidor.textPaint);
                                renvidor.textPaint.setColor(Color.argb(255, 0, 0, 0));
                                if (renvidor.themeId == 4) {
                                    renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
                                }
                                // The outer disc has a radius of 6.5 pixels per zoom step and the
                                // inner one 5, both times sizeFactor. At zoom 2 with 1.4 that
                                // gives 18.2 and 14, a ring 4.2 pixels wide.
                                canvas.drawCircle((renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.mapZoom * 5 * sizeFactor, renvidor.textPaint);
                                renvidor.textPaint.setColor(vehicleColor);
                                // The fill of the arrow and the two outline lines drawn after it
                                // use a stroke of one pixel per zoom step.
                                renvidor.textPaint.setStrokeWidth(renvidor.mapZoom * 1);
                                // The two branches put back the sign of the cosine that arrowBaseY
                                // lost. For headings between -90 and 90 the base corners are
                                // (-offsetX, +offsetY) and (+offsetX, -offsetY); otherwise the
                                // vertical signs flip. Example: heading 0 gives offsetX 0 and
                                // offsetY markerRadius, so the tip points right and the base is
                                // vertical.
                                if (headingDegrees > -90.0 && headingDegrees < 90.0) {
                                    final float centerX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float offsetX = renvidor.arrowBaseX;
                                    final float centerY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    final float offsetY = renvidor.arrowBaseY;
                                    final float tipX = centerX + renvidor.arrowTipX;
                                    final float tipY = renvidor.arrowTipY + centerY;
                                    final Path path = new Path();
                                    path.moveTo(centerX - offsetX, centerY + offsetY);
                                    path.lineTo(tipX, tipY);
                                    path.lineTo(centerX + offsetX, centerY - offsetY);
                                    path.close();
                                    canvas.drawPath(path, renvidor.textPaint);
                                    // The two sides of the arrow are traced from each base corner
                                    // to the tip in black, or in grey in theme 4, which outlines
                                    // the filled triangle.
                                    renvidor.textPaint.setColor(Color.rgb(0, 0, 0));
                                    if (renvidor.themeId == 4) {
                                        renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
                                    }
                                    final float lineX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float lineY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawLine(lineX - renvidor.arrowBaseX, renvidor.arrowBaseY + lineY, renvidor.arrowTipX + lineX, renvidor.arrowTipY + lineY, renvidor.textPaint);
                                    final float lineX2 = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float lineY2 = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawLine(renvidor.arrowBaseX + lineX2, lineY2 - renvidor.arrowBaseY, renvidor.arrowTipX + lineX2, renvidor.arrowTipY + lineY2, renvidor.textPaint);
                                }
                                else {
                                    final float centerX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float offsetX = renvidor.arrowBaseX;
                                    final float centerY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    final float offsetY = renvidor.arrowBaseY;
                                    final float tipX = renvidor.arrowTipX + centerX;
                                    final float tipY = renvidor.arrowTipY + centerY;
                                    final Path path = new Path();
                                    path.moveTo(centerX - offsetX, centerY - offsetY);
                                    path.lineTo(tipX, tipY);
                                    path.lineTo(centerX + offsetX, offsetY + centerY);
                                    path.close();
                                    canvas.drawPath(path, renvidor.textPaint);
                                    renvidor.textPaint.setColor(Color.rgb(0, 0, 0));
                                    if (renvidor.themeId == 4) {
                                        renvidor.textPaint.setColor(Color.argb(255, 192, 192, 192));
                                    }
                                    final float lineX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float lineY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawLine(lineX - renvidor.arrowBaseX, lineY - renvidor.arrowBaseY, renvidor.arrowTipX + lineX, renvidor.arrowTipY + lineY, renvidor.textPaint);
                                    final float lineX2 = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final float lineY2 = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawLine(renvidor.arrowBaseX + lineX2, renvidor.arrowBaseY + lineY2, renvidor.arrowTipX + lineX2, renvidor.arrowTipY + lineY2, renvidor.textPaint);
                                }
                                renvidor.textPaint.setColor(vehicleColor);
                                // The last disc covers the part of the triangle inside
                                // markerRadius. Since the base corners lie on that circle, only
                                // the part toward the tip stays visible.
                                canvas.drawCircle((renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.markerRadius, renvidor.textPaint);
                                // At zoom 1 the badge is left out. The text is drawn in white at
                                // four diagonal 2-pixel offsets, then in black at the center,
                                // which gives it an outline.
                                if (renvidor.mapZoom > 1) {
                                    // The badge baseline is 2 pixels per zoom step plus a quarter
                                    // of markerRadius below the vehicle center. For example, a
                                    // radius of 11.2 at zoom 2 gives 4 + 2.8.
                                    final float textShift = renvidor.markerRadius / 4.0f;
                                    renvidor.textPaint.setColor(Color.WHITE);
                                    // At zoom 2 with zoomStep 2 and sizeFactor 1.4 the badge size
                                    // is 36 * 1.4 - 5 = 45.4, so the shown route's badge is larger
                                    // than the others.
                                    renvidor.textPaint.setTextSize(baseTextSize * sizeFactor - 5.0f);
                                    renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom - 2, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom - 1 + textShift, renvidor.textPaint);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom - 2, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom + 1 + textShift, renvidor.textPaint);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom + 2, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom + 1 + textShift, renvidor.textPaint);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom + 2, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom - 1 + textShift, renvidor.textPaint);
                                    renvidor.textPaint.setColor(Color.BLACK);
                                    canvas.drawText(badge, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, renvidor.mapZoom * 2 + (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom + textShift, renvidor.textPaint);
                                    renvidor.textPaint.setTextSize(baseTextSize);
                                }
                                // each vehicle shows its tag in turn, one slot per second
                                final int slot = vehicle - vehicle / 5 * 5;
                                // scrollPosition steps once per calendar second and wraps after 5,
                                // so it takes values 0 to 5. slot is vehicle % 5, from 0 to 4, so
                                // each vehicle's tag shows for one second in six, and in the sixth
                                // second no tag is shown.
                                if (renvidor.scrollPosition == slot) {
                                    // The info text appears only when fields[8] has at least two
                                    // characters. This is the same test that adds the "*" to the
                                    // badge.
                                    if (fields.length > 8 && fields[8].length() > 1) {
                                        // Text sizes are fitted once per zoom level and cached; 0
                                        // means not fitted yet.
                                        if (renvidor.infoTextSizes[renvidor.mapZoom] == 0) {
                                            // The size is fitted with baseTextSize * 8 and
                                            // baseTextSize and a fixed sample string. It therefore
                                            // does not depend on the vehicle's own text, and one
                                            // size is shared by all vehicles at a zoom level.
                                            renvidor.infoTextSizes[renvidor.mapZoom] = renvidor.fitTextSize(renvidor.textPaint, baseTextSize * 8, baseTextSize, "A viszonylat infója alul");
                                        }
                                        renvidor.textPaint.setTextSize(renvidor.infoTextSizes[renvidor.mapZoom]);
                                        final int infoX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                        final float infoBase = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                        // The info baseline sits two marker radii below the
                                        // vehicle center, for example 22.4 pixels for a radius of
                                        // 11.2, and the sum is truncated to int.
                                        final int infoY = (int)(renvidor.markerRadius * 2.0f + infoBase);
                                        renvidor.textPaint.setColor(Color.WHITE);
                                        // The white halo is drawn at alpha 190. The black text
                                        // drawn after it is opaque, because setColor replaces the
                                        // alpha again.
                                        applyAlpha(190, renvidor.textPaint);
                                        final float rightX = infoX + 2;
                                        final float upperY = infoY - 2;
                                        canvas.drawText(fields[8], rightX, upperY, renvidor.textPaint);
                                        final float lowerY = infoY + 2;
                                        canvas.drawText(fields[8], rightX, lowerY, renvidor.textPaint);
                                        final float leftX = infoX - 2;
                                        canvas.drawText(fields[8], leftX, lowerY, renvidor.textPaint);
                                        canvas.drawText(fields[8], leftX, upperY, renvidor.textPaint);
                                        renvidor.textPaint.setColor(Color.BLACK);
                                        canvas.drawText(fields[8], infoX, infoY, renvidor.textPaint);
                                    }
                                    renvidor.textPaint.setTextSize(baseTextSize);
                                    // White at alpha 145 fills the tag box first. An outline in
                                    // vehicleColor is then stroked over the same rectangle.
                                    renvidor.textPaint.setColor(Color.argb(145, 255, 255, 255));
                                    final int tagX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    // The tag box is four base text sizes wide and one high, with
                                    // its bottom edge at the vehicle center.
                                    final int halfWidth = baseTextSize * 2;
                                    final int tagY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawRect(tagX - halfWidth, tagY - baseTextSize, tagX + halfWidth, tagY, renvidor.textPaint);
                                    renvidor.textPaint.setColor(vehicleColor);
                                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                                    // The frame stroke is 2 * lineScale, for example 4 when
                                    // zoomStep is 2.
                                    renvidor.textPaint.setStrokeWidth((float)(2.0 * lineScale));
                                    final int frameX = (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom;
                                    final int frameY = (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom;
                                    canvas.drawRect(frameX - halfWidth, frameY - baseTextSize, frameX + halfWidth, frameY, renvidor.textPaint);
                                    // The stroke width and style go back to 1 and FILL, so the tag
                                    // text and later overlays are filled rather than outlined.
                                    renvidor.textPaint.setStrokeWidth(1.0f);
                                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                                    renvidor.textPaint.setColor(Color.BLACK);
                                    if (renvidor.labelTextSizes[renvidor.mapZoom] == 0) {
                                        // Fitted with baseTextSize * 4 and baseTextSize and a
                                        // fixed sample, so every tag at one zoom level gets the
                                        // same size whatever its length.
                                        renvidor.labelTextSizes[renvidor.mapZoom] = renvidor.fitTextSize(renvidor.textPaint, baseTextSize * 4, baseTextSize, "AUC1.C");
                                    }
                                    renvidor.textPaint.setTextSize(renvidor.labelTextSizes[renvidor.mapZoom]);
                                    // The tag's baseline is the vehicle center, which is also the
                                    // bottom edge of its box. It is centered horizontally because
                                    // the alignment is still CENTER from earlier in this step.
                                    canvas.drawText(tag, (renvidor.vehicleX + renvidor.mapOffsetX) * renvidor.mapZoom, (renvidor.vehicleY + renvidor.mapOffsetY) * renvidor.mapZoom, renvidor.textPaint);
                                    renvidor.textPaint.setTextSize(baseTextSize);
                                }
                            }
                        }
                    }
                    if (renvidor.forwardOrder) {
                        vehicle = vehicle + 1;
                    }
                    else {
                        vehicle = vehicle - 1;
                    }
                    // The loop ends through this check, after stepping in the current direction.
                    if (vehicle == -1 || vehicle == renvidor.stopList.size()) {
                        break;
                    }
                }
            }
            renvidor.textPaint.setColor(Color.BLACK);
            StopLabelRenderer.drawFilteredLabels(canvas, "|" + lineName + "_");
            if (renvidor.forwardOrder) {
                renvidor.forwardOrder = false;
            }
            else {
                renvidor.forwardOrder = true;
            }
            // Once per wall-clock second: the peak frame count goes to maxFrameCount, the counter
            // restarts, animationTick grows and the tag slot advances.
            if (renvidor.lastSecond != renvidor.calendar.get(Calendar.SECOND)) {
                final int frames = renvidor.frameCount;
                if (frames > renvidor.maxFrameCount) {
                    renvidor.maxFrameCount = frames;
                }
                renvidor.frameCount = 0;
                renvidor.scrollPosition += 1.0f;
                ++renvidor.animationTick;
                renvidor.lastSecond = renvidor.calendar.get(Calendar.SECOND);
            }
            if (renvidor.scrollPosition > 5) {
                renvidor.scrollPosition = 0.0f;
            }
            renvidor.textPaint.setColor(Color.BLACK);
            // frameCount is incremented after the once-per-second check, so the frame that starts
            // a new second counts toward that second. maxFrameCount keeps the highest count seen
            // so far.
            ++renvidor.frameCount;
            // The control buttons, the info panel, the memory warning and the GPS message are all
            // drawn only while locationWanted is set, and trackingPaused is set again on every
            // such frame.
            if (renvidor.locationWanted) {
                if (renvidor.logoBitmap != null) {
                    renvidor.logoBitmap.recycle();
                }
                System.gc();
                renvidor.trackingPaused = true;
                // Buttons are squares of 9% of the view height, and the gap splits the rest of the
                // width into three. Example: width 720 and height 1280 give buttons of 115.2 and a
                // gap of (int)(720 - 230.4) / 3 = 163.
                final int buttonGap = (int)(getViewWidth() - renvidor.multiplyPercent(getViewHeight(), 9.0f) * 2.0f) / 3;
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                // iconTextSize holds the fitted size of the control glyphs; 0 means not fitted yet.
                if (renvidor.iconTextSize == 0) {
                    // The control glyphs are fitted into a square of 9% of the view height, which
                    // is passed as both size arguments. The check runs after the first
                    // setTextSize, so on the first frame the size is 0 until this fit.
                    renvidor.iconTextSize = renvidor.fitTextSize(renvidor.textPaint, (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), "\uf320");
                }
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
                // The outline stroke of the control glyphs is 4% of their text size.
                renvidor.textPaint.setStrokeWidth(renvidor.multiplyPercent(renvidor.iconTextSize, 4.0f));
                if (!renvidor.zoomInDisabled) {
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    renvidor.textPaint.setColor(renvidor.colorShadow);
                    // At lastDensity 0.69 or below the glyph is not drawn, but its label and its
                    // touch rectangle are still added.
                    if (renvidor.lastDensity > 0.69) {
                        // The glyph is left aligned one button width in from the right edge, with
                        // its baseline on the bottom edge of the view.
                        canvas.drawText("\uf320", getViewWidth() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), getViewHeight(), renvidor.textPaint);
                    }
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    renvidor.textPaint.setColor(renvidor.colorGrayShadow);
                    if (renvidor.lastDensity > 0.69) {
                        canvas.drawText("\uf320", getViewWidth() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), getViewHeight(), renvidor.textPaint);
                    }
                    // The label is given the button's horizontal center, half a button in from the
                    // right edge, and the bottom edge as its y.
                    drawOutlinedText(canvas, "Nagyítás", getViewWidth() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) / 2, getViewHeight());
                }
                // The rectangle is added whether or not the button was drawn, and the same holds
                // for the other buttons.
                renvidor.addRect(getViewWidth() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), getViewHeight() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f));
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                // The "- útvonal" button is shown from the second route page on.
                if (renvidor.currentPage != 0) {
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    renvidor.textPaint.setColor(renvidor.colorShadow);
                    // With left alignment at x 0 this glyph fills the bottom-left button square.
                    canvas.drawText("\uf3c6", 0.0f, getViewHeight(), renvidor.textPaint);
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    renvidor.textPaint.setColor(renvidor.colorGrayShadow);
                    canvas.drawText("\uf3c6", 0.0f, getViewHeight(), renvidor.textPaint);
                    drawOutlinedText(canvas, "- útvonal", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) / 2, getViewHeight());
                }
                // The arguments are left, top, width and height, so this registers the bottom-left
                // square of one button size.
                renvidor.addRect(0.0f, getViewHeight() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f));
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                final Rect buttonBounds = new Rect();
                // buttonBounds is measured from this glyph at iconTextSize. Its height later lifts
                // all three info rows above the buttons.
                renvidor.textPaint.getTextBounds("\uf3c9", 0, 1, buttonBounds);
                renvidor.textPaint.setStyle(Paint.Style.FILL);
                renvidor.textPaint.setColor(renvidor.colorShadow);
                // The "+ útvonal" button is shown up to the second-to-last page.
                if (renvidor.currentPage != renvidor.pageCount - 1) {
                    // With width 720 and height 1280 the button is 115 and the gap 163, so this
                    // center is 115 + 163 - 28 = 250.
                    canvas.drawText("\uf3c9", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + buttonGap - (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f), getViewHeight(), renvidor.textPaint);
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    renvidor.textPaint.setColor(renvidor.colorGrayShadow);
                    canvas.drawText("\uf3c9", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + buttonGap - (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f), getViewHeight(), renvidor.textPaint);
                    drawOutlinedText(canvas, "+ útvonal", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + buttonGap - (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f), getViewHeight());
                }
                // The rectangle starts half a button left of the glyph's center, so in the same
                // example its left edge is 250 - 57 = 193.
                renvidor.addRect((int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + buttonGap - (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f) - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) / 2, getViewHeight() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f));
                renvidor.textPaint.setTypeface(renvidor.webTypeface);
                renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                renvidor.textPaint.setTextSize(renvidor.iconTextSize);
                // The zoom-out button is shown only above zoom 1 and while zoomOutDisabled is not
                // set.
                if (renvidor.mapZoom != 1 && !renvidor.zoomOutDisabled) {
                    renvidor.textPaint.setStyle(Paint.Style.FILL);
                    renvidor.textPaint.setColor(renvidor.colorShadow);
                    final int doubleGap = buttonGap * 2;
                    // In the same example the zoom-out center is 115 + 326 + 28 = 469, and the
                    // rectangle below starts at 469 - 57 = 412.
                    canvas.drawText("\uf321", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + doubleGap + (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f), getViewHeight(), renvidor.textPaint);
                    renvidor.textPaint.setStyle(Paint.Style.STROKE);
                    renvidor.textPaint.setColor(renvidor.colorGrayShadow);
                    canvas.drawText("\uf321", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + doubleGap + (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f), getViewHeight(), renvidor.textPaint);
                    drawOutlinedText(canvas, "Kicsinyítés", (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + doubleGap + (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f), getViewHeight());
                }
                renvidor.addRect(buttonGap * 2 + (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) + (int)(renvidor.multiplyPercent(getViewHeight(), 9.0f) / 4.0f) - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f) / 2, getViewHeight() - (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f), (int)renvidor.multiplyPercent(getViewHeight(), 9.0f));
                renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
                renvidor.textPaint.setStyle(Paint.Style.FILL);
                renvidor.fillPaint.setColor(Color.rgb(0, 0, 204));
                renvidor.fillPaint.setTextSize(20.0f);
                if (!renvidor.memoryLow) {
                    if (MapRenderer2.enabled) {
                        final int pad = (int)renvidor.multiplyPercent(getViewWidth(), 2.0f);
                        renvidor.textPaint.setStyle(Paint.Style.FILL);
                        renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
                        // Slot 9 of labelTextSizes holds the header size. The same array is indexed
                        // by mapZoom, so a zoom of 9 would share this slot.
                        if (renvidor.labelTextSizes[9] == 0) {
                            // The header size is fitted with a fifth of the view width and the
                            // full view height, using the longest of the day names below by
                            // character count.
                            renvidor.labelTextSizes[9] = renvidor.fitTextSize(renvidor.textPaint, getViewWidth() / 5, getViewHeight(), "Csütörtök");
                        }
                        renvidor.textPaint.setTextSize(renvidor.labelTextSizes[9]);
                        renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
                        String dayName = renvidor.dateText;
                        if (dayName == "") {
                            // dayOfWeek comes from this frame's Calendar snapshot, so the name
                            // follows the device clock and locale-independent Calendar constants.
                            if (renvidor.dayOfWeek == Calendar.SUNDAY) {
                                dayName = "Vasárnap";
                            }
                            if (renvidor.dayOfWeek == Calendar.SATURDAY) {
                                dayName = "Szombat";
                            }
                            if (renvidor.dayOfWeek == Calendar.FRIDAY) {
                                dayName = "Péntek";
                            }
                            if (renvidor.dayOfWeek == Calendar.THURSDAY) {
                                dayName = "Csütörtök";
                            }
                            if (renvidor.dayOfWeek == Calendar.WEDNESDAY) {
                                dayName = "Szerda";
                            }
                            if (renvidor.dayOfWeek == Calendar.TUESDAY) {
                                dayName = "Kedd";
                            }
                            if (renvidor.dayOfWeek == Calendar.MONDAY) {
                                dayName = "Hétfő";
                            }
                        }
                        // Example: line "7" on page index 1 of 3 on a Tuesday gives "7 | Útvonal:
                        // 2 / 3 | Kedd", where the page is shown counting from 1.
                        final String header = renvidor.stationLines[renvidor.currentRoute].split("\n")[0].split("\\|")[0] + " | Útvonal: " + (renvidor.currentPage + 1) + " / " + renvidor.pageCount + " | " + dayName;
                        String info;
                        // A page beyond the info rows gets a fixed message instead.
                        if (renvidor.currentPage >= infos.size()) {
                            info = "Az irány nincs a menetrendben";
                        }
                        else {
                            info = infos.get(renvidor.currentPage);
                        }
                        // without an info line the header moves into the info row
                        String infoLine;
                        String headerLine;
                        if (info.length() == 0) {
                            infoLine = header;
                            headerLine = "";
                        }
                        else {
                            headerLine = header;
                            infoLine = "Infó: ".concat(info);
                        }
                        String terminals;
                        if (renvidor.routeStopNames.size() > 0) {
                            // Only the last name has the suffix removed.
                            terminals = renvidor.routeStopNames.get(0) + " ˔ " + renvidor.routeStopNames.get(renvidor.routeStopNames.size() - 1).replace(" (végállomás lesz, törölni)", "");
                        }
                        else {
                            terminals = "";
                        }
                        final Rect headerBounds = new Rect();
                        // All three lines are measured at the header size set above. The boxes are
                        // sized from these bounds, and the terminal line is measured again if it
                        // scrolls.
                        renvidor.textPaint.getTextBounds(headerLine, 0, headerLine.length(), headerBounds);
                        final Rect terminalsBounds = new Rect();
                        renvidor.textPaint.getTextBounds(terminals, 0, terminals.length(), terminalsBounds);
                        final Rect infoBounds = new Rect();
                        renvidor.textPaint.getTextBounds(infoLine, 0, infoLine.length(), infoBounds);
                        renvidor.textPaint.setColor(renvidor.colorDarkRed);
                        // The three boxes are aligned half a pad from the right edge and run 10%
                        // of the text width past it. They stack above the control bar: the header
                        // is raised 7.5 pads, the info 4 pads and the terminals about one pad.
                        // Example: width 720 gives a pad of 14, a header lift of 105 and an info
                        // lift of 56.
                        final int halfPad = pad / 2;
                        final float headerLeft = getViewWidth() - (headerBounds.width() + halfPad);
                        final float headerTop = getViewHeight() - headerBounds.height() - buttonBounds.height() - (int)MathUtils.multiply(pad, pad, pad, 8.5);
                        final float headerRight = renvidor.multiplyPercent(headerBounds.width(), 10.0f) + (getViewWidth() - halfPad);
                        final int headerLift = (int)(pad * 7.5);
                        canvas.drawRect(headerLeft, headerTop, headerRight, getViewHeight() - buttonBounds.height() - headerLift, renvidor.textPaint);
                        final float infoLeft = getViewWidth() - (infoBounds.width() + halfPad);
                        // The info box runs from five pads plus the text height down to four pads
                        // above the button glyph's height, one pad taller than its text. With a
                        // pad of 14 these lifts are 70 and 56.
                        final float infoTop = getViewHeight() - infoBounds.height() - buttonBounds.height() - pad * 5;
                        final float infoRight = renvidor.multiplyPercent(infoBounds.width(), 10.0f) + (getViewWidth() - halfPad);
                        final int infoLift = pad * 4;
                        canvas.drawRect(infoLeft, infoTop, infoRight, getViewHeight() - buttonBounds.height() - infoLift, renvidor.textPaint);
                        // a terminal line wider than the screen scrolls back and forth
                        if (terminalsBounds.width() > getViewWidth()) {
                            // visiblePercent is the share of the text that fits, and the same
                            // share of characters is shown. Example: 1440 px of text in a 720 px
                            // view with 40 characters shows 20.
                            final float visiblePercent = 100.0f / terminalsBounds.width() * getViewWidth();
                            final int visibleChars = (int)renvidor.multiplyPercent(terminals.length(), visiblePercent);
                            // terminalScrollStart is the first shown character and moves one step
                            // per frame; terminalScrollForward means moving forward. It turns at
                            // length - visibleChars (20 in the example) and at 0, so substring
                            // stays in range.
                            if (MapRenderer2.terminalScrollForward) {
                                if (++MapRenderer2.terminalScrollStart + visibleChars >= terminals.length() + 1) {
                                    MapRenderer2.terminalScrollForward = false;
                                    --MapRenderer2.terminalScrollStart;
                                }
                            }
                            else if (--MapRenderer2.terminalScrollStart < 0) {
                                MapRenderer2.terminalScrollForward = true;
                                MapRenderer2.terminalScrollStart = 0;
                            }
                            final int start = MapRenderer2.terminalScrollStart;
                            terminals = terminals.substring(start, visibleChars + start);
                        }
                        final Rect shownBounds = new Rect();
                        // The shown part is measured again, so the terminal box fits the visible
                        // substring rather than the full line.
                        renvidor.textPaint.getTextBounds(terminals, 0, terminals.length(), shownBounds);
                        final float terminalsLeft = getViewWidth() - (shownBounds.width() + halfPad);
                        final int terminalsTop = getViewHeight() - shownBounds.height() - buttonBounds.height();
                        final float terminalsRight = renvidor.multiplyPercent(shownBounds.width(), 10.0f) + (getViewWidth() - halfPad);
                        final int terminalsBottom = getViewHeight() - buttonBounds.height();
                        // The terminal box is raised one and a half pads at the top and half a pad
                        // at the bottom, 21 and 7 pixels for a pad of 14.
                        canvas.drawRect(terminalsLeft, terminalsTop - (int)(pad * 1.5), terminalsRight, terminalsBottom - (int)(0.5 * pad), renvidor.textPaint);
                        renvidor.textPaint.setColor(renvidor.colorWhiteText);
                        int descent;
                        // Only the terminal line is tested, and its descent is applied to all
                        // three rows.
                        if (!terminals.contains("j") && !terminals.contains("p") && !terminals.contains("g") && !terminals.contains("q") && !terminals.contains("y") && !terminals.contains(",")) {
                            descent = 0;
                        }
                        else {
                            descent = (int)renvidor.textPaint.getFontMetrics().descent;
                        }
                        final int quarterPad = pad / 4;
                        // Each row is left aligned to start a quarter pad inside its box, whose
                        // left edge is half a pad further left. The descent found for the terminal
                        // line is subtracted from every row.
                        canvas.drawText(headerLine.trim(), getViewWidth() - headerBounds.width() - quarterPad, getViewHeight() - (renvidor.multiplyPercent(headerBounds.height(), 10.0f) + descent) - buttonBounds.height() - headerLift, renvidor.textPaint);
                        canvas.drawText(infoLine.trim(), getViewWidth() - infoBounds.width() - quarterPad, getViewHeight() - (descent + renvidor.multiplyPercent(infoBounds.height(), 10.0f)) - buttonBounds.height() - infoLift, renvidor.textPaint);
                        canvas.drawText(terminals.trim(), getViewWidth() - shownBounds.width() - quarterPad, getViewHeight() - descent + renvidor.multiplyPercent(shownBounds.height(), 10.0f) - buttonBounds.height() - pad, renvidor.textPaint);
                    }
                    if (renvidor.touchAreas != null) {
                        // touchAreas holds groups of four values: left, top, right and bottom. They
                        // are passed on as left, top, width and height. A trailing incomplete group
                        // is ignored.
                        for (int area = 0; area != renvidor.touchAreas.size() / 4; ++area) {
                            final int base = area * 4;
                            final float areaLeft = renvidor.touchAreas.get(base);
                            final int topIndex = base + 1;
                            renvidor.addRect(areaLeft, renvidor.touchAreas.get(topIndex), renvidor.touchAreas.get(base + 2) - renvidor.touchAreas.get(base), renvidor.touchAreas.get(base + 3) - renvidor.touchAreas.get(topIndex));
                        }
                    }
                }
                else {
                    renvidor.textPaint.setColor(Color.rgb(255, 0, 0));
                    // When memoryLow is set, this red warning at the top left takes the place of
                    // the header, the info and terminal rows and the touch areas.
                    canvas.drawText("Kevés a memória a nagyításhoz!", 5.0f, 20.0f, renvidor.textPaint);
                }
                if (!gpsInRange) {
                    // locationPermissionState 2 selects the first message, and any other value
                    // selects the second.
                    final String reason = renvidor.locationPermissionState == 2 ? "Helyadat hozzáférés letiltva" : "Tartományon kívüli GPS pozíció";
                    // Both location values at 0 show the third message in place of the other two.
                    final String message = renvidor.gpsLongitude == 0 && renvidor.gpsLatitude == 0 ? "Pontatlan GPS pozíció" : reason;
                    System.out.println("tex: " + renvidor.gpsLongitude + " - teY_ " + renvidor.gpsLatitude);
                    renvidor.textPaint.setColor(Color.argb(200, 255, 255, 255));
                    final Rect messageBounds = new Rect();
                    renvidor.textPaint.getTextBounds(message, 0, message.length(), messageBounds);
                    // The box is centered and twice the text height tall. The text baseline sits a
                    // quarter of that height below the center, and every division is an integer
                    // division.
                    final float boxLeft = getViewWidth() / 2 - messageBounds.width() / 2;
                    final float boxTop = getViewHeight() / 2 - messageBounds.height();
                    final float boxRight = messageBounds.width() / 2 + getViewWidth() / 2;
                    canvas.drawRect(boxLeft, boxTop, boxRight, messageBounds.height() + getViewHeight() / 2, renvidor.textPaint);
                    renvidor.textPaint.setColor(Color.argb(200, 205, 0, 0));
                    renvidor.textPaint.setTextAlign(Paint.Align.CENTER);
                    final float messageX = getViewWidth() / 2;
                    canvas.drawText(message, messageX, getViewHeight() / 2 + messageBounds.height() / 4, renvidor.textPaint);
                }
                renvidor.fillPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
        else if (renvidor.mapBitmap != null) {
            // When overlays are skipped, a non-null mapBitmap only marks the view as invalidated.
            renvidor.actionPending = true;
        }
        // Cleared on every frame, whichever branch ran.
        renvidor.drawing = false;
        // out of memory: fall back to the smallest zoom level
        if (renvidor.outOfMemory) {
            // Falls back to zoom 1 and shifts each offset by a quarter of the view, which keeps
            // the view center when coming from zoom 2. Example: width 720 and offset -1000 have
            // center 1180 at zoom 2, and the new offset -820 has center 1180 at zoom 1.
            // forceRedraw reloads the tiles on the next frame. memoryLow stays set and replaces
            // the info panel with a warning.
            renvidor.mapZoom = 1;
            renvidor.mapOffsetX = getViewWidth() / 4 + renvidor.mapOffsetX;
            renvidor.mapOffsetY = getViewHeight() / 4 + renvidor.mapOffsetY;
            renvidor.forceRedraw = true;
            renvidor.zoomChanged = true;
            renvidor.outOfMemory = false;
            renvidor.memoryLow = true;
        }
    }
}
