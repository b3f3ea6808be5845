/*
 * Part of the local stand-in for the band app's servers: the OAuth server (Endpoints.authUrl) —
 * password (or WeChat authorization code) and refresh-token grants at /token, the third-party grant at /misoauth, /revoke,
 * /tokeninfo and the authorized_apps list and delete.
 */
package com.tallavik.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class OAuthHandler {

    private final State state;

    OAuthHandler(State state) {
        this.state = state;
    }

    boolean handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals("/token")) {
            token(ex, Http.form(Http.body(ex)));
            return true;
        }
        if (method.equals("POST") && path.equals("/misoauth")) {
            misoAuth(ex, Http.form(Http.body(ex)));
            return true;
        }
        if (method.equals("POST") && path.equals("/revoke")) {
            revoke(ex, Http.form(Http.body(ex)));
            return true;
        }
        if (method.equals("GET") && path.equals("/tokeninfo")) {
            tokenInfo(ex, Http.query(ex).get("access_token"));
            return true;
        }
        if (path.startsWith("/api/1/authorized_apps/")) {
            String[] ids = path.substring("/api/1/authorized_apps/".length()).split("/");
            if (method.equals("GET") && ids.length == 1) {
                listApps(ex, ids[0]);
                return true;
            }
            if (method.equals("DELETE") && ids.length == 2) {
                deleteApp(ex, ids[0], ids[1]);
                return true;
            }
        }
        return false;
    }

    private static void error(HttpExchange ex, int code, String error, String description) throws IOException {
        Http.json(ex, code, "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    private State.Grant newGrant(String userId, String clientId, String scope, String deviceId) {
        State.Grant grant = new State.Grant();
        grant.refreshToken = State.newId("rt_");
        grant.userId = userId;
        grant.clientId = clientId;
        grant.scope = scope == null ? "" : scope;
        grant.deviceId = deviceId;
        grant.createdAt = System.currentTimeMillis();
        state.grants.put(grant.refreshToken, grant);
        return grant;
    }

    private void issue(HttpExchange ex, State.Grant grant, String clientId) throws IOException {
        State.AccessToken at = new State.AccessToken();
        at.token = State.newId("at_");
        at.userId = grant.userId;
        at.clientId = clientId;
        at.scope = grant.scope;
        at.refreshToken = grant.refreshToken;
        at.expiresAt = System.currentTimeMillis() + state.accessTokenLifetimeSeconds * 1000L;
        state.accessTokens.put(at.token, at);
        Http.json(ex, 200, "{\"access_token\":\"" + at.token + "\",\"token_type\":\"bearer\",\"expires_in\":"
                + state.accessTokenLifetimeSeconds + ",\"refresh_token\":\"" + grant.refreshToken + "\",\"scope\":\""
                + at.scope + "\"}");
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grantType = form.get("grant_type");
        if ("password".equals(grantType)) {
            String login = form.get("username");
            State.Account account = login == null ? null : state.accountsByEmail.get(login.trim().toLowerCase());
            State.Account wechat = state.accountForWeChatCode(form.get("password"));
            if (wechat != null) {
                account = wechat;
            } else if (account == null || !account.password.equals(form.get("password")) || account.mergedInto != null) {
                error(ex, 400, "invalid_grant", "The login ID or password is incorrect.");
                return;
            }
            issue(ex, newGrant(account.id, form.get("client_id"), form.get("scope"), form.get("device_id")), form.get("client_id"));
        } else if ("refresh_token".equals(grantType)) {
            State.Grant grant = state.grants.get(form.get("refresh_token"));
            if (grant == null || form.get("client_id") == null) {
                error(ex, 400, "invalid_grant", "The refresh token is invalid.");
                return;
            }
            issue(ex, grant, form.get("client_id"));
        } else {
            error(ex, 400, "unsupported_grant_type", "Unsupported grant type.");
        }
    }

    /**
     * A third-party client asks, with the user's refresh token, for its own token pair; the
     * client is then listed among the user's authorized apps.
     */
    private void misoAuth(HttpExchange ex, Map<String, String> form) throws IOException {
        State.Grant userGrant = state.grants.get(form.get("refresh_token"));
        String clientId = form.get("client_id");
        if (!"miso_utility".equals(form.get("grant_type")) || userGrant == null || clientId == null || clientId.isEmpty()) {
            error(ex, 400, "invalid_grant", "The grant is invalid.");
            return;
        }
        State.Grant grant = newGrant(userGrant.userId, clientId, form.get("scope"), userGrant.deviceId);
        if (!clientId.equals(state.ownClientId)) {
            state.authorizedApps.computeIfAbsent(userGrant.userId, k -> new LinkedHashMap<>())
                    .put(clientId, new String[]{clientId, grant.scope, String.valueOf(System.currentTimeMillis() / 1000L)});
        }
        issue(ex, grant, clientId);
    }

    /**
     * Revokes the stale push registrations of this device: the ids named in device_id (the GCM id,
     * then the Baidu "userId,channelId") are taken off every other account and go to the refresh
     * token's account (the app does not register an id again that it holds), so pushes for this
     * device reach only that account.
     */
    private void revoke(HttpExchange ex, Map<String, String> form) throws IOException {
        State.Grant grant = state.grants.get(form.get("refresh_token"));
        if (grant == null) {
            error(ex, 400, "invalid_token", "The refresh token is invalid.");
            return;
        }
        String deviceIds = "," + form.get("device_id") + ",";
        List<String[]> owned = state.accountsById.get(grant.userId).deviceTokens;
        int removed = 0;
        for (State.Account other : state.accountsById.values()) {
            if (other.id.equals(grant.userId)) {
                continue;
            }
            for (int i = other.deviceTokens.size() - 1; i >= 0; i--) {
                String[] token = other.deviceTokens.get(i);
                if (deviceIds.contains("," + token[0] + ",")) {
                    other.deviceTokens.remove(i);
                    owned.removeIf(t -> t[0].equals(token[0]));
                    owned.add(token);
                    removed++;
                }
            }
        }
        Http.json(ex, 200, "{\"status\":1,\"revoked\":" + removed + "}");
    }

    private void tokenInfo(HttpExchange ex, String accessToken) throws IOException {
        State.AccessToken at = accessToken == null ? null : state.accessTokens.get(accessToken);
        if (at == null || at.expiresAt < System.currentTimeMillis()) {
            error(ex, 400, "invalid_token", "The access token is invalid or expired.");
            return;
        }
        long remaining = Math.max(0, (at.expiresAt - System.currentTimeMillis()) / 1000L);
        Http.json(ex, 200, "{\"access_token\":\"" + at.token + "\",\"expires_in\":" + remaining + ",\"scope\":\""
                + at.scope + "\",\"client_id\":\"" + at.clientId + "\",\"user_id\":\"" + at.userId + "\"}");
    }

    private State.Account bearerAccount(HttpExchange ex, String userId) throws IOException {
        State.Account account = state.accountForAccessToken(Http.bearer(ex));
        if (account == null || !account.id.equals(userId)) {
            error(ex, 401, "invalid_token", "The access token is invalid for this user.");
            return null;
        }
        return account;
    }

    private void listApps(HttpExchange ex, String userId) throws IOException {
        if (bearerAccount(ex, userId) == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("[");
        Map<String, String[]> apps = state.authorizedApps.getOrDefault(userId, new LinkedHashMap<>());
        for (String[] app : apps.values()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"id\":\"").append(app[0]).append("\",\"client_id\":\"").append(app[0])
                    .append("\",\"name\":\"").append(app[0]).append("\",\"scope\":\"").append(app[1])
                    .append("\",\"authorized_at\":").append(app[2]).append('}');
        }
        Http.json(ex, 200, sb.append(']').toString());
    }

    /** Removes the app and revokes every token the user gave it. */
    private void deleteApp(HttpExchange ex, String userId, String appId) throws IOException {
        if (bearerAccount(ex, userId) == null) {
            return;
        }
        Map<String, String[]> apps = state.authorizedApps.get(userId);
        if (apps == null || apps.remove(appId) == null) {
            error(ex, 404, "not_found", "The app is not authorized.");
            return;
        }
        state.grants.values().removeIf(g -> g.userId.equals(userId) && appId.equals(g.clientId));
        state.accessTokens.values().removeIf(t -> t.userId.equals(userId) && appId.equals(t.clientId));
        Http.json(ex, 200, "{\"status\":1}");
    }
}
