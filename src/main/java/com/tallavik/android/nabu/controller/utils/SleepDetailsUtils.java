/*
 * Merges, crops and serializes per-minute sleep records whose rawData is a bracketed,
 * comma-separated list of states, with each value taken as one character. mergeSleep strips both
 * records to bare character strings and picks a layout from how the two time ranges relate. It
 * combines the minutes they share, pads or trims the result to the merged span, and rebuilds the
 * bracketed form through toRawDataString. cropSleep uses the same stripping and rebuilding. The
 * remaining helpers split a byte array into header and body and expand bytes into bit strings.
 */
package com.tallavik.android.nabu.controller.utils;

import com.tallavik.android.nabu.base.db.models.SleepDetails;

import java.util.concurrent.TimeUnit;

public class SleepDetailsUtils {

    /**
     * Returns a new record running from the earlier start to the later end. Each branch below
     * builds one character per minute in combinedSleepData. The closing step then forces the
     * length to the span in minutes, so a branch that builds a few characters too many or too few
     * is trimmed or padded with '0'.
     */
    public static SleepDetails mergeSleep(SleepDetails sdOld, SleepDetails sdNew) {

        StringBuilder combinedSleepData = new StringBuilder();

        String newRawData = sdNew.rawData;

        // Removing brackets and commas turns "[0,1,2]" into "012", so string index i stands for
        // minute i of the record.
        String rawDataExposedNew = newRawData.replace("[", "");
        rawDataExposedNew = rawDataExposedNew.replace("]", "");
        rawDataExposedNew = rawDataExposedNew.replace(",", "");

        String oldRawData = sdOld.rawData;

        String rawDataExposedOld = oldRawData.replace("[", "");
        rawDataExposedOld = rawDataExposedOld.replace("]", "");
        rawDataExposedOld = rawDataExposedOld.replace(",", "");

        // start and end times are equal
        if (sdOld.startTime == sdNew.startTime && sdOld.endTime == sdNew.endTime)
        {
            // Equal ranges: the old data is the base and each new character is laid over the same
            // index. A new '1' always wins, a new '2' replaces only a '0', and a new '0' changes
            // nothing, so each minute follows the order '1' over '2' over '0'. For example, old
            // "0201" and new "2100" give "2101".
            combinedSleepData.append(rawDataExposedOld);

            for (int i = 0; i < rawDataExposedNew.length(); i++) {

                char c = rawDataExposedNew.charAt(i);

                if (c == '1') {
                    //always keep only sleep state
                    combinedSleepData.setCharAt(i, c);
                }
                else if (c == '2') {
                    char currentChar = combinedSleepData.charAt(i);
                    if (currentChar == '0')
                        combinedSleepData.setCharAt(i, c);
                }
                //keep old state if all equals
            }

        } else if (sdOld.startTime == sdNew.startTime) {

            // Same start, different end: the record ending later is the base and the shorter one
            // is overlaid from index 0 with the same precedence rule.
            if (sdNew.endTime < sdOld.endTime) {
                combinedSleepData.append(rawDataExposedOld);

                for (int i = 0; i < rawDataExposedNew.length(); i++) {

                    char c = rawDataExposedNew.charAt(i);

                    if (c == '1') {
                        //always keep only sleep state
                        combinedSleepData.setCharAt(i, c);
                    }
                    else if (c == '2') {
                        char currentChar = combinedSleepData.charAt(i);
                        if (currentChar == '0')
                            combinedSleepData.setCharAt(i, c);
                    }
                    //keep old state if all equals
                }
            }

            // Here the roles swap and the old data is overlaid on the new. The result per minute
            // is the same as above, because the rule keeps whichever of the two characters ranks
            // higher.
            if (sdNew.endTime > sdOld.endTime) {
                combinedSleepData.append(rawDataExposedNew);

                for (int i = 0; i < rawDataExposedOld.length(); i++) {

                    char c = rawDataExposedOld.charAt(i);

                    if (c == '1') {
                        //always keep only sleep state
                        combinedSleepData.setCharAt(i, c);
                    }
                    else if (c == '2') {
                        char currentChar = combinedSleepData.charAt(i);
                        if (currentChar == '0')
                            combinedSleepData.setCharAt(i, c);
                    }
                    //keep old state if all equals
                }
            }
        } else if (sdOld.endTime == sdNew.endTime) {
            // Same end: the record starting earlier is the base and the shorter one is overlaid so
            // that both end at the last index, shifted by the length difference diff. For example,
            // a base of length 10 and an overlay of length 4 put the overlay on indices 6 to 9.
            if (sdNew.startTime > sdOld.startTime) {
                combinedSleepData.append(rawDataExposedOld);
                //offset of the shorter data within the longer one
                int diff = Math.abs(rawDataExposedOld.length() - rawDataExposedNew.length());

                for (int i = 0; i < rawDataExposedNew.length(); i++) {

                    char c = rawDataExposedNew.charAt(i);

                    if (c == '1') {
                        //always keep only sleep state
                        combinedSleepData.setCharAt(diff + i, c);
                    }
                    else if (c == '2') {
                        char currentChar = combinedSleepData.charAt(diff + i);
                        if (currentChar == '0')
                            combinedSleepData.setCharAt(diff + i, c);
                    }
                    //keep old state if all equals
                }
            }

            if (sdNew.startTime < sdOld.startTime) {
                combinedSleepData.append(rawDataExposedNew);
                //offset of the shorter data within the longer one
                int diff = Math.abs(rawDataExposedOld.length() - rawDataExposedNew.length());

                for (int i = 0; i < rawDataExposedOld.length(); i++) {

                    char c = rawDataExposedOld.charAt(i);

                    if (c == '1') {
                        //always keep only sleep state
                        combinedSleepData.setCharAt(diff + i, c);
                    }
                    else if (c == '2') {
                        char currentChar = combinedSleepData.charAt(diff + i);
                        if (currentChar == '0')
                            combinedSleepData.setCharAt(diff + i, c);
                    }
                    //keep old state if all equals
                }
            }
        } else if (sdNew.startTime >= sdOld.startTime && sdNew.endTime <= sdOld.endTime) {

            // New range inside old: offsetStart is the new start's minute index within the old
            // data; for example, a new start 3 minutes after the old one gives 3. The old data
            // must reach offsetStart plus the new length, or substring throws
            // StringIndexOutOfBoundsException.
            int offsetStart = (int)TimeUnit.MILLISECONDS.toMinutes(sdNew.startTime - sdOld.startTime);

            String oldData = rawDataExposedOld.substring(offsetStart, offsetStart + rawDataExposedNew.length());

            StringBuilder smallSleep = new StringBuilder();
            smallSleep.append(rawDataExposedNew);

            // Inside this window the old record's '1' and '2' overwrite the new data, and a new
            // character survives only where the old one is something else, such as '0'.
            for (int i = 0; i < oldData.length(); i++) {
                char c = oldData.charAt(i);

                if (c == '1' || c == '2') {
                    //always keep sleep/ light state
                    smallSleep.setCharAt(i, c);
                }
                //keep old state if all equals
            }

            // Splice order: the old prefix before the window, then the merged window, then the old
            // suffix after it, so the length equals the old data's length.
            combinedSleepData.append(rawDataExposedOld.substring(0, offsetStart));
            combinedSleepData.append(smallSleep.toString());
            combinedSleepData.append(rawDataExposedOld.substring(smallSleep.length() + offsetStart, rawDataExposedOld.length()));

        }  else if (sdNew.startTime <= sdOld.startTime && sdNew.endTime >= sdOld.endTime) {

            // Old range inside new: this mirrors the branch above with the new record as the outer
            // one. Its '1' and '2' overwrite the old data inside the window, and its prefix and
            // suffix surround the merged window.
            int offsetStart = (int)TimeUnit.MILLISECONDS.toMinutes(sdOld.startTime - sdNew.startTime);
            String newData = rawDataExposedNew.substring(offsetStart, offsetStart + rawDataExposedOld.length());

            StringBuilder smallSleep = new StringBuilder();
            smallSleep.append(rawDataExposedOld);

            for (int i = 0; i < newData.length(); i++) {
                char c = newData.charAt(i);

                if (c == '1' || c == '2') {
                    //always keep sleep/ light state
                    smallSleep.setCharAt(i, c);
                }
                //keep old state if all equals
            }

            combinedSleepData.append(rawDataExposedNew.substring(0, offsetStart));
            combinedSleepData.append(smallSleep.toString());
            combinedSleepData.append(rawDataExposedNew.substring(rawDataExposedOld.length() + offsetStart, rawDataExposedNew.length()));
        }
        else if(sdOld.endTime < sdNew.startTime)
        {
            //fill the gap between the two sessions
            int numAwake = (int) TimeUnit.MILLISECONDS.toMinutes(sdNew.startTime - sdOld.endTime) - 1;

            // Old ends before new starts: the result is the old data, then numAwake filler
            // characters, then the new data. numAwake is the gap in minutes minus one, so a 5
            // minute gap gives 4.
            combinedSleepData.append(rawDataExposedOld);

            for(int i = 0; i < numAwake; i++)
            {
                // append(int) writes the decimal text of 2, so each call adds the single character
                // '2' for one gap minute.
                combinedSleepData.append(2);
            }

            combinedSleepData.append(rawDataExposedNew);
        }
        else if(sdNew.endTime < sdOld.startTime)
        {
            //fill the gap between the two sessions
            int numAwake = (int)TimeUnit.MILLISECONDS.toMinutes(sdOld.startTime-sdNew.endTime)-1;

            // New ends before old starts: the same gap filling, with the records in time order and
            // the new one first.
            combinedSleepData.append(rawDataExposedNew);

            for(int i=0;i<numAwake;i++)
            {
                combinedSleepData.append(2);
            }

            combinedSleepData.append(rawDataExposedOld);
        }
        else if(sdNew.startTime >= sdOld.startTime && sdNew.startTime <= sdOld.endTime
                && sdNew.endTime >= sdOld.endTime)
        {
            //Handle missing portion of B
            int lengthMissingOld = (int)TimeUnit.MILLISECONDS.toMinutes(Math.abs(sdNew.endTime - sdOld.endTime));
            // New starts within old and ends after it: both strings are padded with spaces to the
            // full span, so index i is the same minute in each. For example, old covering minutes
            // 0 to 10 (10 characters) and new covering 6 to 14 (8 characters) gives old 4 trailing
            // spaces and new 6 leading ones, 14 characters each. Indices 0 to 5 then come from
            // old, 10 to 13 from new, and 6 to 9 are merged.
            StringBuilder oldTemp1 = new StringBuilder();
            oldTemp1.append(rawDataExposedOld);
            for(int i=0; i<lengthMissingOld; i++) {

                oldTemp1.append(' ');
            }
            //Handle missing portion of A
            int lengthMissingNew = (int)TimeUnit.MILLISECONDS.toMinutes(Math.abs(sdNew.startTime - sdOld.startTime));
            StringBuilder newTemp = new StringBuilder();
            for(int i=0; i<lengthMissingNew; i++){
                newTemp.append(' ');
            }
            newTemp.append(rawDataExposedNew);

            for(int i=0; i<newTemp.length(); i++){
                char newDataChar = newTemp.charAt(i);
                char oldDataChar = oldTemp1.charAt(i);

                // A space means that side has no data for the minute, so the other side's
                // character is taken.
                if (newDataChar == ' ')
                    combinedSleepData.append(oldDataChar);
                else if (oldDataChar == ' ')
                    combinedSleepData.append(newDataChar);
                //Applying data normalization
                else if (oldDataChar == '0' || oldDataChar == '2') {
                    // Where both sides have data, an old '0' or '2' yields to the new character,
                    // so only an old '1', or any other old character, is kept.
                    combinedSleepData.append(newDataChar);
                }
                else
                {
                    combinedSleepData.append(oldDataChar);
                }
            }

        } else if (sdNew.startTime <= sdOld.startTime && sdNew.endTime >= sdOld.startTime
                && sdOld.endTime >= sdNew.endTime) {

            //Handle missing portion of B
            int lengthMissingNew = (int)TimeUnit.MILLISECONDS.toMinutes(Math.abs(sdNew.startTime - sdOld.startTime));
            // New starts at or before old and ends within it. newTemp holds lengthMissingNew
            // leading spaces followed by the old data. oldTemp holds the new data followed by
            // lengthMissingOld trailing spaces.
            int lengthMissingOld = (int)TimeUnit.MILLISECONDS.toMinutes(Math.abs(sdNew.endTime - sdOld.endTime));

            StringBuilder newTemp = new StringBuilder();
            for(int i=0; i<lengthMissingNew; i++){
                newTemp.append(' ');
            }
            newTemp.append(rawDataExposedOld);

            StringBuilder oldTemp = new StringBuilder();
            oldTemp.append(rawDataExposedNew);
            for(int i=0; i<lengthMissingOld; i++) {
                oldTemp.append(' ');
            }

            // newDataChar is read from the new data and oldDataChar from the old data, so the rule
            // matches the previous branch. A space defers to the other side, an old '0' or '2'
            // yields to the new character, and any other old character is kept.
            for(int i=0; i<oldTemp.length(); i++){
                char newDataChar = oldTemp.charAt(i);
                char oldDataChar = newTemp.charAt(i);

                if (newDataChar == ' ')
                    combinedSleepData.append(oldDataChar);
                else if (oldDataChar == ' ')
                    combinedSleepData.append(newDataChar);
                //Applying data normalization
                else if (oldDataChar == '0' || oldDataChar == '2') {
                    combinedSleepData.append(newDataChar);
                }
                else
                {
                    combinedSleepData.append(oldDataChar);
                }
            }

        }

        // The merged span runs from the earlier start to the later end. mins is its length in
        // whole minutes, with the remainder truncated; for example, 22:00 to 06:00 gives 480.
        long newStart = Math.min(sdNew.startTime, sdOld.startTime);
        long newEnd = Math.max(sdNew.endTime, sdOld.endTime);

        int mins = (int)TimeUnit.MILLISECONDS.toMinutes(newEnd-newStart);

        // Forces exactly one character per minute. A short result is padded with '0' at the end
        // and a long one is cut to mins characters; for example, 478 built characters for a 480
        // minute span gain two '0's.
        if(mins != combinedSleepData.toString().length())
        {
            if(mins>combinedSleepData.toString().length())
            {
                while(mins - combinedSleepData.toString().length() != 0)
                    combinedSleepData.append("0");
            }
            else
            {
                combinedSleepData.delete(mins, combinedSleepData.toString().length());
            }
        }

        String finalRawDataString = toRawDataString(combinedSleepData.toString());

        SleepDetails newSD = new SleepDetails(newStart, newEnd, finalRawDataString);

        return newSD;
    }

