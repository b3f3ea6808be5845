/*
 * Stores per-user key/value settings in two places, the remote service and a SharedPreferences
 * file named after the current user, and keeps them in step by comparing timestamps. Writers
 * encode the value as Base64, send it to the server, and then cache the text with the server's
 * timestamp under "<namespace><key>.DATA" and ".TIME". Readers fetch from the server and compare
 * its timestamp with the cached one. The newer side wins: a newer local copy is pushed back to the
 * server, and a newer server copy overwrites the cache. If the server lookup fails, readers fall
 * back to the cache.
 */
package com.tallavik.synapsesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tallavik.synapsesdk.cop.DeleteSettingRequest;
import com.tallavik.synapsesdk.cop.GetSettingRequest;
import com.tallavik.synapsesdk.cop.PutSettingRequest;
import com.tallavik.synapsesdk.cop.SettingListRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class Storage {

	private static final String TAG = "Storage";

	public static void SetSetting(String namespace, String key, String data) throws CopException, InvalidTokenException {
        Logger.i(TAG, "Setting " + namespace + "/" + key + " = " + data);
		// String.getBytes uses the platform default charset, and GetSettingAsString decodes with
		// the same default.
		SetSetting(namespace, key, data.getBytes());
    }
	
	public static void SetSetting(String namespace, String key, int data) throws CopException, InvalidTokenException {

		Logger.i(TAG, "Setting " + namespace + "/" + key + " = " + data);
		// The int is stored as its decimal text, so 42 becomes "42" before Base64 encoding and
		// GetSettingAsInt can parse it back.
		SetSetting(namespace, key, String.valueOf(data));
	
	}
		
	public static void SetSetting(String namespace, String key, byte[] data) throws CopException, InvalidTokenException {

        // The device clock is only a fallback timestamp; a successful server write replaces it
        // with the server's timestamp.
        long timestamp = new Date().getTime();
        String stringData = Base64.encodeToString(data, Base64.DEFAULT);
		
		try {
			timestamp = SetSettingServer(namespace, key, stringData);
			
			SetSettingLocal(namespace, key, stringData, timestamp);
			
		} catch (CopException ex) {
			// The value is still cached under the device-time timestamp and the error is rethrown.
			// If that time is later than the server's, a later read will treat the local copy as
			// newer and push it. An InvalidTokenException is not caught here, so nothing is cached
			// locally in that case.
			SetSettingLocal(namespace, key, stringData, timestamp);
			throw ex;
		}		
	}
	
	public static String GetSettingAsString(String namespace, String key) throws CopException, InvalidTokenException {
	
        byte[] settingData = GetSettingAsBytes(namespace, key);
        // Returns null when the setting exists neither on the server nor in the cache.
        return settingData == null ? null : new String(settingData);
	
	}
    public static int GetSettingAsInt(String namespace, String key) throws CopException, InvalidTokenException {

        // Returns 0 both when the setting is missing and when it cannot be parsed; for example,
        // "12a" is logged and yields 0.
        int intData = 0;
        String stringData = GetSettingAsString(namespace, key);
		if (stringData != null) {
			try {
				intData = Integer.parseInt(stringData);
			} catch (Exception ex) {
				Logger.e(TAG, "Failed to convert " + stringData + " to an int", ex);
			}
		}
		
        return intData;
	
	}
	
	public static byte[] GetSettingAsBytes(String namespace, String key) throws CopException, InvalidTokenException {
	
        String data = GetRawSetting(namespace, key);
        // The raw value is the Base64 text written by SetSetting, so decoding restores the
        // original bytes.
        return data == null ? null : Base64.decode(data, Base64.DEFAULT);
	
	}
	
	public static List<Setting> GetSettingList(String namespace, String keyPrefix) throws CopException, InvalidTokenException {
		SettingListRequest req = new SettingListRequest(Authentication.getIntance().GetCurrentUser(), namespace, keyPrefix);
		List<Setting> list = null;
		
		if (!req.Execute()) {
			// This error code is checked before token validity and means the namespace has no
			// matching keys, so an empty list is returned instead of an exception.
			if (req.GetResponse().GetFirstError() == CopException.CopError.GET_SETTING_LIST_FAILED.GetErrorCode()) {
				list = new ArrayList<Setting>(); //it is actually an empty list
			} else {
				if (req.GetResponse().IsTokenValid()) {
					throw new CopException(req.GetResponse());
				} else {
					throw new InvalidTokenException();
				}
			}
		} else {
			list = req.GetResponse().GetSettings();
		}
		
		return list;
	}

	/**
	 * Unlike GetRawSetting, any failed request with a valid token falls back to the cache,
	 * whatever the error code, and equal timestamps favour the cached copy. The returned
	 * SettingData holds the stored text, which for values written through SetSetting is still
	 * Base64.
	 */
	public static SettingData GetSettingNew(String namespace, String key) throws InvalidTokenException {
	
		SettingData settingData = null;
		GetSettingRequest req = new GetSettingRequest(Authentication.getIntance().GetCurrentUser(), namespace, key);

		if (!req.Execute()) {
			if (req.GetResponse().IsTokenValid()) {
				//Get setting data from local data
				Logger.i(TAG, "Server setting not found");
				String localSettingData = GetSettingLocal(namespace, key);
				if (localSettingData != null){
					settingData = new SettingData(localSettingData, SettingData.SettingSource.LOCAL);
				}
			} else {
				throw new InvalidTokenException();
			}
		} else {
			// The local time is 0 when nothing is cached, so any positive server timestamp counts
			// as newer.
			long lastLocalTime = GetLocalTime(namespace, key);
			long lastServerTime = req.GetResponse().GetTimestamp();
			Logger.i(TAG, "Local time: " + lastLocalTime + "  Server time:" + lastServerTime);
			// For example, with local 1000 and server 900, the cached value is returned and an
			// upload is attempted. A failed upload is only logged.
			if (lastLocalTime > lastServerTime) {
				Logger.i(TAG, "Local setting is newer");
				String localSettingData = GetSettingLocal(namespace, key);

				try{
					SetSettingServer(namespace, key, localSettingData);
				} catch(Exception e){
					Logger.e(TAG, "Failed to update server with new setting.", e);
				}
				settingData = new SettingData(localSettingData, SettingData.SettingSource.LOCAL);
			} else if(lastLocalTime < lastServerTime) {
				Logger.i(TAG, "Server setting is newer");
				byte[] byteData = req.GetResponse().GetData();
				if(byteData != null){
					String serverSettingData = new String(byteData);
					SetSettingLocal(namespace, key, serverSettingData, req.GetResponse().GetTimestamp());
					settingData = new SettingData(serverSettingData, SettingData.SettingSource.SERVER);
				}
				else{
					Logger.e(TAG, "Failed to retrieve setting data from server");
				}
			} else {
				Logger.i(TAG, "Settings are the same; using local setting.");
				String localSettingData = GetSettingLocal(namespace, key);
				settingData = new SettingData(localSettingData, SettingData.SettingSource.LOCAL);
			}
		}
		
		return settingData;
	
	}
	
	public static void DeleteSetting(String namespace, String key) throws InvalidTokenException, CopException {
		//delete local setting first
		DeleteSettingLocal(namespace, key);
		DeleteSettingRequest req = new DeleteSettingRequest(Authentication.getIntance().GetCurrentUser(), namespace, key);
		if (!req.Execute()) {
			if (req.GetResponse().IsTokenValid()) {
				// GET_SETTING_FAILED means the server holds no such key, so the setting existed
				// only locally and the delete counts as done.
				if (req.GetResponse().GetFirstError() == CopException.CopError.GET_SETTING_FAILED.GetErrorCode()) {
					//it was a local setting
				} else {
					throw new CopException(req.GetResponse());
				}
			} else {
				//token expired
				if (SynapseSDK.GetInstance().RefreshToken() == RefreshTokenResponse.SUCCESS) {
					// After a successful token refresh, the whole delete is retried, including the
					// local removal, which is harmless when repeated.
					DeleteSetting(namespace, key);
				} else {
					throw new InvalidTokenException();
				}
			}
		}
	}
	
    private static String GetRawSetting(String namespace, String key) throws CopException, InvalidTokenException {
    
		String settingData = null;
        GetSettingRequest req = new GetSettingRequest(Authentication.getIntance().GetCurrentUser(), namespace, key);
		
		if (!req.Execute()) {
            // A missing server setting is checked before token validity; the cached value is
            // returned, or null when none is cached.
            if (req.GetResponse().GetFirstError() == CopException.CopError.GET_SETTING_FAILED.GetErrorCode()) {
                //Get setting data from local data
                Logger.i(TAG, "Server setting not found");
                settingData = GetSettingLocal(namespace, key);
            } else {
                if (req.GetResponse().IsTokenValid()) {
                    throw new CopException(req.GetResponse());
                } else {
                    throw new InvalidTokenException();
                }
            }
        } else {
			
            // Local wins only when strictly newer; equal timestamps take the server copy and
            // rewrite the cache.
            if (IsLocalNewer(namespace, key, req.GetResponse().GetTimestamp())) {
                Logger.i(TAG, "Local setting is newer");
                settingData = GetSettingLocal(namespace, key);
				try{
					SetSettingServer(namespace, key, settingData);
				} catch(Exception e){
					Logger.e(TAG, "Failed to update server with new setting.", e);
				}
            } else {
                Logger.i(TAG, "Server setting is newer");
                settingData = new String(req.GetResponse().GetData());
                SetSettingLocal(namespace, key, settingData, req.GetResponse().GetTimestamp());
            }
        }
		
		return settingData;
    }
	
	private static String GetSettingLocal(String namespace, String key) {				
	
		final Context ctx = SynapseSDK.AppContext;
		// Every local accessor builds its names as namespace and key joined with no separator,
		// plus a suffix, inside the SharedPreferences file named by the current username.
		String settingName = namespace + key + ".DATA";
        String data = ctx.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE).getString(settingName, null);
		return data;
	}
	
    private static void SetSettingLocal(String namespace, String key, String data, long timestamp) {	
	
		final Context ctx = SynapseSDK.AppContext;
        String dataName = namespace + key + ".DATA";
        String timestampName = namespace + key + ".TIME";
		SharedPreferences.Editor editor = ctx.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE).edit();
        editor.putString(dataName, data);
        editor.putLong(timestampName, timestamp);
        // commit writes synchronously, so the data and timestamp are stored together before the
        // caller continues.
        editor.commit();
    }
	
    private static long SetSettingServer(String namespace, String key, String data) throws CopException, InvalidTokenException {
		PutSettingRequest req = new PutSettingRequest(Authentication.getIntance().GetCurrentUser(), namespace, key, data);
		
		if (!req.Execute()) {
            if (req.GetResponse().IsTokenValid()) {
                throw new CopException(req.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        }

        // The server-assigned timestamp becomes the value stored in ".TIME" by SetSetting, which
        // keeps later timestamp comparisons on the server's clock.
        return req.GetResponse().GetRequestStatus().Timestamp;
    }

    private static void DeleteSettingLocal(String namespace, String key) {
    	final Context ctx = SynapseSDK.AppContext;
        String dataName = namespace + key + ".DATA";
        String timestampName = namespace + key + ".TIME";
		SharedPreferences.Editor editor = ctx.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE).edit();
        editor.remove(dataName);
        editor.remove(timestampName);
        editor.commit();
    }
	
	private static boolean IsLocalNewer(String namespace, String key, long serverTime) {	
	
		boolean isNewer = false;
		try {			
			final Context ctx = SynapseSDK.AppContext;
			String dataName = namespace + key + ".TIME";
			// A missing timestamp reads as 0. Any failure, such as having no current user, is
			// logged and treated as "not newer", which sends the read to the server copy.
			long lastLocalTime = ctx.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE).getLong(dataName, 0);
			Logger.i(TAG, "Local time: " + lastLocalTime + "  Server time:" + serverTime);
			if (lastLocalTime > serverTime){
				isNewer = true;
			}	
			
			
		} catch (Exception ex) {
			Logger.e(TAG, "IsLocalNewer Failed", ex);
		}
		
		return isNewer;
	}
	
	private static long GetLocalTime(String namespace, String key) {	
	
		long lastLocalTime =0;
		try {			
			final Context ctx = SynapseSDK.AppContext;
			String dataName = namespace + key + ".TIME";
			// A missing timestamp or any failure yields 0, which makes GetSettingNew prefer the
			// server copy whenever the server timestamp is positive.
			lastLocalTime = ctx.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE).getLong(dataName, 0);
		} catch (Exception ex) {
			Logger.e(TAG, "IsSameTime Failed", ex);
		}
		
		return lastLocalTime;
	}
	
}
