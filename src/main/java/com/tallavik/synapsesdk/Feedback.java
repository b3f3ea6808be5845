/*
 * Collects a user feedback report, posts it as a multipart form and returns the numeric ticket the
 * server sends back. Submit drives the work. GetEntity fills placeholders and gathers app version,
 * user and device data, then AddFiles and AddLogs zip the supplemental files and filtered logcat
 * output into temp files in the cache directory. Those temp files are recorded in mTempFiles and
 * deleted only after the request finishes, because the form parts stream from them when the call
 * executes. The caller sets the public fields before Submit, and GetEntity writes placeholders
 * back into the text fields.
 */
package com.tallavik.synapsesdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class Feedback
{
    public enum Category
    {
        GENERAL,
        FEATURE_REQUEST,
        BUG_REPORT;

        /**
         * Maps a category to the numeric code sent in the "category" form part: GENERAL is 1,
         * FEATURE_REQUEST is 2 and BUG_REPORT is 3. The default label shares GENERAL's branch, so
         * any unmatched value is sent as 1.
         */
        static int GetValue(Category c)
        {
            switch (c)
            {
                default:
                case GENERAL:
                    return 1;
                case FEATURE_REQUEST:
                    return 2;
                case BUG_REPORT:
                    return 3;
            }
        }
    }

    /**
     * Address the report is posted to; settable so a run can point it at another server.
     */
    public static String SUBMIT_URL = "https://feedback.vendor.example/report/submit";

    /**
     * Starts as the placeholder; GetEntity also swaps a null or empty title back to it before
     * building the form.
     */
    public String Title = STR_EMPTY_FIELD;
    public String Description = STR_EMPTY_FIELD;
    public String SupplementalData = STR_EMPTY_FIELD;

    public Category FeedbackCategory = Category.GENERAL;
    /**
     * Files zipped into one archive; null or an empty list means no archive part is added.
     */
    public List<File> SupplementalFiles;
    /**
     * When true, logcat lines for the collected process ids are zipped and attached.
     */
    public boolean IncludeLogs = true;
    
    private final static String STR_EMPTY_FIELD = "--notdefined";
    private final static String TAG = "Feedback";
    private final static int BUFFSIZE = 4096;

    /**
     * Temp zip files created while building the body. Submit deletes and clears them after each
     * attempt, so one instance can submit again.
     */
    private final List<File> mTempFiles = new ArrayList<File>();
    
    /**
     * Returns the server's reply parsed as a long, or 0 when building, sending or parsing fails.
     * Every failure is logged and swallowed rather than thrown. The network and file I/O run on
     * the calling thread, since the call executes synchronously.
     */
    public long Submit()
    {
        long ticket = 0;

        try
        {
            final Request req = new Request.Builder()
                                  .url(SUBMIT_URL)
                                  .post(GetEntity())
                                  .build();
            // A non-2xx status comes back as an XML error document, not an exception, so it
            // reaches the parse below and fails there. For example, a 400 reply yields text
            // starting with "<COP>", Long.valueOf throws and ticket stays 0.
            String res = HttpUtility.getInstance().getStringResponse(req);
            Logger.i(TAG, "Feedback response: " + res);
            try
            {
                ticket = Long.valueOf(res);
            }
            catch (Exception e)
            {
                Logger.e(TAG, "Parse failed", e);
                Logger.e(TAG, "Failed to parse \"" + res + "\" as a long");
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "ExecuteRequest failed", e);
        }
        finally
        {
            // Runs in finally so temp files are removed on success and failure alike. Deletion has
            // to wait until here because the file parts are read when the request executes.
            for (File f : mTempFiles)
            {
                f.delete();
            }
            mTempFiles.clear();
        }

        return ticket;
    }

    /**
     * Builds the multipart form body. Empty text fields become the placeholder, as do values that
     * cannot be gathered: the version when the package lookup fails, and the memory size below API
     * 16. The annotation covers the totalMem call, which is guarded by the runtime version check.
     */
    @TargetApi(16)
    private RequestBody GetEntity() throws UnsupportedEncodingException
    {
        if (TextUtils.isEmpty(Title))
        {
            Title = STR_EMPTY_FIELD;
        }
        if (TextUtils.isEmpty(Description))
        {
            Description = STR_EMPTY_FIELD;
        }
        if (TextUtils.isEmpty(SupplementalData))
        {
            SupplementalData = STR_EMPTY_FIELD;
        }
        
        // Stays the placeholder if the package manager cannot find this package.
        String strVersion = STR_EMPTY_FIELD;
        try
        {
            Context ctx = SynapseSDK.AppContext;
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            strVersion =  info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.e(TAG, "Unable to retrieve version information", e);
        }

        String strServerIp = Authentication.getIntance().GetCurrentUser().GetServerIp();
        if (strServerIp == null)
        {
            strServerIp = "0.0.0.0";
        }

        int nServiceCode = SynapseSDK.GetInstance().GetServiceCode();

        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart("category", String.valueOf(Category.GetValue(FeedbackCategory)));
        // Zero-padded to at least four digits: service code 7 becomes "0007", while 12345 stays
        // "12345".
        formBuilder.addFormDataPart("product", String.format("%04d", nServiceCode));
        formBuilder.addFormDataPart("version", strVersion);
        formBuilder.addFormDataPart("title", Title);
        formBuilder.addFormDataPart("description", Description);
        formBuilder.addFormDataPart("extra_data", SupplementalData);
        formBuilder.addFormDataPart("razer_id", Authentication.getIntance().GetCurrentUser().GetId());
        formBuilder.addFormDataPart("server_ip", strServerIp);
        formBuilder.addFormDataPart("language", "en");
        formBuilder.addFormDataPart("os", SystemInfo.GetOsName());
        formBuilder.addFormDataPart("os_version", SystemInfo.GetOsVersion());
        formBuilder.addFormDataPart("os_language", SystemInfo.GetLocale());
        formBuilder.addFormDataPart("cpu_type", SystemInfo.GetArchitecture());
        // These hardware fields are not measured here and always carry the placeholder.
        formBuilder.addFormDataPart("cpu_speed", STR_EMPTY_FIELD);
        formBuilder.addFormDataPart("gpu_type", STR_EMPTY_FIELD);
        formBuilder.addFormDataPart("gpu_speed", STR_EMPTY_FIELD);
        formBuilder.addFormDataPart("memory_type", STR_EMPTY_FIELD);
        formBuilder.addFormDataPart("memory_speed", STR_EMPTY_FIELD);
        formBuilder.addFormDataPart("system", "1");
        formBuilder.addFormDataPart("device", "0");
        // MemoryInfo.totalMem exists only from API 16, so older devices send the placeholder
        // instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager)SynapseSDK.AppContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            formBuilder.addFormDataPart("memory_size", String.valueOf(memoryInfo.totalMem));
        }
        else
        {
            formBuilder.addFormDataPart("memory_size", STR_EMPTY_FIELD);
        }
        // Files are attached before logs; both steps may create temp files that Submit deletes
        // later.
        AddFiles(formBuilder);
        AddLogs(formBuilder);
        
        return formBuilder.build();
    }

    /**
     * Adds a "zip_log" part holding one zip entry with the filtered logs, but only when
     * IncludeLogs is true and GetLogs returns non-null. An I/O failure is logged and the part is
     * omitted, leaving the rest of the form intact.
     */
    private void AddLogs(MultipartBody.Builder formBuilder)
    {
        if (IncludeLogs)
        {
            String strLogs;
            FileOutputStream fos = null;
            File tmp;
            try
            {
                strLogs = GetLogs();
                if (strLogs != null)
                {
                    tmp = File.createTempFile("logs", ".zip", SynapseSDK.AppContext.getCacheDir());
                    // Recorded before writing so Submit deletes it even if zipping fails partway.
                    mTempFiles.add(tmp);
                    fos = new FileOutputStream(tmp);
                    ZipOutputStream zipOut = new ZipOutputStream(fos);
                    ZipEntry ze = new ZipEntry("Android_razer.log");
                    zipOut.putNextEntry(ze);
                    // getBytes encodes with the platform default charset.
                    zipOut.write(strLogs.getBytes());
                    zipOut.closeEntry();
                    // Closing the zip stream also closes fos, which is why fos is closed
                    // explicitly only in the catch.
                    zipOut.close();
                    // The part has no media type; its body is read from the temp file when the
                    // request is sent.
                    formBuilder.addFormDataPart("zip_log", tmp.getName(), RequestBody.create(null, tmp));
                }
            }
            catch (IOException e)
            {
                Logger.e(TAG, "Failed to add logs to feedback report", e);
                try
                {
                    if (fos != null)
                    {
                        fos.close();
                    }
                }
                catch (IOException e1)
                {
                    Logger.e(TAG, "Parse failed", e1);
                }
            }
        }
    }

    /**
     * Dumps the current logcat buffer in threadtime format and keeps only lines that contain one
     * of the ids from GetProcessIds, using plain substring containment. Returns null if reading
     * throws, otherwise a string that may be empty.
     */
    private String GetLogs()
    {
        String strLogs = null;
        Process process = null;
        try
        {
            List<String> sessionIds = GetProcessIds();
            
            // The -d flag makes logcat dump what is buffered and exit, so the read loop ends
            // instead of blocking.
            process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            BufferedReader br = new BufferedReader(new       
                  InputStreamReader(process.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            // Keep only lines that mention one of the collected process ids
            while ((line = br.readLine()) != null)
            {
                for (String id: sessionIds)
                {
                    if (line.contains(id))
                    {
                        sb.append(line).append('\n');
                    }
                }
            }
            strLogs = sb.toString();
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error reading logs", e);
        }
        finally
        {
            // Destroys the logcat child process whether or not reading succeeded.
            if (process != null)
            {
                process.destroy();
            }
        }
        return strLogs;
    }

    /**
     * Returns the first number found on each logcat line that contains the session-start marker,
     * plus this process's own pid. The pid is appended last, and only when the scan finishes
     * without an exception.
     */
    private List<String> GetProcessIds()
    {
        List<String> retVal = new ArrayList<String>();
        Process process = null;
        try
        {
            process = Runtime.getRuntime().exec("logcat -d -v process");
            BufferedReader br = new BufferedReader(new       
                  InputStreamReader(process.getInputStream()));
            String line;
            // Takes the first run of digits on the marker line. With a line such as "I( 4321) ***
            // Session Start ***", the id collected is "4321".
            Pattern pattern = Pattern.compile("[0-9]+");
            Matcher matcher = null; 
            while ((line = br.readLine()) != null)
            {
                if (line.contains("*** Session Start ***"))
                {
                    matcher = pattern.matcher(line);
                    if (matcher.find())
                    {
                        retVal.add(matcher.toMatchResult().group());
                    }
                }
            }
            // Keeps the current process's lines even if no session marker is in the buffer.
            retVal.add(String.valueOf(android.os.Process.myPid()));
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error reading logs", e);
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }
        return retVal;
    }

    /**
     * Zips every supplemental file into one temp archive and attaches it as the "dxdiag" part,
     * naming each entry by the file's base name. A failure while copying one file is logged and
     * that file is skipped.
     */
    private void AddFiles(MultipartBody.Builder formBuilder)
    {
        FileOutputStream fos = null;
        File tmp;
        try
        {
            if (SupplementalFiles != null && SupplementalFiles.size() != 0)
            {
                tmp = File.createTempFile("Supp", ".zip", SynapseSDK.AppContext.getCacheDir());
                mTempFiles.add(tmp);
                fos = new FileOutputStream(tmp);
                ZipOutputStream zipOut = new ZipOutputStream(fos);

                byte data[] = new byte[BUFFSIZE];
                int count;
                for (final File file: SupplementalFiles)
                {
                    // Opened outside the inner try, so a file that cannot be opened throws to the
                    // outer catch and no archive part is attached.
                    FileInputStream fi = new FileInputStream(file);
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFSIZE);
                    try
                    {
                        // When two files share a base name, putNextEntry throws a ZipException for
                        // the second; the inner catch logs it and skips that file.
                        zipOut.putNextEntry(new ZipEntry(file.getName()));
                        // Copies in BUFFSIZE chunks of 4096 bytes, writing only the count actually
                        // read.
                        while ((count = origin.read(data, 0, BUFFSIZE)) != -1)
                        {
                            zipOut.write(data, 0, count);
                        }
                        zipOut.closeEntry();
                    }
                    catch (Exception e)
                    {
                        Logger.e(TAG, "Failed to add " + file.getName()
                                + " to supplemental files.", e);
                    }
                    finally
                    {
                        origin.close();
                    }
                }

                // Closing writes the zip's central directory and closes fos. The part is added
                // only after this so the file is complete.
                zipOut.close();
                formBuilder.addFormDataPart("dxdiag", tmp.getName(), RequestBody.create(null, tmp));
            }
        }
        catch (IOException e)
        {
            Logger.e(TAG, "Failed to add logs to feedback report", e);
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (IOException e1)
            {
                Logger.e(TAG, "Parse failed", e1);
            }
        }
    }
}
