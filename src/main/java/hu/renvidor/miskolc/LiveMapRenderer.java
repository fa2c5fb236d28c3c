/*
 * Renders the map view one frame per call. Each call moves through fixed stages: it works out
 * which tile columns and rows are visible, applies the finger drag and any GPS follow to the
 * offsets, and then either decodes the visible tiles again or replays the cached ones. After that
 * it draws the route segments and scroll bars, then stops, vehicles and on-screen controls unless
 * an overlay blocks them, and finally falls back to zoom 1 if memory ran out. Everything the
 * method reads and writes is inherited static state, so each frame starts from what the previous
 * frame left behind. Callers must invoke it in sequence, once per frame.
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

import java.util.Calendar;

/**
 * Draws one frame of the map view from the shared state in renvidor: the background tiles,
 * the route lines, stops, vehicles and, when locationWanted is set, the buttons and status texts.
 * It both reads and changes that state: offsets, touch history, tile cache, frame counters and
 * forwardOrder.
 */
public final class LiveMapRenderer extends MapRenderer2 {

    /**
     * Static and void; all results are side effects on the canvas and on shared fields. The
     * per-second counters, the alternating draw order and the touch-area list all assume one call
     * per displayed frame. The canvas should be at least getViewWidth() by getViewHeight(), since
     * every fill and control is placed against those sizes.
     */
    static void drawMap(Canvas canvas) {
        // lineScale follows zoomStep except at zoom 1, where it is pinned to 1. It scales the base
        // text size and the stroke widths of the label box and GPS marker, so text and outlines
        // grow with zoom.
        double lineScale = zoomStep;
        if (mapZoom == 1) {
            lineScale = 1;
        }
        // The compound assignment truncates to int: at zoomStep 2.75, baseTextSize becomes 49.
        // At zoom 1 it stays 18.
        int baseTextSize = 18;
        baseTextSize *= lineScale;
        int column;
        if (useBuffer) {
            try {
                if (bufferBitmap == null) {
                    // The buffer is allocated once, at the view size when first needed, and is
                    // kept for later frames. Nothing here recreates it if the view size changes.
                    // ARGB_8888 uses four bytes per pixel, which is why this allocation can fail.
                    bufferBitmap = Bitmap.createBitmap(getViewWidth(), getViewHeight(), Bitmap.Config.ARGB_8888);
                }
            } catch (OutOfMemoryError ex) {
                // Without the buffer the frame draws straight to the canvas.
                useBuffer = false;
                // Setting outOfMemory here makes the fallback at the end of this same frame reset
                // the zoom and offsets.
                outOfMemory = true;
            }
        }
        // bufferCanvas is only non-null when useBuffer is still set after the allocation attempt.
        // Every later draw into it is guarded by useBuffer, which does not change again before the
        // end of the frame.
        Canvas bufferCanvas = null;
        if (useBuffer) {
            bufferCanvas = new Canvas(bufferBitmap);
        }
        // The canvas is filled even when a buffer is used, because the buffer is copied over it
        // later in the frame.
        textPaint.setColor(colorBackground);
        // textPaint is used as the paint for every fill, line, bitmap and text in this method.
        // Each stage therefore sets the color, style and size it needs instead of relying on what
        // an earlier stage left.
        canvas.drawRect(0, 0, getViewWidth(), getViewHeight(), textPaint);
        // reload gathers every reason to decode tiles again this frame: a changed column or row
        // flag, or a pending forceRedraw.
        boolean reload = false;
        // These settings are the defaults the later stages start from. The vehicle label code
        // restores baseTextSize after each of its size changes, relying on this value.
        textPaint.setTextSize(baseTextSize);
        textPaint.setColor(Color.rgb(255, 0, 0));
        textPaint.setTextAlign(Paint.Align.CENTER);
        //horizontal pályákk meghagyása
        for (column = 0; column != 11; column++) {
            // Clamping mapOffsetX to at most 0 guarantees that column 0 can never pass the first
            // test (0 > -mapOffsetX fails). That is what keeps columnVisible[column - 1] from
            // reaching index -1. The loop also reads index 10, so columnVisible needs at least 11
            // entries.
            if (mapOffsetX > 0) {
                mapOffsetX = 0;
            }
            // Columns are 400 map units wide. When a column's left edge lies strictly inside the
            // view, both it and the column to its left count as visible. Any change to a flag, in
            // either direction, sets reload and forces a tile reload.
            if (column * 400 < getViewWidth() + (mapOffsetX * -1) && column * 400 > mapOffsetX * -1) {
                // Worked example with a 1080 px view and mapOffsetX = -500. Column 1 (left edge
                // 400) takes the second branch and marks itself. Column 2 (800) and column 3
                // (1200) take this branch and mark columns 1 to 3. Column 4 (1600) is not below
                // 1580 and is cleared. A column cleared in its own pass can still be set again by
                // the next column's pass.
                if (!columnVisible[column - 1]) {
                    reload = true;
                }
                columnVisible[column - 1] = true;
                if (!columnVisible[column]) {
                    reload = true;
                }
                columnVisible[column] = true;
            } else if (column * 400 < getViewWidth() + (mapOffsetX * -1)
                    && column * 400 < (mapOffsetX * -1) + 1
                    && (column + 1) * 400 + 1 > (mapOffsetX * -1)) {
                // This branch covers a column whose left edge is at or left of the view's left
                // edge while its right edge still reaches it. Column 0 is never marked here; it
                // only becomes visible through column 1's first branch, which writes
                // columnVisible[0]. With mapOffsetX = 0 that happens at once, because column 1's
                // edge at 400 lies inside the view.
                if (column != 0) {
                    if (!columnVisible[column]) {
                        reload = true;
                    }
                    columnVisible[column] = true;
                }
            } else {
                // Clearing a flag also counts as a change, so tiles that scroll out of view are
                // released at the next reload rather than staying cached.
                if (columnVisible[column]) {
                    reload = true;
                }
                columnVisible[column] = false;
            }
        }
        // forceRedraw is a one-shot request. It is consumed here and set again only by the
        // out-of-memory fallback at the end of the method.
        if (forceRedraw) {
            forceRedraw = false;
            reload = true;
        }
        //vertical pályákk meghagyása
        if (600 > (mapOffsetY * -1)) {
            // Rows are 600 map units tall and compared against the view height, as the columns are
            // compared against its width. Example with mapOffsetY = -700 and a 1920 px tall view:
            // row 0 is hidden because 600 is not above 700; rows 1 and 2 are both visible.
            if (rowVisible[0] == false) {
                reload = true;
                rowVisible[0] = true;
            }
        } else {
            if (rowVisible[0] == true) {
                reload = true;
                rowVisible[0] = false;
            }
        }
        // Row 1 spans 600 to 1200. It is visible when the view's bottom edge lies below 600 and
        // its top edge above 1200.
        if (600 < (mapOffsetY * -1) + getViewHeight() && 1200 > (mapOffsetY * -1)) {
            if (rowVisible[1] == false) {
                reload = true;
                rowVisible[1] = true;
            }
        } else {
            if (rowVisible[1] == true) {
                reload = true;
                rowVisible[1] = false;
            }
        }
        // Row 2, spanning 1200 to 1800, is the last row checked. This matches the three tiles
        // decoded per column.
        if (1200 < (mapOffsetY * -1) + getViewHeight() && 1800 > (mapOffsetY * -1)) {
            if (rowVisible[2] == false) {
                reload = true;
                rowVisible[2] = true;
            }
        } else {
            if (rowVisible[2] == true) {
                reload = true;
                rowVisible[2] = false;
            }
        }
        //animálás
        if (lastDragY == 0) {
            // A zero lastDragY seeds both previous touch positions from the current touch, so the
            // first frame after a reset computes a step of zero instead of jumping. Only lastDragY
            // is tested, so lastDragX is reseeded at the same time even if it was non-zero.
            lastDragY = dragY;
            lastDragX = dragX;
        }
        // stepY and stepX are taken from the previous frame's touch point, because lastDragY and
        // lastDragX are only refreshed further down.
        int stepY = (int) MathUtils.multiply((lastDragY - dragY) / mapZoom, (lastDragY - dragY) / mapZoom, (lastDragY - dragY) / mapZoom, tileScale);
        // Both steps divide the finger movement by mapZoom, so the same finger distance moves the
        // map fewer units at higher zoom. tileScale enters the step before any reload later in
        // this frame recomputes it.
        int stepX = (int) MathUtils.multiply((lastDragX - dragX) / mapZoom, (lastDragX - dragX) / mapZoom, (lastDragX - dragX) / mapZoom, tileScale);
        // Clamps mapOffsetY into minMapOffsetY to 0 before the drag is applied. The upper clamp
        // runs second, so if minMapOffsetY were above 0, the result would still end at 0.
        if (mapOffsetY < minMapOffsetY) {
            mapOffsetY = minMapOffsetY;
        }
        if (mapOffsetY > 0) {
            mapOffsetY = 0;
        }
        // A negative lastDragY is replaced by the current touch. Both direction tests then see a
        // zero difference, so no move is applied even though stepY was computed from the old value.
        if (lastDragY * -1 != dragY) {
            // When lastDragY equals -dragY the whole block is skipped, including the refresh of
            // lastDragY. The previous value then carries into the next frame's step.
            if (lastDragY < 0) {
                lastDragY = dragY;
            }
            if (dragY - lastDragY > 0) {
                // A drag that would push mapOffsetY above 0 is dropped whole rather than clamped.
                // For example, mapOffsetY = -5 and stepY = -10 would give 5, so mapOffsetY stays at
                // -5. Exactly 0 is still allowed.
                if (mapOffsetY - stepY < 1) {
                    mapOffsetY = mapOffsetY - stepY;
                }
            }
            // The lower bound is strict. A step landing exactly on minMapOffsetY is dropped,
            // unlike the top, where 0 is reached. Example: mapOffsetY = -100, minMapOffsetY =
            // -1000 and stepY = 950 would give -1050, so the offset stays at -100.
            if (dragY - lastDragY < 0) {
                if (mapOffsetY - stepY > minMapOffsetY) {
                    mapOffsetY = mapOffsetY - stepY;
                }
            }
            // With integer touch coordinates, this needs a move of at least 8 units before the
            // frame counts as scrolled.
            if ((dragY - lastDragY) / 8 != 0) {
                // dragMoved is only ever set here and in the matching X test, never cleared in
                // this method. It stays raised once any frame has scrolled.
                dragMoved = true;
            }
            // Stores the touch point for the next frame's step. This happens only inside the
            // block, matching the skip case noted above.
            lastDragY = dragY;
        }
        // mapOffsetX only gets its lower clamp here. Its upper clamp to 0 happens at the top of the
        // column loop.
        if (mapOffsetX < minMapOffsetX) {
            mapOffsetX = minMapOffsetX;
        }
        // The X block mirrors the Y block, with the two direction tests in the opposite order.
        // Only one of them can match per frame, so the order has no effect.
        if (lastDragX * -1 != dragX) {
            if (lastDragX < 0) {
                lastDragX = dragX;
            }
            if (dragX - lastDragX < 0) {
                if (mapOffsetX - stepX > minMapOffsetX) {
                    mapOffsetX = mapOffsetX - stepX;
                }
            }
            if (dragX - lastDragX > 0) {
                if (mapOffsetX - stepX < 1) {
                    mapOffsetX = mapOffsetX - stepX;
                }
            }
            // Same 8-unit threshold as the vertical test. A horizontal move alone is enough to
            // mark the frame as scrolled.
            if ((dragX - lastDragX) / 8 != 0) {
                dragMoved = true;
            }
            lastDragX = dragX;
        }
        //Invalid választás
        boolean gpsInRange = true;
        // Following the GPS runs after the drag, so it overrides any drag made in this frame. The
        // target offsets centre the position by subtracting half the view in map units: a 1080 px
        // wide view at zoom 2 subtracts 270.
        if (followGps) {
            // targetX uses the same conversion from gpsLongitude as the own-position marker drawn
            // with the controls. The difference is that half the view width, in map units, is
            // subtracted here so the position lands in the centre.
            int targetX = (int) MathUtils.divide((gpsLongitude - 20527800), (gpsLongitude - 20527800), (gpsLongitude - 20527800), 85.87) - (getViewWidth() / (mapZoom * 2));
            int targetY = (int) MathUtils.divide((48148800 - gpsLatitude), (48148800 - gpsLatitude), (48148800 - gpsLatitude), 57.4) - (getViewHeight() / (mapZoom * 2));
            // If the centred position falls outside the allowed range, gpsInRange becomes false and
            // the offsets stay where they were. gpsInRange is only ever false while followGps is
            // set, and it drives the warning text drawn with the controls.
            if (targetX < 0 || 4000 < targetX) {
                gpsInRange = false;
            }
            // The vertical window runs from minus the full view height in map units up to 1800
            // minus half of it. With a 1920 px view at zoom 2 that is -960 to 1320, computed in
            // integer division.
            if (targetY < getViewHeight() / (mapZoom) * -1 || 1800 - getViewHeight() / (mapZoom * 2) < targetY) {
                gpsInRange = false;
            }
            if (gpsInRange) {
                // The offsets are written directly and are not clamped to minMapOffsetX or
                // minMapOffsetY here. Those clamps run on the next frame. Tile visibility above
                // was worked out from the offsets as they stood before this change.
                mapOffsetX = targetX * -1;
                mapOffsetY = targetY * -1;
            }
        }

        // A reload recycles every slot first. Slots for hidden rows are then nulled, and slots for
        // visible rows are decoded again.
        if (reload == true) {
            // logoBitmap is released on every reload, and nothing in this method creates it again.
            if (logoBitmap != null) {
                logoBitmap.recycle();
                logoBitmap = null;
            }
            // The nine slots hold three columns of three rows. They are recycled here, but
            // references are only replaced or nulled for the slots the load loop below reaches.
            // Slots at or beyond the new tileCount keep their recycled bitmaps, and the replay
            // branch never reads them because it stops at tileCount.
            if (tileBitmaps[0] != null) {
                tileBitmaps[0].recycle();
            }
            if (tileBitmaps[1] != null) {
                tileBitmaps[1].recycle();
            }
            if (tileBitmaps[2] != null) {
                tileBitmaps[2].recycle();
            }
            if (tileBitmaps[3] != null) {
                tileBitmaps[3].recycle();
            }
            if (tileBitmaps[4] != null) {
                tileBitmaps[4].recycle();
            }
            if (tileBitmaps[5] != null) {
                tileBitmaps[5].recycle();
            }

            if (tileBitmaps[6] != null) {
                tileBitmaps[6].recycle();
            }
            if (tileBitmaps[7] != null) {
                tileBitmaps[7].recycle();
            }
            if (tileBitmaps[8] != null) {
                tileBitmaps[8].recycle();
            }
            // One options object serves every decode in this reload, so all tiles share the same
            // density and pixel format.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled off, the tiles keep their stored pixel size and are not rescaled by
            // the density system.
            options.inScaled = false;
            options.inDensity = (int) (DisplayMetrics.DENSITY_DEFAULT * screenDensity);
            // ALPHA_8 keeps only an alpha channel. Canvas draws such bitmaps in the paint's
            // current color, which is why textPaint's color just before the load loop decides the
            // color of the tiles.
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            // tileScale is recomputed only on a reload and is kept for later frames. It feeds both
            // the tile positions and the drag steps.
            tileScale = DisplayMetrics.DENSITY_DEFAULT * screenDensity;
            tileScale = MathUtils.divide((int) tileScale, (int) tileScale, tileScale, (int) tileScale);
            // Requests a collection before the decodes, between releasing the old tiles and
            // allocating the new ones.
            System.gc();
            // The buffer is cleared only when tiles are reloaded. Otherwise it keeps the previous
            // frame's tiles until the replay branch repaints it.
            if (useBuffer) {
                textPaint.setColor(colorBackground);
                bufferCanvas.drawRect(0, 0, getViewWidth(), getViewHeight(), textPaint);
            }
            // loaded counts slots written, three per visible column; visibleColumns counts columns
            // and indexes loadedColumns.
            int loaded = 0, visibleColumns = 0;
            textPaint.setColor(colorBackground);
            // While vectorMap is set, nothing is decoded and tileCount becomes 0, so the replay
            // branch draws no tiles either.
            if (!vectorMap) {
                // Tiles are decoded for columns 0 to 9 only, although the visibility loop also
                // sets a flag for column 10.
                for (int mapColumn = 0; mapColumn != 10; mapColumn++) {
                    // tileBitmaps.length has to be a multiple of 3. The bound is only checked at
                    // the start of a column, and every visible column then writes slots loaded,
                    // loaded+1 and loaded+2.
                    if (loaded > tileBitmaps.length - 1) {
                        break;
                    }
                    if (columnVisible[mapColumn]) {
                        // Records which map column the next three slots hold. The replay branch
                        // reads it back in the same order, so it can place cached tiles without
                        // recomputing visibility.
                        loadedColumns[visibleColumns] = mapColumn;
                        visibleColumns++;
                        // A hidden row has its slot released and nulled. The null check below then
                        // skips drawing it, and the replay branch skips it as well.
                        if (rowVisible[0] == false) {
                            if (tileBitmaps[loaded] != null) {
                                tileBitmaps[loaded].recycle();
                                tileBitmaps[loaded] = null;
                            }
                        } else {
                            // An out-of-memory error during decoding only records the failure. The
                            // frame carries on with the remaining tiles, and the fallback at the
                            // end of the method handles the rest.
                            try {
                                if (themeId == 4) {
                                    // Tile resources are laid out three per column, top to bottom:
                                    // column mapColumn uses entries mapColumn*3, mapColumn*3+1
                                    // and mapColumn*3+2, which match rows 0, 1 and 2. themeId 4
                                    // decodes the inverted form of each tile.
                                    tileBitmaps[loaded] = invertBitmap(BitmapFactory.decodeResource(mapView.getResources(), tileResIds[(mapColumn) * 3], options));
                                } else {
                                    tileBitmaps[loaded] = BitmapFactory.decodeResource(mapView.getResources(), tileResIds[(mapColumn) * 3], options);
                                }
                            } catch (OutOfMemoryError ex) {
                                outOfMemory = true;
                            }
                        }
                        // -mapOffsetX * -1 equals mapOffsetX, so the x value is (mapColumn * 400 +
                        // mapOffsetX) * mapZoom before tileScale is applied. Example: column 2
                        // with mapOffsetX = -500 at zoom 2 gives (800 - 500) * 2 = 600.
                        if (tileBitmaps[loaded] != null) {
                            try {
                                if (useBuffer) {
                                    bufferCanvas.drawBitmap(tileBitmaps[loaded], (float) MathUtils.multiply((-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), tileScale), textPaint);
                                } else {
                                    canvas.drawBitmap(tileBitmaps[loaded], (float) MathUtils.multiply((-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), tileScale), textPaint);
                                }
                            } catch (Exception ex) {
                                // A failed draw nulls the slot without recycling it, so the replay
                                // branch skips that tile on later frames.
                                tileBitmaps[loaded] = null;
                            }
                        }
                        // loaded advances whether or not the tile was decoded or drawn. This keeps
                        // each triple aligned with its entry in loadedColumns.
                        loaded++;
                        if (rowVisible[1] == false) {
                            if (tileBitmaps[loaded] != null) {
                                tileBitmaps[loaded].recycle();
                                tileBitmaps[loaded] = null;
                            }
                        } else {
                            try {
                                if (themeId == 4) {
                                    tileBitmaps[loaded] = invertBitmap(BitmapFactory.decodeResource(mapView.getResources(), tileResIds[(mapColumn) * 3 + 1], options));
                                } else {
                                    tileBitmaps[loaded] = BitmapFactory.decodeResource(mapView.getResources(), tileResIds[(mapColumn) * 3 + 1], options);
                                }
                            } catch (OutOfMemoryError ex) {
                                outOfMemory = true;
                            }
                        }
                        if (tileBitmaps[loaded] != null) {
                            try {
                                if (useBuffer) {
                                    // The same column position is used, but with 600 as the third
                                    // argument instead of 0. That is row 1's top, as in the row
                                    // visibility test.
                                    bufferCanvas.drawBitmap(tileBitmaps[loaded], (float) MathUtils.multiply((-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), tileScale), textPaint);
                                } else {
                                    canvas.drawBitmap(tileBitmaps[loaded], (float) MathUtils.multiply((-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), tileScale), textPaint);
                                }
                            } catch (Exception ex) {
                                tileBitmaps[loaded] = null;
                            }
                        }
                        loaded++;
                        if (rowVisible[2] == false) {
                            if (tileBitmaps[loaded] != null) {
                                tileBitmaps[loaded].recycle();
                                tileBitmaps[loaded] = null;
                            }
                        } else {
                            try {
                                if (themeId == 4) {
                                    tileBitmaps[loaded] = invertBitmap(BitmapFactory.decodeResource(mapView.getResources(), tileResIds[(mapColumn) * 3 + 2], options));
                                } else {
                                    tileBitmaps[loaded] = BitmapFactory.decodeResource(mapView.getResources(), tileResIds[(mapColumn) * 3 + 2], options);
                                }
                            } catch (OutOfMemoryError ex) {
                                outOfMemory = true;
                            }
                        }
                        if (tileBitmaps[loaded] != null) {
                            try {
                                if (useBuffer) {
                                    // Row 2 uses 1200, the last row's top edge.
                                    bufferCanvas.drawBitmap(tileBitmaps[loaded], (float) MathUtils.multiply((-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), tileScale), textPaint);
                                } else {
                                    canvas.drawBitmap(tileBitmaps[loaded], (float) MathUtils.multiply((-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, (-mapOffsetX * -1 + (mapColumn) * 400) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), tileScale), textPaint);
                                }
                            } catch (Exception ex) {
                                tileBitmaps[loaded] = null;
                            }
                        }
                        loaded++;
                    }
                } //forVeg

            }
            // tileCount limits the replay loop to the slots written in this reload. It is 0 when
            // vectorMap skipped decoding.
            tileCount = loaded;
        } else {
            textPaint.setColor(colorBackground);
            // With no buffer, nothing survives between frames. The key is set to a value that no
            // offsets give, so that an earlier frame's value does not hold back the replay.
            if (!useBuffer) {
                lastDrawnPosition = Integer.MIN_VALUE;
            }
            // The cached tiles are only redrawn into the buffer when the combined key mapOffsetX *
            // 10000 + mapOffsetY differs from the one stored after the last replay.
            if (reload == false && lastDrawnPosition != mapOffsetX * 10000 + mapOffsetY) {
                if (useBuffer) {
                    textPaint.setColor(colorBackground);
                    bufferCanvas.drawRect(0, 0, getViewWidth(), getViewHeight(), textPaint);
                }
                // loadedColumn advances once per triple, in step with the order in which
                // loadedColumns was filled during the load.
                int loadedColumn = 0;
                textPaint.setColor(colorBackground);
                for (int tile = 0; tile != tileCount; tile++) {
                    if (tileBitmaps[tile] != null) {
                        // The replay depends on tileCount being a multiple of 3. Each pass
                        // advances tile three times (two inline increments plus the loop's), so any
                        // other count would step past the loop's exit test.
                        if (useBuffer) {
                            // The position formula must match the load path above: column * 400 +
                            // mapOffsetX across and the row's 0, 600 or 1200 down.
                            // loadedColumns[loadedColumn] supplies the column that was stored when
                            // this triple was loaded.
                            bufferCanvas.drawBitmap(tileBitmaps[tile], (float) MathUtils.multiply(((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom), tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), tileScale), textPaint);
                        } else {
                            canvas.drawBitmap(tileBitmaps[tile], (float) MathUtils.multiply(((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom), tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 0, mapZoom), tileScale), textPaint);
                        }
                    }
                    // Second slot of the triple, the column's row 1 tile, placed with the 600 row
                    // offset.
                    tile++;
                    if (tileBitmaps[tile] != null) {
                        if (useBuffer) {
                            bufferCanvas.drawBitmap(tileBitmaps[tile], (float) MathUtils.multiply(((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom), ((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom), tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), tileScale), textPaint);
                        } else {
                            canvas.drawBitmap(tileBitmaps[tile], (float) MathUtils.multiply((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 600, mapZoom), tileScale), textPaint);
                        }
                    }
                    // Third slot of the triple, row 2, placed with the 1200 offset.
                    tile++;
                    if (tileBitmaps[tile] != null) {
                        if (useBuffer) {
                            bufferCanvas.drawBitmap(tileBitmaps[tile], (float) MathUtils.multiply((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), tileScale), textPaint);
                        } else {
                            canvas.drawBitmap(tileBitmaps[tile], (float) MathUtils.multiply((loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom, (loadedColumns[loadedColumn] * 400 - mapOffsetX * -1) * mapZoom, tileScale), (float) MathUtils.multiply(MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), MathUtils.scaledDifference(mapOffsetY, -1, 1200, mapZoom), tileScale), textPaint);
                        }
                    }
                    loadedColumn++;
                }
                // Stores the key so an unchanged position skips the replay on the next frame.
                // Without a buffer the key is reset at the top of this branch, so the replay runs
                // every frame.
                lastDrawnPosition = mapOffsetX * 10000 + mapOffsetY;
            }
        }
        // The buffer holds only the tiles. Everything drawn after this point goes straight onto
        // the canvas on every frame.
        if (useBuffer) {
            // The finished tile layer replaces the background fill made on the canvas at the start
            // of the frame.
            canvas.drawBitmap(bufferBitmap, 0, 0, textPaint);
        }
        // mapVisibility is a percentage; times 2.55 it becomes an alpha from 0 to 255. At 40 the
        // wash alpha is 255 - 102 = 153. While vectorMap is set, the paint still holds
        // colorBackground from the tile pass, so the rect is drawn in that color.
        if (mapVisibility != 100.0f) {
            if (!vectorMap) {
                // The wash gets stronger as mapVisibility falls: at 100 the block is skipped, and
                // at 0 the alpha is 255. themeId 4 uses a black wash, matching the inverted tiles
                // it decodes, and the other themes use white.
                textPaint.setColor(Color.argb(255 - (int) (mapVisibility * 2.55f), 255, 255, 255));
                if (themeId == 4) {
                textPaint.setColor(Color.argb(255 - (int) (mapVisibility * 2.55f), 0, 0, 0));
                }
            }
            canvas.drawRect(0, 0, getViewWidth(), getViewHeight(), textPaint);
            // Resets the paint to opaque white after the wash. The first segment color then comes
            // from a marker value.
            textPaint.setColor(Color.argb(255, 255, 255, 255));
        }
        // beleTartozik is reused later as the visibility result for stops, which is why it is
        // declared at method level.
        int segment = 0;
        int beleTartozik = 0;
        // Route lines are mapZoom pixels wide, so they thicken with zoom like the rest of the map.
        textPaint.setStrokeWidth(mapZoom);
        // lineXs and lineYs are parallel lists, and each pair of neighbouring entries forms one
        // segment. lineXs needs at least one entry, and lineYs must be at least as long.
        while (segment != lineXs.size() - 1) {

            // Both ends are read on every pass, so each inner point is shared by the segment
            // before it and the one after it.
            int x1 = lineXs.get(segment), x2 = lineXs.get(segment + 1),
                    y1 = lineYs.get(segment), y2 = lineYs.get(segment + 1);
            // An x value of 500000000 or more is a color marker, not a coordinate. The amount
            // above that base selects the color: 0 gives stopLineColor, 3 gives sharedLineColor,
            // and anything else gives vehicleLineColor. The color holds for the segments that
            // follow.
            if (x1 >= 500000000) {
                int szin = x1 - 500000000;
                textPaint.setColor(vehicleLineColor);//Gördülőállomány
                if (szin == 0) {
                    textPaint.setColor(stopLineColor);//megállók
                }
                if (szin == 3) {
                    textPaint.setColor(sharedLineColor);//együttesen
                }
            }//szin
            // Any segment touching a marker value (499999999 and up) is not drawn, so a marker
            // also separates one polyline from the next.
            if (x1 < 499999999 && x2 < 499999999 && y1 < 499999999 && y2 < 499999999) {
                beleTartozik = 0;
                // visible when one end lies in the view horizontally and one end vertically
                if ((x1 + mapOffsetX > 0 && x1 + mapOffsetX < getViewWidth() / mapZoom)
                        || (x2 + mapOffsetX > 0 && x2 + mapOffsetX < getViewWidth() / mapZoom)) {
                    if (y1 + mapOffsetY > 0 && y1 + mapOffsetY < getViewHeight() / mapZoom) {
                        beleTartozik = 1;
                    }
                    if (y2 + mapOffsetY > 0 && y2 + mapOffsetY < getViewHeight() / mapZoom) {
                        beleTartozik = 1;
                    }
                }
                if (beleTartozik == 1) {
                    // Map coordinates become pixels as (offset + coordinate) * mapZoom. Example:
                    // x1 = 300 with mapOffsetX = -100 at zoom 2 is drawn at 400 px.
                    canvas.drawLine(mapZoom * (mapOffsetX + x1), mapZoom * (mapOffsetY + y1), mapZoom * (mapOffsetX + x2), mapZoom * (mapOffsetY + y2), textPaint);
                }
            }
            segment = segment + 1;
        }//while

        // Both scroll bars use this semi-transparent color. They are drawn after the route lines,
        // so they sit on top of them.
        textPaint.setColor(Color.argb(199, 100, 100, 0));
        float barSize = multiplyPercent(getViewWidth(), 8);
        // The bar is barSize long. Its top is at
        // (getViewHeight() - barSize) * mapOffsetY / minMapOffsetY. At mapOffsetY = 0 it sits at
        // the top, and at mapOffsetY = minMapOffsetY its bottom reaches the view's bottom edge. The
        // horizontal bar below uses the same rule with mapOffsetX.
        canvas.drawRect(
                getViewWidth() - multiplyPercent(getViewWidth(), 3),
                -barSize - ((getViewHeight() - barSize) / minMapOffsetY * -1) * mapOffsetY + barSize,
                getViewWidth() - multiplyPercent(getViewWidth(), 1),
                barSize - ((getViewHeight() - barSize) / minMapOffsetY * -1) * mapOffsetY, textPaint);
        // The horizontal bar sits along the bottom edge, its thickness measured from the view
        // width just like the vertical bar's width.
        canvas.drawRect(
                -barSize - ((getViewWidth() - barSize) / minMapOffsetX * -1) * mapOffsetX + barSize,
                getViewHeight() - multiplyPercent(getViewWidth(), 3),
                barSize - ((getViewWidth() - barSize) / minMapOffsetX * -1) * mapOffsetX,
                getViewHeight() - multiplyPercent(getViewWidth(), 1), textPaint);
        textPaint.setColor(Color.argb(255, 192, 192, 192));
        // Stops, vehicles, counters and controls are drawn only on a frame with no open dialog, no
        // drawing flag and viewMode other than 1. The per-second counters and the order flip
        // therefore pause along with them.
        if (!dialogOpen && !drawing && viewMode != 1) {
            int station = 0;
            // forwardOrder flips at the end of every drawn frame. Stops and vehicles are therefore
            // drawn in alternating directions, and overlapping markers swap which one is on top.
            // An empty mapStopNames skips the loop in both directions.
            if (forwardOrder == true) {
                station = 0;
            } else {
                station = mapStopNames.length - 1;
            }
            while ((station == -1 || station == mapStopNames.length) == false) {
                // The type characters are read one per point pair, indexed by coord / 2.
                char[] stopTypes = mapStopTypes[station].toCharArray();
                int x = 0, y = 0;
                int coord;
                // mapStopPoints[station] holds flat x,y pairs and must have an even length,
                // because coord advances by two per pass. mapStopTypes[station] needs one character
                // per pair.
                for (coord = 0; coord != mapStopPoints[station].length; coord++) {
                    // Only the first point decides visibility. If it lies off-screen, the whole
                    // stop, including its other points and its label, is skipped. x and y keep
                    // that first point for the label.
                    if (coord == 0) {
                        // These two reads take the first pair; x and y keep it for the label after
                        // the loop.
                        x = mapStopPoints[station][coord];
                        y = mapStopPoints[station][coord + 1];
                        if (x + mapOffsetX > 0 && x + mapOffsetX < getViewWidth() / mapZoom && y + mapOffsetY > 0 && y + mapOffsetY < getViewHeight() / mapZoom) {
                            beleTartozik = 1;
                        } else {
                            beleTartozik = 0;
                        }
                        if (beleTartozik == 0) {
                            break;
                        }
                    }
                    // A stop whose name carries this suffix gets neither icons nor a label.
                    if (mapStopNames[station].contains(" (végállomás lesz, törölni)")) {
                    } else {
                        // Stop icons are 6 map units tall in text size, scaled by mapZoom.
                        textPaint.setTextSize(mapZoom * 6);
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setColor(Color.GRAY);
                        // The icon fades with mapVisibility, in the opposite direction to the
                        // wash. At 40 the alpha is 102, and at 100 it is 255.
                        applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        // The type character of each point chooses the icon color: 'v', 't' and
                        // 'm' each have their own color, and any other character is drawn gray.
                        if ((stopTypes[coord / 2]) == 'v') {
                            textPaint.setColor(Color.rgb(255, 87, 34));
                            applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        }
                        if ((stopTypes[coord / 2]) == 't') {
                            textPaint.setColor(Color.YELLOW);
                            applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        }
                        if ((stopTypes[coord / 2]) == 'm') {
                            textPaint.setColor(Color.MAGENTA);
                            applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        }
                        textPaint.setTypeface(webTypeface);
                        // The icon height is measured once, at the zoom of the first stop drawn,
                        // and then reused at every zoom.
                        if (iconHeight == 0) {
                            Rect bounds = new Rect();
                            textPaint.getTextBounds("\uf55e", 0, 1, bounds);
                            // The measured height is stored as a short and offsets the baseline by
                            // half. This centres the glyph vertically on the point.
                            iconHeight = (short) bounds.height();
                        }
                        // Each icon is drawn twice: first filled in the type color, then stroked
                        // in gray as an outline.
                        canvas.drawText("\uf55e", (mapStopPoints[station][coord] + mapOffsetX) * mapZoom, (mapStopPoints[station][coord + 1] + mapOffsetY) * mapZoom + (iconHeight / 2), textPaint);

                        textPaint.setStyle(Paint.Style.STROKE);
                        // The outline width is derived from the icon text size, so it scales with
                        // zoom.
                        textPaint.setStrokeWidth(multiplyPercent(mapZoom * 6, 4));
                        textPaint.setColor(Color.rgb(192, 192, 192));
                        if (themeId == 4) {
                            textPaint.setColor(Color.rgb(128, 128, 128));
                        }
                        applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                        canvas.drawText("\uf55e", (mapStopPoints[station][coord] + mapOffsetX) * mapZoom, (mapStopPoints[station][coord + 1] + mapOffsetY) * mapZoom + (iconHeight / 2), textPaint);
                        // Restores the text typeface and fill style after each icon, so the label
                        // below is drawn in rbcTypeface.
                        textPaint.setTypeface(rbcTypeface);
                        textPaint.setStyle(Paint.Style.FILL);
                    }
                    coord = coord + 1;
                }//while
                if (mapStopNames[station].contains(" (végállomás lesz, törölni)")) {
                } else {
                    // Labels are 8 map units tall, slightly larger than the 6-unit icons.
                    textPaint.setTextSize(mapZoom * 8);
                    textPaint.setColor(colorLabelBackground);

                    // The background is measured on the name plus ".", which makes it slightly
                    // wider than the text. It sits 4 map units above the stop's first point.
                    Rect bounds = new Rect();
                    String measured = MathUtils.appendBoth(new StringBuilder(), mapStopNames[station], ".");
                    textPaint.getTextBounds(measured, 0, measured.length(), bounds);
                    if (labelHeight == 0) {
                        labelHeight = (short) bounds.height();
                    }
                    // The background is centred on the first point horizontally, half its width to
                    // each side. Its bottom edge is 4 map units above the point. Example: x = 100
                    // and mapOffsetX = -50 at zoom 2 put its centre at 100 px.
                    canvas.drawRect(
                            ((mapOffsetX + x) * mapZoom - bounds.width() / 2), ((mapOffsetY + y - 4) * mapZoom - bounds.height()),
                            ((mapOffsetX + x) * mapZoom + bounds.width() / 2), ((mapOffsetY + y - 4) * mapZoom), textPaint);
                    textPaint.setColor(colorLabelText);

                    int descent = 0;
                    // Names containing a descender character or a comma are lifted by the font
                    // descent, which keeps the descenders inside the background rect.
                    if (!mapStopNames[station].toLowerCase().contains("j") && !mapStopNames[station].toLowerCase().contains("p") && !mapStopNames[station].toLowerCase().contains("g")
                            && !mapStopNames[station].toLowerCase().contains("q") && !mapStopNames[station].toLowerCase().contains("y") && !mapStopNames[station].toLowerCase().contains(",")) {
                        descent = 0;
                    } else {
                        descent = (int) textPaint.getFontMetrics().descent;
                    }
                    applyAlpha((int) (mapVisibility * 2.55f), textPaint);
                    // Drawn centred on the same x as the background. The baseline is at the
                    // background's bottom edge, minus the descent where one applies.
                    canvas.drawText(mapStopNames[station], (x + mapOffsetX) * mapZoom, (mapOffsetY + y - 4) * mapZoom - descent, textPaint);
                }
                // The step direction follows forwardOrder, matching the start index chosen before
                // the loop.
                if (forwardOrder == true) {
                    station++;
                } else {
                    station = station - 1;
                }
                if ((station == -1 || station == mapStopNames.length) == true) {
                    break;
                }
            }

            // The clock is read once per frame. The day, the label timing and the vehicle
            // interpolation all use this same instant.
            calendar = Calendar.getInstance();
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            startHour = calendar.get(Calendar.HOUR_OF_DAY);
            currentMinute = calendar.get(Calendar.MINUTE);
            // Runs once per frame after the clock is read and before stopList is walked.
            Refresher.updateDepartures();
            int vehicle = 0;
            if (forwardOrder == true) {
                vehicle = 0;
            } else {
                vehicle = stopList.size() - 1;
            }
            if (stopList.size() > 0) {
                while ((vehicle == -1 || vehicle == stopList.size()) == false) {
                    // Each vehicle entry has '|'-separated fields. Field 0 is the line name,
                    // fields 2–5 are start x,y and next x,y, field 6 is used for the short label,
                    // field 8 is the info text, and fields 9–11 drive the interpolation.
                    String szovegek[] = ((String) stopList.get(vehicle)).split("\\|");
                    // Field 0 decides the marker color, and an empty line name is given a fixed
                    // fallback.
                    String foSzin = szovegek[0];
                    if (foSzin.equals("")) {
                        foSzin = "00";
                    }
                    // Names longer than 6 characters are cut to their first 5. A name of exactly 6
                    // characters is kept whole.
                    if (foSzin.length() > 6) {
                        foSzin = foSzin.substring(0, 5);
                    }
                    StringBuilder digits = new StringBuilder();
                    for (char cha : foSzin.toCharArray()) {
                        digits.append((int) cha);
                    }
                    // The color key is the name's character codes written one after another as a
                    // decimal number. "12" becomes 4950, and an empty name is treated as "00",
                    // giving 4848.
                    long colorIndex = Long.parseLong(digits.toString());
                    //Sor szín aszerint
                    colorIndex = colorIndex - ((colorIndex / (palette.length - 1)) * (palette.length - 1));
                    // All four coordinates move by the same small amount, (colorIndex - (n/2)) / 3
                    // with n = palette.length - 1. With 13 palette entries the shift ranges from -2
                    // (colorIndex 0) to 1 (colorIndex 11). Lines of different colors on a shared
                    // road are therefore drawn slightly apart.
                    vehicleX = Integer.parseInt(szovegek[2]) + (int) ((colorIndex - ((palette.length - 1) / 2)) / 3);
                    vehicleY = Integer.parseInt(szovegek[3]) + (int) ((colorIndex - ((palette.length - 1) / 2)) / 3);//x1,y1,x2,y2
                    vehicleNextX = Integer.parseInt(szovegek[4]) + (int) ((colorIndex - ((palette.length - 1) / 2)) / 3);
                    vehicleNextY = Integer.parseInt(szovegek[5]) + (int) ((colorIndex - ((palette.length - 1) / 2)) / 3);

                    // fromX and fromY keep the shifted start before interpolation moves vehicleX
                    // and vehicleY. The heading is taken from them.
                    int fromX = vehicleX;
                    int fromY = vehicleY;
                    // Entries with 11 or fewer fields are drawn at their shifted start point with
                    // no interpolation.
                    if (szovegek.length > 11) {
                        // startTime and endTime are in the same seconds-since-tripStart scale as
                        // idoSec after the subtraction below.
                        int startTime = Integer.parseInt(szovegek[9]);
                        int endTime = Integer.parseInt(szovegek[10]);
                        int tripStart = Integer.parseInt(szovegek[11]);
                        // Seconds since midnight. If the current time is earlier than tripStart, a
                        // day is added, so a span crossing midnight still yields a positive time
                        // since tripStart.
                        int idoSec = (((calendar.get(Calendar.HOUR_OF_DAY) * 3600)) + (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND));
                        //aktuális 24 kerekítés ha szükséges
                        if (idoSec < tripStart) {
                            // Example: tripStart = 86000 and a current time of 600 s past
                            // midnight. Since 600 < 86000 it becomes 87000, giving 1000 s since
                            // tripStart.
                            idoSec = idoSec + 86400;
                        }
                        idoSec = idoSec - tripStart;

                        Double progress = 0.0;
                        if (endTime == -1) {
                            progress = 100.0;
                        } else {
                            // progress is a percentage clamped to 0–100, and endTime == -1 pins
                            // it at 100. For example, startTime = 0, endTime = 200 and 60 s since
                            // tripStart give 100/200 * 60 + 50 = 80.
                            progress = (double) (100f / (endTime - startTime)) * (idoSec - startTime) + 50.0;
                            if (progress < 0) {
                                progress = 0.0;
                            }
                            if (progress > 100) {
                                progress = 100.0;
                            }
                        }
                        // The term passed in is the start-to-next difference scaled by
                        // progress / 100.
                        vehicleX = (int) (MathUtils.add(vehicleX, vehicleX, vehicleX, (vehicleNextX - vehicleX) / 100.0 * progress));
                        vehicleY = (int) (MathUtils.add(vehicleY, vehicleY, vehicleY, (vehicleNextY - vehicleY) / 100.0 * progress));
                    }
                    // Culling happens in map units against the view span at the current zoom.
                    // Vehicles outside it get no marker and no labels.
                    if (vehicleX > (mapOffsetX * -1) && vehicleX < (mapOffsetX * -1) + getViewWidth() / mapZoom) {
                        if (vehicleY > (mapOffsetY * -1) && vehicleY < (mapOffsetY * -1) + getViewHeight() / mapZoom) {
                            // A "*" is added to the name when the info text in field 8 is longer
                            // than one character.
                            String szov = szovegek[0];
                            if (szovegek.length > 8) {
                                if (szovegek[8].length() > 1) {
                                    szov = MathUtils.concat(szov, "*");
                                }//van szöveg
                            }
                            // Field 6 must have at least 2 characters. The shorter the name, the
                            // more characters of field 6 from index 1 are kept: 4 for a
                            // 1-character name, 3 for 2, 2 for 3, and 1 otherwise. "7" with
                            // "xabcde" gives "7.ABCD".
                            String szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 2).toUpperCase());
                            if (szovegek[0].length() == 1 && szovegek[6].length() > 4) {
                                szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 5).toUpperCase());
                            }
                            if (szovegek[0].length() == 2 && szovegek[6].length() > 3) {
                                szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 4).toUpperCase());
                            }
                            if (szovegek[0].length() == 3 && szovegek[6].length() > 2) {
                                szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 3).toUpperCase());
                            }
                            if (szovegek[0].length() > 3 && szovegek[6].length() > 2) {
                                szov2 = (szovegek[0] + "." + szovegek[6].substring(1, 2).toUpperCase());
                            }
                            // nagyLFaktor scales the marker rings, arrow and name text together.
                            float nagyLFaktor = 1.1f;
                            // Favourites match with or without the "*" suffix. A match enlarges
                            // the marker from 1.1 to 1.3.
                            if (largeFavorites == true && (favoriteRoutes.contains(szov) || favoriteRoutes.contains(szov.replaceFirst("\\*", "")))) {
                                nagyLFaktor = 1.3f;
                            }
                            // direction from the unshifted start point to the next point
                            heading = Math.atan2((vehicleNextY - fromY), (vehicleNextX - fromX)) * 180 / Math.PI;
                            // Example: zoom 2 with factor 1.1 gives 26.4, truncated to 26 px.
                            int arrowLength = (int) (mapZoom * 12 * nagyLFaktor);
                            // The square root drops the sign, so it is restored from the heading.
                            // The result equals arrowLength * sin(heading). At heading 0 the tip
                            // is (L, 0).
                            arrowTipX = arrowLength * (float) Math.cos((float) Math.toRadians(heading));
                            arrowTipY = (float) Math.sqrt((arrowLength * arrowLength) - (arrowTipX * arrowTipX));
                            if (heading < 0) {
                                arrowTipY = arrowTipY * -1;
                            }
                            // At zoom 2 with factor 1.1 the coloured disc has a radius of 8.8 px.
                            markerRadius = mapZoom * 4 * nagyLFaktor;
                            // The base half-width is perpendicular to the heading. arrowBaseY
                            // comes out as markerRadius * |cos(heading)|, so the two branches
                            // below choose the sign that cos would have had. At heading 0 the base
                            // ends are (0, r) and (0, -r).
                            arrowBaseX = markerRadius * (float) Math.sin((float) Math.toRadians(heading));
                            arrowBaseY = (float) Math.sqrt((markerRadius * markerRadius) - (arrowBaseX * arrowBaseX));
                            textPaint.setColor(markerRingColor);//Kör
                            // The marker is built from the outside in: a ring of 6.5 units, a dark
                            // or light disc of 5 units, then the arrow and a colored disc of 4
                            // units. At zoom 2 with factor 1.1 these radii are 14.3, 11 and 8.8
                            // px.
                            canvas.drawCircle((vehicleX + mapOffsetX) * mapZoom, (vehicleY + mapOffsetY) * mapZoom, 6.5f * mapZoom * nagyLFaktor, textPaint);
                            textPaint.setColor(Color.argb(255, 0, 0, 0));
                            if (themeId == 4) {
                                textPaint.setColor(Color.argb(255, 192, 192, 192));
                            }
                            canvas.drawCircle((vehicleX + mapOffsetX) * mapZoom, (vehicleY + mapOffsetY) * mapZoom, 5 * mapZoom * nagyLFaktor, textPaint);
                            // The palette color is kept in szin because the paint color changes
                            // several times before the disc and label box reuse it.
                            int szin = palette[(int) colorIndex];

                            textPaint.setColor(szin);
                            textPaint.setStrokeWidth(1 * mapZoom);
                            // The arrow is drawn under the filled marker circle, so only its tip
                            // shows outside the circle.
                            if (heading > -90 && heading < 90) {
                                Path path = new Path();
                                path.moveTo(((vehicleX + mapOffsetX) * mapZoom) - arrowBaseX, ((vehicleY + mapOffsetY) * mapZoom) + arrowBaseY);
                                path.lineTo(((vehicleX + mapOffsetX) * mapZoom) + arrowTipX, ((vehicleY + mapOffsetY) * mapZoom) + arrowTipY);
                                path.lineTo(((vehicleX + mapOffsetX) * mapZoom) + arrowBaseX, ((vehicleY + mapOffsetY) * mapZoom) - arrowBaseY);
                                path.close();
                                canvas.drawPath(path, textPaint);
                                textPaint.setColor(Color.rgb(0, 0, 0));
                                if (themeId == 4) {
                                    textPaint.setColor(Color.argb(255, 192, 192, 192));
                                }
                                // Two outline strokes run from each base corner to the tip. The
                                // base edge is left open because the disc covers it.
                                canvas.drawLine((((vehicleX + mapOffsetX) * mapZoom) - arrowBaseX), (((vehicleY + mapOffsetY) * mapZoom) + arrowBaseY), (((vehicleX + mapOffsetX) * mapZoom) + arrowTipX), (((vehicleY + mapOffsetY) * mapZoom) + arrowTipY), textPaint);
                                canvas.drawLine((((vehicleX + mapOffsetX) * mapZoom) + arrowBaseX), (((vehicleY + mapOffsetY) * mapZoom) - arrowBaseY), (((vehicleX + mapOffsetX) * mapZoom) + arrowTipX), (((vehicleY + mapOffsetY) * mapZoom) + arrowTipY), textPaint);
                            } else {
                                Path path = new Path();
                                path.moveTo(((vehicleX + mapOffsetX) * mapZoom) - arrowBaseX, ((vehicleY + mapOffsetY) * mapZoom) - arrowBaseY);
                                path.lineTo(((vehicleX + mapOffsetX) * mapZoom) + arrowTipX, ((vehicleY + mapOffsetY) * mapZoom) + arrowTipY);
                                path.lineTo(((vehicleX + mapOffsetX) * mapZoom) + arrowBaseX, ((vehicleY + mapOffsetY) * mapZoom) + arrowBaseY);
                                path.close();
                                canvas.drawPath(path, textPaint);
                                textPaint.setColor(Color.rgb(0, 0, 0));
                                if (themeId == 4) {
                                    textPaint.setColor(Color.argb(255, 192, 192, 192));
                                }
                                canvas.drawLine((((vehicleX + mapOffsetX) * mapZoom) - arrowBaseX), (((vehicleY + mapOffsetY) * mapZoom) - arrowBaseY), (((vehicleX + mapOffsetX) * mapZoom) + arrowTipX), (((vehicleY + mapOffsetY) * mapZoom) + arrowTipY), textPaint);
                                canvas.drawLine((((vehicleX + mapOffsetX) * mapZoom) + arrowBaseX), (((vehicleY + mapOffsetY) * mapZoom) + arrowBaseY), (((vehicleX + mapOffsetX) * mapZoom) + arrowTipX), (((vehicleY + mapOffsetY) * mapZoom) + arrowTipY), textPaint);
                            }
                            textPaint.setColor(szin);
                            // The colored disc covers the arrow's base and the centre of the dark
                            // disc.
                            canvas.drawCircle((vehicleX + mapOffsetX) * mapZoom, (vehicleY + mapOffsetY) * mapZoom, markerRadius, textPaint);

                            //felirat
                            if (mapZoom > 1) {
                                float textShift = (markerRadius / 4);
                                textPaint.setColor(Color.WHITE);
                                // Example: baseTextSize 49 and factor 1.1 give 53.9 - 5 = 48.9.
                                textPaint.setTextSize((baseTextSize * nagyLFaktor) - (5));
                                textPaint.setTextAlign(Paint.Align.CENTER);
                                // Four white copies offset by 2 px diagonally form a halo, and the
                                // black copy drawn last sits on top.
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom) - 2, ((vehicleY + mapOffsetY) * mapZoom) - 1 + (mapZoom * 2) + textShift, textPaint);
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom) - 2, ((vehicleY + mapOffsetY) * mapZoom) + 1 + (mapZoom * 2) + textShift, textPaint);
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom) + 2, ((vehicleY + mapOffsetY) * mapZoom) + 1 + (mapZoom * 2) + textShift, textPaint);
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom) + 2, ((vehicleY + mapOffsetY) * mapZoom) - 1 + (mapZoom * 2) + textShift, textPaint);
                                textPaint.setColor(Color.BLACK);
                                canvas.drawText(szov, ((vehicleX + mapOffsetX) * mapZoom), ((vehicleY + mapOffsetY) * mapZoom) + (mapZoom * 2) + textShift, textPaint);
                                textPaint.setTextSize(baseTextSize);
                            }

                            //Felirat line alatt
                            if ((int) scrollPosition == vehicle % 5 || elapsedSeconds <= infoSeconds) {
                                if (szovegek.length > 8) {
                                    if (szovegek[8].length() > 1) {
                                        // The text size is cached per zoom level, with zoom used
                                        // as the array index.
                                        if (infoTextSizes[mapZoom] == 0) {
                                            infoTextSizes[mapZoom] = fitTextSize(textPaint, baseTextSize * 8, baseTextSize, "A viszonylat infója alul");
                                        }
                                        textPaint.setTextSize(infoTextSizes[mapZoom]);
                                        // The info text baseline sits two marker radii below the
                                        // vehicle.
                                        int labelY = (int) (markerRadius * 2.0f + (vehicleY + mapOffsetY) * mapZoom);
                                        //Árnyék
                                        textPaint.setColor(Color.WHITE);
                                        // The shadow copies are drawn at alpha 190 before the
                                        // opaque black text.
                                        applyAlpha(190, textPaint);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom) + 2, labelY - 2, textPaint);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom) + 2, labelY + 2, textPaint);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom) - 2, labelY + 2, textPaint);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom) - 2, labelY - 2, textPaint);

                                        textPaint.setColor(Color.BLACK);
                                        canvas.drawText(szovegek[8], ((vehicleX + mapOffsetX) * mapZoom), labelY, textPaint);
                                    }
                                }
                            }
                            if ((int) scrollPosition == vehicle % 5) {
                                textPaint.setTextSize(baseTextSize);

                                textPaint.setColor(Color.argb(145, 255, 255, 255));
                                // The box is four baseTextSize wide and one tall, with its bottom
                                // at the vehicle's centre. At baseTextSize 49 it is 196 by 49 px.
                                canvas.drawRect(
                                        ((vehicleX + mapOffsetX) * mapZoom) - (baseTextSize * 2), ((vehicleY + mapOffsetY) * mapZoom) - (baseTextSize),
                                        ((vehicleX + mapOffsetX) * mapZoom) + (baseTextSize * 2), ((vehicleY + mapOffsetY) * mapZoom), textPaint);
                                textPaint.setColor(szin);
                                textPaint.setStyle(Paint.Style.STROKE);
                                textPaint.setStrokeWidth((float) (2 * lineScale));
                                canvas.drawRect(
                                        ((vehicleX + mapOffsetX) * mapZoom) - (baseTextSize * 2), ((vehicleY + mapOffsetY) * mapZoom) - (baseTextSize),
                                        ((vehicleX + mapOffsetX) * mapZoom) + (baseTextSize * 2), ((vehicleY + mapOffsetY) * mapZoom), textPaint);
                                // Resets the stroke width and style so the short label and later
                                // drawing are filled.
                                textPaint.setStrokeWidth(1);
                                textPaint.setStyle(Paint.Style.FILL);
                                textPaint.setColor(Color.BLACK);
                                // Slot 9 of labelTextSizes holds the day-name size, so zoom must
                                // stay below 9 to keep its per-zoom slots clear of it.
                                if (labelTextSizes[mapZoom] == 0) {
                                    labelTextSizes[mapZoom] = fitTextSize(textPaint, baseTextSize * 4, baseTextSize, "AUC1.C");
                                }
                                textPaint.setTextSize(labelTextSizes[mapZoom]);
                                canvas.drawText(szov2, ((vehicleX + mapOffsetX) * mapZoom), ((vehicleY + mapOffsetY) * mapZoom), textPaint);
                                textPaint.setTextSize(baseTextSize);
                            }
                        }
                    }
                    if (forwardOrder == true) {
                        vehicle++;
                    } else {
                        vehicle = vehicle - 1;
                    }
                    if ((vehicle == -1 || vehicle == stopList.size()) == true) {
                        break;
                    }

                }
            }
            // Drawn after all vehicles, so these labels cover the markers.
            StopLabelRenderer.drawFilteredLabels(canvas, "");
            // The flip happens only on frames that drew stops and vehicles.
            if (forwardOrder == true) {
                forwardOrder = false;
            } else {
                forwardOrder = true;
            }
            // When the second changes, frameCount holds the frames drawn during the previous
            // second, which gives the per-second rate kept in maxFrameCount.
            if (lastSecond != calendar.get(Calendar.SECOND)) {
                if (frameCount > maxFrameCount) {
                    maxFrameCount = frameCount;
                }
                frameCount = 0;
                // scrollPosition advances 0.2 per second, so each vehicle group stays selected for
                // about five seconds. After roughly 25 seconds it wraps back to 0.
                scrollPosition = scrollPosition + 0.200f;
                animationTick++;
                elapsedSeconds++;
                lastSecond = calendar.get(Calendar.SECOND);
            }
            if (scrollPosition > 5) {
                scrollPosition = 0;
            }
            textPaint.setColor(Color.BLACK);
            // frameCount is incremented after the second check, so this frame counts toward the
            // new second.
            frameCount++;
            if (locationWanted == true) {
                // logoBitmap is recycled on every frame with controls, without being nulled here.
                if (logoBitmap != null) {
                    logoBitmap.recycle();
                }
                System.gc();
                // trackingPaused is set on every frame with controls and is not cleared in this
                // method.
                trackingPaused = true;
                // buttonGap is the gap left after two square buttons of
                // multiplyPercent(getViewHeight(), 9) each, split three ways. The zoom buttons are
                // placed from it.
                int buttonGap = (int) (getViewWidth() - multiplyPercent(getViewHeight(), 9) * 2) / 3;
                textPaint.setTypeface(webTypeface);
                // The icon size is fitted once and cached in iconTextSize, so it does not follow
                // later view size changes.
                if (iconTextSize == 0) {
                    iconTextSize = fitTextSize(textPaint, (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), "\uf21f");
                }
                textPaint.setTextSize(iconTextSize);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setStrokeWidth(multiplyPercent(iconTextSize, 4));
                // While followGps is on, the GPS button draws nothing, since the offsets already
                // follow the position.
                if (followGps == true) {

                } else {
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(colorShadow);
                    // The icon starts b from the right edge with its baseline on the bottom edge.
                    canvas.drawText("\uf21f", getViewWidth() - (int) multiplyPercent(getViewHeight(), 9), getViewHeight(), textPaint);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(colorGrayShadow);
                    canvas.drawText("\uf21f", getViewWidth() - (int) multiplyPercent(getViewHeight(), 9), getViewHeight(), textPaint);

                    drawOutlinedText(canvas, "GPS pozíció", getViewWidth() - (int) multiplyPercent(getViewHeight(), 9) / 2, getViewHeight());
                }
                // The GPS area is registered even while its button is hidden because followGps is
                // on.
                addRect(getViewWidth() - (int) multiplyPercent(getViewHeight(), 9), getViewHeight() - (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9));
                if (realLocationHidden == false) {
                    textPaint.setTypeface(webTypeface);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    textPaint.setTextSize(iconTextSize);
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(colorShadow);
                    canvas.drawText("\uf20c", 0, getViewHeight(), textPaint);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(colorGrayShadow);
                    canvas.drawText("\uf20c", 0, getViewHeight(), textPaint);
                    addRect(0, getViewHeight() - (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9));
                    drawOutlinedText(canvas, "Valós hely", (int) multiplyPercent(getViewHeight(), 9) / 2, getViewHeight());
                } else {
                    // An empty area stands in for the hidden button, so every frame registers the
                    // same number of areas in the same order.
                    addRect(0, 0, 0, 0);
                }
                textPaint.setTypeface(webTypeface);
                textPaint.setTextSize(iconTextSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
                Rect buttonBounds = new Rect();
                // buttonBounds is measured from the zoom-out glyph and later sets the day-name
                // badge's distance from the bottom edge.
                textPaint.getTextBounds("\uf321", 0, 1, buttonBounds);

                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(colorShadow);
                if (mapZoom != 1 && zoomOutDisabled == false) {
                    // Zoom-out is drawn only above zoom 1 and while zoomOutDisabled is false.
                    canvas.drawText("\uf321", (int) multiplyPercent(getViewHeight(), 9) + buttonGap - (int) (multiplyPercent(getViewHeight(), 9) / 4), getViewHeight(), textPaint);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(colorGrayShadow);
                    canvas.drawText("\uf321", (int) multiplyPercent(getViewHeight(), 9) + buttonGap - (int) (multiplyPercent(getViewHeight(), 9) / 4), getViewHeight(), textPaint);
                    drawOutlinedText(canvas, "Kicsinyítés", (int) multiplyPercent(getViewHeight(), 9) + buttonGap - (int) (multiplyPercent(getViewHeight(), 9) / 4), getViewHeight());
                }
                // The zoom-out area stays registered at zoom 1 and when zoom-out is disabled, even
                // though the icon is not drawn.
                addRect((int) multiplyPercent(getViewHeight(), 9) + buttonGap - (int) (multiplyPercent(getViewHeight(), 9) / 4) - (int) multiplyPercent(getViewHeight(), 9) / 2, getViewHeight() - (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9));

                textPaint.setTypeface(webTypeface);

                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(iconTextSize);
                // With zoomInDisabled set, neither the icon nor its label is drawn, but the area
                // below is still added.
                if (zoomInDisabled == false) {
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(colorShadow);
                    // At densities up to 0.69 the zoom-in icon and label are hidden, but the area
                    // below is still registered.
                    if (screenDensity > 0.69) {
                        canvas.drawText("\uf320", (buttonGap * 2) + (int) multiplyPercent(getViewHeight(), 9) + (int) (multiplyPercent(getViewHeight(), 9) / 4), getViewHeight(), textPaint);
                    }
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(colorGrayShadow);
                    if (screenDensity > 0.69) {
                        canvas.drawText("\uf320", ((int) multiplyPercent(getViewHeight(), 9) + (buttonGap * 2) + (int) (multiplyPercent(getViewHeight(), 9) / 4)), getViewHeight(), textPaint);
                        //felirat
                        drawOutlinedText(canvas, "Nagyítás", ((int) multiplyPercent(getViewHeight(), 9) + (buttonGap * 2) + (int) (multiplyPercent(getViewHeight(), 9) / 4)), getViewHeight());
                    }
                }
                // A square of size b centred on the zoom-in icon, mirroring the zoom-out area.
                addRect((buttonGap * 2) + (int) multiplyPercent(getViewHeight(), 9) + (int) (multiplyPercent(getViewHeight(), 9) / 4) - (int) multiplyPercent(getViewHeight(), 9) / 2, getViewHeight() - (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9), (int) multiplyPercent(getViewHeight(), 9));
                // pad stays 0 unless the day-name badge is drawn.
                int pad = 0;
                textPaint.setTypeface(rbcTypeface);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(Color.argb(255, 255, 0, 0));
                textPaint.setTypeface(webTypeface);
                // The marker is drawn at twice baseTextSize unless zoom 1 lowers it below.
                textPaint.setTextSize(baseTextSize * 2);
                // own GPS position marker
                double gpsX = MathUtils.divide(gpsLongitude - 20527800, gpsLongitude - 20527800, gpsLongitude - 20527800, 85.87);
                double gpsY = MathUtils.divide(48148800 - gpsLatitude, 48148800 - gpsLatitude, 48148800 - gpsLatitude, 57.4);
                // At zoom 1 the marker is drawn plain at baseTextSize. At higher zoom it is drawn
                // at twice baseTextSize with a yellow outline.
                if (mapZoom == 1) {
                    textPaint.setTextSize(baseTextSize);
                    // The position is cast to int before it is scaled by mapZoom, so the marker
                    // snaps to whole map units.
                    canvas.drawText("\uf224", (int) MathUtils.add(mapOffsetX, mapOffsetX, gpsX, mapOffsetX) * mapZoom, (int) MathUtils.add(mapOffsetY, mapOffsetY, gpsY, mapOffsetY) * mapZoom, textPaint);
                } else {
                    canvas.drawText("\uf224", (int) MathUtils.add(mapOffsetX, mapOffsetX, gpsX, mapOffsetX) * mapZoom, (int) MathUtils.add(mapOffsetY, mapOffsetY, gpsY, mapOffsetY) * mapZoom, textPaint);
                    textPaint.setStyle(Paint.Style.STROKE);
                    // The yellow outline width follows lineScale, so it thickens with zoomStep.
                    textPaint.setStrokeWidth((float) (lineScale * 3.0));
                    textPaint.setColor(Color.argb(255, 255, 255, 0));
                    canvas.drawText("\uf224", (int) MathUtils.add(mapOffsetX, mapOffsetX, gpsX, mapOffsetX) * mapZoom, (int) MathUtils.add(mapOffsetY, mapOffsetY, gpsY, mapOffsetY) * mapZoom, textPaint);
                }
                textPaint.setTypeface(rbcTypeface);
                textPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(Color.rgb(0, 0, 204));
                fillPaint.setTextSize(20);
                // memoryLow is set by the out-of-memory fallback and not cleared in this method.
                // Once it is set, the badge and the extra touch areas are replaced by the warning
                // text.
                if (memoryLow == false) {
                    if (enabled == true) {
                        pad = (int) multiplyPercent(getViewWidth(), 2);
                        textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        if (labelTextSizes[9] == 0) {
                            labelTextSizes[9] = fitTextSize(textPaint, getViewWidth() / 5, getViewHeight(), "Csütörtök");
                        }
                        textPaint.setTextSize(labelTextSizes[9]);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        Rect bounds = new Rect();
                        // A non-empty dateText is shown as it is. Otherwise the day name comes
                        // from dayOfWeek, read at the start of this frame.
                        String dayName = dateText;
                        if (dayName == "") {
                            if (dayOfWeek == Calendar.SUNDAY) {
                                dayName = "Vasárnap";
                            }
                            if (dayOfWeek == Calendar.SATURDAY) {
                                dayName = "Szombat";
                            }
                            if (dayOfWeek == Calendar.FRIDAY) {
                                dayName = "Péntek";
                            }
                            if (dayOfWeek == Calendar.THURSDAY) {
                                dayName = "Csütörtök";
                            }
                            if (dayOfWeek == Calendar.WEDNESDAY) {
                                dayName = "Szerda";
                            }
                            if (dayOfWeek == Calendar.TUESDAY) {
                                dayName = "Kedd";
                            }
                            if (dayOfWeek == Calendar.MONDAY) {
                                dayName = "Hétfő";
                            }
                        }
                        textPaint.getTextBounds(dayName, 0, dayName.length(), bounds);
                        textPaint.setColor(colorDarkRed);
                        // The badge is right-aligned with pad margins and sits above the buttons
                        // by buttonBounds' height.
                        canvas.drawRect(
                                (getViewWidth() - (bounds.width() + pad / 2)), ((getViewHeight() - bounds.height() - buttonBounds.height()) - (int) MathUtils.multiply(pad, pad, pad, 1.5)),
                                (getViewWidth() - pad / 2 + multiplyPercent(bounds.width(), 10)), (getViewHeight() - buttonBounds.height()) - (int) (pad * 0.5), textPaint);
                        textPaint.setColor(colorWhiteText);
                        int descent;
                        // Unlike the stop labels, this test is case-sensitive, because dayName is
                        // not lower-cased.
                        if (dayName.contains("j") || dayName.contains("p") || dayName.contains("g")
                                || dayName.contains("q") || dayName.contains("y") || dayName.contains(",")) {
                            descent = (int) textPaint.getFontMetrics().descent;
                        } else {
                            descent = 0;
                        }
                        canvas.drawText(dayName.trim(), getViewWidth() - bounds.width() - pad / 4, getViewHeight() - descent + multiplyPercent(bounds.height(), 10) - buttonBounds.height() - pad, textPaint);
                    }
                    if (touchAreas != null) {
                        // touchAreas holds four values per area: left, top, right, bottom. They
                        // are passed on as position plus width and height. A trailing group of
                        // fewer than four values is ignored.
                        for (int area = 0; area != touchAreas.size() / 4; area++) {
                            addRect(touchAreas.get(area * 4), touchAreas.get((area * 4) + 1), touchAreas.get((area * 4) + 2) - touchAreas.get((area * 4)), touchAreas.get((area * 4) + 3) - touchAreas.get((area * 4) + 1));
                        }
                    }
                } else {
                    textPaint.setColor(Color.rgb(255, 0, 0));
                    // Only the text is drawn here; the touchAreas loop is skipped while memoryLow
                    // is set.
                    canvas.drawText("Kevés a memória a nagyításhoz!", 5, 20, textPaint);
                }
                String tex = "Tartományon kívüli GPS pozíció";
                // Zero coordinates take precedence over the access message, which in turn takes
                // precedence over the out-of-range text.
                if (locationPermissionState == 2) {
                    tex = "Helyadat hozzáférés letiltva";
                }
                if (gpsLongitude == 0 && gpsLatitude == 0) {
                    tex = "Pontatlan GPS pozíció";
                }
                // The message box is centred, as wide as the text and twice its height, drawn at
                // alpha 200.
                if (gpsInRange == false) {
                    // Prints the coordinates to standard output on every frame that shows the
                    // message.
                    System.out.println("tex: " + gpsLongitude + " - teY_ " + gpsLatitude);
                    textPaint.setColor(Color.argb(200, 255, 255, 255));
                    Rect felirat = new Rect();
                    textPaint.getTextBounds(tex, 0, tex.length(), felirat);
                    canvas.drawRect(
                            getViewWidth() / 2 - felirat.width() / 2, getViewHeight() / 2 - felirat.height(),
                            getViewWidth() / 2 + felirat.width() / 2, getViewHeight() / 2 + felirat.height(), textPaint);
                    textPaint.setColor(Color.argb(200, 205, 0, 0));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(tex,
                            getViewWidth() / 2, getViewHeight() / 2 + felirat.height() / 4, textPaint);
                }
                fillPaint.setTextAlign(Paint.Align.LEFT);
            }
        } else {
            // While paused, on a skipped frame or when viewMode is 1, only the pending-action
            // flag is raised, and stops, vehicles and controls are not drawn.
            if (mapBitmap != null) {
                // actionPending is raised only when mapBitmap exists and is not cleared in this
                // method.
                actionPending = true;
            }
        }
        // drawing suppresses the overlays for exactly one frame.
        drawing = false;
        // Any allocation failure in this frame drops the view to zoom 1 and forces a tile reload.
        // The offsets move by a quarter of the view, 270 and 480 on a 1080×1920 view; a positive
        // result is clamped back at the start of the next frame. memoryLow then stays set.
        if (outOfMemory) {
            mapZoom = 1;
            mapOffsetX = mapOffsetX + getViewWidth() / 4;
            mapOffsetY = mapOffsetY + getViewHeight() / 4;
            forceRedraw = true;
            // zoomChanged is set together with forceRedraw, so both the tile reload and any
            // zoom-dependent handling elsewhere run on the next frame.
            zoomChanged = true;
            outOfMemory = false;
            memoryLow = true;
        }
    }
}
