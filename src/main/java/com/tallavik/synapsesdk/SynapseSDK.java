package com.tallavik.synapsesdk;

import android.content.Context;
import android.text.TextUtils;

import com.tallavik.synapsesdk.cop.CopRequest;
import com.tallavik.synapsesdk.cop.CopResponse;
import com.tallavik.synapsesdk.cop.GetUserDataRequestV7;
import com.tallavik.synapsesdk.cop.LoginRequest;
import com.tallavik.synapsesdk.cop.LoginResponse;
import com.tallavik.synapsesdk.cop.PutUserDataRequestV7;
import com.tallavik.synapsesdk.cop.Token;
import com.tallavik.synapsesdk.cop.UserCopRequest;

import java.io.File;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Entry point of the account SDK. The COP server (serverUrl) holds accounts and profiles; the
 * OAuth server (authUrl) hands out the access/refresh token pair that the app's own APIs use.
 * GetInstance with arguments configures the single instance; GetInstance() returns it.
 */
public class SynapseSDK
{
    private static final String TAG = "SynapseSDK";

    public static Context AppContext;

    private static SynapseSDK instance = null;

    private int m_serviceCode;
    private String m_apiKey;
    private String m_authUrl;
    private String m_deviceId;
    private String m_clientId;
    private String m_scope;
    private AuthenticatorType m_authenticatorType;
    private int m_version;

    private SynapseSDK()
    {
    }

    /**
     * Configures the SDK: the COP base URL (CopRequest.URL) becomes serverUrl, OAuth requests go to
     * authUrl with scopeNames as client id and the scopes joined by spaces.
     */
    public static synchronized SynapseSDK GetInstance(Context context, int appId, String apiKey, String serverUrl,
                                                      String authUrl, String deviceId, String scopeNames, String[] scopes,
                                                      AuthenticatorType authenticatorType, int version)
    {
        if (instance == null)
        {
            instance = new SynapseSDK();
        }
        AppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance.m_serviceCode = appId;
        instance.m_apiKey = apiKey;
        instance.m_authUrl = authUrl;
        instance.m_deviceId = deviceId;
        instance.m_clientId = scopeNames;
        instance.m_scope = TextUtils.join(" ", scopes);
        instance.m_authenticatorType = authenticatorType;
        instance.m_version = version;
        CopRequest.URL = serverUrl;
        ServerUtility.setUserAgentInfo();
        CopRequest.USER_AGENT = ServerUtility.getUserAgent();
        return instance;
    }

    public static synchronized SynapseSDK GetInstance()
    {
        return instance;
    }

    public int GetServiceCode()
    {
        return m_serviceCode;
    }

    public void enableLog(boolean enable)
    {
        Logger.enableLOG = enable;
    }

    public RazerUser GetCurrentUser()
    {
        return Authentication.getIntance().GetCurrentUser();
    }

    public boolean IsLoggedin()
    {
        return GetCurrentUser() != null;
    }

    /**
     * Creates an account for the e-mail address. Returns the registration key of the new login id,
     * which a verification e-mail is requested with.
     */
    public String Register(String email, String password) throws AuthenticationException
    {
        LoginResponse response = new LoginResponse();
        UserCopRequest<LoginResponse> req = new UserCopRequest<>(null, "/7/user/register",
                "  <User>\n" + "<email>" + Escape(email) + "</email>\n<password>" + Escape(password) + "</password>\n  </User>\n",
                response);
        if (!req.Execute())
        {
            throw new AuthenticationException(Message(response, "Registration failed"));
        }
        return response.GetRegistrationKey();
    }

    /**
     * Signs in with an e-mail login. On success the user and a new token pair are stored; with
     * saveCredentials the login is also kept for TryAutoLogin.
     */
    public void Login(String loginId, String password, boolean saveCredentials)
            throws AuthenticationException, LoginIDNotVerifiedException
    {
        RazerUser user = VerifyRazerLogin(loginId, password);
        RequestToken(loginId, password);
        Authentication.getIntance().SetCurrentUser(user);
        if (saveCredentials)
        {
            Authentication.getIntance().SaveCredentials(loginId, password);
        }
    }

    /**
     * Signs in and accepts the given versions of the age limit, terms and privacy policy.
     */
    public void Login(String loginId, String password, String ageLimitVersion, String tncVersion, String ppVersion)
            throws AuthenticationException
    {
        CopResponse response = new CopResponse();
        try
        {
            Login(loginId, password, true);
        }
        catch (LoginIDNotVerifiedException e)
        {
            throw new AuthenticationException(e.getMessage());
        }
        UserCopRequest<CopResponse> req = new UserCopRequest<>(GetCurrentUser(), "/7/user/policy/accept",
                "  <Policy>\n<AgeLimit>" + Escape(ageLimitVersion) + "</AgeLimit>\n<Tnc>" + Escape(tncVersion)
                        + "</Tnc>\n<PrivacyPolicy>" + Escape(ppVersion) + "</PrivacyPolicy>\n  </Policy>\n", response);
        if (!req.Execute())
        {
            throw new AuthenticationException(Message(response, "Accepting the policies failed"));
        }
    }

