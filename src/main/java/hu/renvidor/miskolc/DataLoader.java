/*
 * Works out which timetable day-type slots of a route run on a given date, and collects the
 * special-run groups of one day type. getActiveDays reads the slot texts that the timetable parser
 * puts in timeTable, so it only gives meaningful flags after parsing. setStopInfo replaces
 * searchResults, favoriteStopIds and filterResults on every call, keeping the three index-aligned.
 */
package hu.renvidor.miskolc;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Which day-type slots of a route run on a date, and the special runs of a route.
 */
final class DataLoader extends renvidor {
    /**
     * One flag per timetable slot of the route. The slot's day type is the text after its first
     * '_': "munkanap..." runs Monday to Friday, "hetvege..." on Saturday and Sunday, any other
     * every day.
     */
    static boolean[] getActiveDays(int route, Calendar day) {
        int weekDay = day.get(Calendar.DAY_OF_WEEK);
        // Saturday and Sunday are the weekend; every other day counts as a working day for
        // "munkanap" slots.
        boolean weekend = weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
        boolean[] active = new boolean[timeTable[route].length];
        for (int slot = 0; slot != active.length; slot++) {
            // A slot text such as "_munkanap21_" splits into "" and "munkanap21", so parts[1] is
            // the day type; a text without '_' has no day type and runs every day.
            String[] parts = timeTable[route][slot].split("_");
            String dayType = parts.length > 1 ? parts[1] : "";
            if (dayType.startsWith("munkanap")) {
                active[slot] = !weekend;
            } else if (dayType.startsWith("hetvege")) {
                active[slot] = weekend;
            } else {
                active[slot] = true;
            }
        }
        return active;
    }

    /**
     * Fills the special-run groups of a route for the slot being read: groups holds one group a
     * line, "dayType|text|minute_minute_...", and the groups of this slot's day type are kept.
     */
    static void setStopInfo(String groups, String dayType, String slotInfo) {
        // New lists on every call, so groups of an earlier route or slot never remain; the three
        // lists get one entry per kept group at the same index.
        searchResults = new ArrayList();
        filterResults = new ArrayList();
        favoriteStopIds = new ArrayList();
        for (String group : groups.split("\n")) {
            String[] fields = group.split("\\|");
            // Lines with fewer than three fields are skipped, and the day type must match exactly,
            // not only by prefix.
            if (fields.length > 2 && fields[0].equals(dayType)) {
                searchResults.add(fields[0]);
                favoriteStopIds.add(fields[1]);
                filterResults.add(fields[2]);
            }
        }
    }
}
