/*
 * Stores objects in Avro container files inside the app-private "data" directory, one file per
 * simple class name, using a schema reflected from the object's runtime class. load reads every
 * record in that file, and for NabuSettings it falls back to reading the fields one at a time
 * through a generic record when the reflect reader throws AvroTypeException. save either creates
 * the file, rewrites it with an equal element replaced, or appends to it. remove and truncate
 * rebuild the file through the same reflected schema. Every method derives the file path from the
 * argument's class, so any instance of that class can be passed in.
 */
package com.tallavik.android.nabu.base.db;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.models.NabuSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.AvroTypeException;
import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.avro.reflect.ReflectDatumWriter;
import org.apache.avro.util.Utf8;

public class AvroStore {
    private static AvroStore instance;
    private String directory;

    private AvroStore(String directory){
        this.directory = directory;
    }


    /**
     * Builds a store whose directory is the app-private "data" directory plus a trailing
     * separator, so file names can be appended to it directly.
     */
    public static AvroStore getInstance(Context context){
        return instance == null ? new AvroStore(context.getDir("data", Context.MODE_PRIVATE) + File.separator) : instance;
    }

    @SuppressWarnings({"unchecked","ConstantConditions"})
    public <T> ArrayList<T> load(T object){
        // Stays empty when the file does not exist, so callers get an empty list rather than null
        // for a class that was never saved.
        ArrayList<T> objectList = new ArrayList<>(2);
        // For a NabuSettings argument the path is directory + "NabuSettings.avro"; classes with
        // the same simple name in different packages would map to the same file.
        String file = directory + object.getClass().getSimpleName() + ".avro";

        if(new File(file).exists()) {
            try {
                // The reflected schema is the reader schema, and Avro resolves it against the
                // writer schema stored in the file header; a mismatch it cannot resolve raises
                // AvroTypeException.
                Schema datumSchema = ReflectData.get().getSchema(object.getClass());
                ReflectDatumReader<T> datumReader = new ReflectDatumReader<>(datumSchema);
                DataFileReader<T> dataFileReader = new DataFileReader<>(new File(file), datumReader);

                try {
                    while (dataFileReader.hasNext()) {
                        objectList.add(dataFileReader.next());
                    }
                } finally {
                    // Closing in finally releases the file handle even when a record fails to
                    // decode part way through.
                    dataFileReader.close();
                }

            } catch (AvroTypeException ate) {
                //Fallback for NabuSettings files that the reflect reader cannot read: read the fields one by one
                Schema datumSchema = ReflectData.get().getSchema(object.getClass());
                ReflectDatumReader<T> datumReader = new ReflectDatumReader<>(datumSchema);

                // Only NabuSettings gets the field-by-field fallback; for other types the list
                // keeps whatever records were read before the exception.
                if (object instanceof NabuSettings) {
                    // With no schema given, the generic reader decodes with the writer schema from
                    // the file itself, so fields the current class no longer matches can still be
                    // read.
                    DatumReader<GenericRecord> datumReader2 = new GenericDatumReader<>();
                    DataFileReader<GenericRecord> dataFileReader2 = null;
                    try {
                        dataFileReader2 = new DataFileReader<>(new File(file), datumReader2);
                        // One record object is reused for every row, because next(setting) fills
                        // it in place instead of allocating a new one.
                        GenericRecord setting = new GenericData.Record(dataFileReader2.getSchema());
                        while (dataFileReader2.hasNext()) {
                            dataFileReader2.next(setting);

                            int WristPlacement = (int) setting.get("WristPlacement");
                            int Brightness = (int) setting.get("Brightness");
                            int Gesture = (int) setting.get("Gesture");
                            int ScreenTimeOut = (int) setting.get("ScreenTimeOut");
                            int Vibration = (int) setting.get("Vibration");
                            int Handshake = (int) setting.get("Handshake");
                            int FitnessDataTracking = (int) setting.get("FitnessDataTracking");
                            int Biodata = (int) setting.get("Biodata");
                            int SleepMode = (int) setting.get("SleepMode");
                            int ShakeToDismiss = (int) setting.get("ShakeToDismiss");
                            int Pulse = (int) setting.get("Pulse");
                            int ClockFormat = (int) setting.get("ClockFormat");
                            int ScrollingSpeed = (int) setting.get("ScrollingSpeed");
                            int DisplayUnit = (int) setting.get("DisplayUnit");
                            int ClockReturn = (int) setting.get("ClockReturn");
                            int DND = (int) setting.get("DND");
                            // The generic reader returns strings as Utf8, so they must be
                            // converted before being assigned to String fields.
                            String SerialNumber = ((Utf8) setting.get("SerialNumber")).toString();
                            int AlarmLight = (int) setting.get("AlarmLight");
                            int NotificationLight = (int) setting.get("NotificationLight");
                            int IncomingCallLight = (int) setting.get("IncomingCallLight");
                            String DeviceID = ((Utf8) setting.get("DeviceID")).toString();
                            String Model = ((Utf8) setting.get("Model")).toString();
                            int DoubleTapAction = (int) setting.get("DoubleTapAction");
                            int BlockIncomingCall = (int) setting.get("BlockIncomingCall");
                            int BlockAlarm = (int) setting.get("BlockAlarm");
                            int BlockAppNotification = (int) setting.get("BlockAppNotification");
                            int RemoteControl = (int) setting.get("RemoteControl");
                            int RemoteControlApp = (int) setting.get("RemoteControlApp");
                            int RemoteControlAction = (int) setting.get("RemoteControlAction");
                            // Defaults to 1 for files whose schema lacks this field; the lookup or
                            // unboxing then throws, and the catch below keeps the default.
                            int automaticSleepTracking = 1;
                            try
                            {
                                automaticSleepTracking = (int) setting.get("AutomaticSleepTracking");
                            }
                            catch (Exception e)
                            {
                                Logger.d("AutomaticSleepTracking is available only in Nemo onwards");
                            }

                            // The default menu is shown only for model "04"; TextUtils.equals
                            // returns false rather than throwing when Model is null.
                            boolean showMenu = TextUtils.equals(Model, "04");

                            NabuSettings nabuSettings = new NabuSettings();
                            nabuSettings.WristPlacement = WristPlacement;
                            nabuSettings.Brightness = Brightness;
                            nabuSettings.Gesture = Gesture;
                            nabuSettings.ScreenTimeOut = ScreenTimeOut;
                            nabuSettings.Vibration = Vibration;
                            nabuSettings.SerialNumber = SerialNumber;
                            nabuSettings.Handshake = Handshake;
                            nabuSettings.FitnessDataTracking = FitnessDataTracking;
                            nabuSettings.Biodata = Biodata;
                            nabuSettings.SleepMode = SleepMode;
                            nabuSettings.AutomaticSleepTracking = automaticSleepTracking;
                            nabuSettings.ShakeToDismiss = ShakeToDismiss;
                            nabuSettings.Pulse = Pulse;
                            nabuSettings.ClockFormat = ClockFormat;
                            nabuSettings.ScrollingSpeed = ScrollingSpeed;
                            nabuSettings.DeviceID = DeviceID;
                            nabuSettings.Model = Model;
                            nabuSettings.AlarmLight = AlarmLight;
                            nabuSettings.NotificationLight = NotificationLight;
                            nabuSettings.IncomingCallLight = IncomingCallLight;
                            nabuSettings.DoubleTapAction = DoubleTapAction;
                            nabuSettings.BlockIncomingCall = BlockIncomingCall;
                            nabuSettings.BlockAlarm = BlockAlarm;
                            nabuSettings.BlockAppNotification = BlockAppNotification;
                            nabuSettings.DisplayUnit = DisplayUnit;
                            nabuSettings.ClockReturn = ClockReturn;
                            nabuSettings.DND = DND;
                            nabuSettings.RemoteControl = RemoteControl;
                            nabuSettings.RemoteControlApp = RemoteControlApp;
                            nabuSettings.RemoteControlAction = RemoteControlAction;
                            // The menu defaults are set from showMenu after all plain fields are
                            // copied.
                            nabuSettings.getMenu().setDefaultMenu(showMenu);
                            objectList.add((T) nabuSettings);
                        }
                    }
                    catch (IOException e)
                    {
                        // An I/O failure is only logged, so the caller receives the settings built
                        // before the failure.
                        Logger.e("Avro Casting Fail");
                        e.printStackTrace();
                    }
                    finally
                    {
                        // The reader stays null if the DataFileReader constructor failed, so it is
                        // closed only when it was actually opened.
                        if (dataFileReader2 != null) {
                            try {
                                dataFileReader2.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Other failures are printed and swallowed, and the partially filled list is still
                // returned.
                e.printStackTrace();
            }
        }

        return objectList;
    }

    /**
     * Returns true only when the write finished and the writer closed without any exception; every
     * failure yields false.
     */
    public <T> boolean save(T object){
        boolean saved = false;

        try {
            String file = directory + object.getClass().getSimpleName() + ".avro";
            Schema datumSchema = ReflectData.get().getSchema(object.getClass());
            ReflectDatumWriter<T> datumWriter = new ReflectDatumWriter<>(datumSchema);
            DataFileWriter<T> dataFileWriter = new DataFileWriter<>(datumWriter);

            try {
            // For a new file, create writes the header with the reflected schema before the first
            // record is appended.
            if(!new File(file).exists()){
                dataFileWriter.create(datumSchema, new File(file));
                dataFileWriter.append(object);
            } else {
                // The whole file is loaded so that an existing equal element can be found with T's
                // equals method.
                List<T> objectList = load(object);

                if(objectList.contains(object)){
                    // For example, if the file holds [A, B] and the saved object equals B, the
                    // list becomes [A, saved object], and create then overwrites the file with
                    // both records.
                    objectList.set(objectList.indexOf(object), object);

                    dataFileWriter.create(datumSchema, new File(file));

                    for(T o : objectList){
                        dataFileWriter.append(o);
                    }
                } else {
                    // appendTo reopens the existing file and writes after its last block, reusing
                    // the file's own schema and sync marker, so nothing already stored is
                    // rewritten.
                    dataFileWriter.appendTo(new File(file));
                    dataFileWriter.append(object);
                }
            }

            } finally {
                // Closing flushes the buffered block to disk, and a record that has not been
                // flushed is not on disk.
                dataFileWriter.close();
            }
            saved = true;
        } catch (Exception e){
            e.printStackTrace();
        }

        return saved;
    }

    /**
     * Each element goes through save on its own, so every call reloads and rewrites or appends to
     * the file; individual failures are ignored.
     */
    public <T> void saveAll(List<T> objectList){
        for (T object: objectList) {
            save(object);
        }
    }

    /**
     * Removes the first stored element equal to the argument, comparing with T's equals; returns
     * false and writes nothing when no element matches.
     */
    public <T> boolean remove(T object){
        boolean removed = false;
        List<T> objectList = load(object);

        if(objectList.remove(object)){
            if(objectList.size() == 0){
                truncate(object);
            } else {
                // For example, removing B from [A, B, C] truncates the file and then saves A and C
                // again; since truncate leaves a file with only a header, each save loads that
                // file and appends.
                truncate(object);
                saveAll(objectList);
            }

            removed = true;
        }

        return removed;
    }

    /**
     * create overwrites any existing file with a header and no records, so the file still exists
     * and a later load returns an empty list.
     */
    public <T> boolean truncate(T object){
        boolean truncated = false;

        try {
            String file = directory + object.getClass().getSimpleName() + ".avro";
            Schema datumSchema = ReflectData.get().getSchema(object.getClass());
            ReflectDatumWriter<T> datumWriter = new ReflectDatumWriter<>(datumSchema);
            DataFileWriter<T> dataFileWriter = new DataFileWriter<>(datumWriter);

            try {
                dataFileWriter.create(datumSchema, new File(file));
            } finally {
                dataFileWriter.close();
            }

            truncated = true;
        } catch (Exception e){
            e.printStackTrace();
        }

        return truncated;
    }
}
