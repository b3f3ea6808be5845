package com.tallavik.android.nabuutility;

import android.content.Context;

import com.tallavik.android.nabu.controller.tasks.AuthCallback;
import com.tallavik.android.nabu.controller.tasks.SignInTask;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.UUID;

/** Accounts on the servers' replacement (stubs/com/tallavik/stubserver), and the "signed in" start state. */
public final class Accounts {
    public static final String PASSWORD = "secret-pass1";

    private Accounts() {
    }

    /** Registers a fresh (verified or unverified) account on the replacement and returns it. */
    public static State.Account register(boolean verified) {
        Cloud.start();
        State state = StubServer.state();
        State.Account account = new State.Account();
        account.id = State.newId("U");
        account.email = "user" + account.id.substring(1, 9) + "@example.com";
        account.password = PASSWORD;
        account.verified = verified;
        account.createdAt = System.currentTimeMillis();
        account.registrationKey = State.newId("");
        synchronized (state) {
            state.accountsById.put(account.id, account);
            state.accountsByEmail.put(account.email, account);
        }
        return account;
    }

    /**
     * Cloud.start(), registers a fresh verified account and signs it in through SignInTask (as
     * ActivitySignIn does: session, user data in PairingManager and prefs); returns its e-mail.
     */
    public static String signedIn(Context context) {
        newProcess();
        return signIn(context, register(true));
    }

    /** Signs the registered account in through SignInTask, as ActivitySignIn does; returns its e-mail. */
    public static String signIn(Context context, State.Account account) {
        final String[] error = {null};
        new SignInTask(new WeakReference<>(context), account.email, PASSWORD, new AuthCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String message) {
                error[0] = "sign-in failed: " + message;
            }
        }) {
            {
                deliverResult(signIn());
            }
        };
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
        return account.email;
    }

    /**
     * Forgets what a previous test left in the account singletons (the SDK and its session, the
     * account API, PairingManager's cached user), as a new app process would.
     */
    public static void newProcess() {
        try {
            for (String[] f : new String[][]{{"com.tallavik.synapsesdk.SynapseSDK", "instance"},
                    {"com.tallavik.synapsesdk.Authentication", "instance"},
                    {"com.tallavik.android.nabu.api.service.ServiceLocator", "instance"},
                    {"com.tallavik.android.nabu.controller.models.PairingManager", "instance"}}) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random e-mail address not registered yet. */
    public static String newEmail() {
        return "new" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }
}
