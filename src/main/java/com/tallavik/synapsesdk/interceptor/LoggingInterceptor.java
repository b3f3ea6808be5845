package com.tallavik.synapsesdk.interceptor;

import com.tallavik.synapsesdk.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request's method and URL and the response's code and time through the SDK Logger.
 */
public class LoggingInterceptor implements Interceptor
{
    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        long start = System.nanoTime();
        Logger.i("HTTP", "--> " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        long elapsed = (System.nanoTime() - start) / 1000000L;
        Logger.i("HTTP", "<-- " + response.code() + " " + request.url() + " (" + elapsed + " ms)");
        return response;
    }
}
