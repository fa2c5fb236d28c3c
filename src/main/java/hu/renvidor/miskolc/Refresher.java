/*
 * Turns schedule text into per-route tables of map points and run times, then on each refresh
 * works out where every run under way is and which departures come next. loadSchedule must run
 * first: it fills the static arrays indexed by route block and variant letter, such as stopLabels,
 * stopTimes, routeTable, stopTable, stopYTable and stopTexts2, which updateDepartures reads.
 * updateDepartures scans yesterday's late runs, today's runs and, from eveningMinutes on,
 * tomorrow's departures. It adds a position record to stopList for each run under way and records
 * upcoming departures in lineList and stopEntries through updateStopEntry. getAdjustedValue
 * rescales a point's time offset by per-stop rules parsed from the departure's timetable text,
 * caching the parse in static fields between calls.
 */
package hu.renvidor.miskolc;

import java.util.ArrayList;
import java.util.Calendar;

public final class Refresher extends renvidor {

	/**
	 * Integer second field of each stationLines entry, kept in the same order as routeCodeList;
	 * rebuilt on every loadSchedule call.
	 */
	private static ArrayList stopMinutes;


	/**
	 * Reads stationLines and lineNames from the parent class, so both must be set before the call.
	 * scheduleText holds '$'-separated route blocks. Each block has a label before its first '%'
	 * and one section per variant, each starting with "A|". Every shared array is reallocated
	 * here, so a second call drops all earlier data.
	 */
	public static void loadSchedule(String scheduleText) {
        routeCodeList = new ArrayList();
        stopIds = new ArrayList();
        stopMinutes = new ArrayList();
        // Each station line is split on '|'. Field 0 becomes the route code and field 1 must parse
        // as an int, or NumberFormatException ends the load.
        for (int idx = 0; idx != stationLines.length; idx++) {
            String[] fields = stationLines[idx].split("\\|");
            routeCodeList.add(fields[0].trim());
            stopMinutes.add(Integer.valueOf(fields[1].trim()));
        }
        int lineIdx = 0;
        ArrayList lineKeys = new ArrayList();
        ArrayList minutesList = new ArrayList();
        // For each lineNames entry, the key is the text before the first "\n_" with every '%'
        // removed. Each following section adds "letter_minutes|" only when its first line's second
        // '_' field contains "min:". For example, section "c_min:12" adds "c_12|", while a section
        // without "min:" adds nothing.
        while (lineIdx != lineNames.length) {
            StringBuffer buffer = new StringBuffer("");
            String[] parts = lineNames[lineIdx].split("\n_");
            lineKeys.add(parts[0].replaceAll("%", ""));
            int partIdx = 1;
            while (partIdx != parts.length) {
                int delayMinutes = 0;
                int stopIndex = -1;
                if (parts[partIdx].length() > 0) {
                    String[] segments = parts[partIdx].split("\n")[0].split("_");
                    if (segments[1].contains("min:")) {
                        // The letter is turned into a zero-based variant index, so 'c' gives 2.
                        stopIndex = segments[0].charAt(0) - 'a';
                        delayMinutes = Integer.parseInt(segments[1].replace("min:", ""));
                    }
                }
                if (stopIndex != -1) {
                    buffer.append((char)(stopIndex + 'a') + "_" + delayMinutes + "|");
                }
                partIdx++;
            }
            minutesList.add(buffer.toString());
            lineIdx++;
        }
        // Only the first '$' is removed, so a block list that starts with '$' does not yield an
        // empty first block.
        String listText = scheduleText.replaceFirst("\\$", "");
        String[] routeBlocks = listText.split("\\$");
        stopLabels = new String[routeBlocks.length];
        stopTimes = new int[routeBlocks.length][];
        stopIndexes = new int[routeBlocks.length][];
        routeTable = new int[routeBlocks.length][][];
        stopTable = new int[routeBlocks.length][][];
        stopYTable = new int[routeBlocks.length][][];
        stopTexts2 = new String[routeBlocks.length][];
        int routeIdx = 0;
        while (routeIdx != routeBlocks.length) {
            // The label is later matched against lineKeys and against the first field of
            // stationLines, so it must be spelled the same in all three.
            String[] detailParts = routeBlocks[routeIdx].split("%");
            stopLabels[routeIdx] = detailParts[0];
            // Text before the first "A|" is the block header, so a block with n variants gives n +
            // 1 pieces and n slots. A variant's first character picks its slot, so letters must
            // run from 'a' within that count or the assignments below throw
            // ArrayIndexOutOfBoundsException.
            String[] splitPoints = routeBlocks[routeIdx].split("A\\|");
            stopTimes[routeIdx] = new int[splitPoints.length - 1];
            stopIndexes[routeIdx] = new int[splitPoints.length - 1];
            stopTexts2[routeIdx] = new String[splitPoints.length - 1];
            routeTable[routeIdx] = new int[splitPoints.length - 1][];
            stopTable[routeIdx] = new int[splitPoints.length - 1][];
            stopYTable[routeIdx] = new int[splitPoints.length - 1][];
            int partIdx2 = 1;
            while (partIdx2 != splitPoints.length) {
                ArrayList xList = new ArrayList();
                ArrayList yList = new ArrayList();
                ArrayList stepIndexList = new ArrayList();
                int stepLetter = splitPoints[partIdx2].charAt(0) - 'a';
                String[] stepSegments = splitPoints[partIdx2].split("\n");
                stopTable[routeIdx][stepLetter] = new int[stepSegments.length - 1];
                stopYTable[routeIdx][stepLetter] = new int[stepSegments.length - 1];
                routeTable[routeIdx][stepLetter] = new int[stepSegments.length - 1];
                int lastStep = 0;
                int pIndex = 0;
                int mIndex = 0;
                int segIdx = 0;
                // 'P' lines carry a whole-minute marker plus a point, while 'M' lines are plain
                // points. Each M point waits in xList and yList until the next P line with a new
                // marker gives it a time. Lines that are empty or start with another character are
                // ignored.
                while (segIdx != stepSegments.length) {
                    if (stepSegments[segIdx].length() > 0) {
                        if (stepSegments[segIdx].charAt(0) == 'P') {
                            String[] fieldList = stepSegments[segIdx].split("\\|");
                            // Only the variant's first P line sets its label, in the form
                            // "*name*_x_y", which updateStopEntry later takes apart to get the
                            // name.
                            if (stopTexts2[routeIdx][stepLetter] == null) {
                                String stopName = fieldList[1];
                                // The coordinate fields are multiplied by a million and truncated,
                                // shifted by a fixed offset and divided by a fixed factor, then
                                // truncated again. For y the value is subtracted from a constant,
                                // so a larger field 3 gives a smaller y.
                                double coordX = (int)(Double.parseDouble(fieldList[2]) * 1000000.0) - 20527800;
                                double coordY = 48148800 - (int)(Double.parseDouble(fieldList[3]) * 1000000.0);
                                stopTexts2[routeIdx][stepLetter] = "*" + stopName + "*_" + (int)(coordX / 85.87) + "_" + (int)(coordY / 57.4);
                            }
                            double px = (int)(Double.parseDouble(fieldList[2]) * 1000000.0) - 20527800;
                            int xCoord = (int)(px / 85.87);
                            double py = 48148800 - (int)(Double.parseDouble(fieldList[3]) * 1000000.0);
                            int yCoord = (int)(py / 57.4);
                            String indexText = fieldList[0].replaceAll("P", "").replaceAll(" ", "");
                            // The marker is used as minutes from the start of the run: it is
                            // multiplied by 60 into seconds below and ends up in stopTimes.
                            int markerIndex = Integer.parseInt(indexText);
                            // A P line whose marker equals lastStep only adds its point. Because
                            // lastStep starts at 0, a first P line with marker 0 becomes the
                            // starting point of the variant.
                            if (markerIndex == lastStep) {
                                xList.add(Integer.valueOf(xCoord));
                                yList.add(Integer.valueOf(yCoord));
                            }
                            // A new marker with no untimed M points in between changes nothing:
                            // lastStep stays the same and the P point is not added to the point
                            // lists.
                            if (markerIndex != lastStep && mIndex != pIndex) {
                                // Spread the time between two markers evenly over the points in between
                                int start = lastStep * 60;
                                // Integer division. With lastStep 0, marker 2 and three pending M
                                // points, step is 120 / 3 = 40, so the points get 0, 40 and 80
                                // seconds.
                                int step = (markerIndex * 60 - start) / (mIndex - pIndex);
                                while (pIndex != mIndex) {
                                    stepIndexList.add(Integer.valueOf(start));
                                    pIndex++;
                                    start += step;
                                }
                                lastStep = markerIndex;
                            }
                        }
                        // mIndex counts the M points seen so far and pIndex counts those already
                        // given a time. M points after the last new marker get no time, so
                        // routeTable can be shorter than stopTable.
                        if (stepSegments[segIdx].charAt(0) == 'M') {
                            String[] pointFields = stepSegments[segIdx].split("\\|");
                            double mx = (int)(Double.parseDouble(pointFields[1]) * 1000000.0) - 20527800;
                            xList.add(Integer.valueOf((int)(mx / 85.87)));
                            double my = 48148800 - (int)(Double.parseDouble(pointFields[2]) * 1000000.0);
                            yList.add(Integer.valueOf((int)(my / 57.4)));
                            mIndex++;
                        }
                    }
                    segIdx++;
                }
                // The last marker reached is the variant's full run time in minutes.
                // updateDepartures multiplies it by 60 to find when a run ends.
                stopTimes[routeIdx][stepLetter] = lastStep;
                // longestRunMinutes keeps the longest run time over all routes. updateDepartures
                // uses it as the window after midnight in which yesterday's runs may still be
                // moving. This method only ever raises it.
                if (lastStep > longestRunMinutes) {
                    longestRunMinutes = lastStep;
                }
                // routeTable holds seconds from departure, one per timed M point. stopTable and
                // stopYTable hold the x and y of every kept point, in the same order.
                routeTable[routeIdx][stepLetter] = toIntArray(stepIndexList);
                stopTable[routeIdx][stepLetter] = toIntArray(xList);
                stopYTable[routeIdx][stepLetter] = toIntArray(yList);
                partIdx2++;
            }
            // When the route label has an entry from lineNames, each "letter_minutes" pair is
            // stored in stopIndexes as a percentage of that variant's run time.
            int averagePos = lineKeys.indexOf(stopLabels[routeIdx]);
            if (averagePos != -1) {
                String listEntry = (String) minutesList.get(averagePos);
                String[] averageParts = listEntry.split("\\|");
                int avgIndex = 0;
                while (avgIndex != averageParts.length) {
                    String[] ap = averageParts[avgIndex].split("_");
                    // For example, with a run time of 40 and 10 minutes given, 100 / 40 = 2.5
                    // times 10 gives 25, stored as 25.
                    float scale = 100.0F / stopTimes[routeIdx][ap[0].charAt(0) - 'a'] * Integer.parseInt(ap[1]);
                    int indexKey = ap[0].charAt(0) - 'a';
                    stopIndexes[routeIdx][indexKey] = (int)scale;
                    avgIndex++;
                }
            }
            routeIdx++;
        }
    }

