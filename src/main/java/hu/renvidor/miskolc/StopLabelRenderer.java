/*
 * Builds and draws the map's stop labels in two phases. When the cached mapBitmap is missing, it
 * gathers the visible stops that pass the filter, sorts them by distance, and renders each into
 * its own small bitmap. It places these in at most two rows along the top and bottom of the view,
 * recording marker points, leader-line ends and label rectangles in parallel lists. On every call
 * it then draws the marker circles from those lists onto the map canvas, highlights the label
 * chosen by animationTick, refills touchAreas, and draws the cached bitmap on top. textPaint is
 * shared by all drawing, so text size, alignment, typeface and path effect are set before use and
 * restored afterwards.
 */
package hu.renvidor.miskolc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Draws stop labels into a cached bitmap and markers over the map. The four static lists are
 * parallel: index i of each belongs to the same label, and rectCoords holds four entries per label
 * (left, top, right, bottom), so all of them must grow and be cleared together.
 */
public final class StopLabelRenderer extends MapRenderer2 {

	/**
	 * Builds labels only when mapBitmap is null; on later calls it only redraws markers from the
	 * cached lists. An empty filter shows every stop. Otherwise a stop is shown when its search
	 * text contains the filter, and a route row is kept only when the filter equals "|" + route +
	 * "_".
	 */
	static void drawFilteredLabels(Canvas mapCanvas, String filter) {

		// Clears the cache and every parallel list at once, so that rectCoords at marker * 4 and
		// the marker lists keep matching indexes.
		if (labelsStale) {
			mapBitmap = null;
			markerXs = new ArrayList<Integer>();
			markerYs = new ArrayList<Integer>();
			leaderEndXs = new ArrayList<Integer>();
			leaderEndYs = new ArrayList<Integer>();
			labelsStale = false;
			rectCoords = new ArrayList<>();
		}
		// Index into the parallel marker lists for the drawing loop at the end; it stays 0 unless
		// a dialog is shown.
		int marker = 0;

		// Horizontal gap in pixels between neighbouring labels, used both to advance lastX and to
		// measure a full row for the bottom-row shift.
		final int bandWidth = 4;

		// The selected label advances every three animation ticks; tick 7 selects label 2.
		int curLbl = renvidor.animationTick / 3;
		int outlineColor = Color.argb(255, 0, 0, 0);
		int blurColor = Color.argb(255, 56, 56, 56);

		boolean bitmapCreated = false;
		Canvas labelCanvas = null;
		int labelIndex;
		// On frames that reuse the bitmap this stays zoomStep, so the marker stroke widths use it
		// even at zoom 1.
		double textScale = zoomStep;

		// Labels are appended to the lists only on this fresh-bitmap path, so a frame that reuses
		// the bitmap never adds them twice.
		if (renvidor.mapBitmap == null) {
			try {
				renvidor.mapBitmap = Bitmap.createBitmap(
						getViewWidth(), getViewHeight(),
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				// No labels this frame; the next frame tries again after the zoom 1 fallback.
				renvidor.outOfMemory = true;
				return;
			}
			labelCanvas = new Canvas(renvidor.mapBitmap);
			// The rectangle has alpha 0, so the new bitmap stays transparent and only the label
			// pixels later cover the map.
			renvidor.textPaint.setColor(Color.argb(0, 0, 0, 0));
			labelCanvas.drawRect(0, 0, renvidor.mapBitmap.getWidth(),
					renvidor.mapBitmap.getHeight(),
					renvidor.textPaint);
			bitmapCreated = true;
		}

		// Labels are rendered into the cached bitmap only when it was just created
		if (bitmapCreated) {

			// At zoom 1 the text and stroke scale fall back to 1, whatever zoomStep is.
			if (renvidor.mapZoom == 1) {
				textScale = 1;
			}

			ArrayList<String> labelContents = new ArrayList<String>();
			ArrayList<String> labelPositions = new ArrayList<String>();
			ArrayList<Integer> labelDistances = new ArrayList<Integer>();

			// terminalNames, initialStops, pointXs, pointYs and stopEntries are all read at the
			// same index i, so they are expected to be parallel and at least as long as
			// terminalNames.
			for (int i = 0; i != renvidor.terminalNames.size(); i++) {

				boolean showIt = false;

				if (filter.length() == 0) {
					showIt = true;
				} else {
					// initialStops holds each stop's search text; contains makes this a substring
					// match.
					if (((String) renvidor.initialStops.get(i))
							.contains(filter)) {
						showIt = true;
					} else {
						showIt = false;
					}
				}

				if (showIt) {

					int x = 0;
					int y = 0;
					x = renvidor.pointXs.get(i);
					y = renvidor.pointYs.get(i);
					ArrayList<String> labels = new ArrayList<String>();

					// Keeps stops inside the viewport in map units. With mapOffsetX -100, width
					// 800 and zoom 2, x must lie strictly between 100 and 500.
					if (x > renvidor.mapOffsetX * -1
							&& x < (getViewWidth() / renvidor.mapZoom)
									+ (renvidor.mapOffsetX * -1)
							&& y > renvidor.mapOffsetY * -1
							&& y < (getViewHeight() / renvidor.mapZoom)
									+ (renvidor.mapOffsetY * -1)) {

						// These are the negated screen coordinates. Sign does not matter for the
						// distance, so the labels nearest the view's top-left come first.
						int xc = -(renvidor.mapOffsetX + x)
								* renvidor.mapZoom;
						int yc = -(renvidor.mapOffsetY + y)
								* renvidor.mapZoom;
						// Labels are ordered by this distance
						float distance = (float) Math.sqrt(yc * yc + xc
								* xc);
						// The stop name goes first, so after joining it is rows[0], the header row
						// of the label.
						labels.add(renvidor.terminalNames.get(i));

						String entries = (String) renvidor.stopEntries
								.get(i);

						// Entries are "|"-separated, each "route_text_minute". Entries without "_"
						// are skipped, and kept entries need all three parts.
						String[] entryList = entries.split("\\|");

						for (int j3 = 0; j3 != entryList.length; j3++) {

							String entry = entryList[j3];

							if (entry.split("_").length > 1) {
								String row = "";

								boolean show = false;

								if (filter.length() == 0) {
									show = true;
								} else {

									// With a filter, only entries whose route gives exactly that
									// "|route_" string are kept, while the stop itself passed
									// through a substring match of the same filter.
									if ((filter.equals("|"
											+ (entry.split("_"))[0] + "_"))) {
										show = true;
									}
								}

								if (show) {

									// A minute of "-1" gives "route: - | text", which is later
									// coloured with delayTextColor. Otherwise the minutes left are
									// shown: 615 at 10:05 (605) gives "route: 10 '| text", and a
									// past time goes negative.
									if ((entry.split("_"))[2]
											.equals("-1")) {
										row = (entry.split("_"))[0]
												+ ": - | "
												+ (entry.split("_"))[1];
									} else {
										row = (entry.split("_"))[0]
												+ ": "
												+ (Integer
														.parseInt((entry
																.split("_"))[2])
														- (renvidor.startHour
																* 60 + renvidor.currentMinute))
												+ " '| "
												+ (entry.split("_"))[1];

									}
									// Duplicate rows for the same stop are dropped.
									if (!labels.contains(row)) {
										labels.add(row);
									}
								}

							}
						}

						// Rows are joined with "_", with the stop name first. Route and text come
						// from a split on "_", so they cannot contain it.
						String labelsComb = "";
						for (int j3 = 0; j3 != labels.size(); j3++) {
							// Each row ends with "_", and String.split drops the trailing empty
							// string, so the split below yields no empty last row.
							labelsComb += labels.get(j3) + "_";
						}

						labelContents.add(labelsComb);
						labelPositions.add(x + "_" + y);
						// The distance is stored truncated to whole pixels.
						labelDistances.add((int) distance);
					}
				}
			}

			// Sort labels by distance
			for (labelIndex = 0; labelIndex < labelDistances
					.size() - 1; labelIndex++) {

				// Every swap moves the distance, the label text and the coordinates together,
				// keeping the three lists aligned.
				for (int k = labelIndex + 1; k < labelDistances.size(); k++) {
					if (labelDistances.get(labelIndex) > labelDistances
							.get(k)) {
						int tNum = labelDistances.get(labelIndex);
						String tStr = labelContents.get(labelIndex);
						String tStr2 = labelPositions.get(labelIndex);
						labelDistances.set(labelIndex, labelDistances
								.get(k));
						labelDistances.set(k, tNum);
						labelContents.set(labelIndex, labelContents
								.get(k));
						labelContents.set(k, tStr);
						labelPositions
								.set(labelIndex, labelPositions.get(k));
						labelPositions.set(k, tStr2);
					}
				}
			}

			// Rebuilt in drawing order, with one stop name added per header row. A label skipped
			// for lack of memory adds neither a name nor a marker, so index j here matches
			// markerXs.
			renvidor.selectableItems = new ArrayList<>();

			// Left edge of the next label. It keeps growing through both rows, and bottom-row
			// labels subtract newY_i to start again from 0.
			int lastX = 0;

			for (labelIndex = 0; labelIndex != labelContents
					.size(); labelIndex++) {

				// Counts one row per entry, plus one when the text after "|" is longer than one
				// character. "5: 3 '| Vá.:x" counts as 2.
				int rowTotal = 0;

				String labelData = labelContents.get(labelIndex);
				String[] rows = labelData.split("_");

				// Count the text rows of the label
				for (int rowIndex = 0; rowIndex != rows.length; rowIndex++) {

					String row = rows[rowIndex];

					String[] rowParts = row.split("\\|");

					rowTotal++;

					if (rowParts.length > 1) {
						if (rowParts[1].trim().length() > 1) {
							rowTotal++;
						}

					}
				}

				// The base is 18 px times textScale, doubled when zoomed in.
				int textSize_i = (int) (textScale * 18.0);
				renvidor.textPaint.setTextSize(textSize_i);

				if (renvidor.mapZoom > 1) {
					renvidor.textPaint.setTextSize(textSize_i * 2);
				}

				int fitZoom = renvidor.mapZoom;

				// Shrink the text until at least three labels fit in a row
				while (renvidor.mapZoom != 1 || fitZoom != 1) {

					Rect textBounds = new Rect();
					// The fixed sample string sets the label width, so every label in a frame has
					// the same width whatever its text.
					renvidor.textPaint.getTextBounds("AUCH: 999' ", 0, 11,
							textBounds);

					// Stops once three sample widths fit the view or fitZoom reaches 1. Because
					// fitZoom starts at mapZoom, the loop never runs at zoom 1.
					if (getViewWidth() / (textBounds.width() + 2) >= 3 || fitZoom == 1) {
						break;
					}

					// Each pass lowers fitZoom by one and sets the paint from fitScale, and the
					// loop measures the sample again before deciding.
					fitZoom--;

					double density = renvidor.mapDensity;
					double fitScale;

					// Density cancels out, so fitScale is 4 for 8, 2.5 for 5, 1 for 2 and 0.5 for
					// 1. fitZoom 4 gives size 72 and textSize_i 36.
					if (fitZoom == 8) {
						fitScale = density / (0.25 * density);
					} else if (fitZoom == 7) {
						fitScale = density / (0.2857142984867096 * density);
					} else if (fitZoom == 6) {
						fitScale = density / (0.3333333432674408 * density);
					} else if (fitZoom == 5) {
						fitScale = density / (0.4 * density);
					} else if (fitZoom == 4) {
						fitScale = density / (0.5 * density);
					} else if (fitZoom == 3) {
						fitScale = density / (0.6666666666666666 * density);
					} else if (fitZoom == 2) {
						fitScale = density / density;
					} else if (fitZoom == 1) {
						fitScale = density / (2.0 * density);
					} else {
						fitScale = 1.000100016593933;
					}

					float fitSize = (int) (fitScale * 18.0);

					renvidor.textPaint.setTextSize(fitSize);
					// The second call overrides the first, so the sample is measured at twice
					// fitSize while textSize_i keeps the single size.
					renvidor.textPaint.setTextSize(2.0F * fitSize);
					textSize_i = (int) fitSize;
				}

				Rect sampleBounds = new Rect();
				renvidor.textPaint.getTextBounds("AUCH: 999' ", 0, 11,
						sampleBounds);

				// Labels per row and two rows at most. A width of 1080 with a 200 px sample gives
				// 5 per row, 10 labels, and a label width of 214.
				int tagsPerWindow = getViewWidth() / (sampleBounds.width() + 2);
				int maxLabels = tagsPerWindow * 2;

				// Labels beyond two rows are not drawn; break also drops all remaining sorted
				// labels, which are the farthest ones.
				if (labelIndex >= maxLabels) {
					break;
				}

				int labelWidth = getViewWidth() / tagsPerWindow - 2;

				// Restarts the selection animation once it passes the last drawable label.
				if (curLbl >= maxLabels
						|| labelContents.size() + 1 == curLbl) {
					renvidor.animationTick = 0;
				}

				// Long labels of stops not marked in lineVisible are cut to five rows
				boolean truncated;
				// Long labels are cut to five rows, stop name included. lineVisible is read at the
				// first position of the stop name in terminalNames.
				int maxRows = 5;
				// Stops marked in lineVisible keep every row, however tall; rows[0] is always a
				// name taken from terminalNames.
				if (!renvidor.lineVisible.get(renvidor.terminalNames.indexOf(rows[0]))
						&& rowTotal > maxRows) {
					rowTotal = maxRows;
					truncated = true;
				} else {
					truncated = false;
				}

				Bitmap labelBitmap = null;
				try {
					// The height leaves one spare row beyond the counted rows.
					labelBitmap = Bitmap.createBitmap(labelWidth, (rowTotal + 1)
							* sampleBounds.height(), Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					// This label is left out.
					renvidor.outOfMemory = true;
					continue;
				}
				Canvas labelBitmapCanvas = new Canvas(labelBitmap);

				// The whole label bitmap is filled with fontColor first as its background.
				renvidor.textPaint.setColor(fontColor);

				labelBitmapCanvas.drawRect(0, 0, labelBitmapCanvas.getWidth(), labelBitmapCanvas.getHeight(),
						renvidor.textPaint);

				// Row height in unzoomed units; it is multiplied by mapZoom again when drawing.
				float rowHeight = sampleBounds.height() * 1.0F / renvidor.mapZoom;

				int altRow = 0;

				// -1 marks that no row has been placed yet; the first row sets it to one row
				// height.
				float rowY = -1.0F;

				for (int rowIndex = 0; rowIndex != rows.length; rowIndex++) {

					String row = rows[rowIndex];

					String shownText = row.split("\\|")[0];

					// Without fullLabels only the text before "|" goes on the row, and the rest is
					// drawn as a second line below it.
					if (renvidor.fullLabels) {
						shownText = row;
					}

					renvidor.textPaint
							.setTextAlign(Paint.Align.LEFT);

					if (renvidor.mapZoom > 1) {
						renvidor.textPaint.setTextSize(textSize_i * 2);
					}

					Rect textBounds = new Rect();
					// These bounds of the whole row are used only to lift a header that has no
					// descenders.
					renvidor.textPaint.getTextBounds(row, 0, row
							.length(), textBounds);

					if (rowY == -1.0F) {
						rowY = rowHeight;
					}

					// Rows alternate main and alt colours. The name row is recoloured to
					// headerTextColor further down.
					if (altRow != 0) {
						renvidor.textPaint
								.setColor(renvidor.altTextColor);

						altRow = 0;

					} else {

						renvidor.textPaint
								.setColor(renvidor.mainTextColor);

						altRow = 1;
					}

					// Rows whose minute was "-1" contain ": -" and take delayTextColor over the
					// alternating colour.
					if (row.contains(": -")) {
						renvidor.textPaint
								.setColor(renvidor.delayTextColor);
					}

					// When zoomed, rows are drawn at 1.7 times textSize_i, while the bounds above
					// were measured at twice it.
					if (renvidor.mapZoom > 1) {
						renvidor.textPaint
								.setTextSize((int) (textSize_i * 1.7));
					}

					// Both shifts are zero on every row but the header, which uses one or the
					// other depending on descenders.
					int baselineShift = 0, descentShift = 0;

					// The first row is the stop name on a header band
					if (rowIndex == 0) {
						renvidor.selectableItems
								.add(row);

						if (renvidor.mapZoom > 1) {

							// The header starts at 1.5 times textSize_i and then shrinks one pixel
							// at a time until the text and a 2 * mapZoom margin fit the label
							// width.
							renvidor.textPaint
									.setTextSize((int) (textSize_i * 1.5));

							int origTextSize = (int) renvidor.textPaint
									.getTextSize();

							// Clamping to at least 1 guarantees that the shrinking loop ends.
							if (origTextSize < 1) {
								origTextSize = 1;
							}

							// The extra "z" keeps a margin. The size drops by 1 px until the text
							// fits inside the padding, but never below 1.
							String checkText = row + "z";

							while (origTextSize != 1) {

								Rect textBounds3 = new Rect();
								renvidor.textPaint.getTextBounds(
										checkText, 0, checkText.length(),
										textBounds3);

								if (textBounds3.width() + (2 * renvidor.mapZoom) <= labelBitmapCanvas
										.getWidth()) {
									break;
								}

								origTextSize -= 1;

								renvidor.textPaint
										.setTextSize(origTextSize);

							}
						}

						// For descenders, the row is raised by the font descent so they stay
						// inside the header band.
						if (row.toLowerCase().contains("j")
								|| row.toLowerCase().contains("p")
								|| row.toLowerCase().contains("g")
								|| row.toLowerCase().contains("q")
								|| row.toLowerCase().contains("y")
								|| row.toLowerCase().contains(",")) {
							descentShift = (int) renvidor.textPaint
									.getFontMetrics().descent;
						} else {
							if (rowIndex == 0) {
								// This moves the baseline to the text's own height, so the header
								// starts at the top of the band: mapZoom 2, rowY 20 and a 30 px
								// text give a shift of 40 + 4 - 30 = 14 and a baseline of 40 - 14
								// + 4 = 30.
								baselineShift = (int) (renvidor.mapZoom * rowY
										+ renvidor.mapZoom * 2 - textBounds.height());
							}
						}
						renvidor.textPaint
								.setColor(renvidor.headerColor);
						// The band is one row height in screen units plus the 2 * mapZoom top
						// margin.
						labelBitmapCanvas.drawRect(0, 0, labelBitmapCanvas.getWidth(), renvidor.mapZoom
								* rowY + renvidor.mapZoom * 2,
								renvidor.textPaint);
						renvidor.textPaint
								.setColor(renvidor.headerTextColor);
					}
					// x = 2 * mapZoom is the left margin, which works because LEFT alignment is
					// set on each row.
					labelBitmapCanvas.drawText(shownText.trim(), 2 * renvidor.mapZoom,
							renvidor.mapZoom * rowY - baselineShift - descentShift
									+ 2 * renvidor.mapZoom,
							renvidor.textPaint);
					// After the header, the next row starts two row heights down.
					if (rowIndex == 0) {
						rowY = rowHeight;
					}

					rowY += rowHeight;

					String secondStr = null;

					String[] rowParts = row.split("\\|");
					if (rowParts.length > 1) {
						if (rowParts[1].trim().length() > 1) {

							secondStr = rowParts[1].trim();
							// The first character of the trimmed text after "|" is dropped before
							// the abbreviations are applied.
							secondStr = secondStr.substring(1, secondStr
									.length());
							// The abbreviations let the second line fit the label width.
							secondStr = secondStr.replace("Végállomása:",
									"Vá.:");
							secondStr = secondStr.replace("Közlekedik:",
									"Közl.:");
						}
					}

					if (secondStr != null) {
						// The second line starts at 1.3 times textSize_i and shrinks like the
						// header until it fits the label width.
						if (renvidor.mapZoom > 1) {
							renvidor.textPaint
									.setTextSize((int) (textSize_i * 1.3));

							int origTextSize = (int) renvidor.textPaint
									.getTextSize();

							if (origTextSize < 1) {
								origTextSize = 1;
							}

							while (origTextSize != 1) {

								Rect textBounds3 = new Rect();
								renvidor.textPaint.getTextBounds(
										secondStr, 0, secondStr.length(),
										textBounds3);

								if (textBounds3.width()
										+ (2 * renvidor.mapZoom) <= labelBitmapCanvas
										.getWidth()) {
									break;
								}

								origTextSize -= 1;

								renvidor.textPaint
										.setTextSize(origTextSize);
							}
						}
						Rect textBounds4 = new Rect();
						renvidor.textPaint.getTextBounds("AUCH: 999' ",
								0, 11, textBounds4);

						secondStr = secondStr.trim();

						// The second line is raised by the gap between the row height and the
						// sample height, divided by 1.5.
						labelBitmapCanvas.drawText(secondStr, 2 * renvidor.mapZoom,
								renvidor.mapZoom * rowY + (2 * renvidor.mapZoom)
										- (int) ((sampleBounds.height() - textBounds4.height()) / 1.5),
								renvidor.textPaint);

						// A second line takes its own row height, matching the extra row counted
						// for it in rowTotal.
						rowY += rowHeight;
					}

					// Restores size, alignment and typeface after each row.
					renvidor.textPaint.setTextSize(textSize_i);

					renvidor.textPaint.setTextAlign(Paint.Align.CENTER);

					renvidor.textPaint.setTypeface(renvidor.rbcTypeface);

				}

				String coords = labelPositions.get(labelIndex);

				String[] coordParts = coords.split("_");

				enabled = false;
				if (labelIndex < tagsPerWindow + 1) {
					enabled = true;
				}
				int newX_i = 0, newY_i = 0, labelTop = 0;

				// Labels beyond the first row go to the bottom of the view
				if (labelIndex >= tagsPerWindow) {
					// Bottom-row labels sit 9% of the view height above the bottom. With height
					// 1920 and a 300 px label, the top is 1448. newY_i is then reused as one row's
					// width, so x restarts at 0.
					newY_i = (int) (getViewHeight() * 9f / 100);
					labelTop = getViewHeight() - labelBitmapCanvas.getHeight() - newY_i;
					newX_i = getViewHeight() - labelBitmapCanvas.getHeight()
							- newY_i - labelBitmapCanvas.getHeight();
					newY_i = tagsPerWindow * (labelBitmap.getWidth() + bandWidth);
				}

				renvidor.textPaint.setStyle(Paint.Style.STROKE);
				float strokeWidth = (float) (8.0 * textScale);
				renvidor.textPaint.setStrokeWidth(strokeWidth);
				renvidor.textPaint.setColor(blurColor);

				// Marker position in screen pixels: (map + offset) * zoom. The leader line ends at
				// the label's horizontal centre, on its bottom edge for the top row and its top
				// edge for the bottom row.
				markerXs.add((Integer.parseInt(coordParts[0])
						+ renvidor.mapOffsetX)
						* renvidor.mapZoom);
				markerYs.add((Integer.parseInt(coordParts[1])
						+ renvidor.mapOffsetY)
						* renvidor.mapZoom);

				leaderEndXs.add(lastX - newY_i
						+ labelBitmapCanvas.getWidth() / 2);
				// For the bottom row newX_i is labelTop minus the label height, so this sum lands
				// on labelTop: with the 1920 px example, 1148 + 300 = 1448. For the top row newX_i
				// is 0, which gives the label's bottom edge.
				leaderEndYs.add(labelBitmapCanvas.getHeight() + newX_i);

				if (truncated) {

					renvidor.textPaint.setStrokeWidth(strokeWidth);
					renvidor.textPaint.setColor(outlineColor);
				}

				renvidor.textPaint.setStrokeWidth(1);

				renvidor.textPaint.setStyle(Paint.Style.FILL);
				renvidor.textPaint.setColor(Color.rgb(0, 0, 0));

				// These match the bitmap position drawn below and are later outlined for the
				// selected label.
				renvidor.rectCoords
						.add(lastX - newY_i);
				renvidor.rectCoords.add(labelTop);
				renvidor.rectCoords
						.add(labelBitmapCanvas.getWidth() + lastX
								- newY_i);
				renvidor.rectCoords.add(labelBitmapCanvas
						.getHeight()
						+ labelTop);
				// The label is painted into the cached map bitmap at exactly the rectangle just
				// recorded in rectCoords.
				labelCanvas.drawBitmap(labelBitmap,
						lastX - newY_i, labelTop,
						renvidor.textPaint);

				// Mark cut labels with a bar at their bottom
				if (truncated) {
					// The bar covers the bottom 5% of the label. labelTop of 0 means the top row.
					int tagHeight = (int) renvidor.textPaint.getTextSize();
					// The text size is doubled here and set back to tagHeight after the bar, so
					// the paint's size ends as it was.
					renvidor.textPaint.setTextSize(tagHeight * 2);
					renvidor.textPaint.setColor(highlightColor);
					if (labelTop != 0) {

						labelCanvas.drawRect(lastX - newY_i,
								labelTop + (labelBitmapCanvas.getHeight() * 95f / 100),
								lastX - newY_i
										+ labelBitmapCanvas.getWidth(), labelTop
										+ labelBitmapCanvas.getHeight(),
								renvidor.textPaint);
					} else {
						labelCanvas.drawRect(lastX,
								labelBitmapCanvas.getHeight() * 95f / 100,
								lastX + labelBitmapCanvas.getWidth(),
								labelBitmapCanvas.getHeight(),
								renvidor.textPaint);
					}

					renvidor.textPaint.setTextSize(tagHeight);
					renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
					renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
				}

				// The next label starts after this one plus the 4 px band.
				lastX += labelBitmap.getWidth() + bandWidth;
			}

		}

		// Rebuilt on every call, including frames that reuse the bitmap, from the cached
		// rectCoords.
		renvidor.touchAreas = new ArrayList<>();

		// While a dialog is shown, the loop starts at the end, so no markers are drawn and
		// touchAreas stays empty.
		if (renvidor.dialogShown) {
			marker = markerXs.size();
		}
		// Draw markers, and the leader line of the selected label
		for (; marker != markerXs.size(); marker++) {

			PathEffect actualPathEffect = renvidor.textPaint
					.getPathEffect();
			Path path2 = new Path();
			PathEffect effect2 = new DashPathEffect(new float[] { 10, 10 }, 0);
			// The dash effect is still set when the circleColor circle below is drawn, and the
			// saved effect is restored only at the end of the iteration.
			renvidor.textPaint.setPathEffect(effect2);

			// Only the selected label gets the dashed line (10 on, 10 off), the highlight circle
			// and the outlined rectangle. Every label gets the circleColor circle.
			if (curLbl == marker) {

				renvidor.textPaint.setStyle(Paint.Style.STROKE);
				renvidor.textPaint.setStrokeWidth((float) (3.0 * textScale));

				renvidor.textPaint.setColor(renvidor.selectedColor);

				path2.moveTo(markerXs.get(marker), markerYs
						.get(marker));
				path2.lineTo(leaderEndXs.get(marker), leaderEndYs.get(marker));
				path2.close();
				mapCanvas.drawPath(path2, renvidor.textPaint);

				renvidor.textPaint.setStyle(Paint.Style.STROKE);
				mapCanvas.drawCircle(markerXs.get(marker), markerYs
						.get(marker), 5 * renvidor.mapZoom,
						renvidor.textPaint);

				renvidor.textPaint
						.setColor(renvidor.selectedColor);

				// The outline uses the same rectCoords entries as touchAreas, so the highlighted
				// box is exactly the tappable area.
				mapCanvas.drawRect(
						renvidor.rectCoords.get(marker * 4),
						renvidor.rectCoords.get(marker * 4 + 1),
						renvidor.rectCoords.get(marker * 4 + 2),
						renvidor.rectCoords.get(marker * 4 + 3),
						renvidor.textPaint);
			}

			// touchAreas gets the four rectangle edges of every drawn marker's label.
			renvidor.touchAreas.add(renvidor.rectCoords.get(marker * 4));
			renvidor.touchAreas.add(renvidor.rectCoords
					.get((marker * 4) + 1));
			renvidor.touchAreas.add(renvidor.rectCoords
					.get((marker * 4) + 2));
			renvidor.touchAreas.add(renvidor.rectCoords
					.get((marker * 4) + 3));

			renvidor.textPaint.setStyle(Paint.Style.STROKE);
			renvidor.textPaint.setStrokeWidth((float) (textScale * 2.0));
			renvidor.textPaint.setColor(renvidor.circleColor);

			mapCanvas.drawCircle(markerXs.get(marker), markerYs.get(marker),
					5 * renvidor.mapZoom, renvidor.textPaint);

			// Restores the path effect so the dashes do not reach other drawing.
			renvidor.textPaint.setPathEffect(actualPathEffect);
		}

		if (curLbl >= markerXs.size()) {
			// Java division truncates toward zero, so ticks -7 to -3 give curLbl -2 or -1. No
			// label is selected for those ticks before label 0 comes back.
			renvidor.animationTick = -7;
		}

		// The cached labels are drawn last, over the markers and leader lines.
		mapCanvas.drawBitmap(renvidor.mapBitmap, 0, 0, renvidor.textPaint);

	}
}
