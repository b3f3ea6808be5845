/*
 * Wraps one lazily created account SDK instance behind the account API. Every method that takes a
 * Context first calls ensureSdk, which creates the instance once from fixed app values and the
 * AppPrefs user agent, and then delegates to it. After sign-in and registration the signed-in
 * user's id is copied into AppPrefs; getSessionToken reads that copy first, and logout or a
 * credential reset clears it. Most SDK exceptions reach the caller, while a few methods catch them
 * and return "" or false. The no-argument isLoggedIn relies on an earlier call having created sdk.
 */
package com.tallavik.android.nabu.api.core;

import android.content.Context;
import android.text.TextUtils;

import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.util.AppPrefs;
import com.tallavik.synapsesdk.AuthenticationException;
import com.tallavik.synapsesdk.AuthenticatorType;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.Feedback;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.LoginIDNotVerifiedException;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserDataV7;
import com.tallavik.synapsesdk.cop.Token;

import java.io.File;
import java.util.List;

/**
 * Account session managed by Cop
 */
public class AccountServiceImpl implements AccountApi {

    /**
     * Reuses the shared preferences name from Endpoints; it is passed to the SDK with SCOPES only
     * when the SDK is created.
     */
    public static final String SCOPE_NAMES = Endpoints.PREFS_NAME;
    public static final String[] SCOPES = new String[]{"cop", "fitness"};
    /**
     * Null until initSdk first runs and never reset afterwards, so later initSdk calls with
     * different arguments change nothing.
     */
    SynapseSDK sdk;
    /**
     * Starts empty and is replaced in initSdk by the AppPrefs user agent just before the SDK is
     * created, because GetInstance takes it as an argument.
     */
    String deviceId = "";
    String serverUrl = "";
    String authUrl = "";

    public AccountServiceImpl() {
        // Copied at construction, so changing Endpoints.serverUrl or authUrl afterwards does not
        // affect an existing instance.
        serverUrl = Endpoints.serverUrl;
        authUrl = Endpoints.authUrl;
        deviceId = "";
    }