	/**
	 * Cache for getAdjustedValue. lastQuery is the routeKey last parsed, and the three lists run
	 * in parallel, one entry per rule: stop index, start second of day and target run time.
	 */
	static String lastQuery = "";
    static ArrayList ruleStopIndexes = new ArrayList();
    static ArrayList ruleStartTimes = new ArrayList();
    static ArrayList ruleValues = new ArrayList();
    /**
     * Returns inputValue, a point's offset in seconds, scaled by targetValue /
     * stopTimes[routeIndex][stopIndex]. targetValue comes from the rules for stopIndex in effect
     * at the clock time now + inputValue. As a side effect it replaces the shared nowCalendar.
     */
    public static int getAdjustedValue(int inputValue, int stopIndex, String routeKey, int routeIndex) {
        int targetValue = 0;
        int hour = (nowCalendar = Calendar.getInstance()).get(Calendar.HOUR_OF_DAY);
        int minute = nowCalendar.get(Calendar.MINUTE);
        // Seconds since midnight plus the offset. At 14:30 with inputValue 600 this is 52200 + 600
        // = 52800.
        int time = minute * 60 + hour * 3600 + inputValue;
        // Rules are parsed again only when routeKey differs from the previous call. A repeated key
        // reuses the lists, so updateDepartures' many calls for one departure parse the text once.
        if (!lastQuery.equals(routeKey)) {
            ruleStopIndexes = new ArrayList();
            ruleStartTimes = new ArrayList();
            ruleValues = new ArrayList();
            // Only text before the first '_' is used, with spaces and newlines removed, split on
            // '>'. The first and last pieces are skipped. For "x>a0:0:40>a14:30:50>y" the rules
            // are (a, 0, 40) and (a, 52200, 50). With fewer than three pieces, no rules are made.
            String[] routeParts = routeKey.split("_")[0].replaceAll(" ", "").replaceAll("\n", "").split(">");
            if (routeParts.length > 1) {
                int lastStopIndex = -1;
                int i = 1;
                while (i != routeParts.length - 1) {
                    String[] ruleParts = routeParts[i].split(":");
                    ruleStopIndexes.add(Integer.valueOf(ruleParts[0].charAt(0) - 'a'));
                    // The first rule of a letter, counting only a change from the previous rule's
                    // letter, always starts at 0 and its hour and minute digits are ignored. Later
                    // rules for the same letter start at hours * 3600 + minutes * 60.
                    if (lastStopIndex != ruleParts[0].charAt(0) - 'a') {
                        ruleStartTimes.add(Integer.valueOf(0));
                        lastStopIndex = ruleParts[0].charAt(0) - 'a';
                    }
                    else {
                        int hours = Integer.parseInt(ruleParts[0].substring(1, ruleParts[0].length())) * 3600;
                        int minutes = Integer.parseInt(ruleParts[1]) * 60;
                        int sum = hours + minutes;
                        ruleStartTimes.add(Integer.valueOf(sum));
                    }
                    ruleValues.add(Integer.valueOf(Integer.parseInt(ruleParts[2])));
                    i++;
                }
            }
            lastQuery = routeKey;
        }
        // Without a matching rule the target equals the run time, which gives a ratio of 100 and
        // returns inputValue unchanged apart from float rounding.
        targetValue = stopTimes[routeIndex][stopIndex];
        int ruleIdx = 0;
        // Among rules for this stop, the last one whose start is not after time wins. An exact
        // match stops at once, and the first rule that starts later ends the scan, so a letter's
        // rules must be listed in rising start order.
        while (ruleIdx != ruleStopIndexes.size()) {
            if (((Integer) ruleStopIndexes.get(ruleIdx)).intValue() == stopIndex) {
                if (time == ((Integer) ruleStartTimes.get(ruleIdx)).intValue()) {
                    targetValue = (Integer) ruleValues.get(ruleIdx);
                    break;
                }
                if (time < ((Integer) ruleStartTimes.get(ruleIdx)).intValue()) {
                    break;
                }
                if (time > ((Integer) ruleStartTimes.get(ruleIdx)).intValue()) {
                    targetValue = (Integer) ruleValues.get(ruleIdx);
                }
            }
            ruleIdx++;
        }
        // This works out to inputValue * targetValue / stopTimes. With 600 seconds, a run time of
        // 30 and a target of 45: 100 / 30 * 45 = 150, and 600 / 100 * 150 = 900.
        float ratio = 100.0F / stopTimes[routeIndex][stopIndex] * targetValue;
        float value = inputValue / 100.0F * ratio;
        return (int) value;
    }

