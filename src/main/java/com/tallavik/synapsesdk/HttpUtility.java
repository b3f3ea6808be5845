/*
 * Wraps one shared OkHttp client, with a logging interceptor and fixed timeouts, behind a lazily
 * created singleton and runs requests synchronously on it. Helpers fetch a bitmap, raw bytes or a
 * string. The byte and stream helpers yield null on a non-2xx status, while getStringResponse
 * turns such a status into a generated XML error document so callers always receive text.
 */
package com.tallavik.synapsesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tallavik.synapsesdk.interceptor.LoggingInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtility
{
	final OkHttpClient client = new OkHttpClient.Builder()
									 .addInterceptor(new LoggingInterceptor())
									 .connectTimeout(30, TimeUnit.SECONDS)
									 .readTimeout(30, TimeUnit.SECONDS)
									 .writeTimeout(60, TimeUnit.SECONDS)
									 .build();
	
	/**
	 * The volatile field and the double check in getInstance let threads see a fully built
	 * instance while locking only on first creation.
	 */
	private static volatile HttpUtility instance = null;
	
	public static HttpUtility getInstance()
	{
		if (instance == null)
		{
			synchronized (HttpUtility.class)
			{
		      if (instance == null)
		      {
		    	  instance = new HttpUtility();
		      }
		    }
		}
		return instance;
	}
	
	public OkHttpClient getOkHttpClient()
	{
		return client;
	}
	
	/**
	 * Returns null when the status is not 2xx or any exception occurs; the stream is closed after
	 * decoding.
	 */
	public Bitmap HttpGetBitmap(String strUrl)
	{
		Bitmap bitmap = null;
		try
		{
			final Request req = new Request.Builder()
				.url(strUrl)
				.build();
			final InputStream in = getInputStreamResponse(req);
			try
			{
				bitmap = BitmapFactory.decodeStream(in);
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			Logger.e("Utilities", "HttpGetBitmap failed", e);
		}
		return bitmap;
	}

    public byte[] HttpGetBytes(String strUrl)
    {
        byte[] ret = null;
        try
        {
            final Request req = new Request.Builder()
                    .url(strUrl)
                    .build();
            ret = getByteResponse(req);
        }
        catch (Exception e)
        {
            Logger.e("Utilities", "HttpGetBytes failed", e);
        }
        return ret;
    }
	
	/**
	 * Builds an XML error document with Errno -1 in both status blocks, the given message twice,
	 * the code as ErrorCode and the current time in milliseconds. For example, code 401 with
	 * "Authorization Failed" yields ErrorCode 401.
	 */
	public String GetFailResponse(int errorCode, String message)
	{
		StringBuilder ret = new StringBuilder();
		ret.append("<COP>\n");
		ret.append("  <Status>\n");
		ret.append("    <Errno>-1</Errno>\n");
		ret.append("    <Message>").append(message).append("</Message>\n");
		ret.append("  </Status>\n");
		ret.append("  <RequestStatus>\n");
		ret.append("    <Errno>-1</Errno>\n");
		ret.append("    <Message>").append(message).append("</Message>\n");
		ret.append("    <ErrorList>\n");
		ret.append("      <Error>\n");
		ret.append("        <ErrorCode>").append(errorCode).append("</ErrorCode>\n");
		ret.append("      </Error>\n");
		ret.append("    </ErrorList>\n");
		ret.append("    <Timestamp>").append(System.currentTimeMillis()).append("</Timestamp>\n");   
		ret.append("    <Server>111.111.111.111</Server>\n");
		ret.append("  </RequestStatus>\n");
		ret.append("</COP>\n");
		return ret.toString();
	}
	
	/**
	 * On a 2xx status the caller owns the returned stream and must close it; otherwise the
	 * response is closed here and null is returned.
	 */
	private InputStream getInputStreamResponse(final Request req) throws IOException
	{
		final Response res = getResponse(req);
		if (!res.isSuccessful())
		{
			res.close();
		}
		return (res.isSuccessful()) ? res.body().byteStream() : null;
	}

    private byte[] getByteResponse(final Request req) throws IOException
    {
        final Response res = getResponse(req);
        if (!res.isSuccessful())
        {
            res.close();
        }
        // bytes() reads the whole body into memory and closes the response.
        return (res.isSuccessful()) ? res.body().bytes() : null;
    }
	
	public String getStringResponse(final Request req) throws IOException
	{
		final Response res = getResponse(req);
		final StringBuilder sb = new StringBuilder();
		
		if (res.isSuccessful())
		{
			sb.append(res.body().string());
		}
		else
		{
			res.close();
			// 400 and 401 get their own messages; any other failing code, such as 500, is reported
			// as "Request Failed".
			switch (res.code())
			{
				case HttpURLConnection.HTTP_BAD_REQUEST:
					sb.append(HttpUtility.getInstance().GetFailResponse(res.code(), "Bad Request"));
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					sb.append(HttpUtility.getInstance().GetFailResponse(res.code(), "Authorization Failed"));
					break;
				default:
					sb.append(HttpUtility.getInstance().GetFailResponse(res.code(), "Request Failed"));
			}
		}
		// Logs successful bodies and generated error documents alike.
		Logger.i("HTTP_RESPONSE", sb.toString());
		return sb.toString();
	}
	
	private Response getResponse(final Request req) throws IOException
	{
		return client.newCall(req).execute();
	}
}