    /**
     * Rebuilds the bracketed list form that mergeSleep and cropSleep strip, with each character
     * becoming one element. For example, "101" gives "[1,0,1]" and an empty string gives "[]".
     */
    public static String toRawDataString(String toTransform)
    {
        StringBuilder buff = new StringBuilder();
        for(int i=0; i<toTransform.length(); i++)
        {
            // The comma is left out after the last character only.
            if(i<toTransform.length()-1)
            {
                buff.append(toTransform.charAt(i)).append(",");
            }
            else
            {
                buff.append(toTransform.charAt(i));
            }
        }
        buff.insert(0,'[');
        buff.append(']');
        return buff.toString();
    }

    /**
     * Crops the sleep data to the given time range.
     */
    public static SleepDetails cropSleep(SleepDetails toCrop, long start, long end)
    {
        // startIndex and endIndex are the numbers of minutes to drop from the front and back,
        // taken as absolute differences. For example, a 22:00 to 06:00 record cropped to 23:00 to
        // 05:00 drops 60 from each end, leaving 360 characters. The returned record takes start
        // and end exactly as given.
        int startIndex = (int) TimeUnit.MILLISECONDS.toMinutes(Math.abs(start - toCrop.startTime));
        int endIndex = (int) TimeUnit.MILLISECONDS.toMinutes(Math.abs(toCrop.endTime - end));

        String rawDataExposedA = toCrop.rawData.replace("[", "");
        rawDataExposedA = rawDataExposedA.replace("]", "");
        rawDataExposedA = rawDataExposedA.replace(",", "");

        String newRawData = toRawDataString(rawDataExposedA.substring(startIndex, rawDataExposedA.length() - endIndex));
        return new SleepDetails(start, end, newRawData);
    }

