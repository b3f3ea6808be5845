/*
 * Holds a fitness record decoded from bytes and kept apart from Fitness;
 * Fitness.getFitness(InvalidFitness) converts it. The decoder reads the same four 16-bit values at
 * bytes 5 to 12 as Fitness, but the time units sit one byte later, after a flag byte. Equality
 * uses address and recordTimeStamp.
 */
package com.tallavik.android.nabu.base.db.models;

import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.base.util.CommonUtils;

public class InvalidFitness {
    public Long _id;
    public int steps = 0;
    public int calories = 0;
    public int distance = 0;
    public int activeMins = 0;
    public long recordTimeStamp = -1;
    public long timeCreated = 0;
    public String deviceId;
    public String address;

    public InvalidFitness(long id) {
        this._id = id;
    }

    public InvalidFitness() {
    }

    /**
     * Needs at least 13 bytes. Unlike Fitness.getFitness, byte 0 is a flag here, and day, hour,
     * minute and second come from bytes 1 to 4.
     */
    public static InvalidFitness getInvalidFitness(final byte[] fitnessBytes, final String address, final String deviceId) {
        byte sign = fitnessBytes[0];
        byte rawDay = fitnessBytes[1];
        byte rawHour = fitnessBytes[2];
        byte rawMin = fitnessBytes[3];
        byte rawSec = fitnessBytes[4];

        int stepRaw = ByteUtils.toUnsigned16(fitnessBytes[5], fitnessBytes[6]);
        int distanceRaw = ByteUtils.toUnsigned16(fitnessBytes[7], fitnessBytes[8]);
        int calorieRaw = ByteUtils.toUnsigned16(fitnessBytes[9], fitnessBytes[10]);
        int activeMinRaw = ByteUtils.toUnsigned16(fitnessBytes[11], fitnessBytes[12]);

        long timeElapsedMinutes;
        InvalidFitness fitness = new InvalidFitness();
        fitness.address = address;
        fitness.deviceId = deviceId;
        fitness.steps = stepRaw;
        fitness.distance = distanceRaw;
        fitness.calories = calorieRaw;
        fitness.activeMins = activeMinRaw;
        fitness.timeCreated = System.currentTimeMillis();

        // A positive first byte means the time is decoded from the whole record
        timeElapsedMinutes = sign > 0 ? CommonUtils.toEpochSeconds(fitnessBytes) : rawDay * 86400L + rawHour * 3600L + rawMin * 60L + rawSec;
        // Example: sign 0, day 1, hour 2, minute 3, second 4 gives 86400 + 7200 + 180 + 4 = 93784,
        // which is stored. A negative sum returns null.
        if (timeElapsedMinutes > -1) {
            fitness.recordTimeStamp = timeElapsedMinutes;
            return fitness;
        }
        return null;
    }

    /**
     * Calls address.equals on this object, so a null address here throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof InvalidFitness) {
            InvalidFitness fitness = (InvalidFitness) o;

            return recordTimeStamp == fitness.recordTimeStamp
                    && address.equals(fitness.address);
        }

        return false;
    }
}
