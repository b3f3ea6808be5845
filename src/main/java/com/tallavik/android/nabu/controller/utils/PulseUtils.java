/*
 * Buffers pulse readings kept as a JSON list in the "PULSE_LIST" preference, groups them into
 * five-minute windows whose ends have passed, and appends each group as a summary record to a JSON
 * file in the cache directory. Any readings not yet grouped are written back to the preference.
 * groupPulseData holds PULSE_LIST_LOCK for the whole read, group and write-back cycle, and passes
 * finished groups to savePulseBatches, which merges them with the records already in the file. The
 * remaining helpers detect two frame kinds by a hex marker, decode text from their payload, map
 * RSSI to a coarse level and send a handshake notification over BLE.
 */
package com.tallavik.android.nabu.controller.utils;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.api.util.FileStorage;
import com.tallavik.android.nabu.base.json.JsonMapperProvider;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.controller.AppResources;
import com.tallavik.android.nabu.controller.models.NabuNotification;
import com.tallavik.android.nabu.controller.models.PulseList;
import com.tallavik.android.nabu.controller.models.PulseModel;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PulseUtils {
    /**
     * Guards the read-modify-write of the "PULSE_LIST" preference; code that appends to that
     * preference without holding it could have its new readings overwritten by the write-back
     * below.
     */
    public static final Lock PULSE_LIST_LOCK = new ReentrantLock();

    public static void groupPulseData(Context context) {

        PULSE_LIST_LOCK.lock();

        String data = NabuPrefs.getString2(context, "PULSE_LIST");
        // This early return has to release the lock itself because no try/finally covers the
        // method.
        if (TextUtils.isEmpty(data)) {
            PULSE_LIST_LOCK.unlock();
            return;
        }

        ArrayList<PulseModel> pulseList = null;
        ObjectMapper objectMapper = JsonMapperProvider.getInstance().getObjectMapper();
        JavaType type = objectMapper.getTypeFactory().
                constructCollectionType(ArrayList.class, PulseModel.class);
        // If parsing fails, pulseList stays null, nothing is grouped and the stored preference is
        // left as it was.
        try {
            pulseList = objectMapper.readValue(data, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (pulseList != null && pulseList.size() > 0) {
                //calculate start and end time range

                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // The first reading sets the first window, so the list is treated as being in time
                // order.
                calendar.setTimeInMillis(pulseList.get(0).timeStamp);
                // Worked example: a first reading at 10:07:42 gives a start of 10:05:01.000 and a
                // limit of 10:10:00, so the window covers 10:05:01 through 10:10:00 inclusive.
                calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) / 5) * 5);
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 0);

                long startTimeMillis = calendar.getTimeInMillis();
                long limitMillis = startTimeMillis + 299 * 1000;
                Calendar utcCurrent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // Nothing is grouped until the first window has fully elapsed.
                if (utcCurrent.getTimeInMillis() > limitMillis) {

                    HashMap<String, Set<PulseModel>> groupedData = new HashMap<>();
                    Set<PulseModel> pulseBatch = new HashSet<>();
                    boolean enoughForPreviousBatch;
                    Iterator<PulseModel> iterator = pulseList.iterator();

                    while (iterator.hasNext()) {
                        PulseModel pulseModel = iterator.next();
                        //check time if < 5 min
                        enoughForPreviousBatch = false;

                        // A reading past the current limit closes the open batch, keyed by the
                        // window end in epoch seconds.
                        if (pulseModel.timeStamp > limitMillis) {
                            if (pulseBatch.size() > 0) {
                                groupedData.put(String.valueOf(limitMillis / 1000), pulseBatch);
                                //reinit data
                                pulseBatch = new HashSet<>();
                            }

                            //find next time range; stop once a range has not yet elapsed
                            while (pulseModel.timeStamp > limitMillis) {
                                // Steps the limit forward five minutes at a time. If the window
                                // containing this reading is still open, this reading and every
                                // later one stay in the list. Example: limit 10:10:00, reading at
                                // 10:12:00, now 10:13:00 gives a new limit of 10:15:00, which is
                                // not yet past, so the loop stops.
                                limitMillis = limitMillis + (5 * 60 * 1000);
                                Calendar nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                if (nowCalendar.getTimeInMillis() <= limitMillis) {
                                    enoughForPreviousBatch = true;
                                    break;
                                }
                            }
                        }

                        if (enoughForPreviousBatch) {
                            break;
                        }

                        pulseBatch.add(pulseModel);
                        // Grouped readings are removed so that only the unconsumed remainder is
                        // written back.
                        iterator.remove();

                        // The last reading flushes its batch, because no later reading will close
                        // it.
                        if (!iterator.hasNext()) {
                            //no further data
                            groupedData.put(String.valueOf(limitMillis / 1000), pulseBatch);
                        }
                    }

                    if (groupedData.size() > 0) {
                        //save data
                        savePulseBatches(context, groupedData);
                    }

                    // If serialization fails, the original string is stored again, so readings
                    // already saved to the file stay in the preference and can be grouped again on
                    // a later call.
                    String updatedPulseList = data;
                    if (pulseList.size() > 0) {
                        try {
                            updatedPulseList = objectMapper.writeValueAsString(pulseList);
                        } catch (JsonGenerationException e) {
                            e.printStackTrace();
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty string makes the next call return at the isEmpty check.
                        updatedPulseList = "";
                    }
                    NabuPrefs.setString(context, "PULSE_LIST", updatedPulseList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PULSE_LIST_LOCK.unlock();
    }

    /**
     * Turns each map entry into one PulseList record, appends it to the records parsed from the
     * file, and rewrites the whole file.
     */
    private static void savePulseBatches(Context context, HashMap<String, Set<PulseModel>> groupedData) {
        ArrayList<PulseList> fileDataList = new ArrayList<>();
        String fileData = "";

        File PathLocation = new File(context.getCacheDir().getAbsolutePath() + "/nabu_data");
        PathLocation.mkdirs();
        String path = PathLocation.getAbsolutePath() + "/file_pulse.bin";

        File file = new File(path);
        ObjectMapper objectMapper = JsonMapperProvider.getInstance().getObjectMapper();

        //get cache list
        if (file != null && file.exists() && file.length() > 0) {
            fileData = FileStorage.readFromFile(file);
            if (!TextUtils.isEmpty(fileData)) {
                JavaType type = objectMapper.getTypeFactory().
                        constructCollectionType(ArrayList.class, PulseList.class);
                try {
                    // If parsing fails, the list stays empty, so the rewritten file holds only the
                    // new records.
                    fileDataList = objectMapper.readValue(fileData, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Jackson returns null when the file holds the JSON literal null.
        if (fileDataList == null) {
            fileDataList = new ArrayList<>();
        }

        for (String timeStamp : groupedData.keySet()) {

            Set<PulseModel> pulseList = groupedData.get(timeStamp);

            PulseList pulseListData = new PulseList();
            pulseListData.timeStamp = timeStamp;
            // Coordinates are always stored as an empty array.
            double[] gpsCoordinates = new double[]{};
            pulseListData.gpsCoordinates = gpsCoordinates;

            List<String> bandIdList = new ArrayList<>();
            List<Integer> signalStrengthList = new ArrayList<>();

            for (PulseModel pulseModel : pulseList) {
                bandIdList.add(pulseModel.bandId);
                // Levels are added in set iteration order, so range[i] pairs with bandIdList[i] by
                // index.
                signalStrengthList.add(PulseUtils.rssiToLevel(pulseModel.rssi));
            }

            pulseListData.bandIdList = bandIdList.toArray(new String[bandIdList.size()]);
            pulseListData.range = signalStrengthList.toArray(new Integer[signalStrengthList.size()]);

            fileDataList.add(pulseListData);
        }

        // The list is empty only when the file had no records and groupedData was empty; in that
        // case any existing file is deleted.
        if (fileDataList.size() > 0) {
            try {
                fileData = objectMapper.writeValueAsString(fileDataList);
            } catch (JsonGenerationException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(fileData) && file != null) {
                FileStorage.writeToFile(context, file, fileData);
            }
        } else {
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Decodes the 24 hex digits (12 bytes) that follow the first marker as characters. Returns an
     * empty string for other frames. substring throws if fewer than 24 digits follow the marker.
     */
    public static String extractPayloadText(byte[] value) {
        StringBuilder stringBuilader = new StringBuilder();
        if (PulseUtils.isType04Frame(value)) {
            String textTemp04 = ByteUtils.toHexString(value).split("BBAA040A020D")[1];
            textTemp04 = textTemp04.substring(0, 24);
            stringBuilader.append(PulseUtils.hexToText(textTemp04));
        } else if (PulseUtils.isType09Frame(value)) {
            String textTemp09 = ByteUtils.toHexString(value).split("BBAA090A010E")[1];
            textTemp09 = textTemp09.substring(0, 24);
            stringBuilader.append(PulseUtils.hexToText(textTemp09));
        }
        return stringBuilader.toString();
    }

    public static boolean isType04Frame(byte[] value) {
        // The contains check is case-sensitive, so it relies on toHexString producing uppercase
        // digits to match this marker.
        return ByteUtils.toHexString(value).contains("BBAA040A020D");
    }

    public static boolean isType09Frame(byte[] value) {
        return ByteUtils.toHexString(value).contains("BBAA090A010E");
    }

    /**
     * Each pair of hex digits becomes one char with that code; for example "4142" gives "AB". A
     * trailing odd digit is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static String hexToText(String hexString) {
        StringBuilder t = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(hexString) || hexString.length() < 2) {
            return t.toString();
        }
        for (int i = 0; i < hexString.length() - 1; i += 2) {
            String output = hexString.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            t.append((char) decimal);
            sb.append(decimal);
        }
        return t.toString();
    }

    /**
     * The bounds are strict: -40 maps to 1, -50 to 2, and -100 to 3.
     */
    public static int rssiToLevel(int rssi) {
        int range;
        if (rssi > -50) range = 1;
        else if (rssi > -100) range = 2;
        else range = 3;
        return range;
    }

    public static void sendHandshakeNotification(Context context, String address) {
        // Builds a HANDSHAKE notification with the localized handshake text and an empty last
        // argument, then sends it to the BLE device at address.
        NabuNotification nn = NotificationUtils.buildNotification(context, context.getPackageName(),
                NabuNotification.TypeCodes.typeCodes().get("HANDSHAKE"),
                context.getString(AppResources.StringResources.handshake), "");
        BleCommandSender.getInstance().sendNotificationText(context, address, nn);
    }
}
