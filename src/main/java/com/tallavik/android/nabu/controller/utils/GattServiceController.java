/*
 * Sends Bluetooth GATT requests for a band to NewGattService as explicit service Intents instead
 * of touching the Bluetooth stack here. Each method packs a WORK extra naming the operation, the
 * device address in EXTRA_ADDRESS and, where needed, a UUID and a payload, then starts the
 * service; the work itself happens in the service after the call returns. One shared instance is
 * created eagerly, and its loggingEnabled flag decides whether logIntentExtras writes out each
 * Intent before it is sent.
 */
package com.tallavik.android.nabu.controller.utils;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.ble.service.NewGattService;

import java.util.UUID;

public class GattServiceController
{
	/**
	 * Created at class load, so getInstance never returns null and needs no locking.
	 */
	private static GattServiceController instance = new GattServiceController();
	public static GattServiceController getInstance()
	{
		return instance;
	}

	/**
	 * Off by default and package-private, so only code in this package can switch extras logging
	 * on.
	 */
	boolean loggingEnabled = false;


	public void connect(Context context, String mac, UUID cmdSvcUUID)
	{
		// A null context makes each request do nothing. Exceptions from building or starting the
		// Intent are printed and swallowed, so callers get no error signal.
		if(context!=null) {
			Intent i = null;
			try {
				i = new Intent(context, NewGattService.class);
				i.putExtra("WORK", "EXTRA_WORK_CONNECT");
				i.putExtra("EXTRA_ADDRESS", mac);
				i.putExtra("EXTRA_UUID", cmdSvcUUID);
				logIntentExtras(i);
				context.startService(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void logIntentExtras(Intent i)
	{
		try
		{
			if (loggingEnabled)
			{
				Bundle b = i.getExtras();
				if (b != null)
				{
					StringBuilder extras = new StringBuilder();
					for (String key : b.keySet())
					{
						Object obj = b.get(key);
						// Byte arrays are logged as hex because their own toString shows only a
						// type and an identity hash.
						if (obj instanceof byte[])
						{
							extras.append(
										  String.format(
												  "%s %s (%s)", key,
												  ByteUtils.toHexString((byte[]) obj),
												  obj.getClass().getName())
										 );
						}
						else
						{
							extras.append(
										  String.format("%s %s (%s)", key, obj.toString(),
														obj.getClass().getName())
										 );
						}
					}
					// Entries are appended with no separator between them.
					Logger.d(extras.toString());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void close(Context context, String mac)
	{
		if(context!=null) {
			try {
				// Close carries only the address, with no UUID.
				Intent i = new Intent(context, NewGattService.class);
				i.putExtra("WORK", "EXTRA_WORK_CLOSE");
				i.putExtra("EXTRA_ADDRESS", mac);
				logIntentExtras(i);
				context.startService(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void read(Context context, String mac, UUID charUUID)
	{
		if(context!=null) {
			try {
				Intent i = new Intent(context, NewGattService.class);
				i.putExtra("EXTRA_ADDRESS", mac);
				i.putExtra("WORK", "EXTRA_WORK_READ");
				// Read, write and the notify variants use the same EXTRA_UUID key as connect for
				// their UUID argument.
				i.putExtra("EXTRA_UUID", charUUID);
				logIntentExtras(i);
				context.startService(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void write(Context context, String mac, UUID svcUUID, byte[] data)
	{
		if (context != null) {
			try {
				Intent i = new Intent(context, NewGattService.class);
				i.putExtra("EXTRA_ADDRESS", mac);
				i.putExtra("WORK", "EXTRA_WORK_WRITE");
				i.putExtra("EXTRA_UUID", svcUUID);
				// The caller's array goes into the Intent as given; its length is not checked
				// here.
				i.putExtra("EXTRA_DATA", data);
				logIntentExtras(i);
				context.startService(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void enableNotify(Context context, String mac, UUID svcUUID)
	{
		if(context!=null) {
			try {
				Intent i = new Intent(context, NewGattService.class);
				i.putExtra("EXTRA_ADDRESS", mac);
				i.putExtra("WORK", "EXTRA_WORK_NOTIFY");
				i.putExtra("EXTRA_UUID", svcUUID);
				// Notify and indication requests share the EXTRA_WORK_NOTIFY work type and differ
				// only in the descriptor value in EXTRA_DATA; both send EXTRA_ENABLE_INDICATION as
				// true.
				i.putExtra("EXTRA_DATA", BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				i.putExtra("EXTRA_ENABLE_INDICATION", true);
				logIntentExtras(i);
				context.startService(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void enableIndication(Context context, String mac, UUID svcUUID) {
		if(context!=null) {
			try {
				Intent i = new Intent(context, NewGattService.class);
				i.putExtra("EXTRA_ADDRESS", mac);
				i.putExtra("WORK", "EXTRA_WORK_NOTIFY");
				i.putExtra("EXTRA_UUID", svcUUID);
				i.putExtra("EXTRA_DATA", BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				i.putExtra("EXTRA_ENABLE_INDICATION", true);
				logIntentExtras(i);
				context.startService(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void disableNotify(Context context, String mac, UUID svcUUID)
	{
		if(context!=null) {
			try {
				Intent i = new Intent(context, NewGattService.class);
				i.putExtra("EXTRA_ADDRESS", mac);
				i.putExtra("WORK", "EXTRA_WORK_NOTIFY");
				i.putExtra("EXTRA_UUID", svcUUID);
				i.putExtra("EXTRA_DATA", BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				// Disabling reuses the same work type as enabling and sends the disable descriptor
				// value with EXTRA_ENABLE_INDICATION false.
				i.putExtra("EXTRA_ENABLE_INDICATION", false);
				logIntentExtras(i);
				context.startService(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
