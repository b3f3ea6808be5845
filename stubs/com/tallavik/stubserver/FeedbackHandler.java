/*
 * Part of the local stand-in for the band app's servers: the feedback service
 * (Feedback.SUBMIT_URL) — stores each multipart report and answers its ticket number.
 */
package com.tallavik.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class FeedbackHandler {

    private final State state;

    FeedbackHandler(State state) {
        this.state = state;
    }

    boolean handle(HttpExchange ex) throws IOException {
        if (!StubServer.is(ex, "POST", "/report/submit")) {
            return false;
        }
        Map<String, Http.Part> parts = Http.multipart(ex, Http.body(ex));
        if (!parts.containsKey("title") || !parts.containsKey("description")) {
            Http.send(ex, 400, "text/plain", "title and description are required");
            return true;
        }
        Map<String, String> report = new LinkedHashMap<>();
        for (Http.Part part : parts.values()) {
            report.put(part.name, part.fileName != null ? part.fileName + " (" + part.data.length + " bytes)"
                    : new String(part.data, StandardCharsets.UTF_8));
        }
        long ticket = state.ticketCounter.incrementAndGet();
        report.put("ticket", String.valueOf(ticket));
        state.feedback.add(report);
        Http.send(ex, 200, "text/plain", String.valueOf(ticket));
        return true;
    }
}
