/*
 * Draws a scrollable four-column grid of items under a fixed header, lets the user drag or fling
 * it, and reports a tapped item through static fields of renvidor. The first onDraw renders the
 * header into headerBitmap and starts the run loop. The second renders every item once into
 * tileBitmaps strips of up to 2000 pixels and sets ready; later draws only blit those strips at
 * offsetY, then the header. onTouchEvent records the touch and invalidates, onDraw turns the
 * recorded touchY into scrolling, and the static hit rectangle lists built in each draw decide
 * which item a tap selects.
 */
package hu.renvidor.miskolc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

public final class ScrollableListView extends View implements Runnable {
	public static Calendar calendar;
	/**
	 * Parallel lists holding one rectangle per item in grid order, then the header area; onDraw
	 * replaces them on every draw, so updateSelection tests the rectangles of the last frame.
	 */
	public static ArrayList hitLefts = new ArrayList();
	public static ArrayList hitTops = new ArrayList();
	public static ArrayList hitWidths = new ArrayList();
	public static ArrayList hitHeights = new ArrayList();
	/**
	 * Written by onTouchEvent and read by onDraw, which turns changes of touchY into scrolling.
	 */
	public static int touchX = 0;
	public static int touchY = 0;
	/**
	 * 1-based index into the hit lists, where 0 means no hit; 10000, set on finger up, matches no
	 * item, so no highlight is drawn.
	 */
	public static int selectedIndex = 0;
	public Bitmap headerBitmap;
	public Bitmap[] tileBitmaps;
	/**
	 * Scroll position in pixels; it never stays above 0 and is pulled back to 1 - maxScroll when
	 * it passes -maxScroll.
	 */
	public int offsetY;
	/**
	 * Seconds within the current hour at ACTION_DOWN; frame times are measured from it.
	 */
	public float touchStartTime;
	/**
	 * Row pitch as a percentage of the cell height, derived from the aspect ratio in onDraw.
	 */
	public int scaleFactor;
	/**
	 * Height of the last text measured by fitTextSize, read by callers right after each call.
	 */
	public int textHeight;
	/**
	 * 0 draws items as rectangles, 1 as rings.
	 */
	public byte drawMode = 1;
	/**
	 * Counts draws up to 10; taps are only accepted once it exceeds 2.
	 */
	public byte frameCounter = 0;
	public boolean ready = false;
	public boolean firstDraw = true;
	public int spacing = 10;
	public int itemCount = 16;
	/**
	 * Stays 0 until the first full draw computes it, and scroll handling is skipped while it is 0.
	 */
	public int maxScroll = 0;
	public int visibleCount = 0;
	public boolean dragging = false;
	/**
	 * touchY already applied to offsetY; a negative value marks a gesture that has not moved yet.
	 */
	public int anchorY = -1;
	public float[] velocities = new float[5];
	public float lastFrameTime = 0.0F;
	/**
	 * Fling speed in percent of the view height per second; 0 means no fling.
	 */
	public float flingVelocity = 0.0F;
	/**
	 * Last five per-frame finger moves, scaled to referenceHeight, averaged on release to start a
	 * fling.
	 */
	public int[] velocitySamples = new int[5];
	public int cellSize = 200;
	public int columns = 1;
	int referenceHeight = 1920;
	public int accentColor = Color.argb(255, 255, 0, 0);
	public int borderColor = Color.argb(255, 110, 0, 0);
	public int textColor = Color.argb(255, 255, 255, 255);
	public int headerTextColor = Color.argb(255, 110, 0, 0);
	public int headerColor = Color.argb(255, 255, 5, 16);
	public int backgroundColor = Color.argb(255, 255, 0, 0);
	private Handler handler = new Handler();
	public float density;
	public String[] items;
	public String[] subtitles;
	public String[] notes;
	public Paint paint;
	public String headerTitle;
	public int glowColor;

	ScrollableListView(Context context, Paint paint, float density, String[] items, String[] subtitles, String[] notes, int headerTextColor, int headerColor, int backgroundColor, int borderColor, int textColor, int accentColor, int glowColor) {
		super(context);
		this.density = density;
		this.items = items;
		this.subtitles = subtitles;
		this.notes = notes;
		this.paint = paint;
		this.headerTitle = "Járatválasztás";
		this.accentColor = accentColor;
		this.borderColor = borderColor;
		this.textColor = textColor;
		this.headerTextColor = headerTextColor;
		this.headerColor = headerColor;
		this.backgroundColor = backgroundColor;
		this.glowColor = glowColor;
	}

