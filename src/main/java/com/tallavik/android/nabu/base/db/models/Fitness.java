/*
 * Holds one fitness record (steps, calories, distance, active minutes) for a band. It is built
 * from a parsed server record, from a raw byte record, or by copying an InvalidFitness. The byte
 * decoder reads time bytes at the front and four 16-bit values after them. Two records are equal
 * when they share address and recordTimeStamp.
 */
package com.tallavik.android.nabu.base.db.models;

import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.DateConverter;

public class Fitness {
    public Long _id;
    public int steps = 0;
    public int calories = 0;
    public int distance = 0;
    public int activeMins = 0;
    /**
     * -1 means no timestamp has been set. The byte decoder returns null instead of storing a
     * negative time.
     */
    public long recordTimeStamp = -1;
    public long timeCreated = 0;
    public String deviceId;
    public String address;

    public Fitness(long id) {
        this._id = id;
    }

    public Fitness() {
    }

    /**
     * Copies the parsed details and converts the server start time with DateConverter.toMillis.
     * Address is not set here.
     */
    public Fitness(NabuFitness nabuFitness) {
        this.activeMins = nabuFitness.fitness.activeMinutes;
        this.steps = nabuFitness.fitness.steps;
        this.calories = nabuFitness.fitness.calories;
        this.distance = nabuFitness.fitness.distanceWalked;
        this.deviceId = nabuFitness.bandId;
        this.recordTimeStamp = DateConverter.toMillis(nabuFitness.startTime);
        this.timeCreated = System.currentTimeMillis();
    }

    /**
     * Expects at least 13 bytes, because indexes 0 to 12 are read directly. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Fitness getFitness(final byte[] fitnessBytes, final String address, final String deviceId) {
        byte rawDay = fitnessBytes[0];
        byte rawHour = fitnessBytes[1];
        byte rawMin = fitnessBytes[2];
        byte rawSec = fitnessBytes[3];
        byte rawMSec = fitnessBytes[4];

        // Bytes 5 to 12 hold steps, distance, calories and active minutes in that order, each
        // decoded from a byte pair by ByteUtils.toUnsigned16.
        int stepRaw = ByteUtils.toUnsigned16(fitnessBytes[5], fitnessBytes[6]);
        int distanceRaw = ByteUtils.toUnsigned16(fitnessBytes[7], fitnessBytes[8]);
        int calorieRaw = ByteUtils.toUnsigned16(fitnessBytes[9], fitnessBytes[10]);
        int activeMinRaw = ByteUtils.toUnsigned16(fitnessBytes[11], fitnessBytes[12]);

        long timeElapsedMinutes;
        Fitness fitness = new Fitness();
        fitness.address = address;
        fitness.deviceId = deviceId;
        fitness.steps = stepRaw;
        fitness.distance = distanceRaw;
        fitness.calories = calorieRaw;
        fitness.activeMins = activeMinRaw;
        fitness.timeCreated = System.currentTimeMillis();

        // A positive first byte means the time is decoded from the whole record; otherwise the
        // elapsed day, hour, minute and second are added up in seconds.
        timeElapsedMinutes = rawDay > 0 ? CommonUtils.toEpochSeconds(fitnessBytes) : rawDay * 86400L + rawHour * 3600L + rawMin * 60L + rawSec;
        // When rawDay is zero or negative, the sum of elapsed units can be negative. For example,
        // day -1 with hour, minute and second all 0 gives -86400, and the record is dropped by
        // returning null. A result of 0 is kept.
        if (timeElapsedMinutes > -1) {
            fitness.recordTimeStamp = timeElapsedMinutes;
            return fitness;
        }
        return null;
    }

    /**
     * Converts an InvalidFitness into a Fitness by copying its measurements, address, device and
     * timestamp. Only timeCreated is new, set to the current time.
     */
    public static Fitness getFitness(InvalidFitness invalidFitness)
    {
        Fitness fitness = new Fitness();
        fitness.address = invalidFitness.address;
        fitness.deviceId = invalidFitness.deviceId;
        fitness.steps = invalidFitness.steps;
        fitness.distance = invalidFitness.distance;
        fitness.calories = invalidFitness.calories;
        fitness.activeMins = invalidFitness.activeMins;
        fitness.recordTimeStamp = invalidFitness.recordTimeStamp;
        fitness.timeCreated = System.currentTimeMillis();

        return fitness;
    }

    @Override
    public String toString() {
        return "Fitness{" +
                " recordTimeStamp=" + recordTimeStamp +
                ", steps=" + steps +
                ", calories=" + calories +
                ", distance=" + distance +
                ", activeMins=" + activeMins +
                '}';
    }

    /**
     * Compares on address and recordTimeStamp, the same fields hashCode uses. If this object's
     * address is null, the call throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof Fitness) {
            Fitness fitness = (Fitness) o;

            return recordTimeStamp == fitness.recordTimeStamp
                    && address.equals(fitness.address);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = address.hashCode();
        // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (recordTimeStamp ^ (recordTimeStamp >>> 32));
        return result;
    }
}
