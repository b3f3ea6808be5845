/*
 * Shows a screen where the user either approves or cancels a token refresh on behalf of a client
 * that registered a Messenger with SessionManager. Request details arrive as intent extras.
 * Approving calls MisoAuthApi.refreshMisoToken, and the result goes back to the client as a
 * Message. Cancelling, or a failed refresh, sends an error Message instead. Each outcome first
 * sends the same local broadcast, then clears the stored client messenger and finishes the
 * activity, but only when a messenger was set.
 */
package com.tallavik.android.nabuutility.views.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.auth.MisoAuthApi;
import com.tallavik.android.nabu.api.models.Token;
import com.tallavik.android.nabu.controller.utils.SessionManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.splash.ActivitySplash;

public class ActivityAuthorize extends Activity {
    Button authorizeButton;
    Button cancelButton;
    /**
     * These four values come from the launching intent and are passed through unchanged, so each
     * is null if its extra was absent.
     */
    String refreshToken;
    String clientId;
    String scope;
    String sessionToken;

          /**
           * Nothing in this class sets this to true, so the Logger calls below stay silent.
           */
          boolean loggingEnabled=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch from recents replays the old intent, so the screen is closed instead of acting
        // on a stale request.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Launched from recents: restart through the splash screen if this is the task root

            Intent splash = new Intent(this, ActivitySplash.class);
            // CLEAR_TOP with SINGLE_TOP reuses a splash instance already in the task rather than
            // stacking a new one.
            splash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // When another activity sits beneath this one, finishing already reveals it, so the
            // splash is only needed as a new root.
            if (isTaskRoot()) {
                startActivity(splash);
            }

            finish();
        }

        Intent intent = getIntent();
        refreshToken = intent.getStringExtra("REFRESH_TOKEN");
        clientId = intent.getStringExtra("CLIENT_ID");
        scope = intent.getStringExtra("SCOPE");
        sessionToken = intent.getStringExtra("SESSION_TOKEN");

        setContentView(R.layout.a_authorize);

        authorizeButton = (Button) findViewById(R.id.btnAuthorize);
        cancelButton    = (Button) findViewById(R.id.btnCancel);

        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new MisoAuthApi().refreshMisoToken(ActivityAuthorize.this, refreshToken, clientId, scope, new Callback<Token>() {
                    @Override
                    public void onSuccess(Token token) {
                        try {
                            if(loggingEnabled)
                                Logger.e("authorize client success");
                            // The broadcast goes out before the reply on every path, so local
                            // listeners hear about the result even when no client messenger is
                            // set.
                            LocalBroadcastManager.getInstance(ActivityAuthorize.this).sendBroadcast(new Intent("com.tallavik.android.nabu.auth.broadcast"));
                            // If SessionManager holds no messenger, replyWithToken does nothing
                            // and the screen stays open.
                            replyWithToken(SessionManager.getInstance().getClientMessenger(), sessionToken, token);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        LocalBroadcastManager.getInstance(ActivityAuthorize.this).sendBroadcast(new Intent("com.tallavik.android.nabu.auth.broadcast"));
                        sendFailure(errorMessage);
                    }
                });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(ActivityAuthorize.this).sendBroadcast(new Intent("com.tallavik.android.nabu.auth.broadcast"));
                // A cancel reaches the client as an ordinary error string through the same path as
                // a refresh failure.
                sendFailure("User Cancelled");
            }
        });
    }

    /**
     * Packs the token fields under keys RESP1 to RESP4 in a message with code 299, along with the
     * session token so the client can match the reply to its request.
     */
    private void replyWithToken(Messenger messenger, String sessionToken, Token token)
            throws RemoteException {
        if (messenger != null) {
            try {
                if(loggingEnabled)
                    Logger.e("sending to client");
                Message msg = Message.obtain(null,
                        299);
                Bundle bundle = new Bundle();
                bundle.putString("sessionToken", sessionToken);
                bundle.putString("RESP1", token.accessToken);
                bundle.putString("RESP2", token.refreshToken);
                bundle.putLong("RESP3", token.expiry);
                bundle.putString("RESP4", token.scope);
                msg.setData(bundle);

                // If send throws, the catch below still clears the messenger and calls finish(), so
                // the screen closes.
                if (messenger != null)
                    messenger.send(msg);
                // Clearing after one send allows one reply per registered client, so a later press
                // finds a null messenger and sends nothing.
                SessionManager.getInstance().clearClientMessenger();
                finish();

            } catch (Exception e) {
                e.printStackTrace();
                SessionManager.getInstance().clearClientMessenger();
                finish();
            }
        }
    }

    /**
     * Sends the error under key RESP5 with code 300, and clears the messenger and finishes the
     * same way replyWithToken does.
     */
    private void replyWithError(Messenger messenger, String sessionToken, String error)
            throws RemoteException {
        if (messenger != null) {
            try {
                if(loggingEnabled)
                    Logger.e("sending to client");

                Message msg = Message.obtain(null,
                        300);
                Bundle bundle = new Bundle();
                bundle.putString("sessionToken", sessionToken);
                bundle.putString("RESP5", error);
                msg.setData(bundle);

                if (messenger != null)
                    messenger.send(msg);
                SessionManager.getInstance().clearClientMessenger();
                finish();


            } catch (Exception e) {
                e.printStackTrace();
                SessionManager.getInstance().clearClientMessenger();
                finish();
            }
        }
    }

    private void sendFailure(String error) {
        try {
            replyWithError(SessionManager.getInstance().getClientMessenger(), sessionToken, error);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour finishes the activity without replying to the client or
        // clearing its messenger.
        super.onBackPressed();
    }
}
