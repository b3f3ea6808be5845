/*
 * Retries band handshake requests kept as a JSON list in preferences under the key
 * Hand_SHAKE_LIST. On start, when the network is connected, the list is parsed into BandIdPair
 * objects and one HandshakeRequester call is fired per pair. Each callback decrements a shared
 * counter of outstanding calls, and the callback that brings it to zero writes back only the
 * failed pairs and stops the service. Pairs that succeed are thereby dropped from storage, while
 * failed ones wait for the next start.
 */
package com.tallavik.android.nabu.controller.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.core.remote.band.HandshakeRequester;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.BandIdPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class UploadPendingHandshakeService extends Service {
    public static final String TAG = UploadPendingHandshakeService.class.getSimpleName();

    /**
     * Pairs read from storage for the current run; if parsing throws, this keeps whatever it held
     * before, which is the empty initial list on a first start.
     */
    List<BandIdPair> pendingRequests = new ArrayList<BandIdPair>(2);
    List<BandIdPair> failedRequests = new ArrayList<BandIdPair>(2);
    /**
     * Count of handshake calls not yet answered; persisting and stopping wait until it reaches
     * zero, so a call that never answers leaves the stored list unchanged and the service not
     * stopped.
     */
    int remaining = 0;
    String json = "";
    ObjectMapper mapper = new ObjectMapper();
    boolean debug = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CommonUtils.isNetworkConnected(this)) {
            this.json = NabuPrefs.getString2(this, "Hand_SHAKE_LIST");
            if (debug) Logger.e(TAG  + json);
            try {
                pendingRequests = mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, BandIdPair.class));
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null result or an empty list means there is nothing to retry, so the service stops
            // at once.
            if (pendingRequests != null && pendingRequests.size() > 0) {
                if (debug) Logger.e(TAG + " Send pending handshake request. No of request: " + pendingRequests.size());
                remaining = pendingRequests.size();
                // Cleared so that failures from an earlier start, which were already persisted,
                // are not written a second time.
                failedRequests.clear();

                for (final BandIdPair pair : pendingRequests) {
                    new HandshakeRequester().checkHandshake(this, pair.bandId1, pair.bandId2, new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            if (debug) Logger.e(TAG + " Handshake success:" + Boolean.toString(result));
                            remaining--;

                            if (remaining == 0) {
                                // No more pending band Ids. Persist to the NabuPrefs storage and stop the service
                                persistFailedAndStop();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            if (debug) Logger.e(TAG +  "Handshake Failed: " + error);

                            // Only pairs with both band ids present are kept for retry; a pair
                            // missing either id is dropped for good once the run ends.
                            if (!TextUtils.isEmpty(pair.bandId1) && !TextUtils.isEmpty(pair.bandId2)) {
                                failedRequests.add(pair);
                            }

                            remaining--;
                            if (remaining == 0) {
                                // No more pending band Ids. Persist to the NabuPrefs storage and stop the service
                                persistFailedAndStop();
                            }
                        }
                    });
                }
            } else {
                stopSelf();
            }
        }

        // Without a network nothing is read and stopSelf is not called here; START_STICKY asks the
        // system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs once per batch, from whichever callback brings the counter to zero. Example: three
     * pending pairs where one fails with both ids set takes remaining through 3, 2, 1, 0 and
     * stores a one-element JSON list.
     */
    private void persistFailedAndStop() {
        if (debug) Logger.e(TAG + " onStopService");

        if (failedRequests.size() > 0) {
            if (debug) Logger.e(TAG + " Outstanding handshake request. No of request: " + failedRequests.size());
            this.json = "";
            try {
                this.json = mapper.writeValueAsString(failedRequests);
            } catch (JsonGenerationException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If serialization threw, json is still empty and the stored list is left as it was
            // rather than overwritten.
            if (!TextUtils.isEmpty(json)) {
                NabuPrefs.setString(this, "Hand_SHAKE_LIST", json);
                if (debug) Logger.e(TAG + json);
            }
        } else {
            // Every call succeeded or its failure was discarded, so the stored list is cleared.
            NabuPrefs.setString(this, "Hand_SHAKE_LIST", "");
        }
        stopSelf();
    }
}
