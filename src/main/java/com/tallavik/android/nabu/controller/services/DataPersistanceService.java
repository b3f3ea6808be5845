/*
 * Persists packets received from the band over BLE. Each intent carries the address, raw bytes,
 * characteristic UUID and device id. onHandleIntent loads the four DAOs and runs SaveDataTask
 * synchronously, and the task passes only the two accepted UUIDs on to saveData. saveData decrypts
 * the payload when bit 0x40 of byte 2 is set and routes on byte 0. Fitness records (0x10, 0x58) go
 * through processPacket into the database and a per-device file. A sleep header (0x12) starts a
 * JSON record in SleepPrefs, and sleep chunks (0x13) are appended to it until the expected length
 * arrives, when the whole record is filed and synced.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.json.JsonMapperProvider;
import com.tallavik.android.nabu.base.db.dao.OutstandingFitnessDao;
import com.tallavik.android.nabu.base.db.models.Fitness;
import com.tallavik.android.nabu.base.db.models.InvalidFitness;
import com.tallavik.android.nabu.base.db.models.MergeFitnessDetails;
import com.tallavik.android.nabu.base.db.nabudata.FitnessDao;
import com.tallavik.android.nabu.base.db.nabudata.InvalidFitnessDao;
import com.tallavik.android.nabu.base.db.nabudata.MergeFitnessDao;
import com.tallavik.android.nabu.base.util.AppPrefs;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.FileCache;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.util.BleUuids;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.database.ServiceProvider;
import com.tallavik.android.nabu.controller.event.RecentFitnessEvent;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabu.controller.tape.server.tasks.CompletedTask;
import com.tallavik.android.nabu.controller.tasks.FitnessAggregateTask;
import com.tallavik.android.nabu.controller.tasks.SleepSyncTask;
import com.tallavik.android.nabu.controller.utils.SleepPrefs;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DataPersistanceService extends IntentService {
    /**
     * These four are assigned in onHandleIntent before each save, and saveFitness and
     * saveInvalidFitness use them without null checks.
     */
    FitnessDao fitnessRepository;
    MergeFitnessDao mergedFitnessRepository;
    InvalidFitnessDao invalidFitnessRepository;
    OutstandingFitnessDao syncTimeStore;


    /**
     * Every Logger call in the class is guarded by this flag, so with false nothing is logged and
     * failures only reach printStackTrace.
     */
    boolean debugEnabled = false;
    /**
     * These are taken from the singletons when the service object is constructed, not per intent.
     * apiClient supplies the session token that securityUtils uses to decrypt payloads.
     */
    AccountApi apiClient = ServiceLocator.getInstance().getAccountApi();
    com.fasterxml.jackson.databind.ObjectMapper jsonMapper = JsonMapperProvider.getInstance().getMapper();
    FileCache fileStore = ServiceProvider.getInstance().getBaseService();
    UuidEncoder securityUtils = ServiceProvider.getInstance().getUtilsService();

    Handler handler = new Handler();

    public DataPersistanceService() {
        super("DataPersistanceService");
    }

    /**
     * The save runs on this worker thread and finishes before this method returns. The DAOs are
     * fetched again for every intent.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        fitnessRepository =
                DatabaseProvider.getInstance().getSettingsDao(this);
        invalidFitnessRepository =
                DatabaseProvider.getInstance().getAlarmDao(this);
        mergedFitnessRepository =
                DatabaseProvider.getInstance().getUserDao(this);
        syncTimeStore = DatabaseProvider.getInstance().getActivityDao(this);
        if (intent != null)
            new SaveDataTask().doInBackground(intent.getExtras());
    }

    /**
     * Only doInBackground is ever called, and it is called directly, so none of AsyncTask's thread
     * handoff or onPostExecute applies. The single Bundle argument is read from params[0].
     */
    private class SaveDataTask extends AsyncTask<Bundle, Void, Void> {
        protected Void doInBackground(Bundle... params) {
            Bundle bundle = params[0];
            String deviceId;
            String address = bundle.getString("EXTRA_ADDRESS");
            byte[] data = bundle.getByteArray("EXTRA_DATA");
            UUID uuid = (UUID) bundle.getSerializable("EXTRA_UUID");
            deviceId = bundle.getString("EXTRA_DEVICE_ID");
            if (uuid == null) {
                if (debugEnabled)
                    Logger.e("Data received from Invalid UUID " + uuid.toString());
            } else {
                // Only these two characteristics carry savable data; any other UUID, like a
                // missing one, is dropped without saving.
                if (uuid.equals(BleUuids.NABU_3A01_UUID) || (uuid.equals(BleUuids.NABU_3A02_UUID))) {
                    saveData(DataPersistanceService.this, uuid, data, address, deviceId);
                } else {
                    if (debugEnabled)
                        Logger.e("Invalid UUID. Can't save data");
                }
            }
            return null;
        }

    }

    /**
     * Validates the inputs, then reads a four-byte header ahead of the payload. Byte 0 is the
     * packet tag, byte 1 is used as a length that includes the header, and bit 0x40 of byte 2
     * marks an encrypted payload. Every failure ends in a return or a caught exception, never a
     * throw to the caller.
     */
    private void saveData(Context ctx, UUID uuid, byte[] btData, String address, String deviceId) {
        if (ctx == null) {
            if (debugEnabled)
                Logger.e("Saving Data Failed - Context is null");
            return;
        }
        // Only emptiness is checked here; a packet shorter than three bytes throws on the
        // btData[2] read below and ends in the outer catch.
        if (btData == null || btData.length <= 0) {
            if (debugEnabled)
                Logger.e("Saving Data Failed - Data is null or 0 size");
            return;
        }
        if (TextUtils.isEmpty(address)) {
            if (debugEnabled)
                Logger.e("address is empty or null");
            return;
        }
        if (TextUtils.isEmpty(deviceId)) {
            if (debugEnabled)
                Logger.e("Device Id is empty or null");
            return;
        }

        try {
            byte[] decryptedData = null;
            byte tag = 0x00;
            if (debugEnabled)
                Logger.d("Data Packet " + ByteUtils.toHexString(btData));
            // Without the 0x40 bit the packet is handled by the plain-data branch below; a
            // flagged packet that fails to decrypt is dropped.
            if ((btData[2] & 0x40) != 0) {
                // Decryption is given the whole packet and offset 4, so the header bytes are left
                // out of the payload.
                decryptedData = securityUtils.decryptPayload(ctx, apiClient.getSessionToken(ctx),
                        btData, 4);
                if (decryptedData == null) {
                    if (debugEnabled)
                        Logger.e("Saving Data Failed - Decrypted Data is null");
                    return;
                }
            }
            if (debugEnabled)
                Logger.d("Decrypted " + ByteUtils.toHexString(decryptedData));
            // decryptedData is non-null only on the encrypted path, so this branch handles
            // decrypted payloads and the else branch handles plain ones.
            if (decryptedData != null) {
                try {
                    tag = btData[0];
                    switch (tag) {
                        case 0x10:
                            processPacket(ctx, decryptedData, address, deviceId);
                            break;
                        case 0x13:
                            // The decrypted buffer is cut to btData[1] - 4 bytes; for example byte
                            // 1 = 20 keeps the first 16 bytes, and a value past the buffer's end
                            // pads with zeros. A byte 1 below 4, or above 127 because Java bytes
                            // are signed, makes copyOfRange throw, and the catch below skips the
                            // packet.
                            saveSleepData(ctx, Arrays.copyOfRange(decryptedData, 0, btData[1] - 4), address, deviceId);
                            break;
                        case 0x12:
                            saveSleepHeader(ctx, Arrays.copyOfRange(decryptedData, 0, btData[1] - 4), deviceId);
                            break;
                        case 0x58:
                            // Drops the first payload byte and zero-pads the rest into a 16-byte
                            // buffer, so a 16-byte payload becomes 15 data bytes plus a trailing
                            // zero. A remainder longer than 16 bytes makes arraycopy throw, which
                            // the catch below handles.
                            decryptedData = Arrays.copyOfRange(decryptedData, 1, decryptedData.length);
                            byte[] fitnessByte = new byte[16];
                            System.arraycopy(decryptedData, 0, fitnessByte, 0, decryptedData.length);
                            processPacket(ctx, fitnessByte, address, deviceId);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (debugEnabled)
                        Logger.e("Saving Data Failed - " + e.getMessage());
                }
            } else {
                // Plain packets take everything after the four header bytes, with no cut to the
                // byte 1 length.
                decryptedData = Arrays.copyOfRange(btData, 4, btData.length);
                if (debugEnabled) {
                    Logger.d("unencrypted data" + ByteUtils.toHexString(decryptedData));
                }
                if (decryptedData != null) {
                    try {
                        tag = btData[0];
                        switch (tag) {
                            case 0x10:
                                processPacket(ctx, decryptedData, address, deviceId);
                                break;
                            case 0x13:
                                saveSleepData(ctx, decryptedData, address, deviceId);
                                break;
                            case 0x12:
                                saveSleepHeader(ctx, decryptedData, deviceId);
                                break;
                            case 0x58:
                                // On this path 0x58 also drops the first payload byte, but the
                                // rest is not padded to 16 bytes.
                                byte[] btData2 = Arrays.copyOfRange(decryptedData, 1, decryptedData.length);
                                processPacket(ctx, btData2, address, deviceId);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (debugEnabled)
                            Logger.e("Saving Data Failed - " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (debugEnabled)
                Logger.e("Saving Data Failed - " + e.getMessage());
        }
    }

    /**
     * Holds the sleep capture state for one device, stored as JSON in SleepPrefs under the device
     * id; Jackson writes the byte arrays as Base64 strings. startTime holds the header payload,
     * and data holds the chunks appended so far, null until the first chunk.
     */
    private static class SleepRecord {
        @JsonProperty("startTime")
        byte[] startTime;

        @JsonProperty("data")
        byte[] data;
    }

    /**
     * Starts a new capture by first removing any partly collected record for this device, so a
     * repeated header discards earlier chunks. The stored record has only startTime, whose bytes 5
     * and 6 saveSleepData later reads as the data length. If serialization fails, the old record
     * is already gone and nothing replaces it.
     */
    private void saveSleepHeader(Context ctx, byte[] SleepStartTime, String deviceId) {
        String sleepRecordString;
        if (debugEnabled)
            Logger.i("Deleting previous sleep record");
        SleepPrefs.removeValue(ctx, deviceId);
        SleepRecord slRecord = new SleepRecord();
        slRecord.startTime = SleepStartTime;
        try {
            if (debugEnabled)
                Logger.i("Saving new sleep record");
            sleepRecordString = jsonMapper.writeValueAsString(slRecord);
            if (debugEnabled)
                Logger.i("Sleep StartTime= " + sleepRecordString);
            SleepPrefs.putString(ctx, deviceId, sleepRecordString);
        } catch (JsonProcessingException e1) {
            e1.printStackTrace();
            if (debugEnabled)
                Logger.e("Saving Sleep Header Data Failed");
        }
    }

    /**
     * Appends one chunk to the stored record, rewrites the record, and finishes the capture once
     * enough bytes have arrived. Chunks that arrive with no stored header are dropped. All chunks
     * are also dropped while the header's length field is 0.
     */
    private void saveSleepData(Context ctx, byte[] SleepDataPacket, String address, String deviceId) {
        String sleepRecordString;
        String storedRecordString = SleepPrefs.getString3(ctx, deviceId);
        boolean sleepRecordAvailable = !TextUtils.isEmpty(storedRecordString) ? true : false;
        if (sleepRecordAvailable) {
            try {
                SleepRecord slRecord = jsonMapper.readValue(storedRecordString, SleepRecord.class);
                int totalPacketsRequired = 0;
                int totalBytesRequired = 0;
                int totalBytesReceived = 0;
                // Required bytes are the length field divided by 8, rounded up, and packets are
                // those bytes divided by 16, rounded up. A length of 100 gives roundUp(100, 8) =
                // 104, so 13 bytes, and roundUp(13, 16) / 16 = 1 packet. The packet count is only
                // logged; completion is judged on bytes.
                int sleepDataLen = ByteUtils.toUnsigned16(slRecord.startTime[5], slRecord.startTime[6]);
                totalBytesRequired = roundUp(sleepDataLen, 8) / 8;
                totalPacketsRequired = roundUp(totalBytesRequired, 16) / 16;
                if (sleepDataLen > 0) {
                    if (slRecord.data != null) {
                        // Chunks are joined in arrival order with no sequence check. The whole
                        // record is rewritten after each chunk, so progress carries over between
                        // intents.
                        byte[] storedSleepData = new byte[slRecord.data.length + SleepDataPacket.length];
                        System.arraycopy(slRecord.data, 0, storedSleepData, 0, slRecord.data.length);
                        System.arraycopy(SleepDataPacket, 0, storedSleepData, slRecord.data.length, SleepDataPacket.length);
                        slRecord.data = storedSleepData;
                    } else
                        slRecord.data = SleepDataPacket;
                    if (debugEnabled)
                        Logger.i("Saving sleep data");
                    sleepRecordString = jsonMapper.writeValueAsString(slRecord);
                    if (debugEnabled)
                        Logger.d("Sleep data= " + sleepRecordString);
                    SleepPrefs.putString(ctx, deviceId, sleepRecordString);
                    totalBytesReceived = slRecord.data.length;
                    if (debugEnabled)
                        Logger.d("totalPacketsRequired= " + totalPacketsRequired);
                    if (debugEnabled)
                        Logger.d("totalBytesRequired= " + totalBytesRequired);
                    if (debugEnabled)
                        Logger.d("totalBytesReceived= " + totalBytesReceived);
                    // Bytes beyond the required count are kept: the saved file is the header
                    // followed by every collected byte.
                    if (totalBytesReceived >= totalBytesRequired) {
                        //save file and flush cache
                        byte[] sleepData = new byte[slRecord.startTime.length + slRecord.data.length];
                        System.arraycopy(slRecord.startTime, 0, sleepData, 0, slRecord.startTime.length);
                        System.arraycopy(slRecord.data, 0, sleepData, slRecord.startTime.length, slRecord.data.length);
                        if (debugEnabled)
                            Logger.e("Sleep Data " + ByteUtils.toHexString(slRecord.data));
                        // The preference is cleared only after the file is written, and then the
                        // upload runs asynchronously. Its listener posts CompletedTask on success
                        // and does nothing on failure.
                        fileStore.saveFileForKey(ctx, "file_sleep", deviceId, sleepData);
                        SleepPrefs.removeValue(ctx, deviceId);
                        new SleepSyncTask(new WeakReference<Context>(ctx), deviceId, sleepData, new SleepSyncTask.SleepSyncListener() {
                            @Override
                            public void onResult(boolean isSuccess) {
                                if (isSuccess) {
                                    EventBusWrapper.getInstance().postEvent(new CompletedTask(null));
                                }
                            }
                        }).execute();
                        try {
                            // Sets the device clock from the header's start time, converted by
                            // CommonUtils.toEpochSeconds, without waiting for the sync. A failure
                            // here is printed and does not undo the saved file.
                            BleCommandSender.getInstance().setTimeGmt(this, address, CommonUtils.toEpochSeconds(slRecord.startTime));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (debugEnabled)
            Logger.e("Received Sleep data but Sleep header is missing");
    }

    /**
     * Handles one fitness record in two steps, each in its own try: a database write chosen by
     * isEncrypted, then a file write. A failure in the first step does not stop the second.
     */
    private void processPacket(Context ctx, byte[] decryptedData, String address, String deviceId) {
        try {
            if (isEncrypted(decryptedData)) {
                saveFitness(decryptedData, address, deviceId);
            } else {
                saveInvalidFitness(decryptedData, address, deviceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (debugEnabled)
                Logger.e("Fitness Data " + ByteUtils.toHexString(decryptedData));
            // While AppPrefs.isFitnessUploaded returns false, records go to the main file, after
            // any non-empty temp file is appended to it and deleted. While it returns true,
            // records go to the temp file, which is moved on the first record after the flag turns
            // false.
            if (!(AppPrefs.isFitnessUploaded(ctx))) {
                //check if old temp file exists
                try {
                    if (debugEnabled)
                        Logger.d("Verifying Temp Fitness File");
                    String tempFilePath = fileStore.getKeyedFilePath(ctx, "file_fitness_temp", deviceId);
                    File tempFile = new File(tempFilePath);
                    if (tempFile != null && tempFile.exists() && tempFile.length() > 0) {
                        if (debugEnabled)
                            Logger.d("Temp Fitness File is available size = " + tempFile.length());
                        String fitnessFilePath = fileStore.getKeyedFilePath(ctx, "file_fitness", deviceId);
                        File fitnessFile = new File(fitnessFilePath);
                        if (fitnessFile == null || !fitnessFile.exists()) {
                            if (debugEnabled)
                                Logger.d("Original Fitness file doesnt exist. Creating original Fitness file");
                            fitnessFile.createNewFile();

                        }
                        if (debugEnabled)
                            Logger.d("Appending All the Temp Fitness Data to Original Fitness File");
                        fileStore.appendFileQuietly(ctx, tempFile, fitnessFile);
                        if (debugEnabled)
                            Logger.d("Deleting Temp Fitness file");
                        fileStore.deleteFile(ctx, tempFile);
                        if (debugEnabled)
                            Logger.d("Delete Completed Temp Fitness file");

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (debugEnabled)
                    Logger.d("Writing to Original Fitness File");
                fileStore.saveFileForKey(ctx, "file_fitness", deviceId, decryptedData);
            } else {
                if (debugEnabled)
                    Logger.d("Writing to Temp Fitness File");
                fileStore.saveFileForKey(ctx, "file_fitness_temp", deviceId, decryptedData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fitness.getFitness parses the record, and a null result skips every step. recordTimeStamp is
     * in seconds and is multiplied by 1000 wherever milliseconds are needed.
     */
    private void saveFitness(byte[] btData, String address, String deviceId) {
        Fitness fm = Fitness.getFitness(btData, address, deviceId);

        if (fm != null) {
            fitnessRepository.upsert(fm);
            mergedFitnessRepository.mergeMax(MergeFitnessDetails.getFitness(fm));
            long recordTimestamp = fm.recordTimeStamp;
            syncTimeStore.insertOutstanding(recordTimestamp * 1000L);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTimeInMillis(recordTimestamp * 1000L);
            int minutes = calendar.get(Calendar.MINUTE);
            // Aggregation runs only for records whose GMT minute is 0, 15, 30 or 45, seconds
            // ignored. For example, recordTimeStamp 4500 falls at minute 15, so
            // FitnessAggregateTask starts with 4500000 ms.
            if (minutes % 15 == 0) {
                new FitnessAggregateTask(new WeakReference<>(this), recordTimestamp * 1000L).execute();
            }
            long currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
            // The delta is the current time in seconds minus the record time. Records up to 90
            // seconds old post RecentFitnessEvent, and so do records timed ahead of the clock,
            // whose delta is negative.
            long timeDelta = TimeUnit.MILLISECONDS.toSeconds(currentTime) - recordTimestamp;
            if (timeDelta <= 90) {
                EventBusWrapper.getInstance().postEvent(new RecentFitnessEvent(address, deviceId, recordTimestamp));
            }
        } else {
            if (debugEnabled)
                Logger.e("Fitness data is null. Not writing to db");
        }
    }

    /**
     * Rows are deleted through deleteByDeviceFrom with the record's device and time before the
     * upsert writes the new row. A null parse result writes nothing.
     */
    private void saveInvalidFitness(byte[] btData, String address, String deviceId) {
        InvalidFitness fm = InvalidFitness.getInvalidFitness(btData, address, deviceId);

        if (fm != null) {
            invalidFitnessRepository.deleteByDeviceFrom(fm.deviceId, fm.recordTimeStamp);
            invalidFitnessRepository.upsert(fm);
            if (debugEnabled)
                Logger.e("Save Invalid fitness " + fm.recordTimeStamp);
        }
    }

    /**
     * Java bytes are signed, so only first bytes 0x01 to 0x7F return true. 0x00 and 0x80 to 0xFF,
     * such as 0x85 read as -123, return false and send the record to saveInvalidFitness.
     */
    private boolean isEncrypted(byte[] btData) {
        if (btData[0] > 0) {
            return true;
        } else
            return false;
    }

    /**
     * Rounds value up toward positive infinity to a multiple of multiple: roundUp(13, 16) = 16,
     * roundUp(104, 8) = 104, roundUp(-10, 8) = -8. A multiple of 0 returns value unchanged.
     */
    private static int roundUp(final int value, final int multiple) {
        if (multiple == 0) {
            return value;
        }
        final int remainder = Math.abs(value) % multiple;
        if (remainder == 0) {
            return value;
        }
        if (value < 0) {
            return -(Math.abs(value) - remainder);
        }
        return value + multiple - remainder;
    }
}
