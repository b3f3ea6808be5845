package com.tallavik.android.nabu.api.util;

import static org.junit.Assert.assertEquals;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import org.junit.Test;

public class ErrorMessagesTest {

    /**
     * A request that never reached the server: no connection reads as a connection error, and a
     * plain error without a server reply reads as unknown instead of throwing.
     */
    @Test
    public void failuresWithoutAServerReplyAreNamed() {
        assertEquals("CONNECTION ERROR", ErrorMessages.getErrorMessageFromVolley(new NoConnectionError()));
        assertEquals("UNKNOWN ERROR", ErrorMessages.getErrorMessageFromVolley(new VolleyError("timed out in the client")));
    }
}
