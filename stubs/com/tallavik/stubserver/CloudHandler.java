/*
 * Part of the local stand-in for the band app's servers: the band service (Endpoints.bandUrl),
 * the band API service (Endpoints.bandApiUrl) and the fitness service (Endpoints.fitnessUrl) —
 * bands paired to the user, device and Facebook tokens, band settings backup, time zone, sleep
 * uploads, reads and deletion, fitness reads decoded from the uploaded band data, goals,
 * handshakes, migration, the upload notification and the SNS app settings.
 */
package com.tallavik.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

class CloudHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final State state;

    CloudHandler(State state) {
        this.state = state;
    }

    boolean handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (!path.startsWith("/api/") || path.startsWith("/api/1/authorized_apps/")) {
            return false;
        }
        boolean oauthRead = method.equals("GET") && (path.equals("/api/fitness.json") || path.equals("/api/sleep.json"));
        State.Account account = oauthRead ? oauthAccount(ex) : emilyAccount(ex);
        if (account == null) {
            Http.json(ex, 401, "[{\"error_message\":\"invalid_token\"}]");
            return true;
        }
        byte[] body = Http.body(ex);
        Map<String, String> query = Http.query(ex);

        if (path.equals("/api/band/details.json") && method.equals("GET")) {
            bandDetails(ex, account);
        } else if (path.equals("/api/band/migrate_nabux") && method.equals("POST")) {
            migrate(ex, account);
        } else if (path.startsWith("/api/band/") && path.endsWith(".json") && method.equals("PUT")) {
            pairBand(ex, account, id(path, "/api/band/", ".json"), Http.form(body));
        } else if (path.startsWith("/api/band/") && path.endsWith(".json") && method.equals("DELETE")) {
            status(ex, account.bands.remove(id(path, "/api/band/", ".json")) != null);
        } else if (path.equals("/api/device_token") && method.equals("POST")) {
            deviceToken(ex, account, Http.form(body));
        } else if (path.equals("/api/facebook_token.json") && method.equals("POST")) {
            JsonNode json = MAPPER.readTree(body);
            account.facebookToken = new String[]{json.path("uid").asText(), json.path("access_token").asText(),
                    json.path("token_expires_at").asText()};
            status(ex, !account.facebookToken[0].isEmpty());
        } else if (path.startsWith("/api/band_setting/") && path.endsWith(".xml")) {
            bandSetting(ex, account, id(path, "/api/band_setting/", ".xml"), method, body);
        } else if (path.equals("/api/timezone.json") && method.equals("POST")) {
            String tz = Http.form(body).get("tz");
            boolean valid = tz != null && !tz.isEmpty();
            if (valid) {
                account.timezone = tz;
            }
            status(ex, valid);
        } else if (path.equals("/api/sleep.json") && method.equals("POST")) {
            uploadSleep(ex, account, ex.getRequestHeaders().getFirst("Nabu-Model"), body);
        } else if (path.equals("/api/sleep.json") && method.equals("GET")) {
            readSleep(ex, account, query);
        } else if (path.equals("/api/sleep_history.json") && method.equals("GET")) {
            sleepHistory(ex, account, query);
        } else if (path.startsWith("/api/sleep/") && path.endsWith(".json") && method.equals("DELETE")) {
            deleteSleep(ex, account, id(path, "/api/sleep/", ".json"), Http.form(body));
        } else if (path.equals("/api/fitness.json") && method.equals("GET")) {
            readFitness(ex, account, query);
        } else if (path.equals("/api/fitness_history.json") && method.equals("GET")) {
            fitnessHistory(ex, account, query);
        } else if (path.startsWith("/api/goal/") && path.endsWith(".json")) {
            goals(ex, account, id(path, "/api/goal/", ".json"), method, body);
        } else if (path.equals("/api/handshake") && method.equals("POST")) {
            Map<String, String> form = Http.form(body);
            boolean valid = form.get("band_id1") != null && !form.get("band_id1").isEmpty();
            if (valid) {
                account.handshakes.add(new String[]{form.get("band_id1"), form.get("band_id2"), String.valueOf(System.currentTimeMillis())});
            }
            status(ex, valid);
        } else if (path.equals("/api/upload") && method.equals("POST")) {
            uploadDone(ex, account, ex.getRequestHeaders().getFirst("Nabu-Model"), Http.form(body));
        } else if (path.startsWith("/api/setting/") && path.endsWith(".json")) {
            snsSetting(ex, account, id(path, "/api/setting/", ".json"), method, body);
        } else {
            Http.send(ex, 404, "text/plain", "Not found");
        }
        return true;
    }

    // ---- auth ----

    private State.Account emilyAccount(HttpExchange ex) {
        Map<String, String> auth = Http.authParams(ex, "Emily");
        return state.accountForCopToken(auth.get("uuid"), auth.get("token"));
    }

    private State.Account oauthAccount(HttpExchange ex) {
        return state.accountForAccessToken(Http.authParams(ex, "OAuth").get("token"));
    }

    // ---- helpers ----

    private static String id(String path, String prefix, String suffix) {
        return path.substring(prefix.length(), path.length() - suffix.length()).trim();
    }

    private static void status(HttpExchange ex, boolean ok) throws IOException {
        Http.json(ex, 200, "{\"status\":" + (ok ? 1 : 0) + "}");
    }

    /** A query time in seconds; values given in milliseconds are converted. */
    private static long seconds(String value, long fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        long v = Long.parseLong(value.trim());
        return v > 100000000000L ? v / 1000L : v;
    }

    /** [start, end] in epoch seconds from start_time/end_time or days (counted in the user's zone). */
    private static long[] range(State.Account account, Map<String, String> query) {
        long now = System.currentTimeMillis() / 1000L;
        if (query.containsKey("days")) {
            int days = Integer.parseInt(query.get("days"));
            long start = dayStart(account, now) - (long) (Math.max(days, 1) - 1) * 86400L;
            return new long[]{start, now};
        }
        return new long[]{seconds(query.get("start_time"), 0), seconds(query.get("end_time"), now)};
    }

    private static long dayStart(State.Account account, long epochSeconds) {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(account.timezone));
        cal.setTimeInMillis(epochSeconds * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000L;
    }

    private static boolean matches(Map<String, String> query, String bandId, String model) {
        String qBand = query.get("band_id");
        String qModel = query.get("model");
        return (qBand == null || qBand.isEmpty() || qBand.equals(bandId))
                && (qModel == null || qModel.isEmpty() || qModel.equals(model));
    }

    // ---- bands ----

    private void bandDetails(HttpExchange ex, State.Account account) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.Band band : account.bands.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("band_id", band.bandId);
            m.put("model", band.model);
            m.put("name", band.model);
            m.put("serial_number", band.serialNo);
            m.put("hardware_version", band.hardwareVersion);
            m.put("firmware_version", band.firmwareVersion);
            m.put("passcode", band.passcode);
            m.put("mac_address", band.macAddress);
            m.put("last_data_time", band.lastDataTime);
            m.put("last_merge_time", band.lastMergeTime);
            list.add(m);
        }
        Http.json(ex, 200, MAPPER.writeValueAsString(list));
    }

    private void pairBand(HttpExchange ex, State.Account account, String bandId, Map<String, String> form) throws IOException {
        String model = ex.getRequestHeaders().getFirst("Nabu-Model");
        if (bandId.isEmpty() || model == null || model.isEmpty()) {
            status(ex, false);
            return;
        }
        // A band belongs to one account: pairing it here unpairs it elsewhere.
        for (State.Account other : state.accountsById.values()) {
            if (other != account) {
                other.bands.remove(bandId);
            }
        }
        State.Band band = account.bands.get(bandId);
        if (band == null) {
            band = new State.Band();
            band.bandId = bandId;
            account.bands.put(bandId, band);
        }
        band.model = model;
        band.passcode = form.get("passcode");
        band.macAddress = form.get("mac_address");
        band.serialNo = form.get("serial_no");
        band.hardwareVersion = form.get("hardware_version");
        band.firmwareVersion = form.get("firmware_version");
        status(ex, true);
    }

    private void deviceToken(HttpExchange ex, State.Account account, Map<String, String> form) throws IOException {
        String token = form.get("device_token");
        if (token == null || token.isEmpty()) {
            status(ex, false);
            return;
        }
        account.deviceTokens.removeIf(t -> t[0].equals(token));
        account.deviceTokens.add(new String[]{token, form.get("store")});
        status(ex, true);
    }

    private void bandSetting(HttpExchange ex, State.Account account, String bandId, String method, byte[] body) throws IOException {
        if (method.equals("PUT")) {
            String xml = new String(body, StandardCharsets.UTF_8);
            boolean ok = !xml.trim().isEmpty();
            if (ok) {
                account.bandSettings.put(bandId, xml);
            }
            Http.xml(ex, 200, "<response><Status>" + (ok ? 1 : 0) + "</Status></response>");
        } else if (method.equals("GET")) {
            String xml = account.bandSettings.get(bandId);
            if (xml == null) {
                Http.json(ex, 404, "[{\"error_message\":\"not_found\"}]");
            } else {
                Http.xml(ex, 200, xml);
            }
        } else {
            Http.send(ex, 405, "text/plain", "Method not allowed");
        }
    }

    // ---- sleep ----

    private void uploadSleep(HttpExchange ex, State.Account account, String model, byte[] body) throws IOException {
        JsonNode records = MAPPER.readTree(body);
        if (records == null || !records.isArray()) {
            status(ex, false);
            return;
        }
        String bandId = "";
        String bandModel = model == null ? "" : model;
        if (account.bands.size() == 1) {
            State.Band band = account.bands.values().iterator().next();
            bandId = band.bandId;
            if (bandModel.isEmpty()) {
                bandModel = band.model;
            }
        }
        for (JsonNode r : records) {
            long start = r.path("start_time").asLong();
            long end = r.path("end_time").asLong();
            // A record for the same start replaces the stored one.
            account.sleep.removeIf(s -> (Long) s[0] == start);
            account.sleep.add(new Object[]{start, end, r.path("data").asText(), bandId, bandModel});
        }
        status(ex, true);
    }

    private void readSleep(HttpExchange ex, State.Account account, Map<String, String> query) throws IOException {
        long[] range = range(account, query);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] s : account.sleep) {
            long start = (Long) s[0];
            long end = (Long) s[1];
            if (end >= range[0] && start <= range[1] && matches(query, (String) s[3], (String) s[4])) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("start_time", start);
                m.put("end_time", end);
                m.put("band_id", s[3]);
                m.put("model", s[4]);
                m.put("data", s[2]);
                list.add(m);
            }
        }
        list.sort((a, b) -> Long.compare((Long) a.get("start_time"), (Long) b.get("start_time")));
        Http.json(ex, 200, MAPPER.writeValueAsString(list));
    }

    /**
     * One entry per day (in the user's zone) with sleep ending in the range, a night filed under
     * the day it ends, as the app files it: the samples count one unit each, 0 good, 1 bad,
     * 2 awake; a run of awake samples counts once in awake_count.
     */
    private void sleepHistory(HttpExchange ex, State.Account account, Map<String, String> query) throws IOException {
        long[] range = range(account, query);
        TreeMap<String, int[]> days = new TreeMap<>();
        Map<String, String[]> keys = new LinkedHashMap<>();
        for (Object[] s : account.sleep) {
            long end = (Long) s[1];
            if (end < range[0] || end > range[1] || !matches(query, (String) s[3], (String) s[4])) {
                continue;
            }
            long day = dayStart(account, end);
            String key = String.format("%012d\n%s", day, s[3]);
            keys.put(key, new String[]{String.valueOf(day), (String) s[3], (String) s[4]});
            int[] counts = days.computeIfAbsent(key, k -> new int[4]);
            boolean awake = false;
            for (char c : ((String) s[2]).toCharArray()) {
                if (c == '0') {
                    counts[0]++;
                    awake = false;
                } else if (c == '1') {
                    counts[1]++;
                    awake = false;
                } else if (c == '2') {
                    counts[2]++;
                    if (!awake) {
                        counts[3]++;
                    }
                    awake = true;
                }
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, int[]> e : days.entrySet()) {
            String[] k = keys.get(e.getKey());
            int[] c = e.getValue();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("record_date", Long.parseLong(k[0]));
            m.put("band_id", k[1]);
            m.put("model", k[2]);
            m.put("good_sleep", c[0]);
            m.put("bad_sleep", c[1]);
            m.put("awake", c[2]);
            m.put("awake_count", c[3]);
            m.put("data", c);
            list.add(m);
        }
        Http.json(ex, 200, MAPPER.writeValueAsString(list));
    }

    private void deleteSleep(HttpExchange ex, State.Account account, String uuid, Map<String, String> form) throws IOException {
        if (!uuid.equals(account.id) || !"range".equals(form.get("delete_type"))) {
            status(ex, false);
            return;
        }
        long start = seconds(form.get("start_time"), 0);
        long end = seconds(form.get("end_time"), Long.MAX_VALUE);
        account.sleep.removeIf(s -> (Long) s[0] >= start && (Long) s[0] <= end);
        status(ex, true);
    }

    // ---- fitness ----

    /**
     * Decodes the band's fitness records from an uploaded file: 16-byte records of year (two
     * digits), month, day, hour, minute (GMT), then steps, distance, calories and active minutes
     * as big-endian 16-bit values.
     */
    private static int decodeFitness(State.Account account, String bandId, String model, byte[] data) {
        int count = 0;
        for (int off = 0; off + 13 <= data.length; off += 16) {
            int yy = data[off];
            int month = data[off + 1];
            int day = data[off + 2];
            int hour = data[off + 3];
            int minute = data[off + 4];
            if (yy <= 0 || month < 1 || month > 12 || day < 1 || day > 31 || hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                continue;
            }
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            cal.clear();
            cal.set(2000 + yy, month - 1, day, hour, minute, 0);
            long time = cal.getTimeInMillis() / 1000L;
            long steps = u16(data, off + 5);
            long distance = u16(data, off + 7);
            long calories = u16(data, off + 9);
            long active = u16(data, off + 11);
            account.fitness.put(bandId + "\n" + time, new long[]{time, steps, active, calories, distance});
            account.fitnessModel.put(bandId, model);
            count++;
        }
        return count;
    }

    private static long u16(byte[] data, int off) {
        return ((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF);
    }

    private void readFitness(HttpExchange ex, State.Account account, Map<String, String> query) throws IOException {
        long[] range = range(account, query);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, long[]> e : new TreeMap<>(account.fitness).entrySet()) {
            String bandId = e.getKey().split("\n")[0];
            long[] r = e.getValue();
            String model = account.fitnessModel.get(bandId);
            if (r[0] >= range[0] && r[0] <= range[1] && matches(query, bandId, model)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("record_time", r[0]);
                m.put("band_id", bandId);
                m.put("model", model);
                m.put("data", new long[]{r[1], r[2], r[3], r[4]});
                list.add(m);
            }
        }
        Http.json(ex, 200, MAPPER.writeValueAsString(list));
    }

    /** Day totals (in the user's zone) per band: steps, active minutes, calories, distance. */
    private void fitnessHistory(HttpExchange ex, State.Account account, Map<String, String> query) throws IOException {
        long[] range = range(account, query);
        TreeMap<String, long[]> days = new TreeMap<>();
        for (Map.Entry<String, long[]> e : account.fitness.entrySet()) {
            String bandId = e.getKey().split("\n")[0];
            long[] r = e.getValue();
            if (r[0] < range[0] || r[0] > range[1] || !matches(query, bandId, account.fitnessModel.get(bandId))) {
                continue;
            }
            long day = dayStart(account, r[0]);
            long[] sum = days.computeIfAbsent(String.format("%012d\n%s", day, bandId), k -> new long[]{day, 0, 0, 0, 0});
            for (int i = 1; i < 5; i++) {
                sum[i] += r[i];
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, long[]> e : days.entrySet()) {
            String bandId = e.getKey().split("\n")[1];
            long[] s = e.getValue();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("record_date", s[0]);
            m.put("band_id", bandId);
            m.put("model", account.fitnessModel.get(bandId));
            m.put("data", new long[]{s[1], s[2], s[3], s[4]});
            list.add(m);
        }
        Http.json(ex, 200, MAPPER.writeValueAsString(list));
    }

    private void uploadDone(HttpExchange ex, State.Account account, String model, Map<String, String> form) throws IOException {
        State.StoredObject object = state.objects.get(form.get("bucket") + "/" + form.get("key"));
        String key = form.get("key");
        if (object == null || key == null || !key.startsWith(account.id + "/") || !object.etag.equals(form.get("etag"))) {
            status(ex, false);
            return;
        }
        String type = form.get("data_type");
        String bandId = form.get("band_id") == null ? "" : form.get("band_id");
        Map<String, String> upload = new LinkedHashMap<>(form);
        upload.put("size", String.valueOf(object.data.length));
        if ("fitness".equals(type)) {
            State.Band band = account.bands.get(bandId);
            String bandModel = model != null ? model : band != null ? band.model : "";
            upload.put("records", String.valueOf(decodeFitness(account, bandId, bandModel, object.data)));
            if (band != null) {
                band.lastDataTime = System.currentTimeMillis() / 1000L;
            }
        }
        account.uploads.add(upload);
        status(ex, true);
    }

    // ---- goals, migrate, sns ----

    private void goals(HttpExchange ex, State.Account account, String uuid, String method, byte[] body) throws IOException {
        if (!uuid.equals(account.id)) {
            Http.json(ex, 403, "[{\"error_message\":\"access_denied\"}]");
            return;
        }
        if (method.equals("PUT")) {
            JsonNode json = MAPPER.readTree(body);
            boolean ok = json != null && json.isObject();
            if (ok) {
                account.goalsJson = MAPPER.writeValueAsString(json);
            }
            status(ex, ok);
        } else {
            Http.json(ex, 200, account.goalsJson == null ? "{}" : account.goalsJson);
        }
    }

    /**
     * 9004: migration of the user's data started; the next call reports 9003 (migrated) once;
     * 9001 when there is nothing (left) to migrate.
     */
    private void migrate(HttpExchange ex, State.Account account) throws IOException {
        int code;
        String text;
        if (account.migrateState == 1) {
            account.migrateState = 2;
            code = 9003;
            text = "migrated";
        } else if (account.migrateState == 0 && (!account.fitness.isEmpty() || !account.sleep.isEmpty())) {
            account.migrateState = 1;
            code = 9004;
            text = "started";
        } else {
            code = 9001;
            text = "no data to migrate";
        }
        Http.json(ex, 200, "[{\"code\":" + code + ",\"status\":\"" + text + "\"}]");
    }

    private void snsSetting(HttpExchange ex, State.Account account, String key, String method, byte[] body) throws IOException {
        if (method.equals("PUT")) {
            JsonNode json = MAPPER.readTree(body);
            boolean ok = json != null && json.isArray();
            if (ok) {
                // Merged by network: each app sent replaces the stored entry of its app_id.
                Map<String, JsonNode> apps = new LinkedHashMap<>();
                for (JsonNode app : MAPPER.readTree(account.snsSettings.getOrDefault(key, "[]"))) {
                    apps.put(app.path("app_id").asText(), app);
                }
                for (JsonNode app : json) {
                    apps.put(app.path("app_id").asText(), app);
                }
                account.snsSettings.put(key, MAPPER.writeValueAsString(apps.values()));
            }
            status(ex, ok);
        } else {
            Http.json(ex, 200, account.snsSettings.getOrDefault(key, "[]"));
        }
    }
}
