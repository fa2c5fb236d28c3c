/*
 * Turns this ImageView into the app's single hand-drawn screen, run as a state machine keyed by
 * renvidor.screenState. onDraw paints the screen for the current state, and onTouchEvent reads
 * taps and drags and moves to the next state. run() is posted on a Handler and calls
 * refreshState(), which advances states that only pass through, invalidates the view and builds
 * the scrolling AbsoluteLayout/ScrollView trees for the timetable and simple map. run() then
 * reposts itself with a delay chosen per screen. All state lives in static fields of renvidor and
 * is shared with DrawHelper, MapRenderer and the other renderers. Many flows take several passes:
 * a tap sets 390, onDraw draws it and moves to 39, and refreshState then builds the scroll layout
 * that replaces this view as content.
 */
package hu.renvidor.miskolc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import app.util.FileDownloadTask;
import app.util.LayoutUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements Runnable so that run() can be posted on handler and repost itself, which gives every
 * screen a periodic refresh tick alongside the redraws that touches trigger.
 */
public final class MainView extends ImageView implements Runnable {

    /**
     * Hosting activity, used to create the child views of the scroll layouts, to swap the content
     * view, to start browser intents and to check permissions.
     */
    final renvidor activity;
    /**
     * Posts run() back onto the UI thread. scheduleRedraw clears every pending post before
     * queueing a new one, so only one refresh loop stays queued through this handler.
     */
    private final Handler handler = new UiHandler();

