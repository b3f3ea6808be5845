/*
 * Uploads a band data file cached on the device in three chained network steps and reports the
 * outcome through UploadCallback. startUploadForBand checks the network, the cache file and
 * registration, then posts an XML COP request. copResponseListener picks a signing form from the
 * reply and sends the file as a multipart upload. uploadSuccessListener compares the returned ETag
 * with the file's MD5 and posts a notify request, whose listener deletes the file and calls
 * onUploadStarted. The listeners read context, dataType, bandId, model, copResponse and etag from
 * instance fields, so one instance carries one upload at a time, and a new start rewrites what
 * pending listeners see.
 */
package com.tallavik.android.nabu.api.core.remote.band;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.core.Endpoints;
import com.tallavik.android.nabu.api.request.HeaderStringRequest;
import com.tallavik.android.nabu.api.request.MultipartRequest;
import com.tallavik.android.nabu.api.request.XmlRequest;
import com.tallavik.android.nabu.api.models.xml.COP;
import com.tallavik.android.nabu.api.models.xml.COPResponse;
import com.tallavik.android.nabu.api.models.xml.Upload;
import com.tallavik.android.nabu.api.models.xml.UploadResponse;
import com.tallavik.android.nabu.api.models.xml.User;
import com.tallavik.android.nabu.api.network.RequestQueueManager;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.api.util.FileStorage;
import com.tallavik.android.nabu.api.util.RequestHeaders;
import com.tallavik.android.nabu.api.util.XmlSerializer;
import com.tallavik.android.nabu.base.util.CommonUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUploader {
    /**
     * Built once from Endpoints.serverUrl when the class loads; the COP XML is posted here to ask
     * for upload parameters.
     */
    public static String uploadUrl = Endpoints.serverUrl.concat("/1/upload/get");
    /**
     * Set only after the ETag matches the file's MD5; the notify request reads its Bucket and
     * ETag.
     */
    UploadResponse uploadResponse;
    /**
     * Chooses the cache file name and the notify data_type. It must be non-null, since
     * getLocalFilePath calls equals on it.
     */
    String dataType;
    String bandId;
    /**
     * Stored by copResponseListener before the upload is sent. buildNotifyRequest later reads its
     * Upload.Key, so notify depends on this having been set.
     */
    COPResponse copResponse;
    Context context;
    UploadCallback callback;
    /**
     * Quote-stripped ETag from the upload reply. uploadSuccessListener sets it and
     * uploadCompleteListener uses it to decide whether the file may be deleted.
     */
    String etag = "";
    /**
     * Subfolder appended to the app cache directory; every step rebuilds the file path from it.
     */
    String cacheFolder = "/nabu_data";
    /**
     * Gates all Logger output in this class.
     */
    boolean debug = false;
    /**
     * Optional; sent as the Nabu-Model header on the notify request only when non-empty.
     */
    String model;
    AccountApi accountManager;

    /**
     * The account API is looked up once here and used both for the registration check and for the
     * notify auth headers.
     */
    public DataUploader() {
        accountManager = ServiceLocator.getInstance().getAccountApi();
    }

    /**
     * Same as startUploadForBand with no model, so the notify request carries no Nabu-Model
     * header.
     */
    public void startUpload(Context context, String bandId, String dataType, UploadCallback callback) {
        startUploadForBand(context, bandId, null, dataType, callback);
    }

    /**
     * A null context returns at once without calling the callback. Otherwise the arguments are
     * stored first, because the later listeners read them from the fields.
     */
    public void startUploadForBand(Context context, String bandId, String model, String dataType, UploadCallback callback) {
        if (context != null) {
            this.context = context;
            this.callback = callback;
            this.dataType = dataType;
            this.bandId = bandId;
            this.model = model;
            User user = new User();
            if (!CommonUtils.isNetworkConnected(context)) {
                callback.onUploadFailed("No network connection found.");
            } else {
                if (debug) Logger.d("Upload Starting - " + dataType);
                // The folder is <app cache>/nabu_data; mkdirs makes sure it exists before the file
                // path is built inside it.
                File cacheDir = new File(this.context.getCacheDir().getAbsolutePath() + cacheFolder);
                cacheDir.mkdirs();
                String fileName = getLocalFilePath(cacheDir);
                File file = new File(fileName);
                // File.length returns 0 for a file that does not exist, so a missing file and an
                // empty one both end here.
                if (file == null || file.length() <= 0) {
                    if (debug) Logger.d("FAILED - " + dataType + " File is Null or Empty");
                    callback.onUploadFailed("File is null or empty");
                } else {
                    if (debug) Logger.e("File size: " + file.length());
                    // do authenticate
                    if (accountManager.isRegistered(this.context)) {
                        user.ID = accountManager.getCurrentUser(this.context).GetId();
                        user.Token = accountManager.getCurrentUser(this.context).GetToken();
                        COP cop = new COP();
                        cop.User = user;
                        String countryCode = CommonUtils.getCountryCode(context);
                        cop.CountryCode = countryCode;
                        // Asks for version 2, but the reply's Upload.ApiVersion still decides
                        // which upload form copResponseListener uses.
                        cop.ApiVersion = "2";
                        sendCopRequest(this.context, cop);
                    }
                }
            }

        }
    }

    private void sendCopRequest(Context context, COP cop) {//request upload url
        XmlSerializer serializer = new XmlSerializer();
        String copRequestBody = serializer.serialize(cop);
        // The XML reply is parsed as COPResponse; a failed request goes to the shared error
        // listener.
        XmlRequest<COPResponse> xmlRequest = new XmlRequest<>(context, uploadUrl, copRequestBody, COPResponse.class, copResponseListener(), uploadErrorListener());
        RequestQueueManager.getInstance().addToRequestQueue(xmlRequest);
    }

    private Response.Listener<UploadResponse> uploadSuccessListener() {
        return new Response.Listener<UploadResponse>() {
            @Override
            public void onResponse(UploadResponse uploadResponse) {
                if (debug) Logger.d("Upload Success - " + dataType);
                // Double quotes are removed before the comparison, so a header value "\"abc\""
                // becomes abc. The notify request still sends the unstripped ETag from
                // uploadResponse.
                String etag = uploadResponse.ETag.replaceAll("\"", "");
                File cacheDir = new File(context.getCacheDir().getAbsolutePath() + cacheFolder);
                cacheDir.mkdirs();
                String fileName = getLocalFilePath(cacheDir);
                File file = new File(fileName);
                // The path is rebuilt from the current fields, so it names the uploaded file only
                // if dataType and bandId are unchanged since the start.
                boolean isvalid = FileStorage.matchesMd5(etag, file);
                DataUploader.this.etag = etag;

                if (debug) Logger.d("MD5 check - " + dataType + ", " + isvalid);
                // On a mismatch no notify request is sent and the callback is not invoked.
                if (isvalid) {
                    if (debug) Logger.d("MD5 check - success" + dataType);
                    // notify cop upload successful
                    DataUploader.this.uploadResponse = uploadResponse;
                    notifyUploadComplete(context, uploadResponse);
                } else {
                    if (debug) Logger.d("MD5 check - fail" + dataType);
                }
            }
        };
    }

    private Response.Listener<String> uploadCompleteListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                if (debug) Logger.d("UPLOAD SUCCESSFUL - " + dataType);
                try {
                    JSONObject object = new JSONObject(body);
                    // optInt returns 0 when status is missing or not a number, so only an explicit
                    // 1 counts. Any other value, or a body that is not JSON, ends without calling
                    // the callback.
                    int status = object.optInt("status");
                    if (status == 1) {
                        File cacheDir = new File(context.getCacheDir().getAbsolutePath() + cacheFolder);
                        cacheDir.mkdirs();
                        String fileName = getLocalFilePath(cacheDir);
                        File file = new File(fileName);
                        // Uses the etag field stored after the upload. If the cache file was
                        // rewritten since then, its MD5 no longer tallies and the file is kept.
                        boolean m = FileStorage.matchesMd5(etag, file); //should tally
                        if (debug) Logger.d("Checking Current File MD5 " + m);
                        if (file != null) {
                            if (m) {
                                file.delete();
                            }
                        }
                        // Called on status 1 whether or not the file was deleted.
                        DataUploader.this.callback.onUploadStarted();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Maps dataType to a file under cacheDir. PULSE gives file_pulse.bin with no band id.
     * Otherwise FITNESS gives file_fitness, SLEEP gives file_sleep and any other type gives
     * file_raw, each followed by _<bandId>.bin. For example, SLEEP with band id A1 gives
     * <cacheDir>/file_sleep_A1.bin.
     */
    private String getLocalFilePath(File cacheDir) {
        String fileName;
        if (this.dataType.equals("PULSE")) {
            fileName = cacheDir.getAbsolutePath() + "/file_pulse.bin";
        } else {
            String dataTypeName = "file_raw";
            if (this.dataType.equals("FITNESS")) {
                dataTypeName = "file_fitness";
            } else if (this.dataType.equals("SLEEP")) {
                dataTypeName = "file_sleep";
            }
            fileName = cacheDir.getAbsolutePath() + "/" + dataTypeName + "_" + bandId + ".bin";
        }
        return fileName;
    }

    private Response.Listener<COPResponse> copResponseListener() {
        return new Response.Listener<COPResponse>() {
            @Override
            public void onResponse(COPResponse copResponse) {
                // A null reply, or one without Upload, fails with "Failed" and sends nothing.
                if (copResponse != null && copResponse.Upload != null) {
                    if (debug) Logger.e("CopResponse " + copResponse.toString() + " ");
                    DataUploader.this.copResponse = copResponse;
                    File cacheDir = new File(context.getCacheDir().getAbsolutePath() + cacheFolder);
                    cacheDir.mkdirs();
                    String fileName = getLocalFilePath(cacheDir);
                    File file = new File(fileName);
                    if (debug) Logger.e("fileName: " + file.getAbsolutePath());
                    // The file is checked again because it could have changed while the COP
                    // request was in flight.
                    if ((file != null && file.length() > 0)) {
                        // An empty or "1" ApiVersion uses the policy form and "2" uses the
                        // signature v4 form. Any other value sends no upload and calls no
                        // callback.
                        if (TextUtils.isEmpty(copResponse.Upload.ApiVersion) || TextUtils.equals("1",copResponse.Upload.ApiVersion)) {
                            uploadWithPolicy(context, copResponse.Upload, file);
                        } else if( TextUtils.equals("2", copResponse.Upload.ApiVersion) ) {
                            uploadWithSignatureV4(context, copResponse.Upload, file);
                        }
                        if(debug) Logger.d("Upload File - " + dataType);
                    } else {
                        if(debug) Logger.d("Upload Failed -" + dataType + " File is Empty");
                        DataUploader.this.callback.onUploadFailed("No Data");
                    }
                } else {
                    DataUploader.this.callback.onUploadFailed("Failed");
                }
            }
        };
    }

    /**
     * Shared by the COP, upload and notify requests. It logs only when debug is set, and reports
     * the request failure to UploadCallback.
     */
    private Response.ErrorListener uploadErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if(debug) Logger.e("Error in upload: " + dataType + " " + error.getMessage());
                    try {
                        if (error != null && error.networkResponse != null) {
                            // The error body is decoded as UTF-8 only to log it. Decoding errors
                            // are printed and do not stop the failure report below.
                            String errorString = new String(error.networkResponse.data, "utf-8");
                            if(debug) Logger.e("Upload_Starting: " + errorString);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached for every error, including a null one, so each of the three requests
                // ends in onUploadFailed("Failed") when it fails.
                DataUploader.this.callback.onUploadFailed("Failed");
            }
        };
    }

    /**
     * Sends the file to the URL from the COP reply with the policy field set: access key id, key,
     * policy, signature, success status and content type, all copied from the reply. The upload
     * reply is parsed as UploadResponse.
     */
    private void uploadWithPolicy(Context context, Upload copUpload, File file) {
        Map<String, String> headers = new HashMap<>();
        headers.put("AWSAccessKeyId", copUpload.AWSAccessKeyId);
        headers.put("key", copUpload.Key);
        headers.put("policy", copUpload.Policy);
        headers.put("signature", copUpload.Signature);
        headers.put("success_action_status", copUpload.SuccessActionStatus);
        headers.put("content-type", copUpload.ContentType);

        MultipartRequest multipartRequest = new MultipartRequest(context, copUpload.URL, file, headers, UploadResponse.class, uploadSuccessListener(), uploadErrorListener());
        RequestQueueManager.getInstance().addToRequestQueue(multipartRequest);
        if(debug) Logger.d("UploadingFile - " + dataType);
    }

    /**
     * Same upload as uploadWithPolicy, but with the v4 field set: the access key id and signature
     * give way to X-Amz-Credential, X-Amz-Algorithm, X-Amz-Date and X-Amz-Signature.
     */
    private void uploadWithSignatureV4(Context context, Upload copUpload, File file) {
        Map<String, String> headers = new HashMap<>();
        headers.put("key", copUpload.Key);
        headers.put("policy", copUpload.Policy);
        headers.put("X-Amz-Credential", copUpload.XAmzCredential);
        headers.put("X-Amz-Algorithm", copUpload.XAmzAlgorithm);
        headers.put("X-Amz-Date", copUpload.XAmzDate);
        headers.put("X-Amz-Signature", copUpload.XAmzSignature);
        headers.put("success_action_status", copUpload.SuccessActionStatus);
        headers.put("content-type", copUpload.ContentType);

        MultipartRequest multipartRequest = new MultipartRequest(context, copUpload.URL, file, headers, UploadResponse.class, uploadSuccessListener(), uploadErrorListener());
        RequestQueueManager.getInstance().addToRequestQueue(multipartRequest);
        if(debug) Logger.d("UploadingFile - " + dataType);
    }

    private void notifyUploadComplete(Context context, UploadResponse uploadResponse) {
        // The notify request goes to the fitness server, not to the serverUrl host that answered
        // the COP request.
        String notfyUrl = Endpoints.fitnessUrl.concat("/api/upload");
        Request stringRequest = buildNotifyRequest(context, this.model, notfyUrl, uploadResponse);
        RequestQueueManager.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Builds the POST that reports the uploaded object's bucket, key and etag, together with the
     * country, time zone and band data. It reads copResponse, so it can only run after the COP
     * reply was stored.
     */
    Request buildNotifyRequest(final Context context,final String model, final String url, final UploadResponse uploadResponse)  {
        Map<String, String> headers = RequestHeaders.getAuthHeaders(context, accountManager, 1010, "v5");
        if(!TextUtils.isEmpty(model)) {
            headers.put("Nabu-Model", model);
        }
        final Map<String, String> params = new HashMap<>();
        params.put("country_code", CommonUtils.getCountryCode(context));
        if (debug) Logger.d("Notifying Upload - " + dataType);
        // With a band id, FITNESS maps to fitness and every other type maps to sleep. An empty or
        // null band id always sends pulse, whatever dataType is.
        if (!TextUtils.isEmpty(bandId)) {
            params.put("band_id", bandId);
            params.put("data_type", dataType.equals("FITNESS")?"fitness":"sleep");
        } else {
            params.put("data_type", "pulse");
        }
        params.put("bucket", uploadResponse.Bucket);
        params.put("key", copResponse.Upload.Key);
        // The raw ETag, quotes included if the server sent them, unlike the stripped value kept in
        // the etag field.
        params.put("etag", uploadResponse.ETag);
        params.put("timezone", CommonUtils.getDefaultCode());
        if(debug) Logger.e(CommonUtils.getDefaultCode());

        // The params are captured by this anonymous subclass and handed to Volley through
        // getParams. The success listener deletes the cached file on status 1.
        Request stringRequest = new HeaderStringRequest(Request.Method.POST, url, headers, uploadCompleteListener(), uploadErrorListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        return stringRequest;
    }

    /**
     * onUploadStarted fires once the server accepts the notify. onUploadFailed fires for no
     * network, a missing or empty file, a missing COP reply, or a failed request.
     */
    public interface UploadCallback {
        void onUploadStarted();

        void onUploadFailed(String s);
    }
}