    /**
     * Checks a login id and password with the COP server and returns that account, without
     * changing the signed-in user.
     */
    public RazerUser VerifyRazerLogin(String loginId, String password)
            throws AuthenticationException, LoginIDNotVerifiedException
    {
        LoginRequest req = new LoginRequest(loginId, password, LoginType.Email, m_version);
        if (!req.Execute())
        {
            LoginResponse response = req.GetResponse();
            if (response.GetFirstError() == CopException.CopError.LOGIN_ID_NOT_VERIFIED.GetErrorCode())
            {
                throw new LoginIDNotVerifiedException(Message(response, "Login id not verified"), response.GetRegistrationKey());
            }
            throw new AuthenticationException(Message(response, "Sign in failed"));
        }
        LoginResponse response = req.GetResponse();
        return new RazerUser(response.GetId(), response.GetToken(), loginId, response.GetRequestStatus().Server);
    }

    /**
     * Signs in again with the saved login. False when no login is saved or the server refuses it.
     */
    public boolean TryAutoLogin() throws LoginIDNotVerifiedException
    {
        Authentication auth = Authentication.getIntance();
        String loginId = auth.GetSavedLogin();
        String password = auth.GetSavedPassword();
        if (TextUtils.isEmpty(loginId) || password == null)
        {
            return false;
        }
        try
        {
            Login(loginId, password, true);
            return true;
        }
        catch (AuthenticationException e)
        {
            Logger.e(TAG, "Auto login failed", e);
            return false;
        }
    }

    public void Logout()
    {
        RazerUser user = GetCurrentUser();
        if (user != null)
        {
            new UserCopRequest<>(user, "/1/logout", "", new CopResponse()).Execute();
        }
        ClearSavedCredentials();
    }

    public void ClearSavedCredentials()
    {
        Authentication.getIntance().Clear();
    }

    public UserDataV7 GetUserDataV7() throws NotLoggedInException, CopException, InvalidTokenException
    {
        RazerUser user = RequireUser();
        GetUserDataRequestV7 req = new GetUserDataRequestV7(user);
        if (!req.Execute())
        {
            Throw(req.GetResponse());
        }
        return req.GetResponse().GetUserDataV7();
    }

    /**
     * Writes the profile; oldPassword and newPassword change the password when both are given.
     */
    public void PutUserDataV7(String oldPassword, String newPassword, UserDataV7 data)
            throws NotLoggedInException, CopException, InvalidTokenException
    {
        PutUserDataRequestV7 req = new PutUserDataRequestV7(RequireUser(), oldPassword, newPassword, data);
        if (!req.Execute())
        {
            Throw(req.GetResponse());
        }
    }

    /**
     * Adds the login id (an e-mail address for LoginType.Email) with its password to the signed-in
     * account, so that it signs in to this account from then on. technology is sent as given.
     */
    public void AddLoginId(String loginId, String technology, String password, LoginType type)
            throws NotLoggedInException, CopException, InvalidTokenException
    {
        UserCopRequest<CopResponse> req = new UserCopRequest<>(RequireUser(), "/7/user/login/add",
                "  <Login>\n<LoginId>" + Escape(loginId) + "</LoginId>\n<Password>" + Escape(password)
                        + "</Password>\n<Technology>" + Escape(technology) + "</Technology>\n<Type>" + type.name()
                        + "</Type>\n  </Login>\n", new CopResponse());
        if (!req.Execute())
        {
            Throw(req.GetResponse());
        }
    }

    /**
     * Merges the other account (signed in with VerifyRazerLogin) into the current one.
     */
    public boolean MergeAccount(RazerUser other) throws NotLoggedInException, CopException, InvalidTokenException
    {
        UserCopRequest<CopResponse> req = new UserCopRequest<>(RequireUser(), "/7/user/merge",
                "  <Merge>\n<ID>" + Escape(other.GetId()) + "</ID>\n<Token>" + Escape(other.GetToken())
                        + "</Token>\n  </Merge>\n", new CopResponse());
        if (!req.Execute())
        {
            Throw(req.GetResponse());
        }
        return true;
    }

    /**
     * Asks the server to send the verification e-mail for the login id again.
     */
    public void RequestVerification(String loginId, LoginType type, String registrationKey)
            throws CopException, InvalidTokenException
    {
        CopResponse response = new CopResponse();
        UserCopRequest<CopResponse> req = new UserCopRequest<>(null, "/1/verification/resend",
                "  <Verification>\n<LoginId>" + Escape(loginId) + "</LoginId>\n<Type>" + type.name()
                        + "</Type>\n<RegistrationKey>" + Escape(registrationKey) + "</RegistrationKey>\n  </Verification>\n",
                response);
        if (!req.Execute())
        {
            Throw(response);
        }
    }

