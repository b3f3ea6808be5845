package com.tallavik.android.nabu.controller.utils;

import android.os.Message;
import android.os.Messenger;

/**
 * Keeps the Messenger of the client app that asked NabuAuthenticatorService for authorisation,
 * so that the service and ActivityAuthorize can send the reply to it.
 */
public class SessionManager {

    private static SessionManager instance;

    private Messenger clientMessenger;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /** Keeps the reply-to Messenger of the client's request message. */
    public synchronized void setClientMessage(Message message) {
        clientMessenger = message != null ? message.replyTo : null;
    }

    public synchronized Messenger getClientMessenger() {
        return clientMessenger;
    }

    public synchronized void clearClientMessenger() {
        clientMessenger = null;
    }

    /** Forgets everything about the current client request. */
    public synchronized void clear() {
        clearClientMessenger();
    }
}
