/*
 * Turns Volley and other exceptions into fixed upper-case message strings.
 * getErrorMessageFromVolley checks the error's subtype first, and parses the response body as an
 * AuthError array only for a VolleyError matching none of those subtypes. getErrorMessage parses
 * the response body first, trying an Error array and then a single AuthError, and uses subtype
 * checks only when that yields no known code. Both return "UNKNOWN ERROR" when nothing matches,
 * and they print exceptions instead of rethrowing them.
 */
package com.tallavik.android.nabu.api.util;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.models.error.AuthError;
import com.tallavik.android.nabu.api.models.error.Error;
import com.tallavik.android.nabu.base.json.JsonMapperProvider;

public final class ErrorMessages
{
    /**
     * NoConnectionError extends NetworkError in Volley, so it must be tested before NetworkError
     * or it would report NETWORK ERROR.
     */
    public static String getErrorMessageFromVolley(Exception error) {
        String errorMsg = "UNKNOWN ERROR";

        if (error != null) {
            error.printStackTrace();

            if (error instanceof NoConnectionError) {
                errorMsg = "CONNECTION ERROR";
            } else if (error instanceof ServerError) {
                errorMsg = "SERVER ERROR";
            } else if (error instanceof NetworkError) {
                errorMsg = "NETWORK ERROR";
            } else if (error instanceof TimeoutError) {
                errorMsg = "REQUEST TIMEDOUT";
            } else if (error instanceof AuthFailureError) {
                errorMsg = "AUTHENTICATION FAILED";
            } else if (error instanceof ParseError) {
                errorMsg = "PARSING FAILED";
            } else if (error instanceof VolleyError) {
                final ObjectMapper mapper = JsonMapperProvider.getHolder().getMapper();
                try {
                    // A null networkResponse throws NullPointerException here, which the catch
                    // below turns into UNKNOWN ERROR; the body is decoded with the platform
                    // default charset.
                    final String json = new String(((VolleyError) error).networkResponse.data);
                    final AuthError[] errors = mapper.readValue(json, AuthError[].class);
                    // Only the first array entry counts; an empty array throws and the result
                    // stays UNKNOWN ERROR.
                    final String errorCode = errors[0].errorDesc;

                    // Matching ignores case, and the first matching branch wins; e.g.
                    // access_denied gives INVALID TOKEN and server_error gives SERVER ERROR, while
                    // an unlisted code keeps UNKNOWN ERROR.
                    if (errorCode.equalsIgnoreCase("access_denied")) {
                        errorMsg = "INVALID TOKEN";
                    } else if (errorCode.equalsIgnoreCase("invalid_token")) {
                        errorMsg = "INVALID TOKEN";
                    } else if (errorCode.equalsIgnoreCase("invalid_scope")) {
                        errorMsg = "INVALID SCOPE";
                    } else if (errorCode.equalsIgnoreCase("invalid_request")) {
                        errorMsg = "SERVER ERROR";
                    } else if (errorCode.equalsIgnoreCase("unauthorized_client")) {
                        errorMsg = "SERVER ERROR";
                    } else if (errorCode.equalsIgnoreCase("unsupported_response_type")) {
                        errorMsg = "SERVER ERROR";
                    } else if (errorCode.equalsIgnoreCase("access_denied")) {
                        errorMsg = "SERVER ERROR";
                    } else if (errorCode.equalsIgnoreCase("unsupported_response_type")) {
                        errorMsg = "SERVER ERROR";
                    } else if (errorCode.equalsIgnoreCase("server_error")) {
                        errorMsg = "SERVER ERROR";
                    } else if (errorCode.equalsIgnoreCase("temporarily_unavailable")) {
                        errorMsg = "SERVER ERROR";
                    }
                } catch (Exception ex) {
                    // Any parsing or lookup failure leaves errorMsg as UNKNOWN ERROR.
                    ex.printStackTrace();
                }
            }
        }
        return errorMsg;
    }
    /**
     * A VolleyError without a networkResponse returns NETWORK ERROR at once, so such a
     * NoConnectionError gets NETWORK ERROR, not CONNECTION ERROR. An exception from outside Volley
     * matches none of the checks and yields UNKNOWN ERROR.
     */
    public static String getErrorMessage(Exception ex) {
        String message = "UNKNOWN ERROR";

        try {
            if (ex != null) {
                if (ex instanceof VolleyError) {
                    VolleyError error = (VolleyError) ex;
                    if (error.networkResponse != null) {
                        final String json = new String(((VolleyError) error).networkResponse.data);
                        final ObjectMapper mapper = JsonMapperProvider.getHolder().getMapper();
                        String errorCode = "";
                        try {
                            try {
                                // The overload page text is checked before JSON parsing because
                                // that body is not JSON.
                                if (!TextUtils.isEmpty(json) && json.contains("This website is under heavy load"))
                                    return "SERVER UNDER HIGH LOAD";
                                Logger.e(json);
                                // Only the first entry's errorMessage is used; an empty array
                                // throws into the outer catch, which leaves errorCode "".
                                final Error[] errors = mapper.readValue(json, Error[].class);
                                if (errors != null)
                                    errorCode = errors[0].errorMessage;
                            } catch (JsonMappingException ej) {
                                // not an error list, fall back to a single auth error
                                final AuthError authError = mapper.readValue(json, AuthError.class);
                                // This retry runs only for a JsonMappingException, i.e. JSON that
                                // does not fit Error[]; text that is not JSON raises a parse
                                // exception, which goes to the outer catch instead.
                                errorCode = authError.errorCode;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Clears any partial value so the lookup below falls through to the
                            // subtype checks.
                            errorCode = "";
                        }

                        try {
                            // errorCode can be null when the parsed field is absent;
                            // equalsIgnoreCase then throws NullPointerException, which the catch
                            // below swallows, and control moves on to the subtype checks.
                            Logger.e("error: " + errorCode);
                            // A known code returns immediately; e.g. invalid_scope gives INVALID
                            // SCOPE, while an unlisted code continues to the subtype checks.
                            if (errorCode.equalsIgnoreCase("access_denied")) {
                                return "INVALID TOKEN";
                            } else if (errorCode.equalsIgnoreCase("invalid_token")) {
                                return "INVALID TOKEN";
                            } else if (errorCode.equalsIgnoreCase("invalid_scope")) {
                                return "INVALID SCOPE";
                            } else if (errorCode.equalsIgnoreCase("invalid_request")) {
                                return "SERVER ERROR";
                            } else if (errorCode.equalsIgnoreCase("unauthorized_client")) {
                                return "SERVER ERROR";
                            } else if (errorCode.equalsIgnoreCase("unsupported_response_type")) {
                                return "SERVER ERROR";
                            } else if (errorCode.equalsIgnoreCase("access_denied")) {
                                return "SERVER ERROR";
                            } else if (errorCode.equalsIgnoreCase("unsupported_response_type")) {
                                return "SERVER ERROR";
                            } else if (errorCode.equalsIgnoreCase("server_error")) {
                                return "SERVER ERROR";
                            } else if (errorCode.equalsIgnoreCase("temporarily_unavailable")) {
                                return "SERVER ERROR";
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        return "NETWORK ERROR";
                    }
                }

                // NoConnectionError is tested first because it is a NetworkError subtype. In this
                // method NetworkError is checked before ServerError, so a ServerError with an
                // unlisted code still gives SERVER ERROR.
                if (ex instanceof NoConnectionError) {
                    message = "CONNECTION ERROR";
                } else if (ex instanceof NetworkError) {
                    message = "NETWORK ERROR";
                } else if (ex instanceof ServerError) {
                    message = "SERVER ERROR";
                } else if (ex instanceof TimeoutError) {
                    message = "REQUEST TIMEDOUT";
                } else if (ex instanceof AuthFailureError) {
                    message = "AUTHENTICATION FAILED";
                } else if (ex instanceof ParseError) {
                    message = "PARSING FAILED";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }
}
