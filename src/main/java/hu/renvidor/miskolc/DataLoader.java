package hu.renvidor.miskolc;

import java.util.Calendar;

final class DataLoader extends renvidor {
    static boolean[] getActiveDays(int route, Calendar day) {
        return new boolean[timeTable[route].length];
    }

    static void setStopInfo(String name, String rules, String info) {
    }
}