    /**
     * Asks the server to send a password reset e-mail to the address.
     */
    public void resetPassword(String email) throws CopException
    {
        CopResponse response = new CopResponse();
        UserCopRequest<CopResponse> req = new UserCopRequest<>(null, "/1/password/reset",
                "  <User>\n<email>" + Escape(email) + "</email>\n  </User>\n", response);
        if (!req.Execute())
        {
            throw new CopException(response);
        }
    }

    /**
     * Sends a feedback report; returns the ticket number (0 when sending failed).
     */
    public Long SubmitFeedback(Feedback.Category category, String title, String description, boolean includeLogs,
                               String supplementalData, List<File> files)
    {
        Feedback feedback = new Feedback();
        feedback.FeedbackCategory = category;
        feedback.Title = title;
        feedback.Description = description;
        feedback.IncludeLogs = includeLogs;
        feedback.SupplementalData = supplementalData;
        feedback.SupplementalFiles = files;
        return feedback.Submit();
    }

    /**
     * The OAuth token pair of the signed-in user; an empty token (expiry 0) when there is none.
     */
    public Token getAccessToken()
    {
        Token token = Authentication.getIntance().GetToken();
        return token != null ? token : new Token();
    }

    public String getRefreshToken()
    {
        Token token = Authentication.getIntance().GetToken();
        return token == null ? null : token.refreshToken;
    }

    public boolean isValidRefreshToken()
    {
        return !TextUtils.isEmpty(getRefreshToken());
    }

    /**
     * Trades the refresh token for a new token pair at the OAuth server.
     */
    public RefreshTokenResponse RefreshToken()
    {
        String refreshToken = getRefreshToken();
        if (TextUtils.isEmpty(refreshToken))
        {
            return RefreshTokenResponse.INVALID_REFRESH_TOKEN;
        }
        FormBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", m_clientId)
                .build();
        try (Response response = PostToken(body))
        {
            if (response.code() == 400 || response.code() == 401)
            {
                return RefreshTokenResponse.INVALID_REFRESH_TOKEN;
            }
            if (!response.isSuccessful())
            {
                return RefreshTokenResponse.FAILED;
            }
            StoreToken(response.body().string(), refreshToken);
            return RefreshTokenResponse.SUCCESS;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "RefreshToken failed", e);
            return RefreshTokenResponse.FAILED;
        }
    }

    /**
     * Password grant at the OAuth server for the app's scopes.
     */
    private void RequestToken(String loginId, String password) throws AuthenticationException
    {
        FormBody body = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", loginId)
                .add("password", password)
                .add("client_id", m_clientId)
                .add("scope", m_scope)
                .add("device_id", m_deviceId == null ? "" : m_deviceId)
                .build();
        try (Response response = PostToken(body))
        {
            if (!response.isSuccessful())
            {
                throw new AuthenticationException("Authorization failed (" + response.code() + ")");
            }
            StoreToken(response.body().string(), null);
        }
        catch (AuthenticationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AuthenticationException(e.toString());
        }
    }

    private Response PostToken(FormBody body) throws Exception
    {
        Request request = new Request.Builder()
                .url(m_authUrl + "/token")
                .post(body)
                .build();
        return HttpUtility.getInstance().getOkHttpClient().newCall(request).execute();
    }

    /**
     * expires_in is in seconds; a reply without a refresh token keeps the current one.
     */
    private void StoreToken(String json, String currentRefreshToken) throws Exception
    {
        JSONObject object = new JSONObject(json);
        String refreshToken = object.optString("refresh_token", null);
        if (TextUtils.isEmpty(refreshToken))
        {
            refreshToken = currentRefreshToken;
        }
        Token token = new Token(object.getString("access_token"), refreshToken, object.optString("scope", m_scope),
                System.currentTimeMillis() + object.optLong("expires_in", 0) * 1000L);
        Authentication.getIntance().SetToken(token);
    }

    private RazerUser RequireUser() throws NotLoggedInException
    {
        RazerUser user = GetCurrentUser();
        if (user == null)
        {
            throw new NotLoggedInException();
        }
        return user;
    }

    private static void Throw(CopResponse response) throws CopException, InvalidTokenException
    {
        if (!response.IsTokenValid())
        {
            throw new InvalidTokenException();
        }
        throw new CopException(response);
    }

    private static String Message(CopResponse response, String fallback)
    {
        String message = response.GetMessage();
        return TextUtils.isEmpty(message) ? fallback : message;
    }

    private static String Escape(String value)
    {
        if (value == null)
        {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
