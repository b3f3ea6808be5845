/*
 * Declares the account and session operations the app performs with the synapsesdk types. These
 * cover registering, authenticating and logging in, checking login and Cop state, and reading and
 * saving user data. They also cover clearing or refreshing the session and sending feedback. Most
 * methods take a Context, and many report failure through the SDK's checked exceptions declared on
 * each method.
 */
package com.tallavik.android.nabu.api.session;

import android.content.Context;

import com.tallavik.synapsesdk.AuthenticationException;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.Feedback;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.LoginIDNotVerifiedException;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.UserDataV7;
import com.tallavik.synapsesdk.cop.Token;

import java.io.File;
import java.util.List;

public interface AccountApi {
    /**
     * Takes the age-limit, tnc and pp version strings alongside the credentials. It returns
     * nothing, so failure can only be signalled by AuthenticationException.
     */
    void register(Context context,
                  String username,
                  String password,
                  String ageLimitVersion,
                  String tncVersion,
                  String ppVersion) throws AuthenticationException;

    String authenticate(Context context,
                        String email,
                        String pass)
            throws AuthenticationException;

    String getSessionToken(Context context);

    boolean updateUser(Context context, RazerUser user)
            throws CopException, NotLoggedInException, InvalidTokenException;

    /**
     * loginType selects the kind of login. The call may throw any of four SDK exceptions,
     * including NotLoggedInException and InvalidTokenException.
     */
    void login(Context context,
               String email,
               String loginToken,
               LoginType loginType)
            throws NotLoggedInException, CopException, InvalidTokenException, AuthenticationException;

    boolean signIn(Context context,
                   String username,
                   String password,
                   boolean isFacebook)
            throws AuthenticationException, LoginIDNotVerifiedException;

    boolean isLoggedIn();

    /**
     * Same as isLoggedIn(), for callers that hold a Context: the SDK is set up first if no earlier
     * call has done so.
     */
    boolean isLoggedIn(Context context);

    /**
     * Checks Cop state against a given tnc version; setToken takes the same version together with
     * a token.
     */
    boolean hasCop(Context context, String tncVersion) throws CopException;

    boolean isLoginIdVerified(Context context) throws LoginIDNotVerifiedException;

    RazerUser getCurrentUser(Context context);

    RazerUser loadUser(Context context, String email, String pass) throws AuthenticationException;

    void setToken(Context context, String token, String tncVersion) throws CopException, InvalidTokenException;

    String getUserId(Context context);

    UserDataV7 getUserData(Context context)
            throws NotLoggedInException, CopException, InvalidTokenException;

    /**
     * The override flag is passed to the implementation with the data, and the boolean result
     * reports the outcome.
     */
    boolean saveUserData(Context context, UserDataV7 data, boolean override)
            throws NotLoggedInException, CopException, InvalidTokenException ;

    boolean isGuest(Context context);

    boolean isRegistered(Context context);

    void clearSession(Context context);
    void refreshSession(Context context);
    String getDeviceId(Context context);


    Token getCopToken(Context context);

    /**
     * Returns a boxed Long; attachLog and attachments choose what is sent with the subject and
     * description.
     */
    Long sendFeedback(Context context, Feedback.Category category,
                      String subject, String description, boolean attachLog, String email, List<File> attachments);
}