    /**
     * textPaint is static and shared by every renderer, so creating this view resets its size,
     * typeface and alignment for all later drawing, not just for this instance.
     */
    public MainView(renvidor activity, Context context) {
        super(context);
        this.activity = activity;
        this.setFocusable(true);
        renvidor.textPaint.setTextSize(10.0f);
        renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
        renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Paints the general settings screen (screenState 125). Its selectable rows are drawn in the
     * order in which onTouchEvent numbers them for this screen: 1 map settings, 2 to 4 the three
     * themes, 5 and 6 the stop-time display choice, 7 feedback, 8 data deletion, and 9 the closing
     * row, which saves and returns to the main screen.
     */
    public static void drawSettings(Canvas canvas) {
        renvidor.textPaint.setColor(renvidor.colorLightCyan);
        // Fills the whole screen first so that nothing from the previous screen shows through
        // between the rows.
        canvas.drawRect(0.0f, 0.0f, DrawHelper.getScreenWidth(), DrawHelper.getScreenHeight(), renvidor.textPaint);
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "Általános beállítás", false, renvidor.colorLightCyan);
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Térkép beállítása", false, renvidor.colorLightCyan);
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 3, "Téma", false, renvidor.colorCyan);
        // In each option group exactly one row gets style 1, the one that matches the stored
        // setting; the others get style 2. themeId 1, 2 and 3 all count as Standard, even though
        // tapping Standard stores 3. Any other value leaves Standard in style 2.
        byte theme = renvidor.themeId;
        if (theme != 3 && theme != 2 && theme != 1) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Standard", false, renvidor.colorCyan);
        } else {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Standard", false, renvidor.colorCyan);
        }
        // The dark theme (themeId 4) and the light theme (themeId 5) each highlight only on their
        // own value, so exactly one of the three theme rows is in style 1 at a time.
        if (renvidor.themeId == 4) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Sötét", false, renvidor.colorCyan);
        } else {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Sötét", false, renvidor.colorCyan);
        }
        if (renvidor.themeId == 5) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Világos", false, renvidor.colorCyan);
        } else {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Világos", false, renvidor.colorCyan);
        }
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "Megállói adatok", false, renvidor.colorLightCyan);
        // stopDisplayByMinutes false highlights the current-time row and true highlights the
        // arrival-minute row. Touch indices 5 and 6 on this screen store these two values.
        if (!renvidor.stopDisplayByMinutes) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Aktuális idő", false, renvidor.colorLightCyan);
        } else {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Aktuális idő", false, renvidor.colorLightCyan);
        }
        if (renvidor.stopDisplayByMinutes) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Érkezés perce", false, renvidor.colorLightCyan);
        } else {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Érkezés perce", false, renvidor.colorLightCyan);
        }
        DrawHelper.drawRow(canvas, (byte) 2, (byte) 3,
                "Az alkalmazással, menetrenddel kapcsolatos hibák, észrevételek jelzése", false,
                renvidor.colorCyan);
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Hozzászólás", false, renvidor.colorCyan);
        DrawHelper.drawRow(canvas, (byte) 2, (byte) 0,
                "Teljes adattörlés, az alkalmazás a friss telepítés állapotába kerül.", false,
                renvidor.colorLightCyan);
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Adatok törlése", false, renvidor.colorLightCyan);
        // Every screen in this file ends with one row whose last argument is true. Here that row
        // is touch index 9.
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "   ", true, renvidor.colorLightCyan);
    }

    /**
     * Decides whether the timetable bitmap fits a hardware layer. It must run before a scroll
     * layout is shown. While maxBitmapWidth is still -1 (onDraw has not read it yet), every bitmap
     * height passes the test.
     */
    public static void prepareLayout() {
        // The map bitmap is taller than the hardware canvas allows
        if (renvidor.useBuffer && renvidor.maxBitmapWidth < renvidor.bitmapC.getHeight()) {
            // Once set, layerLimited stays set: nothing in this file clears it.
            renvidor.layerLimited = true;
            // The software layer is applied only on Honeycomb and later and only after the scroll
            // layout exists; until then only the flag changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && renvidor.scrollView != null) {
                LayoutUtils.useSoftwareLayer(renvidor.absoluteLayout);
            }
        }
    }

    /**
     * Paints the date and time picker (screenState 202204). Before drawing, it clamps the custom*
     * fields so the chosen moment never lies before now or past ten days ahead. run() refreshes
     * this screen every 250 ms, and that tick also drives the hold-to-repeat block at the top.
     */
    public static void drawDateTime(Canvas canvas) {
        // A held button repeats after one second
        if (renvidor.heldIndex > 2) {
            renvidor.calendar = Calendar.getInstance();
            // Seconds within the hour (0..3599), the same scale as heldSince, which ACTION_DOWN
            // records. Example: a press at 12:30:10 stores 1810; heldSince + 1 < now first holds
            // at 12:30:12 (1812), and from then on each tick replays the held control through
            // handleDateTimeTouch. Only indices above 2 repeat, so the current-time and tomorrow
            // rows never do.
            int minuteSeconds = renvidor.calendar.get(Calendar.MINUTE) * 60;
            int nowSeconds = renvidor.calendar.get(Calendar.SECOND) + minuteSeconds;
            if (renvidor.heldSince + 1 < nowSeconds) {
                renvidor.repeatActive = true;
                renvidor.selectedIndex = renvidor.heldIndex;
                DrawHelper.handleDateTimeTouch();
            }
        } else {
            // Any other held index cancels the hold, so a later tick will not replay it.
            renvidor.heldIndex = -1;
        }
        renvidor.calendar = Calendar.getInstance();
        int year = renvidor.calendar.get(Calendar.YEAR);
        int month = renvidor.calendar.get(Calendar.MONTH);
        int day = renvidor.calendar.get(Calendar.DAY_OF_MONTH);
        int hour = renvidor.calendar.get(Calendar.HOUR_OF_DAY);
        int minute = renvidor.calendar.get(Calendar.MINUTE);
        boolean minuteDown = false;
        // Once real time reaches the chosen minute, the custom time is dropped and the picker
        // follows the clock again.
        if (year == renvidor.customYear
                && renvidor.customMonth == renvidor.calendar.get(Calendar.MONTH)
                && renvidor.customDay == renvidor.calendar.get(Calendar.DAY_OF_MONTH)
                && renvidor.customHour == renvidor.calendar.get(Calendar.HOUR_OF_DAY)
                && renvidor.customMinute == renvidor.calendar.get(Calendar.MINUTE)) {
            renvidor.useCustomTime = false;
        }
        // Without a custom time the picker mirrors now, so the clamping below starts from the
        // current minute.
        if (!renvidor.useCustomTime) {
            renvidor.customYear = year;
            renvidor.customMonth = month;
            renvidor.customDay = day;
            renvidor.customHour = hour;
            renvidor.customMinute = minute;
        }
        // Compares the chosen date with tomorrow. This decides only whether the tomorrow row is
        // highlighted.
        renvidor.calendar.add(Calendar.DAY_OF_MONTH, 1);
        boolean isTomorrow = renvidor.calendar.get(Calendar.YEAR) == renvidor.customYear
                && renvidor.customMonth == renvidor.calendar.get(Calendar.MONTH)
                && renvidor.customDay == renvidor.calendar.get(Calendar.DAY_OF_MONTH);
        renvidor.calendar = Calendar.getInstance();
        renvidor.calendar.add(Calendar.DAY_OF_MONTH, 10);
        // The upper bound of the selection is ten days from now, stored as a month index counted
        // from January of the current year. Example: now is day 25 of month 11, so ten days on is
        // day 4 of month 0 of the next year, giving limitMonth = 1 × 12 + 0 = 12 and limitDay = 4.
        // selectedMonthIndex below uses the same scale, so the two still compare correctly across
        // the new year.
        int limitMonth = (renvidor.calendar.get(Calendar.YEAR) - year) * 12
                + renvidor.calendar.get(Calendar.MONTH);
        int limitDay = renvidor.calendar.get(Calendar.DAY_OF_MONTH);
        renvidor.calendar = Calendar.getInstance();
        int firstDay;
        // In the current month, a day, hour or minute that lies in the past is raised to now, and
        // firstDay becomes today, the lowest day still allowed. In any later month every day from
        // 1 is open, and the hour and minute floors drop to 0.
        if (renvidor.customMonth == month && year == renvidor.customYear) {
            if (renvidor.customDay < day) {
                renvidor.customDay = day;
                if (renvidor.customHour < hour) {
                    renvidor.customHour = hour;
                    if (renvidor.customMinute < minute) {
                        renvidor.customMinute = minute;
                    }
                }
            }
            firstDay = day;
        } else {
            firstDay = 1;
            hour = 0;
            minute = 0;
        }
        // hour and minute now become the floors for the chosen day: zero on any day other than the
        // first allowed one. Example: now is 14:35 on the 5th and 13:50 on the 5th is chosen;
        // customHour rises to 14, 50 is not below 35, so the result is 14:50.
        if (renvidor.customDay != firstDay) {
            hour = 0;
            minute = 0;
        } else if (renvidor.customHour < hour) {
            renvidor.customHour = hour;
            if (renvidor.customMinute < minute) {
                renvidor.customMinute = minute;
            }
        }
        // The minute floor applies only when the chosen hour equals the floor hour; any later hour
        // allows minute 0.
        if (renvidor.customHour != hour) {
            minute = 0;
        } else if (renvidor.customMinute < minute) {
            renvidor.customMinute = minute;
        }
        // Drawing starts only after all the clamping, so the rows always show the corrected
        // values.
        renvidor.textPaint.setColor(renvidor.colorLightCyan);
        canvas.drawRect(0.0f, 0.0f, DrawHelper.getScreenWidth(), DrawHelper.getScreenHeight(), renvidor.textPaint);
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "Idő beállítása", false, renvidor.colorLightCyan);
        // The current-time row is highlighted while the picker follows the clock.
        if (!renvidor.useCustomTime) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Aktuális", false, renvidor.colorCyan);
        } else {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Aktuális", false, renvidor.colorCyan);
        }
        if (renvidor.useCustomTime && isTomorrow) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Holnap", false, renvidor.colorCyan);
        } else {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Holnap", false, renvidor.colorCyan);
        }
        int selHour = renvidor.customHour;
        boolean hourDown;
        boolean hourUp;
        // Hour stepper availability. Down is offered unless the hour is at its floor, and up
        // unless it is 23. Hour 23 with a lower floor offers down only, an hour at a floor below
        // 23 offers up only, and a floor of 23 at 23 offers neither.
        if (selHour != hour && selHour != 23) {
            hourDown = true;
            hourUp = true;
        } else {
            hourUp = selHour == hour && selHour != 23;
            hourDown = selHour == 23 && hour != 23;
        }
        int selMinute = renvidor.customMinute;
        boolean minuteUp;
        // Minutes follow the same rule, with 59 as the top value.
        if (selMinute != minute && selMinute != 59) {
            minuteDown = true;
            minuteUp = true;
        } else {
            minuteUp = selMinute == minute && selMinute != 59;
            if (selMinute == 59 && minute != 59) {
                minuteDown = true;
            }
        }
        // Pads to two digits, so 7 becomes "07".
        String hourText = "" + renvidor.customHour;
        if (renvidor.customHour < 10) {
            hourText = "0" + renvidor.customHour;
        }
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "Óra és perc", false, renvidor.colorLightCyan);
        // In the up-row string the first marker slot is the hour and the second is the minute, and
        // X fills a slot that cannot rise. An empty row is still drawn when neither can rise.
        if (hourUp && minuteUp) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#++#", false, renvidor.colorLightCyan);
        } else {
            if (minuteUp) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#X+#", false, renvidor.colorLightCyan);
            }
            if (hourUp) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#+X#", false, renvidor.colorLightCyan);
            }
            if (!hourUp && !minuteUp) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "", false, renvidor.colorLightCyan);
            }
        }
        String minuteText = "" + renvidor.customMinute;
        if (renvidor.customMinute < 10) {
            minuteText = "0" + renvidor.customMinute;
        }
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, hourText + " : " + minuteText, false, renvidor.colorLightCyan);
        // The down row uses the same slot layout with minus markers.
        if (hourDown && minuteDown) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#--#", false, renvidor.colorLightCyan);
        } else {
            if (minuteDown) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#X-#", false, renvidor.colorLightCyan);
            }
            if (hourDown) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#-X#", false, renvidor.colorLightCyan);
            }
            if (!hourDown && !minuteDown) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "", false, renvidor.colorLightCyan);
            }
        }
        // Reuses the padded parts, for example "07:05".
        String timeText = hourText + ":" + minuteText;
        renvidor.calendar = Calendar.getInstance();
        int currentYear = renvidor.calendar.get(Calendar.YEAR);
        // Month index on the same scale as limitMonth: months after December of the current year
        // count on from 12.
        int selectedMonthIndex = (renvidor.customYear - currentYear) * 12 + renvidor.customMonth;
        // Calendar months are 0-based, so one is added for display and padded to two digits.
        String monthNumber = "" + (renvidor.customMonth + 1);
        if (renvidor.customMonth + 1 < 10) {
            monthNumber = "0" + (renvidor.customMonth + 1);
        }
        int selMonth = renvidor.customMonth;
        // Short month label. monthName stays empty only if customMonth is outside 0..11.
        String monthName;
        if (selMonth == Calendar.JANUARY) {
            monthName = "Jan.";
        } else {
            monthName = "";
        }
        if (selMonth == Calendar.FEBRUARY) {
            monthName = "Febr.";
        }
        if (selMonth == Calendar.MARCH) {
            monthName = "Márc.";
        }
        if (selMonth == Calendar.APRIL) {
            monthName = "Ápr.";
        }
        if (selMonth == Calendar.MAY) {
            monthName = "Máj.";
        }
        if (selMonth == Calendar.JUNE) {
            monthName = "Jún.";
        }
        if (selMonth == Calendar.JULY) {
            monthName = "Júl.";
        }
        if (selMonth == Calendar.AUGUST) {
            monthName = "Aug.";
        }
        if (selMonth == Calendar.SEPTEMBER) {
            monthName = "Szept.";
        }
        if (selMonth == Calendar.OCTOBER) {
            monthName = "Okt.";
        }
        if (selMonth == Calendar.NOVEMBER) {
            monthName = "Nov.";
        }
        if (selMonth == Calendar.DECEMBER) {
            monthName = "Dec.";
        }
        renvidor.calendar = Calendar.getInstance();
        // A Calendar set to the chosen moment supplies the month length and the weekday for the
        // labels below.
        renvidor.calendar.set(renvidor.customYear, renvidor.customMonth,
                renvidor.customDay, renvidor.customHour, renvidor.customMinute, 0);
        // getActualMaximum gives 28 to 31 for the chosen month. That becomes the upper day in
        // every month except the one holding the ten-day limit.
        int daysInMonth = renvidor.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayOfWeek = renvidor.calendar.get(Calendar.DAY_OF_WEEK);
        renvidor.calendar = Calendar.getInstance();
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 3, "Nap", false, renvidor.colorCyan);
        // The upper day bound is limitDay only in the month that contains the ten-day limit; in
        // earlier months it is the last day of the month.
        if (limitMonth != selectedMonthIndex) {
            limitDay = daysInMonth;
        }
        // Outside the current month, firstDay becomes -1, so no day matches the lower bound. The
        // exception is the limit month when its limit day equals firstDay.
        if (renvidor.calendar.get(Calendar.MONTH) != selectedMonthIndex) {
            if (selectedMonthIndex != limitMonth) {
                firstDay = -1;
            }
            if (selectedMonthIndex == limitMonth && firstDay != limitDay) {
                firstDay = -1;
            }
        }
        String dayText = "" + renvidor.customDay;
        if (renvidor.customDay < 10) {
            dayText = "0" + renvidor.customDay;
        }
        int selDay = renvidor.customDay;
        // Chooses the day stepper: both arrows inside the range, plus only on the first allowed
        // day, minus only on the last. Example: today is day 28 of month 2 and the limit is day 7
        // of month 3. For day 1 of month 3, firstDay becomes -1, so both arrows show. For day 7 of
        // month 3 the first two tests fail and only minus shows.
        if (selDay != firstDay && (selDay != limitDay || selectedMonthIndex != limitMonth)) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#-#" + monthName + " " + dayText + "#+#", false,
                    renvidor.colorCyan);
        } else if (selDay == firstDay && selDay != limitDay || selectedMonthIndex != limitMonth) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, monthName + " " + dayText + "#+#", false,
                    renvidor.colorCyan);
        } else if (selDay == limitDay) {
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#-#" + monthName + " " + dayText, false,
                    renvidor.colorCyan);
        }
        // Builds the label as "YYYY. MM. DD. HH:MM" and then appends the weekday from
        // Calendar.DAY_OF_WEEK.
        String dateText = renvidor.customYear + ". " + monthNumber + ". " + dayText + ". " + timeText;
        if (dayOfWeek == Calendar.SUNDAY) {
            dateText = dateText + ", vasárnap.";
        }
        if (dayOfWeek == Calendar.MONDAY) {
            dateText = dateText + ", hétfő.";
        }
        if (dayOfWeek == Calendar.TUESDAY) {
            dateText = dateText + ", kedd.";
        }
        if (dayOfWeek == Calendar.WEDNESDAY) {
            dateText = dateText + ", szerda.";
        }
        if (dayOfWeek == Calendar.THURSDAY) {
            dateText = dateText + ", csütörtök.";
        }
        if (dayOfWeek == Calendar.FRIDAY) {
            dateText = dateText + ", péntek.";
        }
        // The accuracy warning is prefixed whenever the chosen day of month differs from today's,
        // whatever the month.
        String fullDateText = dayOfWeek == Calendar.SATURDAY ? dateText + ", szombat." : dateText;
        DrawHelper.drawRow(canvas, (byte) 3, (byte) 0,
                (day != renvidor.customDay
                        ? "Megváltoztatott dátum esetén az adatok pontossága nem garantált. " : "")
                        + "Kiválasztva: " + fullDateText, false, renvidor.colorLightCyan);
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "\u02e5", false, renvidor.colorLightCyan);
        DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "   ", true, renvidor.colorLightCyan);
    }

    /**
     * Applies a vertical drag to scrollOffset, which is 0 at the top and grows more negative as
     * content moves up. limit is the largest allowed -scrollOffset. Passing -1 uses the current
     * offset as the limit, so no pull-back happens.
     */
    public static void updateScrollOffset(int limit) {
        if (limit == -1) {
            limit = renvidor.scrollOffset * -1;
        }
        if (renvidor.lastDragY != renvidor.dragY) {
            // A negative lastDragY is the new-gesture marker that ACTION_DOWN sets (-dragY). Using
            // the current dragY as the base keeps the first move from jumping.
            if (renvidor.lastDragY < 0) {
                renvidor.lastDragY = renvidor.dragY;
            }
            // Past the limit, the offset is pulled back to just inside it and the base moves to
            // the finger. Example: limit 500 and scrollOffset -520; 500 < 520, so scrollOffset
            // becomes -499 and this move adds nothing.
            if (limit < renvidor.scrollOffset * -1) {
                // Integer division makes moves of 8 px or more count as a drag, so ACTION_UP will
                // not treat the gesture as a tap.
                if ((renvidor.dragY - renvidor.lastDragY) / 8 != 0) {
                    renvidor.dragMoved = true;
                }
                renvidor.lastDragY = renvidor.dragY;
                renvidor.scrollOffset = limit * -1 + 1;
            }
            renvidor.scrollOffset = renvidor.dragY - renvidor.lastDragY + renvidor.scrollOffset;
            // Content never scrolls above the top.
            if (renvidor.scrollOffset > 0) {
                renvidor.scrollOffset = 0;
            }
            if ((renvidor.dragY - renvidor.lastDragY) / 8 != 0) {
                renvidor.dragMoved = true;
            }
            renvidor.lastDragY = renvidor.dragY;
        }
    }

    /**
     * Periodic tick from run(). It increments the page counters, moves states that only pass
     * through one step on, and invalidates the screens that need redrawing. For screens 39 and 41
     * it also builds or refreshes the scroll layouts that replace this view as the activity
     * content.
     */
    public final void refreshState() {
        // mapPageX cycles through 0..1000: past 999 it is set to -1, and the increment brings it
        // to 0. mapPageY is reset in state 0 once it is above 1.
        if (renvidor.mapPageX > 999) {
            renvidor.mapPageX = -1;
        }
        renvidor.mapPageX++;
        renvidor.mapPageY++;
        // The route list (state 1) repaints on every tick.
        if (renvidor.screenState == 1) {
            invalidate();
        }

        // The search keyboard clears clickPending on every tick.
        if (renvidor.screenState == 400) {
            renvidor.clickPending = false;
            invalidate();
            if (renvidor.startAction == 1) {
                invalidate();
            }
        }

        if (renvidor.screenState == 401) {
            if (renvidor.startAction == 1) {
                invalidate();
            }
        }

        // Route details redraw only when redrawNeeded is set, and the flag is consumed here so the
        // next tick does not redraw again.
        if (renvidor.screenState == 139) {
            if (renvidor.redrawNeeded) {
                invalidate();
                renvidor.redrawNeeded = false;
            }
        }

        if (renvidor.screenState == 13900) {
            invalidate();
        }

        if (renvidor.screenState == 125 || renvidor.screenState == 500) {
            invalidate();
        }

        if (renvidor.screenState == 124) {
            invalidate();
        }

        if (renvidor.screenState == 202204) {
            invalidate();
        }

        // Stop timetable screen. The bitmap is rebuilt when its height no longer matches
        // pendingIndex, or when pageIndex differs from currentMinute.
        if (renvidor.screenState == 39) {
            renvidor.calendar = Calendar.getInstance();
            if (renvidor.bitmapC != null) {
                // Space kept for the header: the whole height, or 10% of it when
                // MapRenderer.titleText has more than one character. Example: an 800 px view with
                // a title reserves 80.
                int headerHeight = getHeight();
                if (MapRenderer.titleText.length() > 1) {
                    headerHeight = (int) (getHeight() * 10.0f / 100.0f);
                }
                if (renvidor.pendingIndex != renvidor.bitmapC.getHeight() - headerHeight) {
                    renvidor.redrawNeeded = true;
                    // Setting pageIndex to one below currentMinute guarantees a mismatch, and that
                    // mismatch is what makes the layout code redraw the bitmap.
                    renvidor.pageIndex = renvidor.currentMinute - 1;
                    rebuildLayout();
                }
            }

            if (renvidor.bitmapC == null) {
                // Placeholder so the getHeight() calls below never run on null.
                renvidor.bitmapC = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            }
            // initClock runs when the minute rolls over or the bitmap height differs from the
            // recorded pendingIndex; invalidate then repaints this view.
            if (renvidor.calendar.get(Calendar.MINUTE) != renvidor.currentMinute
                    || renvidor.pendingIndex != renvidor.bitmapC.getHeight() - getHeight()) {
                renvidor.initClock();
                invalidate();
            }
            if (renvidor.calendar.get(Calendar.MINUTE) != renvidor.currentMinute) {
                renvidor.initClock();
                invalidate();
            }

            // viewMode 3 (a stop timetable opened from search or from a favourite) builds its
            // layout inline here. Every other mode goes through rebuildLayout.
            if (renvidor.viewMode != 3) {
                rebuildLayout();
            } else {
                prepareLayout();
                // First build after onDraw has drawn state 39, which sets needsFullMap and clears
                // scrollView. The result is an AbsoluteLayout holding a ScrollView with the
                // timetable bitmap, the header image, the bottom bar image and invisible buttons.
                if (renvidor.needsFullMap && renvidor.scrollView == null) {
                    renvidor.absoluteLayout = new AbsoluteLayout(activity);
                    renvidor.scrollView = new ScrollView(activity);
                    new HorizontalScrollView(activity);
                    renvidor.scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    renvidor.absoluteLayout.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    renvidor.contentImageView = new ImageView(activity);
                    renvidor.contentImageView.setImageBitmap(renvidor.bitmapC);

                    renvidor.headerImageView = new ImageView(activity);
                    renvidor.headerImageView.setImageBitmap(renvidor.timetableHeaderBitmap);
                    renvidor.barImageView = new ImageView(activity);
                    renvidor.barImageView.setImageBitmap(renvidor.timetableBarBitmap);
                    if (renvidor.timetableBarBitmap == null) {
                        // Placeholder bar bitmap. pageIndex is reset so the next tick rebuilds the
                        // content.
                        renvidor.timetableBarBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                        renvidor.pageIndex = renvidor.currentMinute - 1;
                    }
                    // Top padding equal to the view height minus the bar height pins the bar image
                    // to the bottom edge.
                    renvidor.barImageView.setPadding(0, renvidor.viewHeight - renvidor.timetableBarBitmap.getHeight(), 0, 0);

                    renvidor.scrollView.addView(renvidor.contentImageView);
                    renvidor.mapButton = new Button(activity);
                    // The rect arrays hold x, y, width and height in that order.
                    // AbsoluteLayout.LayoutParams takes width and height first, then x and y.
                    AbsoluteLayout.LayoutParams mapParams = new AbsoluteLayout.LayoutParams(renvidor.mapButtonRect[2], renvidor.mapButtonRect[3], renvidor.mapButtonRect[0], renvidor.mapButtonRect[1]);
                    // Background alpha 0 turns the buttons into invisible hit areas over the drawn
                    // bitmap, and click sounds are turned off.
                    renvidor.mapButton.getBackground().setAlpha(0);
                    renvidor.mapButton.setLayoutParams(mapParams);
                    renvidor.mapButton.setSoundEffectsEnabled(false);
                    renvidor.viewButton = new Button(activity);
                    AbsoluteLayout.LayoutParams viewParams = new AbsoluteLayout.LayoutParams(renvidor.viewButtonRect[2], renvidor.viewButtonRect[3], renvidor.viewButtonRect[0], renvidor.viewButtonRect[1]);
                    renvidor.viewButton.getBackground().setAlpha(0);
                    renvidor.viewButton.setLayoutParams(viewParams);
                    renvidor.viewButton.setSoundEffectsEnabled(false);
                    renvidor.timeButton = new Button(activity);
                    AbsoluteLayout.LayoutParams timeParams = new AbsoluteLayout.LayoutParams(renvidor.timeButtonRect[2], renvidor.timeButtonRect[3], renvidor.timeButtonRect[0], renvidor.timeButtonRect[1]);
                    renvidor.timeButton.getBackground().setAlpha(0);
                    renvidor.timeButton.setLayoutParams(timeParams);
                    renvidor.timeButton.setSoundEffectsEnabled(false);

                    renvidor.absoluteLayout.addView(renvidor.scrollView);
                    renvidor.absoluteLayout.addView(renvidor.headerImageView);
                    renvidor.absoluteLayout.removeView(renvidor.barImageView);
                    renvidor.absoluteLayout.addView(renvidor.mapButton);
                    renvidor.absoluteLayout.addView(renvidor.viewButton);
                    // Needs mapButton, viewButton and timeButton to exist; all three are created
                    // just above.
                    attachButtonListeners();
                    // Touches on the scrolled timetable go to MapTouchListener, which is given
                    // this view.
                    renvidor.scrollView.setOnTouchListener(new MapTouchListener(this));
                    renvidor.needsFullMap = false;
                    renvidor.viewUpdated = true;
                }

                // On a minute change, bitmapC is reset to a 1×1 placeholder and
                // MapRenderer.drawFrame draws onto it. The layout below shows whatever bitmapC
                // holds afterwards.
                if (renvidor.scrollView != null && renvidor.pageIndex != renvidor.currentMinute) {
                    renvidor.bitmapC = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                    MapRenderer.drawFrame(new Canvas(renvidor.bitmapC), getWidth(), getHeight());
                    renvidor.viewUpdated = true;
                }

                // Reattaches the view tree whenever the bitmap changed. A ScrollView accepts only
                // one direct child, so the image view is removed before it is added again.
                // Children are added back in order, so the buttons, added last, lie above the
                // images.
                if (renvidor.scrollView != null && renvidor.viewUpdated) {
                    renvidor.absoluteLayout.removeAllViews();
                    renvidor.contentImageView.setImageBitmap(renvidor.bitmapC);
                    renvidor.scrollView.removeView(renvidor.contentImageView);

                    renvidor.scrollView.addView(renvidor.contentImageView);
                    try {
                        renvidor.absoluteLayout.addView(renvidor.scrollView);
                        renvidor.absoluteLayout.addView(renvidor.headerImageView);
                        renvidor.absoluteLayout.addView(renvidor.barImageView);
                        renvidor.absoluteLayout.addView(renvidor.mapButton);
                        renvidor.absoluteLayout.addView(renvidor.viewButton);
                        renvidor.absoluteLayout.addView(renvidor.timeButton);
                        // Replaces this MainView with the scroll layout as the activity content.
                        activity.setContentView(renvidor.absoluteLayout);
                    } catch (Exception e) {
                    }
                    renvidor.viewUpdated = false;
                }
            }
            invalidate();
        }

        // Passing states move one step per tick: 10 to 11, 3 and 5 to 6, and 98 to 94. 36 goes to
        // the live map (75) in viewMode 3 and to state 0 otherwise.
        if (renvidor.screenState == 10) {
            renvidor.screenState = 11;
            invalidate();
        }

        if (renvidor.screenState == 3) {
            renvidor.screenState = 6;
            invalidate();
        }
        if (renvidor.screenState == 36) {
            if (renvidor.viewMode == 3) {
                renvidor.selectedIndex = 0;
                renvidor.screenState = 75;
            } else {
                renvidor.screenState = 0;
            }
            invalidate();
        }

        if (renvidor.screenState == 5) {
            renvidor.screenState = 6;
            invalidate();
        }
        // In state 0, mapPageY counts ticks; after two it resets and forces a redraw.
        if (renvidor.screenState == 0 && renvidor.mapPageY > 1) {
            renvidor.mapPageY = 0;
            invalidate();
        }
        if (renvidor.screenState == 30) {
            invalidate();
        }
        if (renvidor.screenState == 40) {
            invalidate();
        }

        if (renvidor.screenState == 100) {
            invalidate();
        }
        if (renvidor.screenState == 98) {
            renvidor.screenState = 94;
            invalidate();
        }

        if (renvidor.screenState == 74) {
            invalidate();
        }

        if (renvidor.screenState == 75) {
            invalidate();
        }

        if (renvidor.screenState == 76) {
            invalidate();
        }

        // Simple map screen, entered from 410 in onDraw, which sets needsSimpleMap and clears
        // scrollView. The layout is built once and then redrawn into bitmapC while viewUpdated is
        // set. viewUpdated ends false, so each setup leads to one redraw.
        if (renvidor.screenState == 41) {
            prepareLayout();
            if (renvidor.needsSimpleMap && renvidor.scrollView == null) {
                renvidor.absoluteLayout = new AbsoluteLayout(activity);
                renvidor.scrollView = new ScrollView(activity);
                new HorizontalScrollView(activity);
                renvidor.scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                renvidor.absoluteLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                renvidor.contentImageView = new ImageView(activity);
                renvidor.contentImageView.setImageBitmap(renvidor.bitmapC);
                renvidor.scrollView.addView(renvidor.contentImageView);
                renvidor.absoluteLayout.addView(renvidor.scrollView);

                renvidor.needsSimpleMap = false;
                renvidor.viewUpdated = true;
            }
            if (renvidor.scrollView != null && renvidor.viewUpdated) {
                renvidor.bitmapC = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                // The map is drawn with this view's size, onto a canvas over a fresh 1×1 bitmapC.
                DrawHelper.drawSimpleMap(new Canvas(renvidor.bitmapC), getWidth(), getHeight());
                renvidor.viewUpdated = true;

                renvidor.absoluteLayout.removeAllViews();
                renvidor.contentImageView.setImageBitmap(renvidor.bitmapC);
                renvidor.scrollView.removeView(renvidor.contentImageView);

                renvidor.scrollView.addView(renvidor.contentImageView);
                renvidor.absoluteLayout.addView(renvidor.scrollView);
                // Shows the simple map layout in place of this view until a state change puts
                // mapView back.
                activity.setContentView(renvidor.absoluteLayout);
                renvidor.viewUpdated = false;
            }
        }

        if (renvidor.screenState == 81) {
            invalidate();
        }

        if (renvidor.screenState == 840) {
            invalidate();
        }

        if (renvidor.screenState == 94) {
            invalidate();
        }

        if (renvidor.screenState == 99) {
            invalidate();
        }
        if (renvidor.screenState == 3000) {
            invalidate();
        }

        if (renvidor.screenState == 199) {
            invalidate();
        }

        if (renvidor.screenState == 82 || renvidor.screenState == 410 || renvidor.screenState == 390) {
            invalidate();
        }
    }

    /**
     * Wires the invisible timetable buttons to MenuClickListener with indices 0 (mapButton), 1
     * (viewButton) and 2 (timeButton). All three buttons must exist before this runs.
     */
    public final void attachButtonListeners() {
        renvidor.mapButton.setOnClickListener(new MenuClickListener(this, 0));
        renvidor.viewButton.setOnClickListener(new MenuClickListener(this, 1));
        renvidor.timeButton.setOnClickListener(new MenuClickListener(this, 2));
    }

    /**
     * Drops every queued callback and message, then queues run() 1 ms later. The refresh loop
     * restarts at once instead of waiting out its current delay, and only one loop stays queued.
     */
    public final void scheduleRedraw() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this, 1L);
    }

    /**
     * Draws a filled rounded rectangle with a 1 px gray outline. The corner radius is 4% of the
     * view height (32 px at 800). Callers in this file pass renvidor.textPaint, so both paint
     * names refer to the same object, which is left in FILL style.
     */
    public final void drawRoundedBox(Canvas canvas, int x1, int y1, int x2, int y2, int color, Paint textPaint) {
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);
        RectF roundRect = new RectF();
        roundRect.set(x1, y1, x2, y2);
        canvas.drawRoundRect(roundRect, getHeight() * 4.0f / 100.0f, getHeight() * 4.0f / 100.0f, textPaint);
        renvidor.textPaint.setStyle(Paint.Style.STROKE);
        renvidor.textPaint.setColor(Color.GRAY);
        textPaint.setStrokeWidth(1.0f);
        canvas.drawRoundRect(roundRect, getHeight() * 4.0f / 100.0f, getHeight() * 4.0f / 100.0f, textPaint);
        renvidor.textPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds or refreshes the timetable layout for every viewMode except 3, called from
     * refreshState in state 39. In mapMode only the final reattach step can run.
     */
    public final void rebuildLayout() {
        prepareLayout();
        // Full build, as in the viewMode 3 path of refreshState, but timeButton is added from the
        // start.
        if (!renvidor.mapMode && renvidor.needsFullMap) {
            renvidor.absoluteLayout = new AbsoluteLayout(activity);
            renvidor.scrollView = new ScrollView(activity);
            new HorizontalScrollView(activity);
            renvidor.scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            renvidor.absoluteLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            renvidor.contentImageView = new ImageView(activity);
            renvidor.contentImageView.setImageBitmap(renvidor.bitmapC);
            renvidor.headerImageView = new ImageView(activity);
            renvidor.headerImageView.setImageBitmap(renvidor.timetableHeaderBitmap);
            renvidor.barImageView = new ImageView(activity);
            renvidor.barImageView.setImageBitmap(renvidor.timetableBarBitmap);
            if (renvidor.timetableBarBitmap == null) {
                renvidor.timetableBarBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                renvidor.pageIndex = renvidor.currentMinute - 1;
            }
            renvidor.barImageView.setPadding(0, renvidor.viewHeight - renvidor.timetableBarBitmap.getHeight(), 0, 0);
            renvidor.scrollView.addView(renvidor.contentImageView);
            renvidor.mapButton = new Button(activity);
            AbsoluteLayout.LayoutParams mapParams = new AbsoluteLayout.LayoutParams(renvidor.mapButtonRect[2], renvidor.mapButtonRect[3], renvidor.mapButtonRect[0], renvidor.mapButtonRect[1]);
            renvidor.mapButton.getBackground().setAlpha(0);
            renvidor.mapButton.setLayoutParams(mapParams);
            renvidor.mapButton.setSoundEffectsEnabled(false);
            renvidor.viewButton = new Button(activity);
            AbsoluteLayout.LayoutParams viewParams = new AbsoluteLayout.LayoutParams(renvidor.viewButtonRect[2], renvidor.viewButtonRect[3], renvidor.viewButtonRect[0], renvidor.viewButtonRect[1]);
            renvidor.viewButton.getBackground().setAlpha(0);
            renvidor.viewButton.setLayoutParams(viewParams);
            renvidor.viewButton.setSoundEffectsEnabled(false);
            renvidor.timeButton = new Button(activity);
            AbsoluteLayout.LayoutParams timeParams = new AbsoluteLayout.LayoutParams(renvidor.timeButtonRect[2], renvidor.timeButtonRect[3], renvidor.timeButtonRect[0], renvidor.timeButtonRect[1]);
            renvidor.timeButton.getBackground().setAlpha(0);
            renvidor.timeButton.setLayoutParams(timeParams);
            renvidor.timeButton.setSoundEffectsEnabled(false);

            renvidor.absoluteLayout.addView(renvidor.scrollView);
            renvidor.absoluteLayout.addView(renvidor.headerImageView);
            renvidor.absoluteLayout.removeView(renvidor.barImageView);
            renvidor.absoluteLayout.addView(renvidor.mapButton);
            renvidor.absoluteLayout.addView(renvidor.viewButton);
            renvidor.absoluteLayout.addView(renvidor.timeButton);
            attachButtonListeners();
            renvidor.scrollView.setOnTouchListener(new MapTouchListener(this));
            renvidor.needsFullMap = false;
            renvidor.viewUpdated = true;
        }

        // Rebuilds the bitmap when pageIndex differs from currentMinute. previousHeight is read
        // first, so if the height is unchanged after drawing, needsFullMap is cleared.
        if (!renvidor.mapMode && renvidor.pageIndex != renvidor.currentMinute) {
            int previousHeight = renvidor.bitmapC.getHeight();
            renvidor.bitmapC = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(renvidor.bitmapC);
            MapRenderer.drawFrame(canvas, getWidth(), getHeight());
            MapRenderer.drawFrame(canvas, getWidth(), getHeight());
            renvidor.viewUpdated = true;
            if (previousHeight == renvidor.bitmapC.getHeight()) {
                renvidor.needsFullMap = false;
            }
        }

        // Same reattach sequence as in refreshState: the single ScrollView child is swapped, the
        // children are added in drawing order, and this layout becomes the content view.
        if (renvidor.scrollView != null && renvidor.viewUpdated) {
            renvidor.absoluteLayout.removeAllViews();
            renvidor.contentImageView.setImageBitmap(renvidor.bitmapC);
            renvidor.scrollView.removeView(renvidor.contentImageView);

            renvidor.scrollView.addView(renvidor.contentImageView);
            try {
                renvidor.absoluteLayout.addView(renvidor.scrollView);
                renvidor.absoluteLayout.addView(renvidor.headerImageView);
                renvidor.absoluteLayout.addView(renvidor.barImageView);
                renvidor.absoluteLayout.addView(renvidor.mapButton);
                renvidor.absoluteLayout.addView(renvidor.viewButton);
                renvidor.absoluteLayout.addView(renvidor.timeButton);
                activity.setContentView(renvidor.absoluteLayout);
            } catch (Exception e) {
            }
            renvidor.viewUpdated = false;
        }
    }

    /**
     * One zoom step for the live map and the line map. selectedIndex gives the direction: 3 lowers
     * mapZoom (minimum 1) and 4 raises it (maximum 8). mapDensity is lastDensity times a factor
     * for each level, and zoomStep = lastDensity / mapDensity, which gives 0.5, 1, 1.5 … 4 for
     * levels 1 to 8. With changeZoom false, only density and zoomStep are recomputed for the
     * current level.
     */
    public final void handleZoom(boolean changeZoom) {
        boolean blocked;
        // Raising is refused once mapDensity is below 0.69, and lowering is refused while
        // zoomOutDisabled is set. A blocked call also skips the density update below.
        if (renvidor.mapDensity < 0.69 && renvidor.selectedIndex == 4) {
            changeZoom = false;
            blocked = true;
        } else {
            blocked = false;
        }

        if (renvidor.zoomOutDisabled && renvidor.selectedIndex == 3) {
            changeZoom = false;
            blocked = true;
        }
        // leftScroll is false only after an actual decrement, and it picks the sign of the offset
        // shift below.
        boolean leftScroll;
        if (changeZoom) {
            if (renvidor.selectedIndex == 3) {
                renvidor.zoomInDisabled = false;
                byte zoom = renvidor.mapZoom;
                if (zoom == 1) {
                    blocked = true;
                }
                if (zoom != 1) {
                    // labelsStale asks for the map labels to be laid out again at the new level.
                    renvidor.labelsStale = true;
                    renvidor.mapZoom--;
                    leftScroll = false;
                } else {
                    leftScroll = true;
                }
            } else {
                leftScroll = true;
            }

            if (renvidor.selectedIndex == 4) {
                renvidor.zoomOutDisabled = false;
                byte zoom = renvidor.mapZoom;
                if (zoom == 8) {
                    blocked = true;
                }
                if (zoom != 8) {
                    renvidor.mapZoom = (byte) (zoom + 1);
                }
            }
        } else {
            leftScroll = true;
        }

        // Each level sets its density factor and shifts the map offset by a fraction of the view
        // size. After a raise, or with no change, the offset drops; after a lowering it grows by a
        // smaller fraction. Example: lastDensity 3.0 with level 3 raised to 4 gives density 1.5
        // and zoomStep 2.0, and offsets drop by width/24 and height/24 (15 and 33 on a 360×800
        // view).
        if (!blocked) {
            renvidor.labelsStale = true;
            byte zoom = renvidor.mapZoom;
            if (zoom == 2) {
                if (changeZoom) {
                    if (leftScroll) {
                        renvidor.mapOffsetX -= getWidth() / 4;
                        renvidor.mapOffsetY -= getHeight() / 4;
                        renvidor.offsetReset = false;
                    } else {
                        renvidor.mapOffsetX += getWidth() / 12;
                        renvidor.mapOffsetY += getHeight() / 12;
                    }
                }
                renvidor.mapDensity = renvidor.lastDensity;
                renvidor.zoomStep = renvidor.lastDensity / renvidor.mapDensity;
            } else if (zoom == 3) {
                if (changeZoom) {
                    if (leftScroll) {
                        renvidor.mapOffsetX -= getWidth() / 12;
                        renvidor.mapOffsetY -= getHeight() / 12;
                    } else {
                        renvidor.mapOffsetX += getWidth() / 24;
                        renvidor.mapOffsetY += getHeight() / 24;
                    }
                }
                renvidor.mapDensity = renvidor.lastDensity * 0.6666666666666666;
                renvidor.zoomStep = renvidor.lastDensity / renvidor.mapDensity;
            } else if (zoom == 4) {
                if (changeZoom) {
                    if (leftScroll) {
                        renvidor.mapOffsetX -= getWidth() / 24;
                        renvidor.mapOffsetY -= getHeight() / 24;
                    } else {
                        renvidor.mapOffsetX += getWidth() / 48;
                        renvidor.mapOffsetY += getHeight() / 48;
                    }
                }
                renvidor.mapDensity = renvidor.lastDensity * 0.5;
                renvidor.zoomStep = renvidor.lastDensity / renvidor.mapDensity;
            } else if (zoom == 5) {
                if (changeZoom) {
                    if (leftScroll) {
                        renvidor.mapOffsetX -= getWidth() / 48;
                        renvidor.mapOffsetY -= getHeight() / 48;
                    } else {
                        renvidor.mapOffsetX += getWidth() / 96;
                        renvidor.mapOffsetY += getHeight() / 96;
                    }
                }
                renvidor.mapDensity = renvidor.lastDensity * 0.4;
                renvidor.zoomStep = renvidor.lastDensity / renvidor.mapDensity;
            } else if (zoom == 6) {
                if (changeZoom) {
                    if (leftScroll) {
                        renvidor.mapOffsetX -= getWidth() / 96;
                        renvidor.mapOffsetY -= getHeight() / 96;
                    } else {
                        renvidor.mapOffsetX += getWidth() / 96;
                        renvidor.mapOffsetY += getHeight() / 96;
                    }
                }
                renvidor.mapDensity = renvidor.lastDensity * 0.33333333333333f;
                renvidor.zoomStep = renvidor.lastDensity / renvidor.mapDensity;
            } else if (zoom == 7) {
                if (changeZoom) {
                    if (leftScroll) {
                        renvidor.mapOffsetX -= getWidth() / 96;
                        renvidor.mapOffsetY -= getHeight() / 96;
                    } else {
                        renvidor.mapOffsetX += getWidth() / 96 * 1.3;
                        renvidor.mapOffsetY += getHeight() / 96 * 1.3;
                    }
                }
                renvidor.mapDensity = renvidor.lastDensity * 0.285714285714285f;
                renvidor.zoomStep = renvidor.lastDensity / renvidor.mapDensity;
            } else if (zoom == 8) {
                if (changeZoom && leftScroll) {
                    renvidor.mapOffsetX -= getWidth() / 96 * 1.3;
                    renvidor.mapOffsetY -= getHeight() / 96 * 1.3;
                }
                renvidor.mapDensity = renvidor.lastDensity * 0.250f;
                renvidor.zoomStep = renvidor.lastDensity / renvidor.mapDensity;
            } else if (zoom == 1) {
                // Level 1 is reached only by lowering from 2, so its offset always grows. Density
                // doubles here, which gives zoomStep 0.5.
                if (changeZoom) {
                    renvidor.mapOffsetX += getWidth() / 4;
                    renvidor.mapOffsetY += getHeight() / 4;
                    renvidor.offsetReset = false;
                }
                renvidor.mapDensity = renvidor.lastDensity * 2.0;
                renvidor.zoomStep = renvidor.lastDensity / renvidor.mapDensity;
            }
        }

        // mapDirty and redrawPending are set even when the step was blocked, so the map repaints
        // and the touch handler treats the event as handled.
        renvidor.mapDirty = true;
        renvidor.redrawPending = true;
        // On dense screens (lastDensity above 2.9), zooming out stops once zoomStep is below 1.1,
        // which means at levels 1 and 2. Zooming in is disabled at level 8.
        if (renvidor.lastDensity > 2.9 && renvidor.zoomStep < 1.1) {
            if (renvidor.selectedIndex == 3 || renvidor.selectedIndex == 0) {
                renvidor.zoomOutDisabled = true;
            }
        }

        if (renvidor.mapZoom == 8) {
            if (renvidor.selectedIndex == 4 || renvidor.selectedIndex == 0) {
                renvidor.zoomInDisabled = true;
            }
        }
    }

    /**
     * Real-time info screen (screenState 13900). The first call after entering starts
     * FileDownloadTask with downloadUrl and downloadPath. Each later draw either shows the result
     * found in messageText or, after the wait, falls back to the stored info.
     */
    public final void drawDownloadStatus(Canvas canvas) {
        // downloadRunning limits the task to one start. Entering 13900 from the live map or from
        // run() clears it, sets infoWaitSeconds to 0 and empties messageText.
        if (!renvidor.downloadRunning) {
            renvidor.downloadRunning = true;
            renvidor.downloadUrl = "http://data-host.example/android/miskolc/adat2024/valosinfo.egg";
            renvidor.downloadPath = renvidor.appDataDir + "/valosinfo.egg";
            renvidor.unknownRoute = "ok";
            new FileDownloadTask().execute("");
        }
        // Give up waiting after five seconds and show the stored info
        if (renvidor.infoWaitSeconds != 99) {
            // pageIndex keeps the last second seen, so infoWaitSeconds counts changes of the
            // second. Above 5 (about six seconds) the stored info is loaded instead, and 99 marks
            // the wait as over.
            renvidor.calendar = Calendar.getInstance();
            if (renvidor.pageIndex != renvidor.calendar.get(Calendar.SECOND)) {
                renvidor.infoWaitSeconds++;
                renvidor.pageIndex = renvidor.calendar.get(Calendar.SECOND);
            }
            if (renvidor.infoWaitSeconds > 5) {
                renvidor.networkReachable = false;
                renvidor.loadingFuggo = false;
                renvidor.infoWaitSeconds = 99;
                renvidor.dataCount = 0;
                renvidor.loadValosInfo();
                renvidor.messageText = renvidor.valosInfoText;
            } else if (renvidor.messageText.length() > 0 && renvidor.messageText.contains("HIBAhhhh")) {
                renvidor.networkReachable = false;
                renvidor.dataCount = 0;
                renvidor.loadingFuggo = false;
                renvidor.infoWaitSeconds = 99;
                renvidor.loadValosInfo();
                renvidor.messageText = renvidor.valosInfoText;
            }
        }
        // Any text ends the wait. It is split on '>': at least three parts are needed, part 2
        // becomes the link label and part 3 goes into labelTexts[0], which a tap on index 1 opens.
        // Example: "a>b>Label>target" gives the label "Label" and the target "target". With
        // exactly three parts the label is "?" and labelTexts[0] keeps its old value.
        if (renvidor.messageText.length() > 0) {
            renvidor.infoWaitSeconds = 99;
            final String[] infoParts = renvidor.messageText.split(">");
            if (!renvidor.messageText.contains("HIBAhhhh") && infoParts.length >= 3) {
                String linkLabel;
                if (infoParts.length > 3) {
                    linkLabel = infoParts[2];
                    renvidor.labelTexts[0] = infoParts[3];
                } else {
                    linkLabel = "?";
                }
                renvidor.textPaint.setColor(renvidor.colorLightCyan);
                canvas.drawRect(0, 0, renvidor.mapView.getWidth(), renvidor.mapView.getHeight(), renvidor.textPaint);
                DrawHelper.drawRow(canvas, (byte) 3, (byte) 0, " ", false, renvidor.colorLightCyan);
                DrawHelper.drawRow(canvas, (byte) 3, (byte) 0, "Továbblépés után az app az MVK oldalára továbbít.", false, renvidor.colorLightCyan);
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, linkLabel, false, renvidor.colorLightCyan);
                DrawHelper.drawRow(canvas, (byte) 3, (byte) 0, " ", true, renvidor.colorLightCyan);
            } else {
                renvidor.textPaint.setColor(renvidor.colorLightCyan);
                canvas.drawRect(0, 0, renvidor.mapView.getWidth(), renvidor.mapView.getHeight(), renvidor.textPaint);
                DrawHelper.drawRow(canvas, (byte) 3, (byte) 0, "Gond adódott a hálózattal, ez most nem fog összejönni :(!", false, renvidor.colorLightCyan);
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "   ", true, renvidor.colorLightCyan);
            }
        } else {
            renvidor.textPaint.setColor(renvidor.colorLightCyan);
            canvas.drawRect(0, 0, renvidor.mapView.getWidth(), renvidor.mapView.getHeight(), renvidor.textPaint);
            DrawHelper.drawRow(canvas, (byte) 3, (byte) 0, "Adatok letöltése folyamatban. A valós információkhoz internetkapcsolat szükséges!", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "   ", true, renvidor.colorLightCyan);
        }
    }

    /**
     * Draws the current screen. The state blocks run in a fixed order and several of them change
     * screenState, so one pass can go through several states: 99 → 98 → 94 → 0 → 74 ends on the
     * main screen in a single pass. States changed by a block that comes later (3000 → 99, 81 →
     * 82, 83 → 84, 88 → 89) are drawn on the next pass.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        // Hit rectangles are reset on every pass, so rectangles from the previous screen never
        // survive into the next tap.
        renvidor.rectX = new ArrayList<>();
        renvidor.rectY = new ArrayList<>();
        renvidor.rectWidth = new ArrayList<>();
        renvidor.rectHeight = new ArrayList<>();

        // Data archives load on the first draw that needs them, except on the delete-confirmation
        // screen (100) and the splash (3000).
        if (!renvidor.archivesLoaded) {
            if (renvidor.screenState != 100 && renvidor.screenState != 3000) {
                renvidor.loadDataArchives(activity);
            }
        }

        // The maximum bitmap width is read once from a hardware canvas; prepareLayout compares it
        // with bitmapC's height.
        if (renvidor.useBuffer && renvidor.maxBitmapWidth == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            renvidor.maxBitmapWidth = canvas.getMaximumBitmapWidth();
        }

        renvidor.textPaint.setStyle(Paint.Style.FILL);
        renvidor.textPaint.setAntiAlias(true);
        final int height = getHeight();
        final int width = getWidth();
        if (renvidor.screenState == 400) {
            DrawHelper.drawSearchKeyboard(canvas);
        }

        if (renvidor.screenState == 401) {
            renvidor.startAction = 0;
            DrawHelper.drawSearchResults(canvas);
        }
        // Entering the timetable clears scrollView and sets needsFullMap, so refreshState builds a
        // fresh layout; until then this frame is what is shown.
        if (renvidor.screenState == 39) {
            renvidor.needsFullMap = true;
            renvidor.scrollView = null;
            renvidor.viewHeight = getHeight();
            MapRenderer.drawFrame(canvas, getWidth(), getHeight());
        }
        // 390 is the entry point the touch handlers use. pageIndex one below currentMinute forces
        // a bitmap rebuild, the state becomes 39, and scheduleRedraw runs refreshState within 1
        // ms.
        if (renvidor.screenState == 390) {
            renvidor.pageIndex = renvidor.currentMinute - 1;
            renvidor.needsFullMap = true;
            renvidor.scrollView = null;
            renvidor.viewHeight = getHeight();
            MapRenderer.drawFrame(canvas, getWidth(), getHeight());
            renvidor.screenState = 39;
            scheduleRedraw();
        }

        // Same pattern for the simple map: 410 draws once and becomes 41, which refreshState turns
        // into the scroll layout.
        if (renvidor.screenState == 410) {
            renvidor.needsSimpleMap = true;
            renvidor.scrollView = null;
            renvidor.viewHeight = getHeight();
            DrawHelper.drawSimpleMap(canvas, getWidth(), getHeight());
            renvidor.screenState = 41;
        }
        // Startup check. On Ice Cream Sandwich and later, useBuffer records whether this canvas is
        // hardware accelerated.
        if (renvidor.screenState == 99) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
                    renvidor.useBuffer = canvas.isHardwareAccelerated();
                }
            }
            renvidor.calendar = Calendar.getInstance();
            int minuteOfDay = renvidor.calendar.get(Calendar.MINUTE);
            minuteOfDay += renvidor.calendar.get(Calendar.HOUR_OF_DAY) * 60;
            // timeCode = day of year × 1440 + minute of day. Example: day 32 at 08:30 gives 32 ×
            // 1440 + 510 = 46590.
            renvidor.timeCode = renvidor.calendar.get(Calendar.DAY_OF_YEAR) * 24 * 60 + minuteOfDay;

            // Both branches go to 98. Without needsRedraw, memoryMode becomes 2 and the data
            // directory path is saved first.
            if (renvidor.needsRedraw) {
                renvidor.screenState = 98;
            } else {
                renvidor.screenState = 98;
                renvidor.memoryMode = 2;
                renvidor.dataDirWithSlash = renvidor.appDataDir + "/";
                renvidor.saveSettings();
            }

            // restartNeeded or appUpdated send the flow through 99 to the welcome screen 199
            // instead of 98.
            if (renvidor.restartNeeded || renvidor.appUpdated) {
                renvidor.screenState = 99;
            }

            if (renvidor.screenState == 99) {
                renvidor.screenState = 199;
            }
        }
        // Welcome screen. A tap on index 1 (the continue row) sends the flow to 98.
        if (renvidor.screenState == 199) {
            renvidor.textPaint.setColor(renvidor.colorLightCyan);
            canvas.drawRect(0, 0, DrawHelper.getScreenWidth(), DrawHelper.getScreenHeight(), renvidor.textPaint);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", false, renvidor.colorLightCyan);
            String infoText = "Üdvözli a Miskolc Menetrend alkalmazás! Az applikáció nem a közlekedési vállalat hivatalos alkalmazása. A program offline menetrendet alkalmaz, de az érvényesség ellenőrzéséhez, valamint az aktuális adatbázis letöltéséhez internetkapcsolat szükséges.";

            // fileStateEnabled false selects the supporter variant of the greeting, and appUpdated
            // replaces both greetings with the change notes.
            if (!renvidor.fileStateEnabled)
                infoText = "Üdvözli a Támogatói Miskolc Menetrend alkalmazás! Az applikáció nem a közlekedési vállalat hivatalos alkalmazása. A program offline menetrendet alkalmaz, de az érvényesség ellenőrzéséhez, valamint az aktuális adatbázis letöltéséhez internetkapcsolat szükséges.";
            DrawHelper.drawRow(canvas, (byte) 10, (byte) 0, renvidor.appUpdated
                    ? "Frissült az alkalmazás, a fontosabb változások a következők: megállói menetrend több irány kiválasztásának lehetőségével; térképen bővebb információ a végállomások indulási adatainál, megváltozott megjelenítés; a kiadott GTFS állományt is felhasználó rugalmas adatbázis; átalakított menetirányválasztási menü; újraszínezett témák; frissített térkép."
                    : infoText, false, renvidor.colorLightCyan);

            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", false, renvidor.colorLightCyan);
            // The continue row is drawn in style 2 for memoryMode 0 or 100 and in style 1
            // otherwise.
            if (renvidor.memoryMode == 0 || renvidor.memoryMode == 100) {
                DrawHelper.drawRow(canvas, (byte) 2, (byte) 2, "Tovább", false, renvidor.colorLightCyan);
            } else {
                DrawHelper.drawRow(canvas, (byte) 2, (byte) 1, "Tovább", false, renvidor.colorLightCyan);
            }
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", true, renvidor.colorLightCyan);
        }

        if (renvidor.screenState == 98) {
            renvidor.screenState = 94;
        }

        // Data-deletion confirmation. The message depends on how the screen was reached: from
        // settings; after a damaged database (with the storage location and errorCode); or after a
        // failed last start. With memoryMode 1 and a revoked storage permission, that message
        // overrides all of them. Touch index 1 deletes and index 2 cancels.
        if (renvidor.screenState == 100) {
            renvidor.textPaint.setColor(renvidor.colorLightCyan);
            canvas.drawRect(0, 0, DrawHelper.getScreenWidth(), DrawHelper.getScreenHeight(), renvidor.textPaint);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", false, renvidor.colorLightCyan);
            String message;

            if (renvidor.deleteFromSettings) {
                message = "A programhoz tartozó összes adat törlése került kiválasztásra. A megerősítés után a program végrehajtja a kérést és bezáródik.";
            } else if (renvidor.tracked) {
                if (renvidor.memoryMode == 1) {
                    message = "Az adatbázis sérült! A frissítés letöltése nem volt sikeres, a programhoz tartozó adatbázis törlésére lesz szükség. Amennyiben a törlés után is fennállna a probléma,"
                            + "telepítse újra a programot!(SD) Hibakód:" + renvidor.errorCode;
                } else {
                    message = "Az adatbázis sérült! A frissítés letöltése nem volt sikeres, a programhoz tartozó adatbázis törlésére lesz szükség. Amennyiben a törlés után is fennállna a probléma,"
                            + "telepítse újra a programot!(Belső) Hibakód:" + renvidor.errorCode;
                }
            } else {
                message = "A Miskolc Menetrend legutóbbi futtatása nem volt sikeres. Ha több próbálkozás után sem indul az alkalmazás, szükség lesz a programhoz tartozó adatbázis törlésére. Amennyiben a törlés után is fennállna a probléma, telepítse újra a programot!";
            }
            if (renvidor.memoryMode == 1 && renvidor.storagePermissionState == 2) {
                message = "A program mentései a külső tárhelyen találhatóak, de a program azt nem éri el, mivel az ahhoz szükséges engedély visszavonásra került. Engedélyezze ismét, vagy alkalmazzon adattörlést.";
            }
            DrawHelper.drawRow(canvas, (byte) 10, (byte) 0, message, false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 2, "Adatok törlése", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 2, "Nincs törlés", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 2, (byte) 5, " ", true, renvidor.colorLightCyan);
            // freezeValue 3 is lowered to 2 and saved, so this happens only on the first draw of
            // the screen.
            if (renvidor.freezeValue == 3) {
                renvidor.freezeValue = 2;
                renvidor.saveSettings();
            }
        }

        // Map settings. Rows are in the order of the touch indices for screen 124: 1 general
        // settings, 2 full map, 3 vector map, 4 large and 5 normal favourites, 6 and 7 visibility
        // minus and plus, 8 feedback, 9 close.
        if (renvidor.screenState == 124) {
            renvidor.textPaint.setColor(renvidor.colorLightCyan);
            canvas.drawRect(0, 0, DrawHelper.getScreenWidth(), DrawHelper.getScreenHeight(), renvidor.textPaint);
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "Térkép beállítása", false, renvidor.colorLightCyan);

            DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Általános beállítás", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 3, "Térkép", false, renvidor.colorCyan);
            if (!renvidor.vectorMap) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Teljes", false, renvidor.colorCyan);
            } else {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Teljes", false, renvidor.colorCyan);
            }

            if (renvidor.vectorMap) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Vektoros", false, renvidor.colorCyan);
            } else {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Vektoros", false, renvidor.colorCyan);
            }
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "Kedvencek járatok mérete", false, renvidor.colorLightCyan);

            if (renvidor.largeFavorites) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Nagy", false, renvidor.colorLightCyan);
            } else {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Nagy", false, renvidor.colorLightCyan);
            }

            if (!renvidor.largeFavorites) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 1, "Normál", false, renvidor.colorLightCyan);
            } else {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Normál", false, renvidor.colorLightCyan);
            }

            DrawHelper.drawRow(canvas, (byte) 2, (byte) 3, "Térkép megjelenés láthatósága", false, renvidor.colorCyan);
            // mapVisibility runs from 40 to 100 in steps of 20. The minus marker is left out at 40
            // and the plus marker at 100.
            if (renvidor.mapVisibility != 40.0f && renvidor.mapVisibility != 100.0f) {
                DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#-#" + (int) renvidor.mapVisibility + "%#+#", false, renvidor.colorCyan);
            } else {
                if (renvidor.mapVisibility == 40.0f) {
                    DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "" + (int) renvidor.mapVisibility + "%#+#", false, renvidor.colorCyan);
                }
                if (renvidor.mapVisibility == 100.0f) {
                    DrawHelper.drawRow(canvas, (byte) 1, (byte) 4, "#-#" + (int) renvidor.mapVisibility + "%", false, renvidor.colorCyan);
                }
            }

            DrawHelper.drawRow(canvas, (byte) 2, (byte) 0, "Az alkalmazással, menetrenddel kapcsolatos hibák, észrevételek jelzése", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 2, "Hozzászólás", false, renvidor.colorLightCyan);
            DrawHelper.drawRow(canvas, (byte) 1, (byte) 0, "   ", true, renvidor.colorLightCyan);
        }

        if (renvidor.screenState == 125) {
            drawSettings(canvas);
        }

        if (renvidor.screenState == 202204) {
            drawDateTime(canvas);
        }

        // Loading screen. The logo is centred, the info-file download starts once, and the state
        // drops straight to 0, so the same pass ends on the main screen.
        if (renvidor.screenState == 94) {
            if (renvidor.logoBitmap == null) {
                // 1×1 placeholder so that drawBitmap has a bitmap before the logo is loaded.
                renvidor.logoBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            }
            try {
                canvas.drawBitmap(renvidor.logoBitmap, (width - renvidor.logoBitmap.getWidth()) / 2, (height - renvidor.logoBitmap.getHeight()) / 2, renvidor.textPaint);
            } catch (Exception e) {

            }
            // Font and alignment are restored here because the download screen leaves textPaint
            // centred.
            renvidor.textPaint.setTypeface(renvidor.rbcTypeface);
            renvidor.loadStatus = 0;
            renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
            renvidor.loadingFuggo = true;
            renvidor.textPaint.setColor(Color.rgb(255, 0, 0));

            // A change in progress restarts the wait counter that drawDownloadStatus uses.
            if (renvidor.progressPercent != renvidor.lastProgressPercent) {
                renvidor.infoWaitSeconds = 0;
                renvidor.lastProgressPercent = renvidor.progressPercent;
            }
            if (!renvidor.downloadRunning) {
                renvidor.downloadRunning = true;
                renvidor.downloadUrl = "http://data-host.example/android/miskolc/adat2024/info_tamogato.mxei";
                // fileStateEnabled without partfogoBuild selects the other info file; either file
                // is saved as net_fuggo.mxe.
                if (renvidor.fileStateEnabled && !renvidor.partfogoBuild) {
                    renvidor.downloadUrl = "http://data-host.example/android/miskolc/adat2024/info_alap.mxei";
                }
                renvidor.downloadPath = renvidor.appDataDir + "/net_fuggo.mxe";
                renvidor.unknownRoute = "ok";
                new FileDownloadTask().execute("");
            }
            renvidor.screenState = 0;
        }

        // State 0 frees the logo bitmap, asks for garbage collection and moves to the main screen
        // 74.
        if (renvidor.screenState == 0) {
            renvidor.stopMap = false;
            renvidor.startAction = 0;
            if (renvidor.logoBitmap != null) {
                renvidor.logoBitmap.recycle();
                renvidor.logoBitmap = null;
            }
            System.gc();

            renvidor.dataCount = 0;
            renvidor.screenState = 74;
        }

        if (renvidor.screenState == 11) {
            // State 11 only records startupStep 4.
            renvidor.startupStep = 4;
        }
        // A route chosen from the list or from a favourite arrives as state 6 with loadStep 89.
        // startupStep is set to 22 just before the test, so the test always passes and the flow
        // goes to the route details screen 139 in map mode.
        if (renvidor.screenState == 6 && renvidor.loadStep == 89) {
            renvidor.startupStep = 22;
            renvidor.loadStep = 90;
            renvidor.initClock();

            if (renvidor.startupStep == 21 || renvidor.startupStep == 22) {
                renvidor.startupStep = 0;
                renvidor.screenState = 139;
                renvidor.mapMode = true;
            }
        }

        // The info screen, the route-planning prompt, route details, the main menu and the two
        // maps are drawn by their own renderers.
        if (renvidor.screenState == 13900) {
            drawDownloadStatus(canvas);
        }

        if (renvidor.screenState == 500) {
            DrawHelper.drawMapsPrompt(canvas);
        }

        if (renvidor.screenState == 139) {
            DrawHelper.drawRouteDetails(canvas);
        }

        // The main screen also frees the logo and clears stopMap and startAction, because several
        // states lead here directly.
        if (renvidor.screenState == 74) {
            renvidor.stopMap = false;
            renvidor.startAction = 0;
            if (renvidor.logoBitmap != null) {
                renvidor.logoBitmap.recycle();
                renvidor.logoBitmap = null;
            }
            System.gc();
            DrawHelper.drawMainScreen(canvas, getWidth(), getHeight());
        }

        if (renvidor.screenState == 75) {
            LiveMapRenderer.drawMap(canvas);
        }

        if (renvidor.screenState == 76) {
            LineMapRenderer.drawMap(canvas);
        }

        // 89 refreshes the data status and returns to 0, one pass after 88 has shown a loading
        // label.
        if (renvidor.screenState == 89) {
            renvidor.dataCount = 0;
            renvidor.updateDataStatus();
            renvidor.screenState = 0;
            renvidor.reloadSettings();
        }

        if (renvidor.screenState == 88) {
            renvidor.textPaint.setColor(Color.rgb(255, 255, 0));
            renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("Adat betöltése", 10, 40, renvidor.textPaint);
            renvidor.screenState = 89;
        }

        // Timetable or data download screen; run() invalidates it every 100 ms.
        if (renvidor.screenState == 82) {
            boolean canStart;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // permitAll lifts StrictMode thread checks, so the synchronous downloadFile call
                // further down can use the network on this thread without being stopped by the
                // policy.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);

                // Without the INTERNET permission nothing is drawn on this pass. run() keeps
                // invalidating state 82, so the check repeats.
                if (activity.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.INTERNET);
                    canStart = false;
                } else {
                    canStart = true;
                }
            } else {
                canStart = true;
            }
            if (canStart) {
                renvidor.dataCount = 0;
                float state = renvidor.downloadProgress;
                // Download phase derived from the progress state
                int step = 0;
                // Maps each progress value to a phase: 1 or 20 → 1, 2 or 40 → 2, 4 or 50 → 3, 5 or
                // 60 → 4, 6 or 70 → 5, 7 → 6, 7.5 → 7, 8 → 8, 9 → 9. Any other value leaves 0.
                if (state == 1.0f || state == 20.0f) {
                    step = 1;
                }
                if (state == 2.0f || state == 40.0f) {
                    step = 2;
                }
                if (state == 4.0f || state == 50.0f) {
                    step = 3;
                }
                if (state == 5.0f || state == 60.0f) {
                    step = 4;
                }
                if (state == 6.0f || state == 70.0f) {
                    step = 5;
                }
                if (state == 7.0f) {
                    step = 6;
                }
                if (state == 7.5) {
                    step = 7;
                }
                if (state == 8.0f) {
                    step = 8;
                }
                if (state == 9.0f) {
                    step = 9;
                }

                String title;
                // A timetable download (dataLoadOnly false) shows at most phase 1.
                if (!renvidor.dataLoadOnly) {
                    if (step > 1) {
                        step = 1;
                    }
                    title = "Menetrend letöltése";
                } else {
                    title = "Adatok letöltése";
                }

                // On the first pass the text size is fitted to 80% of the width.
                if (renvidor.downloadProgress == 0.0f) {
                    Paint paint = renvidor.textPaint;
                    paint.setTextSize(renvidor.fitTextSize(paint, (int) (getWidth() * 80.0f / 100.0f), (int) (getWidth() * 80.0f / 100.0f), "Menetrend adatok betöltése   "));
                }
                DrawHelper.initDownload();
                // A data-only load advances through refreshData; a timetable load jumps from 2
                // straight to 9.
                if (renvidor.dataLoadOnly) {
                    DrawHelper.refreshData();
                } else if (renvidor.downloadProgress == 2.0f) {
                    renvidor.downloadProgress = 9.0f;
                }

                // Phase 9 finishes the download. With loadingFuggo set, the info file is fetched
                // synchronously into net_cont.mxe and its text is kept in netContText. The state
                // then returns to 0 and the favourites are filtered.
                if (renvidor.downloadProgress == 9.0f) {
                    if (renvidor.loadingFuggo) {
                        renvidor.archivesLoaded = false;
                        new File(renvidor.appDataDir + "/net_cont.mxe").delete();
                        renvidor.downloadStarted = true;
                        try {
                            // The choice of info file follows fileStateEnabled and partfogoBuild,
                            // as on the loading screen.
                            if (renvidor.fileStateEnabled && !renvidor.partfogoBuild) {
                                renvidor.downloadFile("http://data-host.example/android/miskolc/adat2024/info_alap.mxei", renvidor.appDataDir + "/net_cont.mxe");
                            } else {
                                renvidor.downloadFile("http://data-host.example/android/miskolc/adat2024/info_tamogato.mxei", renvidor.appDataDir + "/net_cont.mxe");
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(renvidor.class.getName()).log(Level.INFO, null, ex);
                            // On failure loadingFuggo is cleared and loadStatus is set to 1, which
                            // ends the wait below.
                            renvidor.loadingFuggo = false;
                            renvidor.loadStatus = 1;
                        }
                        // Wait for the download to finish
                        while (renvidor.loadStatus != 1) {
                        }
                        // Reached only once loadStatus is 1. Value 2 then marks the read step, and
                        // the next loop holds until loadStatus is 3, which the catch below sets
                        // when the read throws.
                        renvidor.loadStatus = 2;
                        boolean error;
                        try {
                            renvidor.readBytesFromFile(renvidor.appDataDir + "/net_cont.mxe");
                            error = false;
                        } catch (IOException ex) {
                            renvidor.loadStatus = 3;
                            error = true;
                        }
                        while (renvidor.loadStatus != 3) {
                        }

                        if (!error) {
                            // netContText is replaced only after a successful read.
                            renvidor.netContText = renvidor.bytesToUtf8String();
                        }
                    }
                    renvidor.screenState = 0;
                    renvidor.reloadSettings();
                    renvidor.filterFavorites();
                }
                renvidor.textPaint.setColor(renvidor.colorLightCyan);
                canvas.drawRect(0, 0, getWidth(), getHeight(), renvidor.textPaint);
                renvidor.textPaint.setColor(renvidor.colorHighlight);
                renvidor.textPaint.setTextAlign(Paint.Align.CENTER);

                // Phase 0 is drawn as 1. progressPercent is step × 15 for data loads and step ×
                // 100 otherwise. The bar's right edge is (int)(0.97 × width) × (int)(0.75 ×
                // progressPercent) / 100. Example: width 1000 at data phase 3 gives 45 → 33 → 970
                // × 33 / 100 = 320; a timetable load at phase 1 gives 100 → 75 → 727.
                if (step == 0) {
                    step = 1;
                }
                renvidor.progressPercent = step * 15;
                if (!renvidor.dataLoadOnly)
                    renvidor.progressPercent = step * 100;
                canvas.drawText(title, getWidth() / 2, getHeight() / 2 - (int) (getHeight() * 11.0f / 100.0f), renvidor.textPaint);
                drawRoundedBox(canvas, (int) (getWidth() * 2.0f / 100.0f), getHeight() / 2 - (int) (getHeight() * 10.0f / 100.0f), (int) (getWidth() * 98.0f / 100.0f), getHeight() / 2 + (int) (getHeight() * 10.0f / 100.0f), renvidor.colorDarkRed,
                        renvidor.textPaint);
                drawRoundedBox(canvas, (int) (getWidth() * 3.0f / 100.0f), getHeight() / 2 - (int) (getHeight() * 9.0f / 100.0f), (int) (getWidth() * 97.0f / 100.0f) * (int) (renvidor.progressPercent * 75.0f / 100.0f) / 100, getHeight() / 2 + (int) (getHeight() * 9.0f / 100.0f), renvidor.colorSecondary,
                        renvidor.textPaint);
                // downloadProgress 0 becomes 1 after the first frame. Values above 100 are divided
                // by 100 and redrawn at once, so 700 becomes 7.0, which is phase 6.
                if (renvidor.downloadProgress == 0.0f) {
                    renvidor.downloadProgress = 1.0f;
                }
                float progress = renvidor.downloadProgress;
                if (progress > 100.0f) {
                    renvidor.downloadProgress = progress / 100.0f;
                    invalidate();
                }
            }
        }
        // Update path. The master data file is downloaded synchronously to dataDirWithSlash +
        // "miskolc.mxet", then updateDataEntry(pageOffset) runs. The code continues only after
        // loadStatus reaches 1 and then 4, and finally returns to state 0.
        if (renvidor.screenState == 84) {
            renvidor.loadStatus = 0;
            renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("Betöltés ", 10, 40, renvidor.textPaint);
            renvidor.loadingFuggo = true;
            try {
                renvidor.downloadFile("http://data-host.example/android/miskolc/adatok" + "/5_1_mester.mxet", renvidor.dataDirWithSlash + "miskolc.mxet");
            } catch (IOException ex) {
                Logger.getLogger(renvidor.class.getName()).log(Level.INFO, null, ex);
                renvidor.loadingFuggo = false;
                renvidor.loadStatus = 1;
            }
            while (renvidor.loadStatus != 1) {
            }
            renvidor.updateDataEntry(renvidor.pageOffset);
            while (renvidor.loadStatus != 4) {
            }
            renvidor.screenState = 0;
            renvidor.reloadSettings();
        }
        // Resets the download fields before entering 82. The 82 block comes earlier in this
        // method, so invalidate shows it on the next pass.
        if (renvidor.screenState == 81) {
            renvidor.messageText = "";
            renvidor.downloadProgress = 0.0f;
            renvidor.progressPercent = 0;
            renvidor.screenState = 82;
            invalidate();
        }
        // 83 shows a label for one pass, and 84 then performs the update.
        if (renvidor.screenState == 83) {
            renvidor.textPaint.setColor(Color.rgb(255, 255, 0));
            canvas.drawText("Betöltés - Frissítés", 10, 40, renvidor.textPaint);
            renvidor.screenState = 84;
        }

        // The splash is drawn once and leads to the startup check 99 on the next pass.
        if (renvidor.screenState == 3000) {
            DrawHelper.drawSplash(canvas, width, height);
            renvidor.screenState = 99;
        }

        // ImageView's own drawing runs last, on top of the custom painting.
        super.onDraw(canvas);
    }

    /**
     * Touch dispatch. redrawPending is cleared on entry and set by a state block once it has
     * acted. The blocks that run later in ACTION_UP test !redrawPending, so they skip after a
     * state change: the main menu switching to 75 does not also fire the live-map block in the
     * same event.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent mEvent) {
        renvidor.redrawPending = false;
        // Drag positions are tracked only when no map button is held and the main screen is not
        // showing. During a pinch (pinchPhase 1) finger positions are not used for dragging.
        if (!renvidor.menuOpen && renvidor.screenState != 74) {
            if (renvidor.pinchPhase != 1) {
                renvidor.dragX = (int) mEvent.getX();
                renvidor.dragY = (int) mEvent.getY();
            }
            // After a finger lifts from a pinch, the drag base moves to the remaining finger and
            // dragMoved is set, so neither a jump nor a tap follows.
            if (renvidor.pinchPhase == 2) {
                renvidor.lastDragY = (int) mEvent.getY();
                renvidor.lastDragX = (int) mEvent.getX();
                renvidor.pinchPhase = 0;
                renvidor.dragMoved = true;
            }
            if (renvidor.pinchPhase == 1) {
                // Pinch zoom from the distance change of two pointers
                int distx;
                // Pinch zoom. The absolute pointer distances on each axis are compared with the
                // previous ones, and the change along the larger axis accumulates in pinchDelta.
                // getX(1) throws when only one pointer is left; distx then falls back to 0.
                int disty = 0;
                try {
                    distx = (int) (mEvent.getX() - mEvent.getX(1));
                    disty = (int) (mEvent.getY() - mEvent.getY(1));
                } catch (Exception e) {
                    distx = 0;
                }
                if (distx < 0) {
                    distx *= -1;
                }
                if (disty < 0) {
                    disty *= -1;
                }
                if (disty < distx) {
                    renvidor.pinchDelta += (distx - renvidor.pointerDistX);
                } else {
                    renvidor.pinchDelta += (disty - renvidor.pointerDistY);
                }
                try {
                    renvidor.pointerDistX = (int) (mEvent.getX() - mEvent.getX(1));
                    renvidor.pointerDistY = (int) (mEvent.getY() - mEvent.getY(1));
                } catch (Exception e) {
                    renvidor.pointerDistX = 0;
                    renvidor.pointerDistY = 0;
                }
                if (renvidor.pointerDistX < 0) {
                    renvidor.pointerDistX *= -1;
                }
                if (renvidor.pointerDistY < 0) {
                    renvidor.pointerDistY *= -1;
                }
                // One zoom step per threshold crossing. Spreading the fingers past the threshold
                // selects 4 (raise mapZoom) and pinching selects 3. pinchDelta then restarts at 0,
                // so a longer gesture steps again.
                if (renvidor.pinchDelta > renvidor.multiplyPercent(getWidth(), 7.0f) || renvidor.pinchDelta < renvidor.multiplyPercent(getWidth(), 7.0f) * -1.0f) {
                    if (renvidor.pinchDelta > 0) {
                        renvidor.selectedIndex = 4;
                        handleZoom(true);
                    }

                    if (renvidor.pinchDelta < 0) {
                        renvidor.selectedIndex = 3;
                        handleZoom(true);
                    }

                    renvidor.pinchDelta = 0;
                }
            }
        }
        // Screens that scroll or react to drags repaint on every touch event.
        if (renvidor.screenState == 75
                || renvidor.screenState == 76
                || renvidor.screenState == 41
                || renvidor.screenState == 39
                || renvidor.screenState == 400
                || renvidor.screenState == 401) {
            invalidate();
        }
        switch (mEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The press position is recorded. On the two maps, pressing a button sets
                // menuOpen, so the drag is not applied while the button is held.
                renvidor.touchX = mEvent.getX();
                renvidor.touchY = mEvent.getY();
                renvidor.selectedIndex = 0;
                if (renvidor.screenState == 75) {
                    renvidor.updateSelectedIndex();
                    if (renvidor.selectedIndex != 0) {
                        renvidor.menuOpen = true;
                    }
                }
                if (renvidor.screenState == 76) {
                    renvidor.updateSelectedIndex();
                    if (renvidor.selectedIndex != 0) {
                        renvidor.menuOpen = true;
                    }
                }
                // On the date picker, the pressed control and the seconds within the hour are
                // stored for the hold-to-repeat check in drawDateTime.
                if (renvidor.screenState == 202204 && !renvidor.redrawPending) {
                    renvidor.updateSelectedIndex();
                    renvidor.heldIndex = renvidor.selectedIndex;
                    renvidor.calendar = Calendar.getInstance();
                    int minuteSeconds = renvidor.calendar.get(Calendar.MINUTE) * 60;
                    renvidor.heldSince = renvidor.calendar.get(Calendar.SECOND) + minuteSeconds;
                }
                renvidor.selectedIndex = 0;
                // The search screens compute the selection on press as well.
                if (renvidor.screenState == 400 || renvidor.screenState == 401) {
                    renvidor.updateSelectedIndex();
                }
                // Any touch stops GPS following.
                renvidor.followGps = false;
                // Negative drag bases mark a new gesture for updateScrollOffset.
                renvidor.lastDragY = renvidor.dragY * -1;
                renvidor.lastDragX = renvidor.dragX * -1;
                invalidate();
                break;
            }

            case MotionEvent.ACTION_UP: {
                renvidor.menuOpen = false;
                // A release counts as a tap only if the finger did not drag. updateSelectedIndex
                // runs for the listed screens, and the block for the current screen then acts on
                // selectedIndex.
                if (!renvidor.dragMoved) {
                    renvidor.touchX = mEvent.getX();
                    renvidor.touchY = mEvent.getY();
                    renvidor.selectedIndex = 0;
                    if ((renvidor.screenState == 74
                            || renvidor.screenState == 1
                            || renvidor.screenState == 1000
                            || renvidor.screenState == 75
                            || renvidor.screenState == 76
                            || renvidor.screenState == 41
                            || renvidor.screenState == 100
                            || renvidor.screenState == 139
                            || renvidor.screenState == 13900
                            || renvidor.screenState == 39
                            || renvidor.screenState == 124
                            || renvidor.screenState == 125
                            || renvidor.screenState == 199
                            || renvidor.screenState == 400
                            || renvidor.screenState == 401
                            || renvidor.screenState == 500
                            || renvidor.screenState == 202204)
                            && renvidor.rectX != null) {
                        renvidor.updateSelectedIndex();
                    }
                    // Main menu actions by index: 1 retry or website, 2 live map, 3 timetable
                    // view, 4 search, 5 route planning, 6 simple map, 7 settings, 8 delete mode, 9
                    // to 16 favourite routes, 17 and above favourite stops, and 19 the store page
                    // when fileStateEnabled is set.
                    if (renvidor.screenState == 74 && !renvidor.redrawPending) {
                        renvidor.favoritesOnly = false;
                        renvidor.pageOffset = 1000;
                        // The timetable view sets viewMode 4 and hands over to the activity;
                        // zoomLevel 1 is reset to 0.
                        if (renvidor.selectedIndex == 3) {
                            renvidor.textPaint.setTextAlign(Paint.Align.LEFT);
                            renvidor.deleteMode = false;
                            renvidor.stopMap = true;
                            renvidor.viewMode = 4;
                            activity.showTimetableView();
                            if (renvidor.zoomLevel == 1) {
                                renvidor.zoomLevel = 0;
                            }
                            renvidor.redrawPending = true;
                        }

                        // Index 1 retries the download (81) while a retry is allowed and the info
                        // is still pending. Otherwise, when online, it opens the project page.
                        if (renvidor.selectedIndex == 1) {
                            renvidor.deleteMode = false;
                            if (renvidor.canRetry && renvidor.loadingFuggo) {
                                renvidor.screenState = 81;
                            } else if (renvidor.networkReachable) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://data-host.example/w")));
                            }
                        }

                        if (renvidor.selectedIndex == 7) {
                            renvidor.screenState = 125;
                            renvidor.selectedIndex = 0;
                            // Index 8 increments menuStep. Opening settings at step 17 copies
                            // defaultMenuStep into savedMenuStep, at step 20 it sets specialMode,
                            // and then it pins menuStep to 21. menuUnlocked is set below once
                            // savedMenuStep equals unlockMenuStep.
                            if (renvidor.menuStep == 17) {
                                renvidor.savedMenuStep = renvidor.defaultMenuStep;
                            }
                            if (renvidor.menuStep == 20) {
                                renvidor.specialMode = true;
                            }
                            renvidor.menuStep = 21;
                        }

                        if (renvidor.selectedIndex == 8) {
                            renvidor.deleteMode = !renvidor.deleteMode;
                            renvidor.menuStep++;
                        }

                        // Live map. Location permission is requested, and handleZoom(false)
                        // recomputes the density for the current level before the first frame.
                        if (renvidor.selectedIndex == 2) {
                            renvidor.scrollVelocity = 0.0f;
                            renvidor.scrollTargetIndex = -1;
                            renvidor.selectedIndex = 0;
                            renvidor.mapMode = false;
                            activity.requestLocationPermission();
                            renvidor.locationWanted = true;
                            renvidor.lastDragY = 0;
                            handleZoom(false);
                            renvidor.mapOpening = true;
                            renvidor.screenState = 75;
                            renvidor.redrawPending = true;
                        }

                        // Search clears the input and enters the keyboard (400) with
                        // gpsRequestState 0.
                        if (renvidor.selectedIndex == 4) {
                            renvidor.swipeDeltaX = 0;
                            renvidor.swipeDeltaY = 0;
                            renvidor.inputText = "";
                            renvidor.screenState = 400;
                            handleZoom(false);
                            renvidor.lastDragY = 0;
                            renvidor.dragY = 0;
                            renvidor.selectedIndex = 0;
                            renvidor.redrawPending = true;
                            renvidor.clickPending = false;
                            renvidor.stopMap = true;
                            renvidor.gpsRequestState = 0;
                        }

                        // Route planning opens an external maps page directly once routeWarning
                        // has been accepted on screen 500 and the network is reachable; otherwise
                        // the prompt 500 is shown.
                        if (renvidor.selectedIndex == 5) {
                            if (renvidor.routeWarning && renvidor.networkReachable) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.hu/maps/dir///@48.1011704,20.6966538,16z/data=!4m2!4m1!3e3")));
                            } else {
                                renvidor.screenState = 500;
                                renvidor.selectedIndex = 0;
                                renvidor.redrawPending = true;
                                scheduleRedraw();
                            }
                        }

                        if (renvidor.selectedIndex == 6) {
                            renvidor.screenState = 410;
                            renvidor.lastDragY = 0;
                            renvidor.dragY = 0;
                            renvidor.selectedIndex = 0;
                            renvidor.redrawPending = true;
                            renvidor.clickPending = false;
                            scheduleRedraw();
                        }

                        if (renvidor.fileStateEnabled && renvidor.selectedIndex == 19) {
                            renvidor.selectedIndex = 0;
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=hu.renvidor.miskolc")));
                        }

                        // Favourite slots: index 17 and above addresses favoriteStops[index - 17],
                        // and 9 to 16 address favoriteRoutes[index - 9]. In delete mode a tap
                        // removes the entry. Taps beyond the list do nothing.
                        int index = renvidor.selectedIndex;
                        if (index > 16) {
                            // Favorite stops start at index 17
                            if (renvidor.deleteMode) {
                                if (renvidor.favoriteStops.size() > renvidor.selectedIndex - 17) {
                                    renvidor.favoriteStops.remove(renvidor.selectedIndex - 17);
                                }
                                renvidor.deleteMode = false;
                                renvidor.saveSettings();
                            } else if (renvidor.favoriteStops.size() > renvidor.selectedIndex - 17) {
                                renvidor.redrawPending = true;
                                // A stored stop favourite "Stop->A_B" becomes "Stop|A|B|", the
                                // same form the direction picker builds. Part 0 is the starting
                                // stop and must be present in stopFilterList.
                                renvidor.searchBuilder = new StringBuilder(((String) renvidor.favoriteStops.get(renvidor.selectedIndex - 17)).replace("->", "|").replace("_", "|") + "|");
                                String[] parts = renvidor.searchBuilder.toString().split("\\|");
                                renvidor.filterBuilder = renvidor.searchBuilder;
                                String startName = parts[0];
                                // Opens the stop timetable through state 390, starting from the
                                // current hour and minute. startAction is 2 here and 1 from the
                                // direction picker.
                                if (renvidor.stopFilterList.indexOf(startName) != -1) {
                                    DrawHelper.openStopTimetable();
                                    renvidor.screenState = 390;
                                    renvidor.mapMode = false;
                                    renvidor.calendar = Calendar.getInstance();
                                    renvidor.currentHour = renvidor.calendar.get(Calendar.HOUR_OF_DAY);
                                    renvidor.currentMinute = renvidor.calendar.get(Calendar.MINUTE);
                                    renvidor.startHour = renvidor.currentHour;
                                    renvidor.viewMode = 3;
                                    renvidor.mapScale = 0.0f;
                                    renvidor.trackingPaused = false;
                                    renvidor.scrollOffset = 0;
                                    renvidor.selectedIndex = 0;
                                    renvidor.startAction = 2;
                                    renvidor.screenState = 390;
                                } else {
                                    Toast.makeText(renvidor.mapView.getContext(),
                                            "Az induló állomás nem beazonosítható", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else if (index > 8) {
                            // Favorite routes start at index 9
                            if (renvidor.deleteMode) {
                                if (renvidor.favoriteRoutes.size() > renvidor.selectedIndex - 9) {
                                    renvidor.favoriteRoutes.remove(renvidor.selectedIndex - 9);
                                }
                                renvidor.deleteMode = false;
                            } else if (renvidor.favoriteRoutes.size() > renvidor.selectedIndex - 9) {
                                // Route favourites are matched against the first '|' field of each
                                // stationLines entry, trimmed. An unknown name is ignored.
                                ArrayList<String> routeNames = new ArrayList<>();
                                for (int i = 0; i != renvidor.stationLines.length; i++) {
                                    routeNames.add(renvidor.stationLines[i].split("\\|")[0].trim());
                                }
                                int routePosition = routeNames.indexOf(renvidor.favoriteRoutes.get(renvidor.selectedIndex - 9));
                                if (routePosition != -1) {
                                    renvidor.stopMap = true;
                                    renvidor.deleteMode = false;
                                    renvidor.routeIndex = routePosition;
                                    renvidor.currentRoute = routePosition;
                                    renvidor.favoritesOnly = true;
                                    renvidor.viewMode = 4;
                                    // Same route-opening sequence as the route list: loadStep 89
                                    // with state 6 leads onDraw to the route details screen.
                                    renvidor.loadStep = 89;
                                    renvidor.screenState = 6;
                                    renvidor.saveSettings();
                                    renvidor.redrawPending = true;
                                    invalidate();
                                }
                            }
                        }
                        if (renvidor.savedMenuStep == renvidor.unlockMenuStep) {
                            renvidor.menuUnlocked = true;
                        }
                        // Restarts the refresh loop at once so the new screen shows without
                        // waiting for the next tick.
                        scheduleRedraw();
                    }
                    // Route list: index n opens route n-1 from routeCodeList and also records it
                    // as a favourite.
                    if (renvidor.screenState == 1 && !renvidor.redrawPending) {
                        if (renvidor.selectedIndex > 0) {
                            renvidor.routeIndex = renvidor.selectedIndex - 1;
                            renvidor.addFavorite((String) renvidor.routeCodeList.get(renvidor.routeIndex));
                            renvidor.currentRoute = renvidor.routeIndex;
                            renvidor.loadStep = 89;
                            renvidor.screenState = 6;
                            renvidor.saveSettings();
                            renvidor.redrawPending = true;
                        }
                        invalidate();
                    }

                    // Live map: 0 stops the fling, 3 and 4 zoom, 1 toggles GPS following, 2 stops
                    // location updates and opens the info screen with a fresh download, and
                    // indices above 4 toggle the line for selectableItems[index - 5] in
                    // lineVisible.
                    if (renvidor.screenState == 75 && !renvidor.redrawPending) {
                        if (renvidor.selectedIndex == 0) {
                            renvidor.scrollVelocity = 0.0f;
                        }

                        if (renvidor.selectedIndex == 3 || renvidor.selectedIndex == 4) {
                            renvidor.swipeDeltaX = 0;
                            renvidor.swipeDeltaY = 0;
                            handleZoom(true);
                        }

                        if (renvidor.selectedIndex == 1) {
                            renvidor.labelsStale = true;
                            if (renvidor.followGps) {
                                renvidor.followGps = false;
                            } else {
                                renvidor.followGps = true;
                            }
                            renvidor.redrawPending = true;
                        }

                        if (renvidor.selectedIndex == 2) {
                            renvidor.locationManager.removeUpdates(renvidor.locationListener);
                            renvidor.screenState = 13900;
                            renvidor.downloadRunning = false;
                            renvidor.infoWaitSeconds = 0;
                            renvidor.messageText = "";
                            renvidor.redrawPending = true;
                        }
                        if (renvidor.selectedIndex > 4) {
                            renvidor.mapMode = false;
                            // selectableItems entries are looked up by name in terminalNames to
                            // find the lineVisible slot to flip.
                            int terminalIndex = renvidor.terminalNames.indexOf(renvidor.selectableItems.get(renvidor.selectedIndex - 5));
                            if (renvidor.lineVisible.get(terminalIndex)) {
                                renvidor.lineVisible.set(terminalIndex, Boolean.FALSE);
                            } else {
                                renvidor.lineVisible.set(terminalIndex, Boolean.TRUE);
                            }
                            renvidor.labelsStale = true;
                            renvidor.selectedIndex = 0;
                        }
                        renvidor.redrawPending = true;
                        invalidate();
                    }

                    // Line map: 2 and 3 page back and forward within 0..pageCount-1. 1 and 4 zoom
                    // and are mapped to handleZoom's 4 (in) and 3 (out).
                    if (renvidor.screenState == 76 && !renvidor.redrawPending) {
                        if (renvidor.selectedIndex == 0) {
                            renvidor.scrollVelocity = 0.0f;
                        }
                        if (renvidor.selectedIndex == 3) {
                            int currentPage = renvidor.currentPage;
                            if (renvidor.pageCount - 1 > currentPage) {
                                renvidor.currentPage = currentPage + 1;
                            }
                        }
                        if (renvidor.selectedIndex == 2) {
                            int currentPage = renvidor.currentPage;
                            if (currentPage > 0) {
                                renvidor.currentPage = currentPage - 1;
                            }
                        }
                        if (renvidor.selectedIndex == 1 || renvidor.selectedIndex == 4) {
                            renvidor.selectedIndex = renvidor.selectedIndex == 1 ? 4 : 3;
                            renvidor.swipeDeltaX = 0;
                            renvidor.swipeDeltaY = 0;
                            handleZoom(true);
                        }
                        renvidor.redrawPending = true;
                        // routeStopNames is replaced by an empty list after every tap on the line
                        // map.
                        renvidor.routeStopNames = new ArrayList<>();
                        invalidate();
                    }
                    // Search screen. gpsRequestState is 0 with empty input, 2 once text is typed
                    // (matching lines are listed from index 25), and 1 after location was
                    // requested from index 25.
                    if (renvidor.screenState == 400 && !renvidor.redrawPending) {
                        // On-screen keyboard: indices 1..23 are letters, 24 is backspace
                        if (renvidor.gpsRequestState != 1) {
                            // Indices 1 to 23 are letter keys, and each works only while
                            // letterEnabled[index - 1] is true.
                            if (renvidor.selectedIndex == 1 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "a";
                            }
                            if (renvidor.selectedIndex == 2 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "b";
                            }
                            if (renvidor.selectedIndex == 3 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "c";
                            }
                            if (renvidor.selectedIndex == 4 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "d";
                            }
                            if (renvidor.selectedIndex == 5 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "e";
                            }
                            if (renvidor.selectedIndex == 6 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "f";
                            }
                            if (renvidor.selectedIndex == 7 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "g";
                            }
                            if (renvidor.selectedIndex == 8 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "h";
                            }
                            if (renvidor.selectedIndex == 9 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "i";
                            }
                            if (renvidor.selectedIndex == 10 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "j";
                            }
                            if (renvidor.selectedIndex == 11 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "k";
                            }
                            if (renvidor.selectedIndex == 12 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "l";
                            }
                            if (renvidor.selectedIndex == 13 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "m";
                            }
                            if (renvidor.selectedIndex == 14 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "n";
                            }
                            if (renvidor.selectedIndex == 15 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "o";
                            }
                            if (renvidor.selectedIndex == 16 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "p";
                            }
                            if (renvidor.selectedIndex == 17 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "r";
                            }
                            if (renvidor.selectedIndex == 18 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "s";
                            }
                            if (renvidor.selectedIndex == 19 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "t";
                            }
                            if (renvidor.selectedIndex == 20 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "u";
                            }
                            if (renvidor.selectedIndex == 21 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "v";
                            }
                            if (renvidor.selectedIndex == 22 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "z";
                            }
                            if (renvidor.selectedIndex == 23 && renvidor.letterEnabled[renvidor.selectedIndex - 1]) {
                                renvidor.inputText += "w";
                            }
                            // Index 24 deletes the last character and does nothing on empty input.
                            if (renvidor.selectedIndex == 24 && renvidor.inputText.length() > 0) {
                                renvidor.inputText = renvidor.inputText.substring(0, renvidor.inputText.length() - 1);
                            }
                            // Any key resets scrolling and sets gpsRequestState to 2 when text
                            // remains, or to 0 when it is empty.
                            if (renvidor.selectedIndex < 25) {
                                renvidor.lastDragY = 0;
                                renvidor.dragY = 0;
                                renvidor.dragMoved = false;
                                renvidor.scrollOffset = 0;
                                renvidor.redrawPending = true;
                                renvidor.clickPending = false;
                                renvidor.gpsRequestState = 2;
                                if (renvidor.inputText.length() == 0) {
                                    renvidor.gpsRequestState = 0;
                                }
                            }
                        }
                        // List taps after the keys. In state 0, index 25 requests location and
                        // enters state 1. In state 2, index 25 and above picks lineTexts[index -
                        // 25] and moves to the direction picker 401.
                        byte requestState = renvidor.gpsRequestState;
                        if (requestState == 0) {
                            if (renvidor.selectedIndex == 25) {
                                renvidor.gpsRequestState = 1;
                                activity.requestLocationPermission();
                            }
                        } else if (requestState == 2) {
                            if (renvidor.selectedIndex > 24) {
                                renvidor.currentText = renvidor.lineTexts[renvidor.selectedIndex - 25];
                                // A trailing carriage return on a line is stripped before the name
                                // is used.
                                if (renvidor.currentText.charAt(renvidor.currentText.length() - 1) == '\r') {
                                    renvidor.currentText = renvidor.currentText.substring(0, renvidor.currentText.length() - 1);
                                }
                                DrawHelper.prepareSelection();
                                renvidor.redrawPending = true;
                                renvidor.lastDragY = 0;
                                renvidor.dragY = 0;
                                renvidor.dragMoved = false;
                                renvidor.scrollOffset = 0;
                                renvidor.screenState = 401;
                                renvidor.clickPending = false;
                            }
                        } else if (requestState == 1) {
                            // In state 1 the stops take indices 1..menuOffset and the controls
                            // follow: menuOffset + 1 toggles GPS following, + 2 reverses the
                            // order, and + 3 or + 4 zoom after menuOffset is subtracted, so
                            // handleZoom sees 3 or 4.
                            if (renvidor.selectedIndex - renvidor.menuOffset != 3
                                    && renvidor.selectedIndex - renvidor.menuOffset != 4) {
                                if (renvidor.selectedIndex - renvidor.menuOffset == 1) {
                                    if (renvidor.followGps) {
                                        renvidor.followGps = false;
                                    } else {
                                        renvidor.followGps = true;
                                    }
                                    renvidor.redrawPending = true;
                                } else if (renvidor.selectedIndex - renvidor.menuOffset == 2) {
                                    if (renvidor.reverseOrder) {
                                        renvidor.reverseOrder = false;
                                    } else {
                                        renvidor.reverseOrder = true;
                                    }
                                } else if (renvidor.selectedIndex > 0 && renvidor.selectedIndex < renvidor.menuOffset + 1) {
                                    if (renvidor.reverseOrder) {
                                        // With reverseOrder the list is read from the front,
                                        // otherwise from the end. Example: with five stops, index
                                        // 1 picks element 0 when reversed and element 4 when not.
                                        renvidor.currentText = (String) renvidor.stopFilterList.get(renvidor.selectedIndex - 1);
                                    } else {
                                        renvidor.currentText = (String) renvidor.stopFilterList.get(renvidor.stopFilterList.size() - 1 - (renvidor.selectedIndex - 1));
                                    }
                                    renvidor.locationManager.removeUpdates(renvidor.locationListener);
                                    DrawHelper.prepareSelection();
                                    renvidor.redrawPending = true;
                                    renvidor.lastDragY = 0;
                                    renvidor.dragY = 0;
                                    renvidor.dragMoved = false;
                                    renvidor.scrollOffset = 0;
                                    renvidor.screenState = 401;
                                    renvidor.clickPending = false;
                                }
                            } else {
                                renvidor.selectedIndex -= renvidor.menuOffset;
                                renvidor.swipeDeltaX = 0;
                                renvidor.swipeDeltaY = 0;
                                handleZoom(true);
                            }
                        }
                        invalidate();
                    }

                    // Direction picker: indices 1..choiceList.size() toggle a direction in
                    // selectedChoices. The next index confirms, and only when at least one
                    // direction is chosen.
                    if (renvidor.screenState == 401 && !renvidor.redrawPending) {
                        if (renvidor.selectedIndex > 0) {
                            if (renvidor.selectedIndex == 1 + renvidor.choiceList.size()) {
                                if (renvidor.selectedIndex == 1 + renvidor.choiceList.size() && renvidor.selectedChoices.size() != 0) {
                                    renvidor.redrawPending = true;
                                    renvidor.startAction = 1;
                                    renvidor.mapMode = false;
                                    renvidor.calendar = Calendar.getInstance();
                                    renvidor.currentHour = renvidor.calendar.get(Calendar.HOUR_OF_DAY);
                                    renvidor.currentMinute = renvidor.calendar.get(Calendar.MINUTE);
                                    renvidor.startHour = renvidor.currentHour;
                                    renvidor.viewMode = 3;
                                    renvidor.mapScale = 0.0f;
                                    renvidor.trackingPaused = false;
                                    renvidor.scrollOffset = 0;
                                    // searchBuilder becomes "stop|dir1|dir2|…|", with the
                                    // directions sorted by the collator. Arrays.asList writes the
                                    // sort back into the directions array.
                                    renvidor.searchBuilder = new StringBuilder(renvidor.currentText + "|");
                                    String[] directions = renvidor.selectedChoices.toArray(new String[0]);
                                    try {
                                        // Hungarian alphabetical order
                                        RuleBasedCollator tableCollator = new RuleBasedCollator(
                                                "& a,A< b,B< c,C< d,D< e,E< f,F< g,G< h,H< i,I< j,J< k,K< l,L< m,M< n,N< o,ó,O,Ó< ö,ő,Ö,Ő< p,P< q,Q< r,R< s,S< t,T< u,ú,U,Ú< ü,ű,Ü,Ű< v,V< w,W< x,X< y,Y< z,Z");
                                        Collections.sort(Arrays.asList(directions), tableCollator);
                                    } catch (ParseException ex) {
                                        Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
                                    }

                                    for (int i = 0; i != directions.length; i++) {
                                        renvidor.searchBuilder.append(directions[i] + "|");
                                    }
                                    renvidor.filterBuilder = renvidor.searchBuilder;
                                    // Favourite stops are capped at 2 or 4 depending on
                                    // fileStateEnabled. The entry is stored as "stop->dir1_dir2"
                                    // with the trailing '_' cut off, and duplicates are skipped.
                                    // Example: "Stop|A|B|" becomes "Stop->A_B".
                                    int maxFavoriteStops = renvidor.fileStateEnabled ? 2 : 4;
                                    if (renvidor.favoriteStops.size() < maxFavoriteStops) {
                                        String favoriteEntry = renvidor.searchBuilder.toString().replaceFirst("\\|", "->").replace("|", "_");
                                        if (favoriteEntry.charAt(favoriteEntry.length() - 1) == '_') {
                                            favoriteEntry = favoriteEntry.substring(0, favoriteEntry.length() - 1);
                                        }
                                        if (renvidor.favoriteStops.indexOf(favoriteEntry) == -1) {
                                            renvidor.favoriteStops.add(favoriteEntry);
                                        }
                                        renvidor.saveSettings();
                                    }
                                    DrawHelper.openStopTimetable();
                                    renvidor.selectedIndex = 0;
                                    renvidor.screenState = 390;
                                }
                            } else {
                                int choicePosition = renvidor.selectedChoices.indexOf(renvidor.choiceList.get(renvidor.selectedIndex - 1));
                                if (choicePosition == -1) {
                                    renvidor.selectedChoices.add(renvidor.choiceList.get(renvidor.selectedIndex - 1));
                                } else {
                                    renvidor.selectedChoices.remove(choicePosition);
                                }
                            }
                        }
                    }
                    // Delete confirmation: index 1 removes the app's data files and ends the
                    // process. Index 2 ends it too, unless the screen was opened from settings, in
                    // which case it returns to 125.
                    if (renvidor.screenState == 100 && !renvidor.redrawPending) {
                        if (renvidor.selectedIndex == 1) {
                            File[] files = new File[21];
                            renvidor.dataDirWithSlash = renvidor.appDataDir + "/";
                            files[0] = new File(renvidor.dataDirWithSlash + "miskolc.mxet");
                            files[1] = new File(renvidor.dataDirWithSlash + "idotabla2.mxes");
                            files[2] = new File(renvidor.dataDirWithSlash + "terkepinfo.txt");
                            files[3] = new File(renvidor.dataDirWithSlash + "jegyinfo.txt");
                            files[4] = new File(renvidor.dataDirWithSlash + "megallotabla2.mxes");
                            files[5] = new File(renvidor.dataDirWithSlash + "ment_u.txt");
                            files[6] = new File(renvidor.dataDirWithSlash + "mentes_uj.txt");
                            files[7] = new File(renvidor.dataDirWithSlash + "net_cont.mxe");
                            files[8] = new File(renvidor.dataDirWithSlash + "net_cont.txt");
                            files[9] = new File(renvidor.dataDirWithSlash + "net_fuggo.mxe");
                            files[10] = new File(renvidor.dataDirWithSlash + "net_fuggo.txt");
                            files[11] = new File(renvidor.dataDirWithSlash + "vektmegall.mxet");
                            files[12] = new File(renvidor.dataDirWithSlash + "vektmap.mxet");
                            files[13] = new File(renvidor.dataDirWithSlash + "alapok.txt");
                            files[14] = new File(renvidor.dataDirWithSlash + "datumkontroll.mxet");
                            files[15] = new File(renvidor.dataDirWithSlash + "adat2019.zip");
                            files[16] = new File(renvidor.dataDirWithSlash + "alapok2020.mxe");
                            files[17] = new File(renvidor.dataDirWithSlash + "kiegeszito2019.zip");
                            files[18] = new File(renvidor.dataDirWithSlash + "utvonal2019.zip");
                            files[19] = new File(renvidor.dataDirWithSlash + "valosinfo.egg");
                            files[20] = new File(renvidor.dataDirWithSlash + "vektorterkep2019.zip");
                            // File.delete returns false for a missing file and the result is not
                            // checked, so absent files are simply passed over.
                            for (int i = 0; i != 21; i++) {
                                files[i].delete();
                            }
                            System.exit(0);
                        }
                        if (renvidor.selectedIndex == 2) {
                            if (!renvidor.deleteFromSettings) {
                                System.exit(0);
                            } else {
                                renvidor.selectedIndex = 0;
                                renvidor.trackingPaused = false;
                                renvidor.screenState = 125;
                            }
                        }
                        renvidor.redrawPending = true;
                        invalidate();
                    }
                    // Timetable screen. Outside mapMode, 1 returns to the main menu, 2 enters map
                    // mode, and 3 cycles displayMode through 0..4. In mapMode, index n selects
                    // scrollIndex n-1 and requests a full rebuild, while 0 returns to the first
                    // entry.
                    if (renvidor.screenState == 39 && !renvidor.redrawPending) {
                        if (!renvidor.mapMode) {
                            if (renvidor.selectedIndex == 1) {
                                renvidor.pendingIndex = 0;
                                renvidor.redrawPending = true;
                                renvidor.mapMode = true;
                                renvidor.trackingPaused = false;
                                renvidor.redrawNeeded = true;
                                renvidor.selectedStop = 0;
                                renvidor.scrollIndex = 0;
                                renvidor.scrollPosition = 0.0f;
                                // The viewMode 3 path, entered from the direction picker, also
                                // resets the scroll state and startAction; the other path reloads
                                // settings and repaints at once.
                                if (renvidor.viewMode == 3 && renvidor.startAction == 1) {
                                    renvidor.lastDragY = 0;
                                    renvidor.dragY = 0;
                                    renvidor.dragMoved = false;
                                    renvidor.scrollOffset = 0;
                                    renvidor.screenState = 74;
                                    renvidor.startAction = 0;
                                } else {
                                    renvidor.screenState = 74;
                                    renvidor.reloadSettings();
                                    invalidate();
                                }
                            }
                            if (renvidor.selectedIndex == 2) {
                                renvidor.mapMode = true;
                            }
                            if (renvidor.selectedIndex == 3) {
                                renvidor.trackingPaused = false;
                                renvidor.selectedStop = 0;
                                renvidor.mapScale = 0.0f;
                                if (++renvidor.displayMode == 5) {
                                    renvidor.displayMode = 0;
                                }
                                renvidor.redrawPending = true;
                                renvidor.redrawNeeded = true;
                            }
                        } else {
                            int selected = renvidor.selectedIndex;
                            if (selected > 0) {
                                renvidor.scrollIndex = selected - 1;
                                renvidor.scrollOffset = 0;
                                renvidor.selectedStop = 0;
                                renvidor.trackingPaused = false;
                                renvidor.scrollPosition = 0.0f;
                                renvidor.redrawPending = true;
                                renvidor.redrawNeeded = true;
                                renvidor.mapMode = false;
                                renvidor.needsFullMap = true;
                            }
                            if (renvidor.selectedIndex == 0) {
                                renvidor.scrollIndex = 0;
                                renvidor.scrollOffset = 0;
                                renvidor.selectedStop = 0;
                                renvidor.trackingPaused = false;
                                renvidor.scrollPosition = 0.0f;
                                renvidor.redrawPending = true;
                                renvidor.redrawNeeded = true;
                                renvidor.mapMode = false;
                            }
                        }
                        invalidate();
                        renvidor.redrawPending = true;
                    }
                    // Route details: index n opens detail n-1 through the timetable (390).
                    // routeHasData comes from routeDataFlags and stays true when the index is past
                    // its end.
                    if (renvidor.screenState == 139 && !renvidor.redrawPending) {
                        if (renvidor.selectedIndex != 0) {
                            renvidor.screenState = 390;
                            renvidor.dragX = -1;
                            renvidor.redrawPending = true;
                            renvidor.redrawNeeded = true;
                            renvidor.selectedRouteDetail = renvidor.selectedIndex - 1;
                            renvidor.routeHasData = true;
                            int routeDetail = renvidor.selectedIndex - 1;
                            if (routeDetail < renvidor.routeDataFlags.size()) {
                                renvidor.routeHasData = renvidor.routeDataFlags.get(routeDetail);
                            }
                        }
                        invalidate();
                        renvidor.redrawPending = true;
                        renvidor.redrawNeeded = true;
                    }
                    if (renvidor.screenState == 125 && !renvidor.redrawPending) {
                        renvidor.trackingPaused = false;
                        // Settings taps follow the row order of drawSettings. Themes 3, 4 and 5
                        // are applied through DrawHelper.applySettings.
                        if (renvidor.selectedIndex == 1) {
                            renvidor.screenState = 124;
                            renvidor.selectedIndex = 0;
                        }
                        if (renvidor.selectedIndex == 2) {
                            renvidor.redrawPending = true;
                            renvidor.themeId = 3;
                            DrawHelper.applySettings();
                        }
                        if (renvidor.selectedIndex == 3) {
                            renvidor.redrawPending = true;
                            renvidor.themeId = 4;
                            DrawHelper.applySettings();
                        }
                        if (renvidor.selectedIndex == 4) {
                            renvidor.redrawPending = true;
                            renvidor.themeId = 5;
                            DrawHelper.applySettings();
                        }
                        if (renvidor.selectedIndex == 5) {
                            renvidor.stopDisplayByMinutes = false;
                            renvidor.redrawPending = true;
                        }
                        if (renvidor.selectedIndex == 6) {
                            renvidor.stopDisplayByMinutes = true;
                            renvidor.redrawPending = true;
                        }
                        if (renvidor.selectedIndex == 7) {
                            String feedbackUrl = renvidor.fileStateEnabled && !renvidor.partfogoBuild ? "https://data-host.example/w/?p=2350"
                                    : "https://data-host.example/w/?p=2347";
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackUrl)));
                            // Opening a web page sets selectedIndex to 99, which matches none of
                            // the later cases in this block.
                            renvidor.selectedIndex = 99;
                        }
                        // Index 8 enters the delete confirmation with deleteFromSettings set, so
                        // cancelling returns here instead of exiting.
                        if (renvidor.selectedIndex == 8) {
                            renvidor.deleteFromSettings = true;
                            renvidor.screenState = 100;
                        }
                        if (renvidor.selectedIndex == 9) {
                            renvidor.saveSettings();
                            renvidor.redrawPending = true;
                            renvidor.selectedIndex = 99;
                            renvidor.screenState = 0;
                        }
                        invalidate();
                    }
                    // Map settings taps. mapVisibility moves by 20 and stays within 40..100.
                    if (renvidor.screenState == 124 && !renvidor.redrawPending) {
                        renvidor.trackingPaused = false;
                        if (renvidor.selectedIndex == 1) {
                            renvidor.screenState = 125;
                            renvidor.selectedIndex = 0;
                        }
                        if (renvidor.selectedIndex == 2) {
                            renvidor.redrawPending = true;
                            renvidor.vectorMap = false;
                            DrawHelper.applySettings();
                        }
                        if (renvidor.selectedIndex == 3) {
                            renvidor.redrawPending = true;
                            renvidor.vectorMap = true;
                            DrawHelper.applySettings();
                        }
                        if (renvidor.selectedIndex == 4) {
                            renvidor.redrawPending = true;
                            renvidor.largeFavorites = true;
                        }
                        if (renvidor.selectedIndex == 5) {
                            renvidor.redrawPending = true;
                            renvidor.largeFavorites = false;
                        }
                        if (renvidor.selectedIndex == 6) {
                            renvidor.redrawPending = true;
                            float visibility = renvidor.mapVisibility;
                            if (visibility > 40.0f) {
                                renvidor.mapVisibility = visibility - 20.0f;
                            }
                        }
                        if (renvidor.selectedIndex == 7) {
                            renvidor.redrawPending = true;
                            float visibility = renvidor.mapVisibility;
                            if (visibility < 100.0f) {
                                renvidor.mapVisibility = visibility + 20.0f;
                            }
                        }
                        if (renvidor.selectedIndex == 8) {
                            String feedbackUrl = renvidor.fileStateEnabled && !renvidor.partfogoBuild ? "https://data-host.example/w/?p=2350"
                                    : "https://data-host.example/w/?p=2347";
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackUrl)));
                            renvidor.selectedIndex = 99;
                        }
                        if (renvidor.selectedIndex == 9) {
                            renvidor.saveSettings();
                            renvidor.redrawPending = true;
                            renvidor.selectedIndex = 99;
                            renvidor.screenState = 0;
                        }
                        invalidate();
                    }
                    // Date picker release: the tap is applied once unless a hold has already
                    // repeated it (repeatActive); in that case the release only ends the hold.
                    if (renvidor.screenState == 202204 && !renvidor.redrawPending) {
                        if (renvidor.heldIndex == -1 || !renvidor.repeatActive) {
                            DrawHelper.handleDateTimeTouch();
                        }
                        renvidor.heldIndex = -1;
                        renvidor.repeatActive = false;
                        invalidate();
                    }
                    // Info link: only http and https targets taken from labelTexts are opened.
                    if (renvidor.screenState == 13900 && !renvidor.redrawPending) {
                        renvidor.trackingPaused = false;
                        if (renvidor.selectedIndex > 0) {
                            String link = renvidor.labelTexts[renvidor.selectedIndex - 1];
                            if (link != null) {
                                Uri linkUri = Uri.parse(link);
                                String linkScheme = linkUri.getScheme();
                                if ("http".equalsIgnoreCase(linkScheme) || "https".equalsIgnoreCase(linkScheme)) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, linkUri));
                                }
                            }
                            renvidor.redrawPending = true;
                        }
                        invalidate();
                    }
                    // Route-planning prompt: accepting stores routeWarning, so later taps on the
                    // menu item skip this screen.
                    if (renvidor.screenState == 500 && !renvidor.redrawPending) {
                        if (renvidor.selectedIndex == 1) {
                            renvidor.screenState = 74;
                            renvidor.reloadSettings();
                            renvidor.selectedIndex = 0;
                            renvidor.routeWarning = true;
                            renvidor.saveSettings();
                            if (renvidor.networkReachable) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.hu/maps/dir///@48.1011704,20.6966538,16z/data=!4m2!4m1!3e3")));
                            }
                        }
                    }
                    // Welcome screen: index 1 continues to 98, and scheduleRedraw runs the refresh
                    // at once.
                    if (renvidor.screenState == 199 && !renvidor.redrawPending) {
                        if (renvidor.selectedIndex != 0) {
                            if (renvidor.selectedIndex == 1) {
                                renvidor.screenState = 98;
                                renvidor.redrawPending = true;
                            }
                            invalidate();
                            scheduleRedraw();
                        }
                    }
                }
                // The gesture ends, so the drag flags and the selection are cleared for the next
                // touch.
                renvidor.dragging = false;
                renvidor.dragMoved = false;
                renvidor.selectedIndex = 0;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves mark dragging only when no map button is held.
                if (!renvidor.menuOpen) {
                    renvidor.dragging = true;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger starts a pinch and records the starting absolute distances on
                // each axis.
                renvidor.pinchPhase = 1;
                int distX = (int) (mEvent.getX() - mEvent.getX(1));
                renvidor.pointerDistX = distX;
                if (distX < 0) {
                    renvidor.pointerDistX = distX * -1;
                }
                int distY = (int) (mEvent.getY() - mEvent.getY(1));
                renvidor.pointerDistY = distY;
                if (distY < 0) {
                    renvidor.pointerDistY = distY * -1;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting a finger ends the pinch, and the next event resets the drag base.
                renvidor.pinchPhase = 2;
                break;
            }

            default:
                break;
        }
        // Every event is consumed, so the rest of the gesture keeps arriving at this view.
        return true;
    }

    @Override
    public final void run() {
        // Refresh loop. Only while appState is 10 does it refresh screens; otherwise it checks
        // again every 1.5 s.
        if (renvidor.appState == 10) {
            // resumeState 4 restores a screen once and then becomes 2: 2019 opens the live map,
            // 2018 the main menu, 1000 the info screen, and any other state reopens route
            // routeIndex. mapView then becomes the content again, in place of any scroll layout.
            if (renvidor.resumeState == 4) {
                renvidor.resumeState = 2;
                int screen = renvidor.screenState;
                if (screen == 2019) {
                    renvidor.screenState = 75;
                    invalidate();
                    activity.setContentView(renvidor.mapView);
                } else if (screen == 2018) {
                    renvidor.pendingIndex = 0;
                    renvidor.redrawPending = true;
                    renvidor.mapMode = true;
                    renvidor.trackingPaused = false;
                    renvidor.redrawNeeded = true;
                    renvidor.selectedStop = 0;
                    renvidor.scrollIndex = 0;
                    renvidor.scrollPosition = 0.0f;
                    renvidor.screenState = 74;
                    renvidor.reloadSettings();
                    invalidate();
                    activity.setContentView(renvidor.mapView);
                } else {
                    if (screen == 1000) {
                        renvidor.screenState = 13900;
                        renvidor.downloadRunning = false;
                        renvidor.infoWaitSeconds = 0;
                        renvidor.messageText = "";
                        renvidor.redrawPending = true;
                    } else {
                        renvidor.addFavorite((String) renvidor.routeCodeList.get(renvidor.routeIndex));
                        renvidor.loadStep = 89;
                        renvidor.screenState = 6;
                        renvidor.saveSettings();
                        renvidor.redrawPending = true;
                    }
                    activity.setContentView(renvidor.mapView);
                }
            }
            // Refresh interval depends on the current screen
            int screen = renvidor.screenState;
            // Delay per screen: 840 at 50 ms, 94 and 82 at 100 ms, 202204 at 250 ms (which drives
            // the hold repeat), and 1975, 410, 3000 and 390 at 10 ms. 2018, 2017, 2019 and 1000
            // are polled every 10 ms without refreshState. All other screens wait 1 s.
            if (screen != 139 && screen != 400 && screen != 13900 && screen != 500) {
                if (screen != 1975 && screen != 410 && screen != 3000 && screen != 390) {
                    if (screen == 840) {
                        refreshState();
                        handler.postDelayed(this, 50L);
                    } else if (screen == 94) {
                        refreshState();
                        handler.postDelayed(this, 100L);
                    } else if (screen == 82) {
                        refreshState();
                        handler.postDelayed(this, 100L);
                    } else if (screen == 39) {
                        refreshState();
                        handler.postDelayed(this, 1000L);
                    } else if (screen != 2018 && screen != 2017 && screen != 2019 && screen != 1000) {
                        if (screen == 202204) {
                            refreshState();
                            handler.postDelayed(this, 250L);
                        } else {
                            refreshState();
                            handler.postDelayed(this, 1000L);
                        }
                    } else {
                        handler.postDelayed(this, 10L);
                    }
                } else {
                    refreshState();
                    handler.postDelayed(this, 10L);
                }
            } else {
                refreshState();
                handler.postDelayed(this, 1000L);
            }
        } else {
            handler.postDelayed(this, 1500L);
        }
        // Checked after the repost, so the process exits while another run is still queued.
        if (renvidor.appState == 26) {
            System.exit(0);
        }
    }
}