    //Rounds value to a multiple of interval: up for positive values, toward zero for negative ones
    public static int alignToInterval(int value, int interval)
    {
        // Examples: (7, 5) gives 10, (-7, 5) gives -5 and (10, 5) gives 10. An interval of 0
        // returns the value unchanged before the remainder is taken, which avoids dividing by
        // zero.
        int absValue = Math.abs(value);
        if(interval == 0)
            return value;
        int modRem = absValue%interval;
        if(modRem == 0)
            return value;
        else if(value < 0)
            return -(absValue - modRem);
        else
            return value + interval - modRem;
    }

    /**
     * Copies the first 5 bytes; data shorter than 5 bytes makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    public static byte[] takeHeader(byte[] data)
    {
        byte[] newArray = new byte[5];
        System.arraycopy(data,0,newArray,0,newArray.length);
        return newArray;
    }

    /**
     * Returns everything after the first 7 bytes; data shorter than 7 bytes gives a negative array
     * size and throws NegativeArraySizeException.
     */
    public static byte[] skipHeader(byte[] data)
    {
        byte[] newArray = new byte[data.length-7];
        System.arraycopy(data,7,newArray,0,newArray.length);
        return newArray;
    }

    /**
     * Expands bytes into a string of '0' and '1', most significant bit first within each byte; for
     * example, {0xA0} gives "10100000".
     */
    public static String bytesToBits(byte[] bytes)
    {
        StringBuilder bitString = new StringBuilder(bytes.length*8);

        for(int i=0; i<bytes.length*8; i++)
        {
            // Shifting left by i%8 moves the wanted bit into bit 7, and the 0x80 mask tests it.
            // Sign extension of the byte only fills higher bits, which the mask drops.
            if((bytes[i/8]<<(i%8) & 0x80)==0)
                bitString.append('0');
            else
                bitString.append('1');
        }
        return bitString.toString();
    }
}
