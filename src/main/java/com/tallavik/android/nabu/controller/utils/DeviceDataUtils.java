/*
 * Keeps the paired band list and the server sync windows in step with local data. saveBands turns
 * the server's band records into WearableDevice entries and carries connection and sync state over
 * from any known device with the same address. It hands the whole list to PairingManager, which
 * also gets the first band as the selected key. syncWithServer works out a start time for each of
 * four server tasks from the newest rows in the history and detail tables, and queues a task only
 * when its start is far enough in the past. populateHistory seeds both history tables with fifteen
 * blank daily rows ending today.
 */
package com.tallavik.android.nabu.controller.utils;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.models.NabuBand;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.dao.FitnessHistoryDao;
import com.tallavik.android.nabu.base.db.dao.ServerFitnessDao;
import com.tallavik.android.nabu.base.db.dao.SleepDetailsDao;
import com.tallavik.android.nabu.base.db.dao.SleepHistoryDao;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.models.SleepHistory;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.tape.server.ServerTaskScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceDataUtils
{
    public static void saveBands(Context context, NabuBand[] nabuBands) {
        // The list is sent to PairingManager below even when it is empty, so a null or empty input
        // clears the paired devices and sets the selected key to an empty string.
        List<WearableDevice> wearableDevices = new ArrayList<>(1);
		if (nabuBands != null && nabuBands.length > 0)
		{
			for (NabuBand nabuBand : nabuBands) {
				WearableDevice wearableDevice = new WearableDevice();
				String macAddress = nabuBand.macAddress;
				String bandId = nabuBand.bandId;
				String model = nabuBand.model;
				// Model "04" maps to type "02" and every other model, null included, to "01";
				// FirmwareManifestUtils matches manifest entries on this type together with the
				// model.
				String type = TextUtils.equals(model, "04") ? "02" : "01";
				String pin = nabuBand.pin;
				String serialNo = nabuBand.serialNumber;
				String hwVersion = nabuBand.hardwareVersion;
				String swVersion = nabuBand.softwareVersion;
				// A band missing any of these seven fields is skipped without notice rather than
				// stored half-filled.
				if (!TextUtils.isEmpty(macAddress) &&
					!TextUtils.isEmpty(bandId) &&
					!TextUtils.isEmpty(model) &&
					!TextUtils.isEmpty(pin) &&
					!TextUtils.isEmpty(serialNo) &&
					!TextUtils.isEmpty(hwVersion) &&
					!TextUtils.isEmpty(swVersion)
					)
				{
					wearableDevice.address = macAddress;

					//before overwriting the old obj we should check if we already have it and copy extra params if needed

					WearableDevice oldObj = PairingManager.getInstance().findDeviceByAddress(context, macAddress);

					wearableDevice.deviceId = bandId;
					wearableDevice.model = model;
					wearableDevice.type = type;
					wearableDevice.serialNumber = serialNo;
					wearableDevice.pinCode = pin;
					wearableDevice.hardwareVersion = hwVersion;
					wearableDevice.softwareVersion = swVersion;
					// Default for a band not seen before; an existing device's state replaces it
					// just below.
					wearableDevice.connectionState = BluetoothGatt.STATE_DISCONNECTED;
					if (oldObj != null) {
						wearableDevice.lastSyncDate = oldObj.lastSyncDate;
						wearableDevice.connectionState = oldObj.connectionState;
						wearableDevice.mtuSize = oldObj.mtuSize;
						// The stored software version wins over the one just reported, so for a
						// known band the server's softwareVersion only has to pass the emptiness
						// check above.
						wearableDevice.softwareVersion = oldObj.softwareVersion;
					}

					wearableDevices.add(wearableDevice);
				}


			}
		}
        try
		{
			// Save follows set so that the new list is what gets persisted; any exception here is
			// printed and the method returns normally.
			PairingManager.getInstance().setPairedDevices(wearableDevices);
			PairingManager.getInstance().savePairedDevices(context);
			if (wearableDevices.size() > 0)
			{
				// The first valid band in server order becomes the selected device.
				PairingManager.getInstance().setSelectedKey(context, wearableDevices.get(0).deviceId);
			}
			else
			{
				PairingManager.getInstance().setSelectedKey(context, "");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    public static void syncWithServer(Context context) {
        // When this flag is set, both history starts ignore local data and reach back a full year.
        boolean bDataInvalidated = NabuPrefs.getBoolean2(context, "INVALIDATE_DB_DATA");
        long start, end;
        start = getFitnessSyncStart(context, bDataInvalidated);
        end = DateTimeUtils.getTodayEnd(context);

        // History is only requested when the start is at or before today's start; once the newest
        // fitness row is from later today, no history task is queued.
        if (start <= DateTimeUtils.getTodayStart(context)) {
            ServerTaskScheduler.getInstance().scheduleTypeTwo(context, start, end, true);
        }

        // Reuses end, so both history requests run up to the end of today.
        start = getSleepSyncStart(context, bDataInvalidated);
        if (start <= DateTimeUtils.getTodayStart(context)) {
            ServerTaskScheduler.getInstance().scheduleTypeFour(context, start, end, true);
        }

        // Details are only fetched when older than five minutes
        start = getLatestFitnessDetailTime(context);
        // 300000 ms is five minutes. Because the detail start already sits one day before the
        // newest stored detail, this test holds unless that detail lies close to a day ahead of
        // now.
        if (start < (System.currentTimeMillis() - 300000L)) {
            ServerTaskScheduler.getInstance().scheduleTypeOne(context, start, end);
        }

        start = getLatestSleepDetailTime(context);
        long earliestModifiedTime = NabuPrefs.getLong2(context, "EARLIEST_MODIFIED_SLEEP_TIME_STAMP");
        // Sleep details are only requested while the stored earliest-modified sleep timestamp is
        // negative; any zero or positive value skips the request.
        if (earliestModifiedTime < 0) {
            if (start < (System.currentTimeMillis() - 300000L)) {
                ServerTaskScheduler.getInstance().scheduleTypeThree(context, start, end);
            }
        }

    }

    private static long getFitnessSyncStart(Context context, boolean bDataInvalidated) {
        // Fitness history calendars.
        Calendar calendarFitnessStart = Calendar.getInstance();
        calendarFitnessStart.setTimeInMillis(DateTimeUtils.getTodayStart(context));
        // Subtracting twelve calendar months, rather than a fixed millisecond count, lands on the
        // same day of the month one year earlier whatever the month lengths.
        calendarFitnessStart.add(Calendar.MONTH, -12);

        long start;
        if (bDataInvalidated) {
            start = calendarFitnessStart.getTimeInMillis();
        } else {
            FitnessHistoryDao fitnessHistoryDao = FitnessHistoryDao.getInstance(context);
            long latestTimeStamp = fitnessHistoryDao.getLatestTimestamp();
            Logger.d("Latest fitness history in db: " + latestTimeStamp);
            // A zero or negative timestamp is treated as an empty table; otherwise fitness resumes
            // exactly at the newest stored row, with no overlap.
            if (latestTimeStamp > 0) {
                start = latestTimeStamp;
            } else {
                start = calendarFitnessStart.getTimeInMillis();
            }
        }

        return start;
    }

    private static long getSleepSyncStart(Context context, boolean bDataInvalidated) {
        // Sleep history calendars.
        Calendar calendarSleepStart = Calendar.getInstance();
        calendarSleepStart.setTimeInMillis(DateTimeUtils.getTodayStart(context));
        calendarSleepStart.add(Calendar.MONTH, -12);

        long start;
        if (bDataInvalidated) {
            start = calendarSleepStart.getTimeInMillis();
        } else {
            SleepHistoryDao sleepHistoryDao = SleepHistoryDao.getInstance(context);
            long latestTimeStamp = sleepHistoryDao.getLatestTimestamp();
            Logger.d("Latest sleep history in db: " + latestTimeStamp);
            if (latestTimeStamp > 0) {
                // 1209600000 ms is 14 × 86400000, so sleep history is fetched again from two weeks
                // before the newest stored row.
                start = latestTimeStamp - 1209600000L; // Two weeks before the latest time stamp
            } else {
                start = calendarSleepStart.getTimeInMillis();
            }
        }

        return start;
    }

	/**
	 *
	 * Returns fitness details time stamp for syncing
	 */
	public static long getLatestFitnessDetailTime(Context context) {
		ServerFitnessDao fitnessHistoryDao = ServerFitnessDao.getInstance(context);
		long latestTimeStamp = fitnessHistoryDao.findLatestTimeStamp();
		Logger.d("Latest fitness detail in db: " + latestTimeStamp);
		long start;
		if (latestTimeStamp > 0) {
			// Example: a newest detail at 10:00 on some day gives a start of 10:00 the day before;
			// the int product 86400000 fits in an int without overflow.
			start = latestTimeStamp - (1000 * 60 * 60 * 24); // To include one day before of latest time stamp
		} else {
			Calendar calendarFitnessStart = Calendar.getInstance();
			calendarFitnessStart.setTimeInMillis(DateTimeUtils.getTodayStart(context));
			// With no detail rows, the window opens fifteen days before today's start.
			calendarFitnessStart.add(Calendar.DAY_OF_MONTH, -15);
			start = calendarFitnessStart.getTimeInMillis();
		}
		return start;
	}

	/**
	 *
	 * Returns sleep details time stamp for syncing
	 */
	public static long getLatestSleepDetailTime(Context context) {
		SleepDetailsDao sleepDetailsDao = SleepDetailsDao.getInstance(context);
		long latestTimeStamp = sleepDetailsDao.getLatestTimestamp();
		Logger.d("Latest sleep detail in db: " + latestTimeStamp);
		long start;
		if (latestTimeStamp > 0) {
			// Same one-day overlap and fifteen-day fallback as the fitness details.
			start = latestTimeStamp -  (1000 * 60 * 60 * 24); // To include one day before of latest time stamp
		} else {
			Calendar calendarSleepStart = Calendar.getInstance();
			calendarSleepStart.setTimeInMillis(DateTimeUtils.getTodayStart(context));
			calendarSleepStart.add(Calendar.DAY_OF_MONTH, -15);
			start = calendarSleepStart.getTimeInMillis();
		}
		return start;
	}
    /**
     * Fills the fitness and sleep history of the last 15 days with empty entries.
     */
    public static void populateHistory(Context context) {
	    // Shared by both blocks. The sleep block takes a fresh calendar at today's start before its own loop.
	    Calendar rightBoundCalendar = null;
	    try {
            // Each table is filled in its own try block, so a failure while writing the fitness
            // rows still lets the sleep rows be written.
            FitnessHistoryDao fitnessHistoryDao = DatabaseProvider.getInstance().getDeviceDao(context);
		    ArrayList<FitnessHistory> fitnessHistoryList = new ArrayList<>(2);

            rightBoundCalendar = DateTimeUtils.getCalendar(context);
            rightBoundCalendar.setTimeInMillis(DateTimeUtils.getTodayStart(context));
            // i = 0 stores today's start and i = 14 the start of the day fourteen days back,
            // fifteen rows in all; subtracting DAY_OF_MONTH rolls across month and year ends.
            for (int i = 0; i < 15; ++i) {
                FitnessHistory fitnessHistory;
                fitnessHistory = new FitnessHistory();
                fitnessHistory.recordDate = rightBoundCalendar.getTimeInMillis();
                // recordDate and timestamp carry the same day-start value; no other fields are set
                // here.
                fitnessHistory.timestamp = rightBoundCalendar.getTimeInMillis();
                fitnessHistoryList.add(fitnessHistory);
                rightBoundCalendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            // All fifteen rows go to the DAO in one call, newest day first.
            fitnessHistoryDao.putHistoryList(fitnessHistoryList);
            Logger.d("15 days Fitness History is populated.");
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    try {
		    SleepHistoryDao sleepHistoryDao = DatabaseProvider.getInstance().getSleepDao(context);
		    ArrayList<SleepHistory> sleepHistoryList = new ArrayList<>(2);

		    rightBoundCalendar = DateTimeUtils.getCalendar(context);
		    rightBoundCalendar.setTimeInMillis(DateTimeUtils.getTodayStart(context));
            for (int i = 0; i < 15; ++i) {
                SleepHistory sleepHistory;
                sleepHistory = new SleepHistory();
                sleepHistory.recordDate = rightBoundCalendar.getTimeInMillis();
                sleepHistory.timestamp = rightBoundCalendar.getTimeInMillis();
                sleepHistoryList.add(sleepHistory);
                rightBoundCalendar.add(Calendar.DAY_OF_MONTH, -1);
            }
	        // Runs whether or not the fitness block above succeeded.
	        sleepHistoryDao.putHistoryList(sleepHistoryList);
		    Logger.d("15 days Sleep data History is populated.");
	    } catch (Exception e) {
		    e.printStackTrace();
	    }
    }
}
