/*
 * Decides firmware updates for a band from a JSON manifest bundled in the app's assets. Each
 * public entry point reads software_manifest.txt through readAssetText, parses it with
 * parseManifest into FirmwareInfo entries, and keeps only entries whose type and model equal the
 * device's. Versions are compared as strings after formatVersion right-aligns each of their first
 * three dot-separated parts in a three-character field. getFirmwareFileUri turns a chosen file
 * name into a raw-resource Uri.
 */
package com.tallavik.android.nabu.controller.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.json.JsonMapperProvider;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.FirmwareInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FirmwareManifestUtils
{
	public static boolean hasFirmwareUpdate(Context context, WearableDevice device)
	{
		// The manifest is read and parsed again on every call; nothing is cached.
		String json = readAssetText(context, "software_manifest.txt");
		if (TextUtils.isEmpty(json) == false)
		{
			List<FirmwareInfo> manifest = parseManifest(json);
			if (manifest == null)
			{
				return false;
			}
			for (FirmwareInfo info : manifest)
			{
				if (info.type.equals(device.type) && info.model.equals(device.model))
				{
					String band = formatVersion(device.softwareVersion);
					String file = formatVersion(info.version);
					// Returns at the first matching entry newer than the band; an equal version is
					// not an update.
					if (band.compareTo(file) < 0)
					{
						return true;
					}
				}
			}
		}
		else
		{
			Logger.d("FW Manifest is empty!");
		}
		return false;
	}

	public static Uri getFirmwareFileUri(Context context, WearableDevice device)
	{
		String fileName = null;
		Uri uri = null;
		if(device == null) {
			Logger.d("getFWFIleUri: Device is null!");
		} else {
			String json = readAssetText(context, "software_manifest.txt");
			if (TextUtils.isEmpty(json) == false) {
				List<FirmwareInfo> manifest = parseManifest(json);
				// An empty name, from no match or from a band newer than every matching entry,
				// leaves the Uri null.
				fileName = findFirmwareFileName(manifest, device);
				if (TextUtils.isEmpty(fileName) == false) {
					Logger.d("FW FileName" + fileName);
					uri = getRawResourceUri(context, fileName);
				}
			} else {
				Logger.d("FW Manifest is empty!");
			}
		}
		return uri;
	}
	public static String getFirmwareFileName(Context context, WearableDevice device)
	{
		String fileName = null;
		if(device == null) {
			Logger.d("getFWFIleUri: Device is null!");
		} else {
			String json = readAssetText(context, "software_manifest.txt");
			if (TextUtils.isEmpty(json) == false) {
				List<FirmwareInfo> manifest = parseManifest(json);
				// Gives the version field of the first matching entry, not a file name, or an
				// empty string when no entry matches.
				fileName = findManifestVersion(manifest, device);
			} else {
				Logger.d("FW Manifest is empty!");
			}
		}
		return fileName;
	}

	public static String readAssetText(Context context, String fileName)
	{
		StringBuilder buf = new StringBuilder();
		AssetManager assetManager = context.getAssets();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(assetManager.open(fileName), "UTF-8"));
			String str;

			while ((str = in.readLine()) != null)
			{
				// readLine drops line breaks, so the lines are joined with nothing between them.
				// On an IOException, whatever was read so far is returned, which may be empty.
				buf.append(str);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return buf.toString();
	}

	public static List<FirmwareInfo> parseManifest(String json)
	{
		ObjectMapper mapper = JsonMapperProvider.getInstance().getObjectMapper();
		List<FirmwareInfo> list = null;
		try
		{
			JavaType type = mapper.getTypeFactory().constructCollectionType(ArrayList.class, FirmwareInfo.class);

			// Any parse or mapping failure leaves list null, which hasFirmwareUpdate and
			// findFirmwareFileName both check for.
			list = mapper.readValue(json, type);
		}
		catch (JsonParseException e)
		{
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return list;
	}

	public static String findFirmwareFileName(List<FirmwareInfo> list, WearableDevice device)
	{
		String fw = "";
		if (list != null && device != null)
		{
			for (FirmwareInfo info : list)
			{
				if (info.type.equals(device.type) && info.model.equals(device.model))
				{
					String band = formatVersion(device.softwareVersion);
					String file = formatVersion(info.version);
					// Keeps the last matching entry whose version is equal to or newer than the
					// band's, so among several such entries the later one in manifest order wins.
					fw = band.compareTo(file) <= 0 ? info.fileName : fw;
				}
			}
		}
		return fw;
	}
	public static String findManifestVersion(List<FirmwareInfo> list, WearableDevice device)
	{
		String fw = "";
		if (list != null && device != null)
		{
			for (FirmwareInfo info : list)
			{
				if (info.type.equals(device.type) && info.model.equals(device.model))
				{
					fw = info.version;
					break;
				}
			}
		}
		return fw;
	}

	public static String formatVersion(String version)
	{
		return padVersionParts(version, ".", 3);
	}

	public static String padVersionParts(String v, String delimiter, int padLength)
	{
		String[] versionArray;
		String version = v;
		StringBuilder newVersion = new StringBuilder();
		versionArray = Pattern.compile(delimiter, Pattern.LITERAL).split(version);
		if (versionArray.length >= padLength)
		{
			for (int i = 0; i < padLength; i++)
			{
				// Example: "1.2.10" becomes "  1  2 10", and "1.2.9" becomes "  1  2  9", which
				// sorts before it, matching 9 before 10. Parts beyond the third are ignored and
				// longer parts are not cut; a version with fewer than three parts becomes the
				// empty string, which sorts before any non-empty one.
				newVersion.append(String.format("%" + padLength + "s", versionArray[i]));
			}
		}
		return newVersion.toString();
	}

	public static Uri getRawResourceUri(Context context, String fileName)
	{
		Uri uri = null;
		if (TextUtils.isEmpty(fileName) == false)
		{
			// The file name is placed into the raw resource path unchanged, under this app's own
			// package name.
			String path = "android.resource://" + context.getPackageName() + "/raw/" + fileName;
			Logger.e("FW file path: " + path);
			uri = Uri.parse(path);
		}
		return uri;
	}
}