    /**
     * Rebuilds stopList on every call and, once per new minute of day, rebuilds lineList and
     * stopEntries. It works in three passes: yesterday's runs still under way shortly after
     * midnight, today's runs, and tomorrow's departures in the evening. Before calling it,
     * loadSchedule and the timetable arrays timeTable and timeTableInts must be filled.
     */
    public static void updateDepartures() {
        // With filterEnabled false, the (!filterEnabled || enabledFlags[...]) tests below pass
        // whatever enabledFlags holds, as long as it stays false.
        filterEnabled = false;
        stopList = new ArrayList();
        currentHour = (nowCalendar = Calendar.getInstance()).get(Calendar.HOUR_OF_DAY);
        int minute = currentMinute = nowCalendar.get(Calendar.MINUTE);
        int nowMinutes = currentHour * 60 + minute;
        // lastRefreshMinute holds the minute of day last handled. lineList and stopEntries are
        // rebuilt only when the minute changes, while stopList is rebuilt on every call.
        if (nowMinutes != lastRefreshMinute) {
            routeChanged = true;
            lineList = new ArrayList();
            stopEntries = new ArrayList();
            for (int idx = 0; idx != initialStops.size(); idx++) {
                stopEntries.add((String)initialStops.get(idx));
            }
        }
        ArrayList list = new ArrayList();
        // Untrimmed first fields of stationLines, used to map each route label to its row in
        // timeTable and timeTableInts. A label with no matching row is skipped in every pass.
        for (int idx = 0; idx != stationLines.length; idx++) {
            String temp = stationLines[idx].split("\\|")[0];
            list.add(temp);
        }
        // The pass runs only while the minute of day is within longestRunMinutes, since no run can
        // still be under way later than that after midnight.
        if (currentHour * 60 + currentMinute <= longestRunMinutes) {
            // Runs that started yesterday and are still under way after midnight
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            for (int line = 0; line < stopLabels.length; line++) {
                int pos = list.indexOf(stopLabels[line]);
                if (pos != -1) {
                    int daysCount = timeTable[pos].length;
                    boolean[] dayMask = DataLoader.getActiveDays(pos, calendar);
                    for (int dayIdx = 0; dayIdx < daysCount; dayIdx++) {
                        if ((!filterEnabled || enabledFlags[pos]) && dayMask[dayIdx]) {
                            // Adding 24 hours measures now from yesterday's midnight, so it can be
                            // compared with yesterday's start times.
                            currentHour = (nowCalendar = Calendar.getInstance()).get(Calendar.HOUR_OF_DAY) + 24;
                            int nowMinute = currentMinute = nowCalendar.get(Calendar.MINUTE);
                            int currentClock = (currentHour * 60 + nowMinute) * 60;
                            for (int rowIdx = timeTableInts[pos][dayIdx].length - 1; rowIdx != -1; rowIdx--) {
                                int code = timeTableInts[pos][dayIdx][rowIdx];
                                // Each code packs start minute * 100 + variant index. For example,
                                // 123402 gives minute 1234, variant 2 ('c') and startTime 74040
                                // seconds.
                                int startMinute = code / 100;
                                int letter = code - startMinute * 100;
                                int startTime = startMinute * 60;
                                ArrayList markerNames = new ArrayList();
                                ArrayList markerLetters = new ArrayList();
                                ArrayList markerTimes = new ArrayList();
                                ArrayList markerTimeLetters = new ArrayList();
                                // Marker lists are built only for a run under way. After
                                // DataLoader.setStopInfo gets the row's name plus its second '_'
                                // field and fifth '|' field, the lists are filled from
                                // filterResults and favoriteStopIds, one pass per searchResults
                                // index.
                                if (startTime <= currentClock && currentClock <= stopTimes[line][letter] * 60 + startTime && nameList.get(pos) != "") {
                                    String[] lastDate = timeTable[pos][dayIdx].split("_");
                                    String[] lastTimes = timeTable[pos][dayIdx].replaceAll("\n", "").split("\\|");
                                    DataLoader.setStopInfo(nameList.get(pos), lastDate[1], lastTimes[4]);
                                    for (int nameIdx = 0; nameIdx != searchResults.size(); nameIdx++) {
                                        String[] lst = ((String)filterResults.get(nameIdx)).split("_");
                                        for (int lattIdx = 0; lattIdx != lst.length; lattIdx++) {
                                            markerTimes.add(Integer.valueOf(Integer.parseInt(lst[lattIdx])));
                                            char cValue = (char)(196 - nameIdx);
                                            markerTimeLetters.add(Character.valueOf(cValue));
                                            if (!markerLetters.contains(cValue)) {
                                                markerLetters.add(Character.valueOf(cValue));
                                                markerNames.add((String)favoriteStopIds.get(nameIdx));
                                            }
                                        }
                                    }
                                }
                                if (startTime <= currentClock && currentClock <= stopTimes[line][letter] * 60 + startTime) {
                                    // Seconds since departure, including the current second.
                                    int elapsed = nowCalendar.get(Calendar.SECOND) + currentClock - startTime;
                                    String routeDate = timeTable[pos][dayIdx];
                                    // Finds the first timed point that the run has not yet
                                    // reached, using times rescaled by getAdjustedValue.
                                    for (int idx3 = 0; idx3 != routeTable[line][letter].length; idx3++) {
                                        int targetVal = getAdjustedValue(routeTable[line][letter][idx3], letter, routeDate, line);
                                        if (elapsed < targetVal) {
                                            // Step back when the previous point is closer
                                            if (idx3 > 0 && elapsed - getAdjustedValue(routeTable[line][letter][idx3 - 1], letter, routeDate, line) < targetVal - elapsed) {
                                                idx3--;
                                            }
                                            int next = idx3 + 1;
                                            // next is capped at the last point so the end of the
                                            // run still has a valid pair of coordinates.
                                            if (stopTable[line][letter].length == next) {
                                                next--;
                                            }
                                            // A departure minute found among the results replaces
                                            // the variant letter in the record with that result's
                                            // code and the name with its favoriteStopIds entry.
                                            int markerPos = markerTimes.indexOf(startTime / 60);
                                            int lineIndex;
                                            String stopName;
                                            if (markerPos != -1) {
                                                lineIndex = ((Character) markerTimeLetters.get(markerPos)).charValue() - 97;
                                                stopName = (String) markerNames.get(markerLetters.indexOf(markerTimeLetters.get(markerPos)));
                                            } else {
                                                lineIndex = 0;
                                                stopName = "";
                                            }
                                            // The name comes from the fourth '|' field of the
                                            // first "\nj:" section whose first character is the
                                            // variant letter; if there is none, the name stays
                                            // empty.
                                            String[] lineParts = stationLines[pos].split("\nj:");
                                            char ch = (char)(97 + letter);
                                            String lineName = "";
                                            for (int n = 1; n < lineParts.length; n++) {
                                                if (lineParts[n].substring(0, 1).equals("" + ch)) {
                                                    String[] infoParts = lineParts[n].split("\\|");
                                                    if (infoParts.length > 3) {
                                                        lineName = infoParts[3].trim();
                                                    }
                                                    break;
                                                }
                                            }
                                            int cyclePrev = getAdjustedValue(routeTable[line][letter][idx3], letter, routeDate, line);
                                            // cycleNext is -1 when next has no timed entry, which
                                            // can happen because routeTable may be shorter than
                                            // stopTable.
                                            int cycleNext = routeTable[line][letter].length > next ? getAdjustedValue(routeTable[line][letter][next], letter, routeDate, line) : -1;
                                            if (lineIndex != 0) {
                                                lineName = stopName;
                                            } else {
                                                lineIndex = letter;
                                            }
                                            // Record fields: label, letter or result code, x and y
                                            // of the point, x and y of the next point, variant
                                            // label, raw timetable code, name, the two rescaled
                                            // times and startTime in seconds.
                                            stopList.add(stopLabels[line] + "|" + (char)(97 + lineIndex) + "|" + stopTable[line][letter][idx3] + "|" + stopYTable[line][letter][idx3] + "|" + stopTable[line][letter][next] + "|" + stopYTable[line][letter][next] + "|" + stopTexts2[line][letter] + "|" + timeTableInts[pos][dayIdx][rowIdx] + "|" + lineName + "|" + cyclePrev + "|" + cycleNext + "|" + startTime);
                                            break;
                                        }
                                    }
                                }
                                // Once a run has ended before now, the rows further back are not
                                // examined.
                                if (stopTimes[line][letter] * 60 + startTime < currentClock) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Today's pass scans rows in order. Runs under way get a stopList record as in the pass
        // above, and runs that have not started yet are recorded as upcoming departures.
        Calendar calendarNow = Calendar.getInstance();
        for (int idx = 0; idx < stopLabels.length; idx++) {
            int lineNum = list.indexOf(stopLabels[idx]);
            if (lineNum != -1) {
                int slotCount = timeTable[lineNum].length;
                boolean[] activeDays = DataLoader.getActiveDays(lineNum, calendarNow);
                for (int dayIdx = 0; dayIdx < slotCount; dayIdx++) {
                    if ((!filterEnabled || enabledFlags[lineNum]) && activeDays[dayIdx]) {
                        currentHour = (nowCalendar = Calendar.getInstance()).get(Calendar.HOUR_OF_DAY);
                        int nowMinute = currentMinute = nowCalendar.get(Calendar.MINUTE);
                        int currentClock = (currentHour * 60 + nowMinute) * 60;
                        for (int curIdx = 0; curIdx != timeTableInts[lineNum][dayIdx].length; curIdx++) {
                            int code = timeTableInts[lineNum][dayIdx][curIdx];
                            int startMinute = code / 100;
                            int variant = code - startMinute * 100;
                            int startTime = startMinute * 60;
                            ArrayList markerNames = new ArrayList();
                            ArrayList markerLetters = new ArrayList();
                            ArrayList markerTimes = new ArrayList();
                            ArrayList markerTimeLetters = new ArrayList();
                            if ((startTime <= currentClock && currentClock <= stopTimes[idx][variant] * 60 + startTime || startTime > currentClock)
                                    && nameList.get(lineNum) != "") {
                                String[] parsedLines = timeTable[lineNum][dayIdx].split("_");
                                String[] splitInfo = timeTable[lineNum][dayIdx].replaceAll("\n", "").split("\\|");
                                DataLoader.setStopInfo(nameList.get(lineNum), parsedLines[1], splitInfo[4]);
                                for (int localIdx = 0; localIdx != searchResults.size(); localIdx++) {
                                    String[] tokens = ((String)filterResults.get(localIdx)).split("_");
                                    for (int subIdx = 0; subIdx != tokens.length; subIdx++) {
                                        markerTimes.add(Integer.valueOf(Integer.parseInt(tokens[subIdx])));
                                        char letter = (char)(196 - localIdx);
                                        markerTimeLetters.add(Character.valueOf(letter));
                                        if (!markerLetters.contains(letter)) {
                                            markerLetters.add(Character.valueOf(letter));
                                            markerNames.add((String)favoriteStopIds.get(localIdx));
                                        }
                                    }
                                }
                            }
                            if (startTime <= currentClock && currentClock <= stopTimes[idx][variant] * 60 + startTime) {
                                // Seconds since departure, including the current second, used the
                                // same way as elapsed above.
                                int delta = nowCalendar.get(Calendar.SECOND) + currentClock - startTime;
                                String routeDate = timeTable[lineNum][dayIdx];
                                for (int jdx = 0; jdx != routeTable[idx][variant].length; jdx++) {
                                    int gap = getAdjustedValue(routeTable[idx][variant][jdx], variant, routeDate, idx);
                                    if (delta < gap) {
                                        int diffA = gap - delta;
                                        // Step back when the previous point is closer
                                        if (jdx > 0) {
                                            int prev = jdx - 1;
                                            if (delta - getAdjustedValue(routeTable[idx][variant][prev], variant, routeDate, idx) < diffA) {
                                                // Moving jdx back is safe because the loop ends with
                                                // break right after the record is added.
                                                jdx = prev;
                                            }
                                        }
                                        int next = jdx + 1;
                                        if (stopTable[idx][variant].length == next) {
                                            next--;
                                        }
                                        int markerPos = markerTimes.indexOf(startTime / 60);
                                        int pickIndex;
                                        String routeId;
                                        if (markerPos != -1) {
                                            pickIndex = ((Character) markerTimeLetters.get(markerPos)).charValue() - 97;
                                            routeId = (String) markerNames.get(markerLetters.indexOf(markerTimeLetters.get(markerPos)));
                                        } else {
                                            pickIndex = 0;
                                            routeId = "";
                                        }
                                        String[] segmentNames = stationLines[lineNum].split("\nj:");
                                        char markerChar = (char)(97 + variant);
                                        String destName = "";
                                        for (int nn = 1; nn < segmentNames.length; nn++) {
                                            if (segmentNames[nn].substring(0, 1).equals("" + markerChar)) {
                                                String[] infoParts = segmentNames[nn].split("\\|");
                                                if (infoParts.length > 3) {
                                                    destName = infoParts[3].trim();
                                                }
                                                break;
                                            }
                                        }
                                        int prevValue = getAdjustedValue(routeTable[idx][variant][jdx], variant, routeDate, idx);
                                        int nextValue = routeTable[idx][variant].length > next ? getAdjustedValue(routeTable[idx][variant][next], variant, routeDate, idx) : -1;
                                        if (pickIndex != 0) {
                                            destName = routeId;
                                        } else {
                                            pickIndex = variant;
                                        }
                                        int itemDpt = timeTableInts[lineNum][dayIdx][curIdx];
                                        stopList.add(stopLabels[idx] + "|" + (char)(97 + pickIndex) + "|" + stopTable[idx][variant][jdx] + "|" + stopYTable[idx][variant][jdx] + "|" + stopTable[idx][variant][next] + "|" + stopYTable[idx][variant][next] + "|" + stopTexts2[idx][variant] + "|" + itemDpt + "|" + destName + "|" + prevValue + "|" + nextValue + "|" + startTime);
                                        break;
                                    }
                                }
                            }
                            // Upcoming departures are handled only on a call that reached a new
                            // minute. Otherwise the loop ends here, which leaves lineList and
                            // stopEntries as built earlier in the same minute.
                            if (startTime > currentClock) {
                                if (currentClock / 60 == lastRefreshMinute) {
                                    break;
                                }
                                String[] destTokens = stationLines[lineNum].split("\nj:");
                                String foundDest = "";
                                for (int mm = 1; mm < destTokens.length; mm++) {
                                    String[] infoParts = destTokens[mm].split("\\|");
                                    // Unlike the match for a running trip, this one compares the
                                    // trimmed first field with the letter, needs a non-blank
                                    // fourth field and removes newlines instead of trimming.
                                    if (infoParts.length > 3 && infoParts[3].trim().length() > 0
                                            && infoParts[0].trim().equals("" + (char)(variant + 97))) {
                                        foundDest = infoParts[3].replaceAll("\n", "");
                                        break;
                                    }
                                }
                                int markerPos = markerTimes.indexOf(startTime / 60);
                                if (markerPos != -1) {
                                    foundDest = (String) markerNames.get(markerLetters.indexOf(markerTimeLetters.get(markerPos)));
                                }
                                char letterChar = (char)(97 + variant);
                                // Record fields: label, variant letter, destination, variant label
                                // and start minute of day.
                                lineList.add(stopLabels[idx] + "|" + letterChar + "|" + foundDest + "|" + stopTexts2[idx][variant] + "|" + timeTableInts[lineNum][dayIdx][curIdx] / 100);
                                // updateStopEntry writes a minute only into a slot still holding
                                // -1. Since rows are scanned in order, each slot keeps the first
                                // upcoming minute seen for its variant.
                                updateStopEntry(stopLabels[idx], letterChar, foundDest, stopTexts2[idx][variant], timeTableInts[lineNum][dayIdx][curIdx] / 100);
                            }
                        }
                    }
                }
            }
        }
        // The tomorrow pass starts once the minute of day reaches eveningMinutes.
        int windowStart = eveningMinutes;
        int windowEnd = timeLimit;
        if (currentHour * 60 + currentMinute >= windowStart) {
            // Departures of tomorrow
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            for (int lIdx = 0; lIdx < stopLabels.length; lIdx++) {
                int lineRow = list.indexOf(stopLabels[lIdx]);
                if (lineRow != -1) {
                    int dayCount = timeTable[lineRow].length;
                    boolean[] activeRows = DataLoader.getActiveDays(lineRow, tomorrow);
                    for (int idx6 = 0; idx6 < dayCount; idx6++) {
                        if ((!filterEnabled || enabledFlags[lineRow]) && activeRows[idx6]) {
                            currentHour = (nowCalendar = Calendar.getInstance()).get(Calendar.HOUR_OF_DAY);
                            currentMinute = nowCalendar.get(Calendar.MINUTE);
                            for (int rowIndex = 0; rowIndex != timeTableInts[lineRow][idx6].length; rowIndex++) {
                                int code = timeTableInts[lineRow][idx6][rowIndex];
                                int startMinute = code / 100;
                                int variant = code - startMinute * 100;
                                int startTime = startMinute * 60;
                                ArrayList markerNames = new ArrayList();
                                ArrayList markerLetters = new ArrayList();
                                ArrayList markerTimes = new ArrayList();
                                ArrayList markerTimeLetters = new ArrayList();
                                if (startTime >= 0 && lastRefreshMinute != 0 && nameList.get(lineRow) != "") {
                                    String[] parts = timeTable[lineRow][idx6].split("_");
                                    String[] splitted = timeTable[lineRow][idx6].replaceAll("\n", "").split("\\|");
                                    DataLoader.setStopInfo(nameList.get(lineRow), parts[1], splitted[4]);
                                    for (int idx8 = 0; idx8 != searchResults.size(); idx8++) {
                                        String[] tokens = ((String)filterResults.get(idx8)).split("_");
                                        for (int tIdx = 0; tIdx != tokens.length; tIdx++) {
                                            markerTimes.add(Integer.valueOf(Integer.parseInt(tokens[tIdx])));
                                            char letter = (char)(196 - idx8);
                                            markerTimeLetters.add(Character.valueOf(letter));
                                            if (!markerLetters.contains(letter)) {
                                                markerLetters.add(Character.valueOf(letter));
                                                markerNames.add((String)favoriteStopIds.get(idx8));
                                            }
                                        }
                                    }
                                }
                                // startTime is in seconds and is compared with timeLimit as it
                                // stands; the first row past it ends the scan for this slot.
                                if (windowEnd < startTime) {
                                    break;
                                }
                                if (startTime >= 0) {
                                    // Tomorrow's rows are skipped while lastRefreshMinute is 0.
                                    if (lastRefreshMinute == 0) {
                                        break;
                                    }
                                    String[] tokens2 = stationLines[lineRow].split("\nj:");
                                    String foundDest = "";
                                    for (int gg = 1; gg < tokens2.length; gg++) {
                                        String[] infoParts = tokens2[gg].split("\\|");
                                        if (infoParts.length > 3 && infoParts[3].trim().length() > 0
                                                && infoParts[0].trim().equals("" + (char)(variant + 97))) {
                                            foundDest = infoParts[3].replaceAll("\n", "");
                                            break;
                                        }
                                    }
                                    int markerPos = markerTimes.indexOf(startTime / 60);
                                    if (markerPos != -1) {
                                        foundDest = (String) markerNames.get(markerLetters.indexOf(markerTimeLetters.get(markerPos)));
                                    }
                                    updateStopEntry(stopLabels[lIdx], (char)(97 + variant), foundDest, stopTexts2[lIdx][variant], timeTableInts[lineRow][idx6][rowIndex] / 100 + 1440);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs once per new minute: it records the minute and sorts each stopEntries entry by
        // departure minute.
        if (nowMinutes != lastRefreshMinute) {
            lastRefreshMinute = nowMinutes;
            int seg = 0;
            while (seg != stopEntries.size()) {
                String[] entries = ((String) stopEntries.get(seg)).split("\\|");
                ArrayList entryKeys = new ArrayList();
                ArrayList entryMinutes = new ArrayList();
                // Index 0 is the text before the leading '|', so it is skipped. Each later token
                // must have at least three '_' fields.
                int stopIdx3 = 1;
                while (stopIdx3 != entries.length) {
                    String[] entry = entries[stopIdx3].split("_");
                    entryKeys.add(entry[0] + "_" + entry[1]);
                    // Entries without a time are sorted to the end
                    if (entry[2].trim().equals("-1")) {
                        entryMinutes.add(Integer.valueOf(100000));
                    }
                    else {
                        entryMinutes.add(Integer.valueOf(entry[2].trim()));
                    }
                    stopIdx3++;
                }
                int validIdx = 0;
                // Exchange sort in rising order of minutes, moving keys with their minutes.
                // Entries with -1, held as 100000, end up last.
                while (validIdx < entryMinutes.size() - 1) {
                    int usIdx = validIdx + 1;
                    while (usIdx < entryMinutes.size()) {
                        if ((Integer) entryMinutes.get(validIdx) > (Integer) entryMinutes.get(usIdx)) {
                            int swap = (Integer) entryMinutes.get(validIdx);
                            String swapName = (String) entryKeys.get(validIdx);
                            entryMinutes.set(validIdx, (Integer) entryMinutes.get(usIdx));
                            entryMinutes.set(usIdx, swap);
                            entryKeys.set(validIdx, (String) entryKeys.get(usIdx));
                            entryKeys.set(usIdx, swapName);
                        }
                        usIdx++;
                    }
                    validIdx++;
                }
                // The entry is rewritten as "|key_minute|..." with 100000 turned back into "-1",
                // so it can be split the same way next time.
                StringBuilder sb = new StringBuilder();
                sb.append("|");
                int stationIdx = 0;
                while (stationIdx != entryKeys.size()) {
                    String minuteText = ((Integer) entryMinutes.get(stationIdx)).intValue() != 100000 ? "" + entryMinutes.get(stationIdx) : "-1";
                    sb.append((String)entryKeys.get(stationIdx) + "_" + minuteText + "|");
                    stationIdx++;
                }
                stopEntries.set(seg, sb.toString());
                seg++;
            }
        }
    }

	/**
	 * Fills the departure minute of the route and variant slot inside the stopEntries entry for
	 * the variant label's name. Each token has the form label_letterDestination_minute.
	 */
	public static void updateStopEntry(String routeLabel, char variantLetter, String foundDest, String variantLabel, int departureMinute) {
        // variantLabel looks like "*Name*_840_12". The first '_' is at index 6, so substring(1, 5)
        // gives "Name".
        String lineName = variantLabel.substring(1, variantLabel.indexOf("_") - 1);
        // The name is looked up in terminalNames, and its index selects the entry in stopEntries,
        // so both lists must stay in the same order.
        int lineIdx = terminalNames.indexOf(lineName);
        if (lineIdx != -1) {
            String[] tokens = ((String) stopEntries.get(lineIdx)).split("\\|");
            StringBuilder sbText = new StringBuilder();
            String destination = foundDest;
            for (int idx2 = 0; idx2 != tokens.length; idx2++) {
                String stopToken = tokens[idx2];
                String[] criteria = stopToken.split("_");
                if (criteria.length > 1) {
                    // Only the first character of the second field is compared, so stored
                    // destination text after the letter does not stop a match.
                    String curIndex = criteria[0] + "_" + criteria[1].substring(0, 1);
                    String key = routeLabel + "_" + variantLetter;
                    // unset is true only when the token's label matches and its minute is -1; a
                    // set minute is never overwritten.
                    boolean unset = criteria[0].equals(routeLabel) ? criteria[2].trim().equals("-1") : false;
                    if (curIndex.equals(key)) {
                        // Text after the letter is a stored destination and is kept. Only an empty
                        // one takes foundDest.
                        if (criteria[1].length() > 1) {
                            destination = criteria[1].substring(1, criteria[1].length());
                        }
                        // For example, with token "12_aCentrum_-1", label "12", letter 'a' and
                        // minute 845, the token becomes "12_aCentrum_845". Token "12_a_-1" becomes
                        // "12_a" + foundDest + "_845".
                        stopToken = unset ? routeLabel + "_" + variantLetter + destination + "_" + departureMinute : routeLabel + "_" + variantLetter + destination + "_" + criteria[2];
                    }
                }
                sbText.append(stopToken);
                sbText.append("|");
            }
            stopEntries.set(lineIdx, sbText.toString());
        }
        else {
            // When the name is not found, stopEntries stays as it was and a console line ending in
            // variantLabel is printed.
            System.out.println("HIBA nem egyez\u0151 v\u00e9g\u00e1llom\u00e1sok:".concat(variantLabel));
        }
    }

    /**
     * Unboxes each element in order, so any element that is not an Integer, or is null, throws an
     * exception.
     */
    public static int[] toIntArray(ArrayList list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i != list.size(); i++) {
            ret[i] = (Integer)list.get(i);
        }
        return ret;
    }
    
}
