/*
 * Stands in for the account and cloud servers of the band app (in-memory state shared by the
 * COP account server, the OAuth server, the band/fitness services, the storage upload and the
 * feedback service). Written for local runs and tests; nothing is persisted.
 */
package com.tallavik.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Everything the stub servers remember. All access goes through the server's single lock
 * (StubServer synchronizes every exchange on this object).
 */
public class State {

    /** An account of the COP server. */
    public static class Account {
        public String id;
        public String email;
        public String password;
        public boolean verified;
        public long createdAt;
        public String registrationKey;
        /** Profile values keyed by element path below User, e.g. "FirstName", "fitnessInfo/height". */
        public final Map<String, String> profile = new LinkedHashMap<>();
        public byte[] avatar;
        public int avatarVersion;
        public final List<String[]> extraLogins = new ArrayList<>();
        public final Map<String, String> acceptedPolicies = new LinkedHashMap<>();
        /** Settings: namespace + "\n" + key -> {data, timestamp}. */
        public final Map<String, Object[]> settings = new LinkedHashMap<>();
        public String timezone = "UTC";
        public final List<String[]> deviceTokens = new ArrayList<>();
        public String[] facebookToken;
        public final Map<String, Band> bands = new LinkedHashMap<>();
        public final Map<String, String> bandSettings = new LinkedHashMap<>();
        public String goalsJson;
        public final List<String[]> handshakes = new ArrayList<>();
        /** Fitness records: bandId + "\n" + recordTime -> {recordTime, bandId, model, steps, active, calories, distance}. */
        public final Map<String, long[]> fitness = new LinkedHashMap<>();
        public final Map<String, String> fitnessModel = new LinkedHashMap<>();
        /** Sleep records: {startTime, endTime, data, bandId, model}. */
        public final List<Object[]> sleep = new ArrayList<>();
        public final List<Map<String, String>> uploads = new ArrayList<>();
        public final Map<String, String> snsSettings = new LinkedHashMap<>();
        public int migrateState;
        public String mergedInto;
    }

    /** A band paired to an account. */
    public static class Band {
        public String bandId;
        public String model;
        public String passcode;
        public String macAddress;
        public String serialNo;
        public String hardwareVersion;
        public String firmwareVersion;
        public long lastDataTime;
        public long lastMergeTime;
    }

    /** An OAuth grant (one refresh token). */
    public static class Grant {
        public String refreshToken;
        public String userId;
        public String clientId;
        public String scope;
        public String deviceId;
        public long createdAt;
    }

    /** An issued access token. */
    public static class AccessToken {
        public String token;
        public String userId;
        public String clientId;
        public String scope;
        public long expiresAt;
        public String refreshToken;
    }

    /** A mail the server "sent": kind is "verify" or "reset". */
    public static class Mail {
        public String to;
        public String kind;
        public String key;
    }

    /** A stored object of the storage upload service. */
    public static class StoredObject {
        public String bucket;
        public String key;
        public byte[] data;
        public String etag;
    }

    public final Map<String, Account> accountsById = new LinkedHashMap<>();
    public final Map<String, Account> accountsByEmail = new LinkedHashMap<>();
    /** COP session token -> account id. */
    public final Map<String, String> copSessions = new LinkedHashMap<>();
    public final Map<String, Grant> grants = new LinkedHashMap<>();
    public final Map<String, AccessToken> accessTokens = new LinkedHashMap<>();
    public final Map<String, Mail> pendingResets = new LinkedHashMap<>();
    public final List<Mail> outbox = new ArrayList<>();
    public final Map<String, StoredObject> objects = new LinkedHashMap<>();
    /** Pending upload forms: key -> {userId, policySignature}. */
    public final Map<String, String[]> uploadForms = new LinkedHashMap<>();
    public final List<Map<String, String>> feedback = new ArrayList<>();
    /** Authorized third-party apps: userId -> clientId -> {clientId, scope, authorizedAt}. */
    public final Map<String, Map<String, String[]>> authorizedApps = new LinkedHashMap<>();
    /** The app's own OAuth client id; its grants are not listed as authorized apps. */
    public volatile String ownClientId = "nabu_utility";
    public final AtomicLong ticketCounter = new AtomicLong(1000);
    /**
     * Authorization codes that the WeChat OAuth host gave to the app (WeChat's part, made by the
     * caller): code -> the WeChat user's union id. The app signs in with such a code as password.
     */
    public final Map<String, String> wechatCodes = new LinkedHashMap<>();

    /** How long an unverified login id may still sign in after registration (ms). */
    public volatile long verificationGraceMillis = 7L * 24 * 60 * 60 * 1000;
    /** Lifetime of issued access tokens (seconds). */
    public volatile long accessTokenLifetimeSeconds = 3600;

    public static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    public Account accountForCopToken(String id, String token) {
        if (token == null) {
            return null;
        }
        String owner = copSessions.get(token);
        if (owner == null || (id != null && !owner.equals(id))) {
            return null;
        }
        return accountsById.get(owner);
    }

    /**
     * The live account holding the WeChat login of the code's union id; a WeChat user new to the
     * server gets a WeChat-only account (no e-mail login, so the app offers to link one). Null for
     * an unknown code.
     */
    public synchronized Account accountForWeChatCode(String code) {
        String unionId = code == null ? null : wechatCodes.get(code);
        if (unionId == null) {
            return null;
        }
        for (Account account : accountsById.values()) {
            for (String[] login : account.extraLogins) {
                if (account.mergedInto == null && "wechat".equalsIgnoreCase(login[1]) && unionId.equals(login[2])) {
                    return account;
                }
            }
        }
        Account account = new Account();
        account.id = newId("U");
        account.password = newId("");
        account.createdAt = System.currentTimeMillis();
        account.registrationKey = newId("");
        account.extraLogins.add(new String[]{"", "wechat", unionId});
        accountsById.put(account.id, account);
        return account;
    }

    public Account accountForAccessToken(String token) {
        AccessToken at = token == null ? null : accessTokens.get(token);
        if (at == null || at.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return accountsById.get(at.userId);
    }

    /** Mails sent so far, oldest first (a copy). */
    public synchronized List<Mail> mails() {
        return Collections.unmodifiableList(new ArrayList<>(outbox));
    }
}
