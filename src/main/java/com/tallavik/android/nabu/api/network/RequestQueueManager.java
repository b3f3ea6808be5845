/*
 * Process-wide holder for one Volley RequestQueue and an ImageLoader that shares it. getInstance
 * creates the singleton lazily with double-checked locking. init must run with a Context before
 * getRequestQueue or the add methods are used; until then, those methods throw
 * IllegalStateException.
 */
package com.tallavik.android.nabu.api.network;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

public class RequestQueueManager {

	/**
	 * volatile keeps another thread from seeing a partly built instance during double-checked
	 * locking.
	 */
	private static volatile RequestQueueManager instance;

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private RequestQueueManager() {

	}

	public static RequestQueueManager getInstance() {
		if(instance == null) {
			synchronized (RequestQueueManager.class) {
				if(instance == null) {
					instance = new RequestQueueManager();
				}
			}
		}
		return instance;
	}

	public void init(Context context) {
		DiskBasedCache cache = new DiskBasedCache(context.getCacheDir());
		BasicNetwork network = new BasicNetwork(new HurlStack());

		// The dispatcher thread count equals the CPU count; e.g. 4 cores give 4 network threads.
		int corePoolSize = Runtime.getRuntime().availableProcessors();

		requestQueue = new RequestQueue(cache, network, corePoolSize);
		requestQueue.start();

		// The memory class is in megabytes; e.g. 64 gives 1024*1024*64/8 = 8,388,608 bytes of
		// image cache.
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Use 1/8th of the available memory for this memory cache.
		int cacheSize = 1024 * 1024 * memClass / 8;

		imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(cacheSize));
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue != null) {
			return requestQueue;
		} else {
			throw new IllegalStateException("RequestQueue not initialized");
		}
	}


	public <T> void addToRequestQueueWithTag(Request<T> req, String tag) {
		// A null or empty tag is replaced by a fixed default tag, so every queued request carries
		// a tag that Volley's cancelAll can target.
		req.setTag(TextUtils.isEmpty(tag) ? "RazerVolley" : tag);
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		addToRequestQueueWithTag(req, "RazerVolley");
	}
}