	/**
	 * Returns through selectedIndex the 1-based index of the first rectangle that strictly
	 * contains the touch; a touch on an edge or outside every rectangle leaves 0.
	 */
	public static void updateSelection() {
		int i = 0;
		for (selectedIndex = 0; i != hitLefts.size(); i++) {
			int left = (((Integer) hitLefts.get(i)).intValue());
			int top = (((Integer) hitTops.get(i)).intValue());
			int hitWidth = (((Integer) hitWidths.get(i)).intValue());
			int hitHeight = (((Integer) hitHeights.get(i)).intValue());
			if ((left < touchX) && ((left + hitWidth) > touchX) && (top < touchY) && ((top + hitHeight) > touchY))
				selectedIndex = (i + 1);
			if (selectedIndex != 0)
				break;
		}
	}

	/**
	 * Truncates to int and stores width and height rather than right and bottom, as
	 * updateSelection expects.
	 */
	public static void addHitRect(float left, float top, float right, float bottom) {
		hitLefts.add((int) left);
		hitTops.add((int) top);
		hitWidths.add((int) (right - left));
		hitHeights.add((int) (bottom - top));
	}

	/**
	 * Finds a text size at which str fits strictly inside width by height, leaving the paint at
	 * the last size tried and textHeight at the last measured height. The coarse loop ends one
	 * step above the first fitting size: if 650 is the first to fit, it exits with 700, and the
	 * fine loops then step down one by one from 700.
	 */
	public final int fitTextSize(Paint paint, float width, float height, String str) {
		Rect bounds = new Rect();
		int fontSize;
		int nextSize;
		// coarse search in steps of 50; on success the previous (larger) size is kept
		for (fontSize = 1000; fontSize > 50; fontSize = nextSize) {
			nextSize = fontSize - 50;
			float size = nextSize;
			paint.setTextSize(size);
			paint.getTextBounds(str, 0, str.length(), bounds);
			boolean heightContained = height > bounds.height();
			bounds = new Rect();
			paint.setTextSize(size);
			paint.getTextBounds(str, 0, str.length(), bounds);
			if ((width > bounds.width()) && heightContained)
				break;
		}
		// Starting both at 10000 makes the height loop run at least once for any smaller box,
		// remeasuring at one below the coarse size.
		int h = 10000;
		int w = 10000;
		// elébb a magassági maximumlímit
		while (height < h) {
			fontSize--;
			paint.setTextSize(fontSize);
			paint.getTextBounds(str, 0, str.length(), bounds);
			h = bounds.height();
			w = bounds.width();
			// If nothing fits even at size 0, a fixed fallback size is returned instead of a
			// negative one.
			if (fontSize < 0) {
				fontSize = 8;
				break;
			}
		}
		Rect widthBounds = new Rect();
		// hossz maximumlimit
		while (width < w) {
			fontSize--;
			paint.setTextSize(fontSize);
			paint.getTextBounds(str, 0, str.length(), widthBounds);
			w = widthBounds.width();
			h = widthBounds.height();
			if (fontSize < 0) {
				fontSize = 12;
				break;
			}
		}
		textHeight = h;
		return fontSize;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// New lists each draw, so rectangles from the previous frame never accumulate.
		hitLefts = new ArrayList();
		hitTops = new ArrayList();
		hitWidths = new ArrayList();
		hitHeights = new ArrayList();
		// In these screen states the view stops its redraw loop and draws nothing.
		if ((renvidor.screenState == 2018) || (renvidor.screenState == 2019)) {
			renvidor.resumeState = 4;
			handler.removeCallbacksAndMessages(null);
			return;
		}
		// The first draw loads the typeface and starts the run loop; run reposts itself through
		// the handler.
		if (firstDraw) {
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "rbc.ttf");
			paint.setTypeface(tf);
			run();
		}
		paint.setColor(Color.argb(255, 0, 0, 0));
		itemCount = items.length;
		if (frameCounter < 10)
			frameCounter++;
		paint.setTextAlign(Paint.Align.CENTER);
		int boxCount = itemCount + 1;
		float headerHeight = (int) (getHeight() / 14.0F);
		paint.setColor(Color.argb(0, 255, 0, 0));
		// copy of the items terminated by a null entry
		String[] itemsTemp = new String[items.length + 1];
		int i = 0;
		for (; i != items.length; i++) {
			itemsTemp[i] = items[i];
		}
		itemsTemp[i] = null;
		columns = 4;
		// getWidth() and columns are both int, so the width is truncated before conversion: 1082 /
		// 4 gives 270, not 270.5.
		float columnWidth = getWidth() / columns;
		float topMargin = 0;
		float headerBottom = topMargin + headerHeight;
		// Each cell is 13% of the view height tall, placed just under the header.
		float cellBottom = getHeight() * 13.0F / 100.0F + headerBottom;
		float cellHeight = cellBottom - headerBottom;
		// On a 1080 by 1920 view this is 1080 / 1920 * 200 = 112.5, truncated to 112, so rows are
		// 112% of the cell height apart.
		scaleFactor = (int) (getWidth() * 1.0F / getHeight() * cellSize);