    @Override
    public String getSessionToken(Context context) {
        String s = "";
        try {
            s = AppPrefs.getCurrentUuid(context);
            if (TextUtils.isEmpty(s)) {
                RazerUser u = getCurrentUser(context);
                if (u != null && !TextUtils.isEmpty(u.GetId())) {
                    s = u.GetId();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public void initSdk(Context context, int appId, String apiKey) {
        // The null check means only the first caller's appId and apiKey take effect; every later
        // call returns at once.
        if (sdk == null) {
            deviceId = AppPrefs.getUserAgent(context);
            sdk = SynapseSDK.GetInstance(context, appId, apiKey,
                    serverUrl, authUrl, deviceId, SCOPE_NAMES, SCOPES, AuthenticatorType.NONE, 7);
            sdk.enableLog(false);
        }
    }

    @Override
    public String authenticate(Context context, String email, String password) throws AuthenticationException {
        ensureSdk(context);
        return sdk.Register(email, password);
    }

    @Override
    public boolean hasCop(Context context, String email) throws CopException {
        // Returns true whenever resetPassword completes; a failure arrives only as a CopException,
        // never as false.
        ensureSdk(context);
        sdk.resetPassword(email);
        return true;
    }

    /**
     * Each public method that takes a Context calls this first so sdk is non-null before it is
     * used; the fixed arguments matter only on the first call.
     */
    private void ensureSdk(Context context) {
        initSdk(context, 220, "Miso");
    }

    @Override
    public boolean isLoginIdVerified(Context context) throws LoginIDNotVerifiedException {
        // A null context returns false without touching the SDK. A LoginIDNotVerifiedException
        // from auto-login is rethrown, and every other exception is printed and turned into false.
        if (context != null) {
            try {
                ensureSdk(context);
                return sdk.TryAutoLogin();
            } catch (LoginIDNotVerifiedException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public RazerUser getCurrentUser(Context context) {
        ensureSdk(context);
        return sdk.GetCurrentUser();
    }

    @Override
    public boolean isLoggedIn() {
        return sdk.isValidRefreshToken();
    }

    @Override
    public boolean isLoggedIn(Context context) {
        ensureSdk(context);
        return isLoggedIn();
    }

    @Override
    public String getUserId(Context context) {
        ensureSdk(context);
        try {
            return sdk.GetCurrentUser().GetToken();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public UserDataV7 getUserData(Context context) throws NotLoggedInException, CopException, InvalidTokenException {
        ensureSdk(context);
        return sdk.GetUserDataV7();
    }

    @Override
    public boolean signIn(Context context, String email, String password,
            boolean keepUpdated) throws AuthenticationException, LoginIDNotVerifiedException {
        // If Login throws, saveUserId is skipped and the cached uuid stays as it was; otherwise
        // the method returns true.
        ensureSdk(context);
        sdk.Login(email, password, keepUpdated);
        saveUserId(context);
        return true;
    }

    @Override
    public void register(Context context, String userId, String password, String name, String aid, String apiKey)
            throws AuthenticationException {
        ensureSdk(context);
        // Same flow as signIn, using the five-argument Login; the cached uuid changes only if
        // Login returns normally.
        sdk.Login(userId, password, name, aid, apiKey);
        saveUserId(context);
    }

    /**
     * Writes the id to AppPrefs only when a current user with a non-empty id exists; otherwise the
     * previous cached value is left in place.
     */
    private void saveUserId(Context context) {
        if (sdk != null && sdk.GetCurrentUser() != null
                && !TextUtils.isEmpty(sdk.GetCurrentUser().GetId())) {
            AppPrefs.setCurrentUuid(context, sdk.GetCurrentUser().GetId());
        }
    }

    @Override
    public boolean isGuest(Context context) {
        ensureSdk(context);
        boolean ret = false;
        try {
            // Any exception from the SDK counts as false.
            ret = sdk.IsLoggedin();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean isRegistered(Context context) {
        ensureSdk(context);
        return sdk.GetCurrentUser() != null;
    }

    @Override
    public boolean saveUserData(Context context, UserDataV7 data, boolean updateWire) throws NotLoggedInException, CopException, InvalidTokenException {
        ensureSdk(context);
        // Works on a clone so the caller's object keeps its avatar; when updateWire is false only
        // the copy loses it before upload.
        UserDataV7 user = data.clone();
        if (!updateWire) {
            user.SetAvatar(null);
        }
        sdk.PutUserDataV7(null, null, user);
        return true;
    }

    @Override
    public void clearSession(Context context) {
        ensureSdk(context);
        try {
            // If Logout throws, the cached uuid is not cleared, because control jumps to the catch
            // block.
            sdk.Logout();
            AppPrefs.clearCurrentUuid(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshSession(Context context) {
        ensureSdk(context);
        try {
            // Same order as clearSession: when clearing saved credentials fails, the cached uuid
            // survives.
            sdk.ClearSavedCredentials();
            AppPrefs.clearCurrentUuid(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Long sendFeedback(Context context, Feedback.Category category, String subject, String body,
            boolean sendLog, String userId, List<File> fileList) {
        ensureSdk(context);
        return sdk.SubmitFeedback(category, subject, body, sendLog, userId, fileList);
    }

    @Override
    public void setToken(Context context, String s, String loginId)
            throws CopException, InvalidTokenException {
        ensureSdk(context);
        // Sends the token and loginId as an Email-type verification request; the second ensureSdk
        // call inside requestVerification does nothing because sdk already exists.
        requestVerification(context, s, LoginType.Email, loginId);
    }

    @Override
    public String getDeviceId(Context context) {
        ensureSdk(context);
        return sdk.getRefreshToken();
    }

    private boolean requestVerification(Context context, String token, LoginType type, String loginId) throws CopException, InvalidTokenException {
        ensureSdk(context);
        sdk.RequestVerification(token, type, loginId);
        return true;
    }

    @Override
    public RazerUser loadUser(Context context, String loginId, String password) throws AuthenticationException {
        ensureSdk(context);
        try {
            return sdk.VerifyRazerLogin(loginId, password);
        } catch (LoginIDNotVerifiedException e) {
            throw new AuthenticationException(e.getMessage());
        }
    }

    @Override
    public boolean updateUser(Context context, RazerUser user) throws CopException, NotLoggedInException, InvalidTokenException {
        ensureSdk(context);
        return sdk.MergeAccount(user);
    }

    @Override
    public void login(Context context, String wechatAppId, String openId, LoginType type)
            throws AuthenticationException, NotLoggedInException, CopException, InvalidTokenException {
        ensureSdk(context);
        // Passes the app id, a fixed provider string and openId to AddLoginId together with
        // LoginType.Email.
        sdk.AddLoginId(wechatAppId, "wechat", openId, LoginType.Email);
    }

    @Override
    public Token getCopToken(Context context) {
        ensureSdk(context);
        return sdk.getAccessToken();
    }
}
