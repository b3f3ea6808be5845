/*
 * Writes minute-by-minute sleep records to the local database, then rebuilds per-day sleep totals
 * for the days it touched. A task is built either from raw device bytes, which parseBytes decodes
 * into a time range and a data string, or from a time range plus a mode. runSync loads stored
 * records near that range and merges or deletes them through mergeSleepDetails,
 * fillMinutesAndSave, saveFullRange or saveSleepRange. Every write widens the earliest and latest
 * modified stamps kept in NabuPrefs. Those stamps then decide which days of SleepHistory are
 * recomputed, and onPostExecute reports the boolean to a SleepSyncListener.
 */
package com.tallavik.android.nabu.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.SleepDetailsDao;
import com.tallavik.android.nabu.base.db.dao.SleepHistoryDao;
import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.db.models.SleepHistory;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabu.controller.utils.SleepDetailsUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class SleepSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Mode 1 fills a range with zero samples, 2 deletes stored records for a range, and 3 works on
     * the union of two ranges. When fromBytes is true the mode is not consulted and the decoded
     * data is merged instead.
     */
    private int syncMode = 1;
    /**
     * Chooses between merging decoded bytes and the mode switch in runSync; each constructor sets
     * it explicitly.
     */
    boolean fromBytes = true;
    String userKey;
    long startTime = 0;
    long endTime = 0;
    long otherStartTime = 0;
    long otherEndTime = 0;
    String sleepData;
    Context context;

    SleepSyncListener listener;
    SleepDetailsDao sleepDao = null;
    /**
     * Holds the stored records found around the range by runSync. The write methods walk this
     * list, and the history pass later reuses the field for each day's records.
     */
    List<SleepDetails> sleepDetails = null;

    /**
     * The mode value picks the branch in runSync, and a mode other than 1, 2 or 3 does no work and
     * returns false.
     */
    public SleepSyncTask(WeakReference<Context> context, long startTime, long endTime, int mode, SleepSyncListener listener) {
        this.context = context.get();
        this.listener = listener;
        this.startTime = startTime;
        this.endTime = endTime;
        this.syncMode = mode;
        fromBytes = false;
    }

    /**
     * The first range is the one written as zero samples. The second range only widens the record
     * query, and it makes saveFullRange return at once when it equals the first.
     */
    public SleepSyncTask(WeakReference<Context> context, long startTime, long endTime, long otherStartTime, long otherEndTime, SleepSyncListener listener) {
        this.context = context.get();
        this.listener = listener;
        this.startTime = startTime;
        this.endTime = endTime;
        this.otherStartTime = otherStartTime;
        this.otherEndTime = otherEndTime;
        this.syncMode = 3;
        fromBytes = false;
    }

    /**
     * Decodes the bytes immediately, so startTime, endTime and sleepData are already set before
     * execute is called.
     */
    public SleepSyncTask(WeakReference<Context> context, String userKey, byte[] bytes, SleepSyncListener listener) {
        this.context = context.get();
        this.listener = listener;
        this.userKey = userKey;
        this.syncMode = 1;
        fromBytes = true;
        parseBytes(bytes);
    }

    /**
     * Derives the range from a header parsed as GMT and from the sample count at bytes 5 and 6. If
     * the header fails to parse, startTime stays 0 and mergeSleepDetails later returns false.
     */
    private void parseBytes(byte[] bytes) {
        SimpleDateFormat formatter = new SimpleDateFormat("yy-M-dd HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        byte[] header = SleepDetailsUtils.takeHeader(bytes);

        // header bytes hold year, month, day, hour and minute
        StringBuilder sb2 = new StringBuilder();
        for (int i = 0; i < header.length; i++) {
            // Masking with 0xFF reads each byte as 0 to 255, so values above 127 do not print as
            // negative, and each value is padded to two digits.
            int n = header[i] & 0xFF;
            sb2.append(String.format("%02d", n));
            // The separators go after positions 0 and 1 ('-'), after 2 (a space) and after 3
            // (':'), which builds the yy-M-dd HH:mm shape the formatter expects.
            if (i < 2)
                sb2.append('-');
            if (i == 2)
                sb2.append(" ");
            if (i == 3)
                sb2.append(":");
        }
        // Reads the number of samples in the body as an unsigned 16-bit value from bytes 5 and 6.
        int bitsLen = ByteUtils.toUnsigned16(bytes[5], bytes[6]);
        int byteLen = SleepDetailsUtils.alignToInterval(bitsLen, 8)/8;
        Logger.i("Bits Length = " + bitsLen);
        Logger.i("Byte Length = " + byteLen);
        String date = sb2.toString();
        try {
            Date afterDate = formatter.parse(date);
            Calendar afterCal = Calendar.getInstance();
            afterCal.setTime(afterDate);
            startTime = afterCal.getTimeInMillis();
            Logger.i("StartTime " + startTime);
            // one bit per minute of sleep
            afterCal.setTimeInMillis(afterCal.getTimeInMillis() + bitsLen*60*1000);
            endTime = afterCal.getTimeInMillis();
            Logger.i("EndTime " + endTime);
            byte[] body = SleepDetailsUtils.skipHeader(bytes);
            String bitsString = SleepDetailsUtils.bytesToBits(body);
            StringBuilder bits = new StringBuilder();
            bits.append(bitsString);
            // Only the first bitsLen bits are kept, dropping any bits beyond them. With a bitsLen
            // of 0, sleepData stays null and no merge happens.
            if (bitsLen > 0) {
                sleepData = SleepDetailsUtils.toRawDataString(bits.substring(0, bitsLen));
                Logger.i("Data " + sleepData);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return runSync(params);
    }

    /**
     * Loads the stored records that meet the padded range and applies the chosen write. If that
     * write did work and the stored earliest stamp is positive, it then recomputes SleepHistory
     * day by day. An exception in either stage is printed, and doWork keeps the value it had last.
     */
    protected Boolean runSync(Void... voids) {
        boolean doWork = false;
        sleepDao = DatabaseProvider.getInstance().getHeartRateDao(context);
        // query 15 minutes around the range
        long nStartQueryTime = startTime - 300*3*1000;
        long nEndQueryTime = endTime + 300*3*1000;
        if (syncMode == 3) {
            // For example, ranges of minutes 100–200 and 150–260 are queried from minute 85 to
            // minute 275.
            nStartQueryTime = Math.min(startTime, otherStartTime) - 300*3*1000;
            nEndQueryTime = Math.max(endTime, otherEndTime) + 300*3*1000;
        }

        sleepDetails = sleepDao.getDetailsOverlapping(nStartQueryTime, nEndQueryTime);
        // Only an empty, non-null overlap result triggers the fallback. The records from
        // getDetailsBetween are then filtered to those that still touch the padded range, so
        // records ending before it or starting after it are dropped.
        if (sleepDetails != null && sleepDetails.isEmpty()) {
            sleepDetails = sleepDao.getDetailsBetween(nStartQueryTime, nEndQueryTime);
            if (sleepDetails != null && sleepDetails.size() > 0) {
                Iterator<SleepDetails> sleepIterator = sleepDetails.iterator();
                while (sleepIterator.hasNext()) {
                    SleepDetails next = sleepIterator.next();
                    if (next.endTime < nStartQueryTime || next.startTime > nEndQueryTime)
                        sleepIterator.remove();
                }
            }
        }
        try {
            if (fromBytes) {
                doWork = mergeSleepDetails();
            } else {
                // A mode outside 1, 2 and 3 leaves doWork false.
                switch (syncMode) {
                    case 1: //fill in times with 0s
                        doWork = fillMinutesAndSave();
                        break;
                    case 2:
                        doWork = saveSleepRange(startTime, endTime);
                        break;
                    case 3:
                        doWork = saveFullRange();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These stamps accumulate across runs through updateModifiedStamps, so a single run may
        // recompute days written by earlier runs.
        long earliest = NabuPrefs.getLong2(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
        long latest = NabuPrefs.getLong2(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
        if (doWork && earliest > 0) {
            try {
                List<SleepHistory> historyList = new ArrayList<>(2);
                // Counts the whole days between the stamps plus one, and the loop runs nTotalDay +
                // 1 times, walking back from the start of latest's day. For example, stamps 30
                // hours apart give 108,000,000 / 86,400,000 = 1, so nTotalDay is 2 and three days
                // are recomputed.
                int nTotalDay = (int) ((latest - earliest)/86400000L) + 1;
                Calendar momentCal = DateTimeUtils.getCalendar(context);
                momentCal.setTimeInMillis(DateTimeUtils.startOfDay(context, latest));
                for (int i = 0; i <= nTotalDay; i++) {
                    Logger.d("SleepHistory: " + momentCal.getTime().toString());
                    sleepDetails = sleepDao.getDetailsBetween(momentCal.getTimeInMillis(), DateTimeUtils.endOfDay(context, momentCal.getTimeInMillis()));
                    // Each day's old history row is deleted before recounting, so a day with no
                    // records left ends up with no history row.
                    SleepHistoryDao.getInstance(context).deleteByTimestamp(momentCal.getTimeInMillis());
                    if (sleepDetails != null && sleepDetails.size() > 0) {
                        SleepHistory history = new SleepHistory();
                        history.timestamp = DateTimeUtils.startOfDay(context, momentCal.getTimeInMillis());
                        history.recordDate = history.timestamp / 1000;
                        int goodTime=0, badTime=0, awakeTime=0, awakeCount=0;
                        for(SleepDetails sleep : sleepDetails) {
                            List<Integer> dataLine = sleep.getData();
                            if (dataLine != null && dataLine.size() > 0) {
                                // The previous state is reset for each record, so an awake run
                                // that spans two records is counted twice.
                                int nPrevState = 0;
                                for (Integer sample : dataLine) {
                                    // Each sample counts as one unit: 0 is good, 1 is bad and 2 is
                                    // awake, and awakeCount counts runs of 2s. For example,
                                    // [0,2,2,1,2] gives good 1, bad 1, awake 3 and awakeCount 2.
                                    // Any other value is not counted but still becomes the
                                    // previous state.
                                    switch (sample) {
                                        case 0:
                                            goodTime++;
                                            break;
                                        case 1:
                                            badTime++;
                                            break;
                                        case 2:
                                            awakeTime++;
                                            if (nPrevState != 2)
                                                awakeCount++;
                                            break;
                                    }
                                    nPrevState = sample;
                                }
                            }
                        }
                        history.good = goodTime;
                        history.bad = badTime;
                        history.awake = awakeTime;
                        history.awakeCount = awakeCount;
                        Logger.d("SleepHistory: " + momentCal.getTime().toString() + " : " + goodTime + "" + badTime + "" + awakeTime);
                        historyList.add(history);
                    }
                    momentCal.add(Calendar.DAY_OF_MONTH, -1);
                }
                // All recomputed days are written together in one putHistoryList call.
                if (historyList.size() > 0)
                    SleepHistoryDao.getInstance(context).putHistoryList(historyList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return doWork;
    }

    /**
     * With a null listener the result is only dropped.
     */
    protected void deliverResult(Boolean result) {
        if (listener != null)
            listener.onResult(result);
        super.onPostExecute(result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    /**
     * Needs a positive decoded range and non-empty data. Stored records are visited from last to
     * first. Each record that mergeSleep combines with the running record is deleted through
     * saveSleepRange, and the merged result replaces the running record, so one saved record
     * stands in for all the records it absorbed. A failed merge skips only that record, and the
     * method returns true once saving is attempted.
     */
    private boolean mergeSleepDetails() {
        if (startTime > 0 && endTime > 0){
            if (!TextUtils.isEmpty(sleepData)) {
                try {
                    SleepDetails details = new SleepDetails(startTime, endTime, sleepData);
                    if (sleepDetails != null && sleepDetails.size() > 0) {
                        for (int i=sleepDetails.size()-1; i>=0; i--) {
                            try {
                                SleepDetails merged = SleepDetailsUtils.mergeSleep(sleepDetails.get(i), details);
                                if (merged != null) {
                                    details = merged;
                                    saveSleepRange(sleepDetails.get(i).startTime, sleepDetails.get(i).endTime);
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        saveDetails(details);
                        return true;
                    } else {
                        saveDetails(details);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Builds one zero sample per whole minute of the range, then merges that record into the
     * stored records the same way mergeSleepDetails does.
     */
    private boolean fillMinutesAndSave() {
        if (startTime > 0 && endTime > 0) {
            try {
                // Integer division drops partial minutes. For example, 95,000 ms gives a len of 1,
                // and anything under 60,000 ms gives 0 and returns false.
                int len = (int) ((endTime - startTime)/(60*1000));
                if (len < 1) {
                    return false;
                }
                List<Integer> data = new ArrayList<>(len);
                for (int i=0;i<len;i++)
                    data.add(0);

                SleepDetails details = new SleepDetails(startTime, startTime, endTime, data);
                if (sleepDetails != null && sleepDetails.size() > 0) {
                    for (int i=sleepDetails.size()-1; i>=0; i--) {
                        try {
                            SleepDetails merged = SleepDetailsUtils.mergeSleep(sleepDetails.get(i), details);
                            if (merged != null) {
                                details = merged;
                                saveSleepRange(sleepDetails.get(i).startTime, sleepDetails.get(i).endTime);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    saveDetails(details);
                    return true;
                } else {
                    saveDetails(details);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Identical ranges count as done without writing anything. Unlike the other write paths,
     * nothing is saved and false is returned when no stored records were found near the range.
     */
    private boolean saveFullRange() {
        if (startTime > 0 && endTime > 0 && otherStartTime > 0 && otherEndTime > 0) {
            if (startTime == otherStartTime && endTime == otherEndTime)
                return true;
            int len = (int) ((endTime - startTime)/(60*1000));
            if (len < 1) {
                return false;
            }
            List<Integer> data = new ArrayList<>(len);
            for (int i=0;i<len;i++)
                data.add(0);

            SleepDetails details = new SleepDetails(startTime, startTime, endTime, data);
            if (sleepDetails != null && sleepDetails.size() > 0) {
                for (int i=sleepDetails.size()-1; i>=0; i--) {
                    try {
                        SleepDetails merged = SleepDetailsUtils.mergeSleep(sleepDetails.get(i), details);
                        if (merged != null) {
                            details = merged;
                            saveSleepRange(sleepDetails.get(i).startTime, sleepDetails.get(i).endTime);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    long nStart = startTime;
                    long nEnd = endTime;
                    // With more than one record, the crop bounds stretch to the first record's
                    // start and the last record's end. With exactly one record, the merged result
                    // is cropped back to startTime..endTime.
                    if (sleepDetails != null && sleepDetails.size() > 1){
                        nStart = Math.min(startTime, sleepDetails.get(0).startTime);
                        nEnd = Math.max(endTime, sleepDetails.get(sleepDetails.size() - 1).endTime);
                    }
                    details = SleepDetailsUtils.cropSleep(details, nStart, nEnd);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                saveDetails(details);
                return true;
            }
        }
        return false;
    }

    /**
     * The parameters shadow the fields, so the merge paths pass an old record's range here rather
     * than the task's range. A record for that range with empty data goes to deleteDetails, and
     * the stamps are widened so runSync recomputes those days. Mode 2 calls this method directly.
     */
    private boolean saveSleepRange(long startTime, long endTime) {
        if (startTime > 0 && endTime > 0) {
            try {
                SleepDetails details = new SleepDetails(startTime, endTime, "");
                sleepDao.deleteDetails(details);
                updateModifiedStamps(startTime, endTime);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The stamps are widened before the put, so they already cover the range even if putDetails
     * throws.
     */
    private void saveDetails(SleepDetails details) {
        try {
            updateModifiedStamps(details.startTime, details.endTime);
            sleepDao.putDetails(details);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the stamps as the union of every range written. A negative stored earliest is replaced
     * by the new range; otherwise, for example, a stored [500, 900] and a new [300, 700] become
     * [300, 900].
     */
    private void updateModifiedStamps(long newearliest, long newlatest) {
        long earliest = NabuPrefs.getLong2(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
        long latest = NabuPrefs.getLong2(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP");
        if (earliest < 0) {
            earliest = newearliest;
            latest = newlatest;
        }
        NabuPrefs.setLong(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP", Math.min(earliest, newearliest));
        NabuPrefs.setLong(context, "LATEST_MODIFIED_SLEEP_TIME_STAMP", Math.max(latest, newlatest));
    }

    /**
     * Receives the boolean returned by runSync on the main thread.
     */
    public interface SleepSyncListener {
        void onResult(boolean result);
    }
}