		if (!ready) {
			int canvasHeight = getHeight() - (int) (getHeight() / 24.0F);
			int width = getWidth();
			if (firstDraw) {
				headerBitmap = Bitmap.createBitmap(getWidth(), (int) (130.0F * headerHeight / 100.0F + topMargin), Bitmap.Config.ARGB_4444);
				Canvas bc = new Canvas(headerBitmap);
				paint.setColor(Color.argb(255, 255, 0, 0));
				bc.drawRect(0.0F, 0.0F, getWidth(), (int) headerBottom, paint);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inDensity = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
				// draw header
				paint.setColor(headerColor);
				bc.drawRect(0.0F, topMargin, getWidth(), headerBottom, paint);
				paint.setColor(headerTextColor);
				String stopName = headerTitle;
				if (renvidor.showCounts)
					stopName = headerTitle + items.length;
				fitTextSize(paint, getWidth(), headerHeight * 80.0F / 100.0F, stopName);
				// The baseline sits half the spare height above the header bottom: with
				// headerHeight 137 and textHeight 90 it is 137 - 47 / 2 = 114.
				bc.drawText(stopName, getWidth() / 2, headerBottom - ((int) headerHeight - textHeight) / 2, paint);
			} else if (items.length >= 1) {
				int numberOfItemsToDraw;
				for (numberOfItemsToDraw = 0; itemsTemp[numberOfItemsToDraw] != null; numberOfItemsToDraw++);

				paint.setAntiAlias(true);
				float rowHeight = scaleFactor * cellHeight / 100.0F;
				// Estimated content height: (count + 3) / 4 rows of rowHeight in float division,
				// so 5 items count as 2 rows and 6 as 2.25.
				float h = rowHeight * (numberOfItemsToDraw + columns - 1) / columns + headerBottom;
				// the list is drawn into tiles of at most 2000 pixels height
				int tileCount = (int) (h / 2000.0F + 2.0F);
				tileBitmaps = new Bitmap[tileCount];
				Canvas[] tiles = new Canvas[tileCount];
				int k = 0;
				for (int t = 0; t != tileCount; t++) {
					float tileTop = k;
					float h2 = h - tileTop;
					int tileHeight;
					if (h2 > 2000.0F) {
						tileHeight = 2000;
					} else {
						tileHeight = (int) h2;
					}
					if (tileHeight <= 0) {
						tileHeight = 1;
					}
					// A tile that cannot be allocated becomes a 1 by 1 bitmap, so later drawing
					// into it still has a canvas.
					try {
						tileBitmaps[t] = Bitmap.createBitmap(getWidth(), tileHeight, Bitmap.Config.ARGB_4444);
					} catch (OutOfMemoryError e) {}
					if (tileBitmaps[t] == null) {
						tileBitmaps[t] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
					}
					tiles[t] = new Canvas(tileBitmaps[t]);
					paint.setColor(backgroundColor);
					tiles[t].drawRect(0.0F, 0.0F, getWidth(), getHeight(), paint);
					k = (int) (tileTop + 2000.0F);
				}
				float beta = 0.0F;
				while (beta != -1.0F) {
					spacing++;
					beta = 0.0F;
					float rowWidthPx = 0.0F;
					for (int t = 0; t != boxCount; t++) {
						int currentSpacing = spacing;
						float spacingPx = currentSpacing;
						rowWidthPx += spacingPx;
						if (rowWidthPx > width - currentSpacing) {
							beta += spacingPx;
							rowWidthPx = 0.0F;
						}
					}
					if (beta > canvasHeight - spacing) {
						break;
					}
				}
				spacing--;
				float rowWidthPx = 0.0F;
				for (int t = 0; t != boxCount; t++) {
					int currentSpacing = spacing;
					rowWidthPx += (float) currentSpacing;
					if (rowWidthPx > width - currentSpacing) {
						rowWidthPx = 0.0F;
					}
				}
				paint.setColor(Color.argb(255, 100, 100, 0));
				float innerColumnWidth = columnWidth - 0.0F;
				float maxTextWidth = 96 * innerColumnWidth / 100.0F;
				// Subtitle size is fitted to a sample string in 96% of the column width and 20% of
				// the cell height, then capped at 300.
				int textSize = fitTextSize(paint, maxTextWidth, (int) (20.0F * cellHeight / 100.0F), "BÜKKSZENjLÁSZ.");
				int textTop;
				if (300 > textSize)
					textTop = textHeight;
				else {
					textSize = 300;
					textTop = 0;
				}

				boolean hasDown = false;
				String testt = "BÜKKSZENjLÁSZ.y";
				if (testt.toLowerCase().contains("j")) {
					// ha van lenóg jel a menüben
					hasDown = true;
				}
				else if (testt.toLowerCase().contains("p"))
					hasDown = true;
				else if (testt.toLowerCase().contains("g"))
					hasDown = true;
				else if (testt.toLowerCase().contains("q"))
					hasDown = true;
				else if (testt.toLowerCase().contains("y"))
					hasDown = true;
				else if (testt.toLowerCase().contains(","))
					hasDown = true;
				// Item names get a size fitted to 50% of the cell height; stationNameHeight keeps
				// its measured height for vertical centring.
				int nameTextSize = fitTextSize(paint, maxTextWidth, (int) (50.0F * cellHeight / 100.0F), "AUC2");
				int stationNameHeight = textHeight;
				float stationNameSize = nameTextSize;
				paint.setTextSize(stationNameSize);
				int column = 0;
				int y1 = 0;
				// Items are laid out row by row, four per row, in the same order the hit
				// rectangles are added later.
				for (int n = 0; itemsTemp[n] != null; n++) {
					float rowY = y1;
					int tileIndex = (int) (rowY / 2000.0F);
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setStyle(Paint.Style.FILL);
					// KNUCKLE TEXT BUBLE PAINT
					paint.setColor(borderColor);

					// An item whose area may reach the next 2000-pixel strip is drawn into both
					// tiles; each tile subtracts its own offset, so the part outside its bitmap is
					// clipped.
					boolean crossesTile = tileIndex != (int) ((scaleFactor * cellHeight / 100.0F * 2.0F + rowY) / 2000.0F) && tileIndex < tileBitmaps.length + 1;
					int tileSpan = crossesTile ? 2 : 1;
					boolean fatal = false;
					for (int t = 0; t != tileSpan; t++) {
						// If an item needs a tile beyond tileCount, drawing stops and the
						// remaining items get no tile image.
						if (tileCount <= tileIndex + t) {
							fatal = true;
						}
					}
					if (fatal) {
						break;
					}
					for (int t = 0; t != tileSpan; t++) {
						if (drawMode == 0) {
							int tile = tileIndex + t;
							float left = column * columnWidth;
							float tileOffset = tile * 2000.0F;
							tiles[tile].drawRect(left + 0.0F, headerBottom + rowY - tileOffset, columnWidth + left, cellBottom + rowY - tileOffset, paint);
						}
					}

					paint.setStyle(Paint.Style.STROKE);
					paint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
					paint.setStrokeWidth(5);
					// KNUCKLE STROKE
					paint.setColor(accentColor);
					for (int t = 0; t != tileSpan; t++) {
						if (drawMode == 0) {
							paint.setStyle(Paint.Style.STROKE);
							paint.setColor(accentColor);
							int tile = tileIndex + t;
							float left = column * columnWidth;
							float border = 2;
							float tileOffset = tile * 2000.0F;
							tiles[tile].drawRect(left + 0.0F + border, headerBottom + rowY - tileOffset, left + columnWidth - border, cellBottom + rowY - tileOffset, paint);
						}
						// A filled accent circle with a border-coloured circle at 97% of its
						// radius on top leaves a ring 3% of the radius thick.
						if (drawMode == 1) {
							// circle
							paint.setStyle(Paint.Style.FILL);
							paint.setColor(accentColor);
							int tile = tileIndex + t;
							float centerY = cellHeight / 2.0F + headerBottom + rowY - tile * 2000.0F;
							float radius = innerColumnWidth / 2.0F;
							float centerX = column * columnWidth + (radius + 0.0F) + 2;
							tiles[tile].drawCircle(centerX, centerY, radius, paint);
							paint.setColor(borderColor);
							tiles[tile].drawCircle(centerX, centerY, radius * 97.0F / 100.0F, paint);
						}
					}
					paint.setTextSize(stationNameSize);
					paint.setStyle(Paint.Style.FILL);
					paint.setStrokeWidth(0.0F);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(textColor);
					String whichWay = itemsTemp[n].trim();
					// Names longer than 20 characters are cut to 18 plus a period.
					if (whichWay.length() > 20) {
						whichWay = whichWay.substring(0, 18) + ".";
					}

					// STATION NAME
					for (int t = 0; t != tileSpan; t++) {
						int tile = tileIndex + t;
						// The baseline is placed half the spare cell height above the cell bottom,
						// which centres the name vertically.
						tiles[tile].drawText(whichWay, (columnWidth + 0.0F) / 2.0F + (column * columnWidth + 0.0F), cellBottom + rowY - (cellHeight - stationNameHeight) / 2.0F - tile * 2000.0F, paint);
					}

					if (drawMode == 1) {
						paint.setColor(Color.argb(255, 185, 246, 214));
					}
					// Subtitles and notes are drawn only for items that have a subtitle entry.
					if (n < subtitles.length) {
						float subtitleSize = textSize;
						paint.setTextSize(subtitleSize);
						for (int t = 0; t != tileSpan; t++) {
							String stationInfo = subtitles[n];
							if (stationInfo == null) {
								stationInfo = "";
							}
							if (stationInfo.length() > 15) {
								stationInfo = "" + stationInfo.substring(0, 15);
							}

							// ROUTE NUMBER
							paint.setColor(glowColor);
							float glowRadius = subtitleSize * 5.0F / 100.0F;
							paint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.SOLID));
							float textCenter = 98 * innerColumnWidth / 100.0F / 2.0F + (column * columnWidth + 0.0F);
							int textX = (int) textCenter;
							float rowBottom = cellBottom + rowY;
							float freeHeight = cellHeight - textTop;
							int tile = tileIndex + t;
							float tileOffset = tile * 2000.0F;
							// The subtitle baseline lies near the top of the cell, at 3% of the
							// free height below the cell top.
							int baselineY = (int) (rowBottom - freeHeight * 97.0F / 100.0F - topMargin - tileOffset);
							paint.setColor(Color.WHITE);
							int outlineColor = paint.getColor();
							// Four copies offset by 2 pixels diagonally in white at alpha 190,
							// with a black copy on top, give the text a light halo.
							paint.setColor(Color.argb(190, Color.red(outlineColor), Color.green(outlineColor), Color.blue(outlineColor)));
							float rightX = textX + 2;
							float upperY = baselineY - 2;
							float lowerY = baselineY + 2;
							float leftX = textX - 2;
							tiles[tile].drawText(stationInfo, rightX, upperY, paint);
							tiles[tile].drawText(stationInfo, rightX, lowerY, paint);
							tiles[tile].drawText(stationInfo, leftX, lowerY, paint);
							tiles[tile].drawText(stationInfo, leftX, upperY, paint);
							paint.setColor(Color.BLACK);
							float centerX = textX;
							tiles[tile].drawText(stationInfo, centerX, baselineY, paint);

							// notes is indexed without its own length check, so it needs an entry
							// wherever subtitles has one.
							String notesPerBox = notes[n];
							if (notesPerBox != null) {
								notesPerBox = notesPerBox.trim();
							} else {
								notesPerBox = "Nincs név";
							}
							if (notesPerBox.length() > 15) {
								notesPerBox = "" + notesPerBox.substring(0, 15);
							}

							// KNUCKLE LIMITED CHARS NAME
							paint.setColor(textColor);
							// The note is first drawn with an outer blur in textColor as a glow,
							// then gets the same halo and black text as the subtitle.
							paint.setMaskFilter(new BlurMaskFilter(10.0F * subtitleSize / 100.0F, BlurMaskFilter.Blur.OUTER));
							float y2 = rowBottom - freeHeight * 8.0F / 100.0F - topMargin - tileOffset;
							tiles[tile].drawText(notesPerBox, textCenter, y2, paint);
							paint.setColor(glowColor);
							paint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.SOLID));
							int noteY = (int) y2;
							paint.setColor(Color.WHITE);
							int noteOutlineColor = paint.getColor();
							paint.setColor(Color.argb(190, Color.red(noteOutlineColor), Color.green(noteOutlineColor), Color.blue(noteOutlineColor)));
							float noteUpperY = noteY - 2;
							float noteLowerY = noteY + 2;
							tiles[tile].drawText(notesPerBox, rightX, noteUpperY, paint);
							tiles[tile].drawText(notesPerBox, rightX, noteLowerY, paint);
							tiles[tile].drawText(notesPerBox, leftX, noteLowerY, paint);
							tiles[tile].drawText(notesPerBox, leftX, noteUpperY, paint);
							paint.setColor(Color.BLACK);
							tiles[tile].drawText(notesPerBox, centerX, noteY, paint);
							paint.setMaskFilter(null);
						}
					}
					paint.setTextSize(300);

					if (renvidor.showCounts) {
						paint.setColor(Color.argb(255, 255, 255, 255));
						tiles[tileIndex].drawLine(0.0F, 0.0F, getWidth(), tiles[tileIndex].getHeight(), paint);
					}
					paint.setColor(Color.argb(255, 255, 255, 255));
					paint.setTextAlign(Paint.Align.CENTER);
					column++;
					// After the fourth column the row moves down by one row pitch.
					if (column == columns) {
						y1 += (int) (cellHeight * scaleFactor / 100.0F);
						column = 0;
					}
				}
			} else {
				renvidor.resumeState = 4;
			}
		}
		if (items.length < 1) {
			renvidor.resumeState = 4;
		} else {
			// Drag handling: a change of touchY since anchorY moves offsetY by the same amount and
			// records timing and movement samples.
			int bottom = maxScroll;
			if (bottom != 0) {
				// A maxScroll of -1 allows scrolling as far as the current offset.
				if (bottom == -1) {
					bottom = offsetY * -1;
				}
				int previousAnchor = anchorY;
				int currentY = touchY;
				if (previousAnchor != currentY) {
					// A negative anchor marks the first move of a gesture; the anchor is set to
					// the current position so this frame moves nothing.
					if (previousAnchor < 0) {
						anchorY = currentY;
					}
					// Integer division makes only a move of 8 pixels or more from the anchor count
					// as dragging, which blocks selection on release.
					if (((currentY - anchorY) / 8) != 0) {
						dragging = true;
					}
					calendar = Calendar.getInstance();
					// Time in seconds since ACTION_DOWN, built from milliseconds, seconds and
					// minutes of the hour.
					float frameTime = (calendar.get(Calendar.MILLISECOND) + 0.0F) / 1000.0F + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE) * 60
							- touchStartTime;
					if (lastFrameTime == 0.0F)
						lastFrameTime = frameTime;
					// Both windows shift left by one slot and take the newest value at the end,
					// keeping the last five.
					float[] temVa = new float[5];
					System.arraycopy(velocities, 1, temVa, 0, 4);
					temVa[4] = frameTime - lastFrameTime;
					velocities = temVa;

					int[] intTemp = new int[5];
					System.arraycopy(velocitySamples, 1, intTemp, 0, 4);
					// On a 1280-pixel-tall view a 10-pixel move is stored as 1920 / 1280 * 10 =
					// 15.
					int delta = touchY - anchorY;
					// movement normalized to the reference screen height
					intTemp[4] = (int) (referenceHeight / (float) getHeight() * delta);
					velocitySamples = intTemp;

					lastFrameTime = frameTime;
					// Scrolled past the bottom: the offset snaps back and the anchor restarts from
					// the current touch.
					if (bottom < offsetY * -1) {
						anchorY = touchY;
						offsetY = bottom * -1 + 1;
					}
					int previousOffset = offsetY;
					currentY = touchY;
					// Offsets above 0 would show empty space above the first row, so they are
					// clamped to 0.
					if ((offsetY = currentY - anchorY + previousOffset) > 0)
						offsetY = 0;
					anchorY = currentY;
				}
			}
			if (!firstDraw) {
				// Fling: the offset advances by elapsed time times speed, and the speed drops by
				// 0.1% of the view height each frame until it changes sign.
				if (flingVelocity != 0.0F) {
					dragging = false;
					calendar = Calendar.getInstance();
					float frameTime = (calendar.get(Calendar.MILLISECOND) + 0.0F) / 1000.0F + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE) * 60
							- touchStartTime;
					if (lastFrameTime == 0.0F)
						lastFrameTime = frameTime;
					float prevOffsetY = offsetY;
					float viewHeight = getHeight();
					float velocity = flingVelocity;
					// On a 1920-pixel view with speed 8 and 0.016 seconds elapsed, the offset
					// moves 0.016 * 8 * 19.2 = 2.46, truncated, and the speed then drops by 1.92
					// to 6.08.
					offsetY = (int) ((frameTime - lastFrameTime) * velocity * viewHeight / 100.0F + prevOffsetY);
					lastFrameTime = frameTime;
					if (velocity > 0.0F) {
						if ((flingVelocity = velocity - getHeight() * 0.1F / 100.0F) < 0.0F)
							flingVelocity = 0.0F;
					}
					else if ((flingVelocity = getHeight() * 0.1F / 100.0F + velocity) > 0.0F) {
						flingVelocity = 0.0F;
					}
					if (maxScroll < offsetY * -1) {
						flingVelocity = 0.0F;
						offsetY = maxScroll * -1 + 1;
					}
					if (offsetY > 0)
						offsetY = 0;
				}
				paint.setColor(backgroundColor);
				canvas.drawRect(0.0F, 0.0F, getWidth(), getHeight(), paint);
				int yPlace = 0;
				// Tiles are stacked from offsetY downward, each placed after the previous one's
				// height.
				for (int b = 0; b != tileBitmaps.length; b++) {
					Bitmap bitmap = tileBitmaps[b];
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, 0.0F, offsetY + yPlace, null);
						yPlace = tileBitmaps[b].getHeight() + yPlace;
					}
				}
				paint.setColor(Color.argb(199, 100, 100, 0));
				// SHOW scrollbar
				float thumbSize = getWidth() * 8.0F / 100.0F;
				// The thumb top runs from headerBottom at offset 0 down to height - thumb at
				// offset -maxScroll: on 1080 by 1920 the thumb is 86.4 pixels and travels 1696.6
				// pixels.
				float scrollRatio = (getHeight() - headerBottom - thumbSize) / maxScroll;
				float thumbOffset = offsetY * scrollRatio;
				canvas.drawRect(getWidth() - getWidth() * 5.0F / 100.0F, -1.0F * thumbSize - thumbOffset + headerBottom + thumbSize,
						getWidth() - getWidth() * 1.0F / 100.0F, thumbSize - thumbOffset + headerBottom, paint);
			}
			int n = 0;
			int x = 0;
			int y = 0;
			// Recomputes the same grid to draw the selection mark and add one hit rectangle per
			// item in drawing order, so hit index n + 1 is item n.
			for (; itemsTemp[n] != null; n++) {
				// selected item mark
				if (selectedIndex - 1 == n && !dragging) {
					paint.setColor(Color.argb(45, 255, 0, 0));
					if (drawMode == 0) {
						float left = x * columnWidth;
						float top = y;
						float offset = offsetY;
						canvas.drawRect(left + 0.0F, headerBottom + top + offset, columnWidth + left, cellBottom + top + offset, paint);
					} else {
						float circleSize = (columnWidth - 0.0F) / 2.0F;
						canvas.drawCircle(x * columnWidth + 0.0F + circleSize, (cellBottom - headerBottom) / 2.0F + (headerBottom + y + offsetY), circleSize, paint);
					}
				}
				float left = x * columnWidth;
				float top = y;
				float offset = offsetY;
				// An item scrolled under the header is hit only below it.
				addHitRect(left + 0.0F, Math.max(headerBottom, headerBottom + top + offset), columnWidth + left, cellBottom + top + offset);
				x++;
				if (x == columns) {
					y += (int) ((cellBottom - headerBottom) * scaleFactor / 100.0F);
					x = 0;
				}
			}
			// Height of all rows, with a partly filled last row counted as a whole row.
			int contentHeight = x != 0 ? y + (int) ((cellBottom - headerBottom) * scaleFactor / 100.0F) : y;
			canvas.drawBitmap(headerBitmap, 0.0F, 0.0F, null);
			// With 40 items on 1080 by 1920, contentHeight is 2790 and maxScroll is (int) (386.6 +
			// 2790 - 279) - 1919 = 978.
			maxScroll = (int) (cellBottom + contentHeight - (int) ((cellBottom - headerBottom) * scaleFactor / 100.0F)) - (getHeight() - 1);
			// The header rectangle added next therefore has index visibleCount + 1, which
			// onTouchEvent excludes from selection.
			visibleCount = n;
			// header area
			addHitRect(getWidth() / 100.0F * 80.0F, topMargin, getWidth(), headerBottom);
		}
		// The first draw returns before ready is set, so the next draw builds the tiles; ready
		// then stops them from being rebuilt.
		if (firstDraw) {
			firstDraw = false;
			return;
		}
		ready = true;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		touchX = (int) e.getX();
		touchY = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			selectedIndex = 0;
			updateSelection();
			// A negative anchor tells onDraw that this gesture has not moved yet.
			anchorY = -1 * touchY;
			calendar = Calendar.getInstance();
			touchStartTime = (calendar.get(Calendar.MILLISECOND) + 0.0F) / 1000.0F + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE) * 60;
			flingVelocity = 0.0F;
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				selectedIndex = 0;
				updateSelection();
				anchorY = -1 * touchY;
				// Taps during the first few draws are ignored, before the hit rectangles describe
				// the full layout.
				if (frameCounter > 2) {
					// the last hit rectangle is the header
					if (selectedIndex != visibleCount + 1 && selectedIndex > 0) {
						// The tiles are released before leaving, since no further draw of this
						// list needs them.
						for (int i = 0; i != tileBitmaps.length; i++) {
							if (tileBitmaps[i] != null) {
								tileBitmaps[i].recycle();
								tileBitmaps[i] = null;
								System.gc();
							}
						}
						// In screen state 1000 the first |-separated field of every station line
						// is collected into routeCodeList.
						if (renvidor.screenState == 1000) {
							renvidor.routeCodeList = new ArrayList();
							for (int i = 0; i != renvidor.stationLines.length; i++) {
								String[] fields = renvidor.stationLines[i].split("\\|");
								renvidor.routeCodeList.add(fields[0].trim());
							}
							String stopName = (String) (renvidor.routeCodeList.get(selectedIndex - 1));
						} else {
							renvidor.currentRoute = renvidor.routeIndex = selectedIndex - 1;
						}
						renvidor.resumeState = 4;
						handler.removeCallbacksAndMessages(null);
					}
				}
			} else {
				// Each sample is turned into pixels of this view: with samples of 40 on a
				// 1920-pixel view each gives 7.68, whose average above 6 becomes the fling speed.
				float lastSum = 0.0F;
				for (int n0 = 0; n0 != velocitySamples.length; n0++) {
					float unit = getHeight() / 100.0F;
					lastSum += velocitySamples[n0] / 100.0F * unit;
				}
				if ((Math.abs(lastSum) / velocitySamples.length) > 6.0F) {
					flingVelocity = lastSum / velocitySamples.length;
				}
			}
			dragging = false;
			selectedIndex = 10000;
			break;
		}
		invalidate();
		return true;
	}

	/** A view left without an item tap stops its redraw loop here. */
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public final void run() {
		if ((renvidor.screenState == 2018) || (renvidor.screenState == 2019)) {
			invalidate();
		}

		if (renvidor.appState == 10) {
			if (flingVelocity == 0.0F && !firstDraw) {
				handler.postDelayed(this, 2L);
			} else {
				invalidate();
				handler.postDelayed(this, 1L);
			}
		} else {
			handler.postDelayed(this, 1500L);
		}
	}
}
