/*
 * Result sink for asynchronous requests: onSuccess receives the parsed value, onError receives an
 * error message.
 */
package com.tallavik.android.nabu.api.callback;

public interface Callback<T>{

    void onSuccess(T response);

    void onError(String message);
}
