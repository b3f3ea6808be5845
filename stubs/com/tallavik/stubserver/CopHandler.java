/*
 * Part of the local stand-in for the band app's servers: the COP account server (XML over POST at
 * Endpoints.serverUrl) — registration, login with password (or a WeChat authorization code) and verification checks, verification
 * and password-reset mails (kept in State.outbox, confirmed through /verify and
 * /password/reset/confirm), profile get/put with avatar, policies, an added e-mail login, account merge,
 * logout, settings, the storage upload form (/1/upload/get) and the storage upload itself.
 */
package com.tallavik.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CopHandler {

    static final int OK = 1;
    static final int INVALID_REQUEST = 1000;
    static final int INVALID_LOGIN = 1002;
    static final int NOT_VERIFIED = 1004;
    static final int LOGIN_EXISTS = 1005;
    static final int LOGIN_NOT_FOUND = 1006;
    static final int INVALID_TOKEN = 1101;
    static final int GET_SETTING_FAILED = 2001;
    static final int GET_SETTING_LIST_FAILED = 2002;

    static final String STORAGE_SECRET = "stub-storage-secret";

    private final State state;

    CopHandler(State state) {
        this.state = state;
    }

    boolean handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("GET")) {
            if (path.equals("/check")) {
                String id = Http.query(ex).get("rzrid");
                Http.send(ex, 200, "text/plain", state.accountsById.containsKey(id) ? "1" : "0");
                return true;
            }
            if (path.equals("/verify")) {
                verify(ex, Http.query(ex));
                return true;
            }
            if (path.startsWith("/avatar/")) {
                avatar(ex, path.substring("/avatar/".length()));
                return true;
            }
        }
        if (path.equals("/password/reset/confirm")) {
            Map<String, String> params = Http.query(ex);
            if (method.equals("POST")) {
                params.putAll(Http.form(Http.body(ex)));
            }
            confirmReset(ex, params);
            return true;
        }
        if (method.equals("POST") && path.startsWith("/storage/")) {
            storageUpload(ex, path.substring("/storage/".length()));
            return true;
        }
        if (!method.equals("POST")) {
            return false;
        }
        switch (path) {
            case "/1/login/get":
            case "/5/login/get":
                login(ex, parse(ex));
                return true;
            case "/7/user/register":
                register(ex, parse(ex));
                return true;
            case "/7/user/get":
                getUser(ex, parse(ex));
                return true;
            case "/7/user/put":
                putUser(ex, parse(ex));
                return true;
            case "/7/user/policy/accept":
                acceptPolicy(ex, parse(ex));
                return true;
            case "/7/user/login/add":
                addLogin(ex, parse(ex));
                return true;
            case "/7/user/merge":
                merge(ex, parse(ex));
                return true;
            case "/1/verification/resend":
                resendVerification(ex, parse(ex));
                return true;
            case "/1/password/reset":
                resetPassword(ex, parse(ex));
                return true;
            case "/1/logout":
                logout(ex, parse(ex));
                return true;
            case "/1/setting/get":
            case "/1/setting/put":
            case "/1/setting/delete":
            case "/1/setting/list":
                setting(ex, path.substring("/1/setting/".length()), parse(ex));
                return true;
            case "/1/upload/get":
                uploadForm(ex, parse(ex));
                return true;
            default:
                return false;
        }
    }

    // ---- XML helpers ----

    private static Document parse(HttpExchange ex) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(Http.body(ex)));
    }

    /** Text of the element at a slash path below the root, or null. */
    static String text(Document doc, String path) {
        Node node = doc.getDocumentElement();
        for (String step : path.split("/")) {
            node = child(node, step);
            if (node == null) {
                return null;
            }
        }
        return node.getTextContent();
    }

    private static Node child(Node node, String name) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    static String reply(int code, String message, String inner) {
        return reply(code, message, inner, System.currentTimeMillis());
    }

    static String reply(int code, String message, String inner, long timestamp) {
        int errno = code == OK ? 0 : -1;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><COP>\n"
                + "<Status><Errno>" + errno + "</Errno><Message>" + Http.escapeXml(message) + "</Message></Status>\n"
                + "<RequestStatus><Errno>" + errno + "</Errno><Message>" + Http.escapeXml(message) + "</Message>"
                + "<ErrorList><Error><ErrorCode>" + code + "</ErrorCode></Error></ErrorList>"
                + "<Timestamp>" + timestamp + "</Timestamp><Server>127.0.0.1</Server></RequestStatus>\n"
                + inner + "</COP>\n";
    }

    private static void ok(HttpExchange ex, String inner) throws IOException {
        Http.xml(ex, 200, reply(OK, "OK", inner));
    }

    private static void fail(HttpExchange ex, int code, String message) throws IOException {
        Http.xml(ex, 200, reply(code, message, ""));
    }

    /** The account of the request's User/ID + User/Token, or null after answering INVALID_TOKEN. */
    private State.Account session(HttpExchange ex, Document doc) throws IOException {
        State.Account account = state.accountForCopToken(text(doc, "User/ID"), text(doc, "User/Token"));
        if (account == null) {
            fail(ex, INVALID_TOKEN, "The session token is invalid.");
        }
        return account;
    }

    private static String loginKey(String login) {
        return login == null ? null : login.trim().toLowerCase();
    }

    // ---- accounts ----

    private void register(HttpExchange ex, Document doc) throws IOException {
        String email = text(doc, "User/email");
        String password = text(doc, "User/password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            fail(ex, INVALID_REQUEST, "A valid e-mail address and a password are required.");
            return;
        }
        if (state.accountsByEmail.containsKey(loginKey(email))) {
            fail(ex, LOGIN_EXISTS, "This e-mail address is already registered.");
            return;
        }
        State.Account account = new State.Account();
        account.id = String.format("U%010d", state.accountsById.size() + 1);
        account.email = email.trim();
        account.password = password;
        account.createdAt = System.currentTimeMillis();
        account.registrationKey = State.newId("");
        state.accountsById.put(account.id, account);
        state.accountsByEmail.put(loginKey(email), account);
        mail(account.email, "verify", account.registrationKey);
        ok(ex, "<User><ID>" + account.id + "</ID></User><RegistrationKey>" + account.registrationKey + "</RegistrationKey>\n");
    }

    private void mail(String to, String kind, String key) {
        State.Mail mail = new State.Mail();
        mail.to = to;
        mail.kind = kind;
        mail.key = key;
        state.outbox.add(mail);
        if (kind.equals("reset")) {
            state.pendingResets.put(key, mail);
        }
    }

    /** Checks a login id and password; answers the error itself and returns null on failure. */
    private State.Account checkLogin(HttpExchange ex, Document doc) throws IOException {
        String login = text(doc, "User/email");
        if (login == null) {
            login = text(doc, "User/phone");
        }
        String password = text(doc, "User/password");
        if (login == null) {
            login = text(doc, "User/ID");
            password = text(doc, "User/Password");
        }
        State.Account account = login == null ? null : state.accountsByEmail.get(loginKey(login));
        if (account == null && login != null) {
            account = state.accountsById.get(login.trim());
        }
        State.Account wechat = state.accountForWeChatCode(password);
        if (wechat != null) {
            return wechat;
        }
        if (account == null || password == null || !account.password.equals(password) || account.mergedInto != null) {
            fail(ex, INVALID_LOGIN, "The login ID or password is incorrect.");
            return null;
        }
        if (!account.verified && System.currentTimeMillis() - account.createdAt > state.verificationGraceMillis) {
            Http.xml(ex, 200, reply(NOT_VERIFIED, "This login ID has not been verified yet.",
                    "<RegistrationKey>" + account.registrationKey + "</RegistrationKey>\n"));
            return null;
        }
        return account;
    }

    private void login(HttpExchange ex, Document doc) throws IOException {
        State.Account account = checkLogin(ex, doc);
        if (account == null) {
            return;
        }
        String token = State.newId("");
        state.copSessions.put(token, account.id);
        ok(ex, "<User><ID>" + account.id + "</ID><Token>" + token + "</Token></User>\n");
    }

    private void verify(HttpExchange ex, Map<String, String> params) throws IOException {
        String key = params.get("key");
        for (State.Account account : state.accountsById.values()) {
            if (key != null && key.equals(account.registrationKey)) {
                account.verified = true;
                Http.send(ex, 200, "text/plain", "Verified " + account.email);
                return;
            }
        }
        Http.send(ex, 404, "text/plain", "Unknown verification key");
    }

    private void resendVerification(HttpExchange ex, Document doc) throws IOException {
        State.Account account = state.accountsByEmail.get(loginKey(text(doc, "Verification/LoginId")));
        if (account == null) {
            fail(ex, LOGIN_NOT_FOUND, "This login ID is not registered.");
            return;
        }
        if (account.verified) {
            fail(ex, INVALID_REQUEST, "This login ID is already verified.");
            return;
        }
        if (!account.registrationKey.equals(text(doc, "Verification/RegistrationKey"))) {
            fail(ex, INVALID_REQUEST, "The registration key does not match.");
            return;
        }
        mail(account.email, "verify", account.registrationKey);
        ok(ex, "");
    }

    private void resetPassword(HttpExchange ex, Document doc) throws IOException {
        State.Account account = state.accountsByEmail.get(loginKey(text(doc, "User/email")));
        if (account == null) {
            fail(ex, LOGIN_NOT_FOUND, "This login ID is not registered.");
            return;
        }
        mail(account.email, "reset", State.newId(""));
        ok(ex, "");
    }

    private void confirmReset(HttpExchange ex, Map<String, String> params) throws IOException {
        State.Mail mail = state.pendingResets.remove(params.get("key"));
        String password = params.get("password");
        if (mail == null || password == null || password.isEmpty()) {
            Http.send(ex, 400, "text/plain", "Unknown reset key or no password");
            return;
        }
        State.Account account = state.accountsByEmail.get(loginKey(mail.to));
        account.password = password;
        // Every session of the account ends with the password change.
        state.copSessions.values().removeIf(id -> id.equals(account.id));
        Http.send(ex, 200, "text/plain", "Password changed");
    }

    private void logout(HttpExchange ex, Document doc) throws IOException {
        State.Account account = session(ex, doc);
        if (account == null) {
            return;
        }
        state.copSessions.remove(text(doc, "User/Token"));
        ok(ex, "");
    }

    // ---- profile ----

    private void getUser(HttpExchange ex, Document doc) throws IOException {
        State.Account account = session(ex, doc);
        if (account == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("<User>\n<razer-id>").append(account.id).append("</razer-id>\n");
        StringBuilder fitness = new StringBuilder();
        for (Map.Entry<String, String> e : account.profile.entrySet()) {
            if (e.getKey().equals("Avatar")) {
                continue;
            }
            if (e.getKey().startsWith("fitnessInfo/")) {
                String name = e.getKey().substring("fitnessInfo/".length());
                fitness.append('<').append(name).append('>').append(Http.escapeXml(e.getValue())).append("</").append(name).append(">\n");
            } else {
                sb.append('<').append(e.getKey()).append('>').append(Http.escapeXml(e.getValue())).append("</").append(e.getKey()).append(">\n");
            }
        }
        if (account.avatar != null) {
            sb.append("<Avatar>").append(Http.escapeXml(Http.base(ex) + "/avatar/" + account.id + ".png?v=" + account.avatarVersion)).append("</Avatar>\n");
        }
        if (!account.profile.containsKey("fitnessInfo/time-zone")) {
            fitness.append("<time-zone>").append(Http.escapeXml(account.timezone)).append("</time-zone>\n");
        }
        sb.append("<fitnessInfo>\n").append(fitness).append("</fitnessInfo>\n");
        sb.append("<login><emails>");
        if (account.email != null) {
            sb.append("<email><address>").append(Http.escapeXml(account.email)).append("</address><status>")
                    .append(account.verified ? "verified" : "unverified").append("</status><create-ts>").append(account.createdAt / 1000L)
                    .append("</create-ts></email>");
        }
        sb.append("</emails><phones></phones><thirdparty>");
        for (String[] login : account.extraLogins) {
            if ("wechat".equalsIgnoreCase(login[1])) {
                sb.append("<wechat><union-id>").append(Http.escapeXml(login[2])).append("</union-id><status>verified</status><primary>0</primary></wechat>");
            }
        }
        sb.append("</thirdparty></login>\n</User>\n");
        ok(ex, sb.toString());
    }

    private void putUser(HttpExchange ex, Document doc) throws IOException {
        State.Account account = session(ex, doc);
        if (account == null) {
            return;
        }
        Node data = child(doc.getDocumentElement(), "UserData");
        if (data == null) {
            fail(ex, INVALID_REQUEST, "No user data.");
            return;
        }
        String oldPassword = text(doc, "UserData/OldPassword");
        String newPassword = text(doc, "UserData/Password");
        if (oldPassword != null && newPassword != null) {
            if (!account.password.equals(oldPassword)) {
                fail(ex, INVALID_LOGIN, "The current password is incorrect.");
                return;
            }
            account.password = newPassword;
        }
        NodeList children = data.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = c.getNodeName();
            if (name.equals("OldPassword") || name.equals("Password")) {
                continue;
            }
            if (name.equals("Avatar")) {
                account.avatar = Base64.getMimeDecoder().decode(c.getTextContent());
                account.avatarVersion++;
            } else if (name.equals("fitnessInfo")) {
                NodeList info = c.getChildNodes();
                for (int j = 0; j < info.getLength(); j++) {
                    Node f = info.item(j);
                    if (f.getNodeType() == Node.ELEMENT_NODE) {
                        account.profile.put("fitnessInfo/" + f.getNodeName(), f.getTextContent());
                        if (f.getNodeName().equals("time-zone") && !f.getTextContent().isEmpty()) {
                            account.timezone = f.getTextContent();
                        }
                    }
                }
            } else {
                account.profile.put(name, c.getTextContent());
            }
        }
        ok(ex, "");
    }

    private void avatar(HttpExchange ex, String file) throws IOException {
        State.Account account = state.accountsById.get(file.replace(".png", ""));
        if (account == null || account.avatar == null) {
            Http.send(ex, 404, "text/plain", "No avatar");
            return;
        }
        Http.send(ex, 200, "image/png", account.avatar);
    }

    private void acceptPolicy(HttpExchange ex, Document doc) throws IOException {
        State.Account account = session(ex, doc);
        if (account == null) {
            return;
        }
        account.acceptedPolicies.put("AgeLimit", text(doc, "Policy/AgeLimit"));
        account.acceptedPolicies.put("Tnc", text(doc, "Policy/Tnc"));
        account.acceptedPolicies.put("PrivacyPolicy", text(doc, "Policy/PrivacyPolicy"));
        ok(ex, "");
    }

    /** Adds an e-mail login with its password to the signed-in account; the address is to be verified. */
    private void addLogin(HttpExchange ex, Document doc) throws IOException {
        State.Account account = session(ex, doc);
        if (account == null) {
            return;
        }
        String email = text(doc, "Login/LoginId");
        String password = text(doc, "Login/Password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            fail(ex, INVALID_REQUEST, "A valid e-mail address and a password are required.");
            return;
        }
        if (account.email != null || state.accountsByEmail.containsKey(loginKey(email))) {
            fail(ex, LOGIN_EXISTS, "This e-mail address is already registered.");
            return;
        }
        account.email = email.trim();
        account.password = password;
        state.accountsByEmail.put(loginKey(email), account);
        mail(account.email, "verify", account.registrationKey);
        ok(ex, "");
    }

    private void merge(HttpExchange ex, Document doc) throws IOException {
        State.Account account = session(ex, doc);
        if (account == null) {
            return;
        }
        State.Account other = state.accountForCopToken(text(doc, "Merge/ID"), text(doc, "Merge/Token"));
        if (other == null || other == account) {
            fail(ex, INVALID_REQUEST, "The account to merge is not signed in.");
            return;
        }
        if (account.email == null && other.email != null) {
            // A WeChat-only account takes over the e-mail login of the account merged into it.
            account.email = other.email;
            account.password = other.password;
            account.verified = other.verified;
            state.accountsByEmail.put(loginKey(other.email), account);
        }
        account.extraLogins.addAll(other.extraLogins);
        account.profile.putAll(other.profile);
        account.bands.putAll(other.bands);
        account.fitness.putAll(other.fitness);
        account.fitnessModel.putAll(other.fitnessModel);
        account.sleep.addAll(other.sleep);
        other.mergedInto = account.id;
        state.copSessions.values().removeIf(id -> id.equals(other.id));
        ok(ex, "");
    }

    // ---- settings ----

    private void setting(HttpExchange ex, String op, Document doc) throws IOException {
        State.Account account = session(ex, doc);
        if (account == null) {
            return;
        }
        String namespace = text(doc, "Setting/Namespace");
        String key = text(doc, "Setting/Key");
        String id = namespace + "\n" + key;
        switch (op) {
            case "put": {
                long now = System.currentTimeMillis();
                account.settings.put(id, new Object[]{text(doc, "Setting/Data"), now});
                Http.xml(ex, 200, reply(OK, "OK", "", now));
                return;
            }
            case "get": {
                Object[] value = account.settings.get(id);
                if (value == null) {
                    fail(ex, GET_SETTING_FAILED, "The setting does not exist.");
                    return;
                }
                ok(ex, "<Setting><Data>" + Http.escapeXml((String) value[0]) + "</Data><Timestamp>" + value[1] + "</Timestamp></Setting>\n");
                return;
            }
            case "delete":
                if (account.settings.remove(id) == null) {
                    fail(ex, GET_SETTING_FAILED, "The setting does not exist.");
                    return;
                }
                ok(ex, "");
                return;
            default: {
                StringBuilder sb = new StringBuilder("<Settings>\n");
                int count = 0;
                for (Map.Entry<String, Object[]> e : account.settings.entrySet()) {
                    String[] parts = e.getKey().split("\n", 2);
                    if (parts[0].equals(namespace) && parts[1].startsWith(key == null ? "" : key)) {
                        sb.append("<Setting><Key>").append(Http.escapeXml(parts[1])).append("</Key><Data>")
                                .append(Http.escapeXml((String) e.getValue()[0])).append("</Data><Timestamp>")
                                .append(e.getValue()[1]).append("</Timestamp></Setting>\n");
                        count++;
                    }
                }
                if (count == 0) {
                    fail(ex, GET_SETTING_LIST_FAILED, "No settings found.");
                    return;
                }
                ok(ex, sb.append("</Settings>\n").toString());
            }
        }
    }

    // ---- storage upload ----

    private void uploadForm(HttpExchange ex, Document doc) throws Exception {
        State.Account account = session(ex, doc);
        if (account == null) {
            return;
        }
        String apiVersion = "2".equals(text(doc, "ApiVersion")) ? "2" : "1";
        String bucket = "band-data";
        String key = account.id + "/" + State.newId("");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date());
        // The expiration here is an epoch-millisecond number, whereas an S3 POST policy carries an
        // ISO 8601 date string. The storage upload in this stub never reads it.
        String policy = Base64.getEncoder().encodeToString(("{\"expiration\":\"" + (System.currentTimeMillis() + 3600000L)
                + "\",\"conditions\":[{\"bucket\":\"" + bucket + "\"},{\"key\":\"" + key + "\"}]}").getBytes(StandardCharsets.UTF_8));
        String signature = sign(policy);
        state.uploadForms.put(key, new String[]{account.id, signature});
        StringBuilder sb = new StringBuilder("<Upload>\n");
        sb.append("<ApiVersion>").append(apiVersion).append("</ApiVersion>\n");
        sb.append("<URL>").append(Http.escapeXml(Http.base(ex) + "/storage/" + bucket)).append("</URL>\n");
        sb.append("<Key>").append(Http.escapeXml(key)).append("</Key>\n");
        sb.append("<Policy>").append(policy).append("</Policy>\n");
        sb.append("<ContentType>application/octet-stream</ContentType>\n");
        sb.append("<SuccessActionStatus>201</SuccessActionStatus>\n");
        if (apiVersion.equals("2")) {
            sb.append("<XAmzAlgorithm>AWS4-HMAC-SHA256</XAmzAlgorithm>\n");
            sb.append("<XAmzCredential>stub/").append(date, 0, 8).append("/local/s3/aws4_request</XAmzCredential>\n");
            sb.append("<XAmzDate>").append(date).append("</XAmzDate>\n");
            sb.append("<XAmzSignature>").append(signature).append("</XAmzSignature>\n");
        } else {
            sb.append("<AWSAccessKeyId>stub</AWSAccessKeyId>\n");
            sb.append("<Signature>").append(signature).append("</Signature>\n");
        }
        sb.append("</Upload>\n");
        ok(ex, sb.toString());
    }

    /**
     * Signs with a hex HMAC-SHA256 keyed straight by one fixed secret, for both form versions.
     * Amazon S3 differs: the older AWSAccessKeyId/Signature form expects a Base64 HMAC-SHA1 of the
     * policy, and AWS4-HMAC-SHA256 expects a hex HMAC-SHA256 whose key is derived step by step
     * from the secret, date, region and service.
     */
    static String sign(String policy) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(STORAGE_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void storageUpload(HttpExchange ex, String bucket) throws Exception {
        Map<String, Http.Part> parts = Http.multipart(ex, Http.body(ex));
        Http.Part key = parts.get("key");
        Http.Part policy = parts.get("policy");
        Http.Part file = parts.get("file");
        Http.Part signature = parts.containsKey("X-Amz-Signature") ? parts.get("X-Amz-Signature") : parts.get("signature");
        String keyText = key == null ? null : new String(key.data, StandardCharsets.UTF_8);
        String[] form = keyText == null ? null : state.uploadForms.get(keyText);
        // This check does less than S3. It ignores the policy's expiration, its conditions and the
        // credential fields. It only requires a known key, a policy and a file, and a sent
        // signature that matches both the recomputed HMAC of the sent policy and the signature
        // stored for the form.
        if (form == null || policy == null || signature == null || file == null
                || !sign(new String(policy.data, StandardCharsets.UTF_8)).equals(new String(signature.data, StandardCharsets.UTF_8))
                || !form[1].equals(new String(signature.data, StandardCharsets.UTF_8))) {
            Http.xml(ex, 403, "<Error><Code>AccessDenied</Code><Message>Invalid upload form</Message></Error>");
            return;
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest(file.data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        State.StoredObject object = new State.StoredObject();
        object.bucket = bucket;
        object.key = keyText;
        object.data = file.data;
        object.etag = "\"" + hex + "\"";
        state.objects.put(bucket + "/" + keyText, object);
        // Each form works only once here, while S3 accepts a signed POST policy again until it
        // expires.
        state.uploadForms.remove(keyText);
        Http.xml(ex, 201, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PostResponse><Location>"
                + Http.escapeXml(Http.base(ex) + "/storage/" + bucket + "/" + keyText) + "</Location><Bucket>" + bucket
                + "</Bucket><Key>" + Http.escapeXml(keyText) + "</Key><ETag>" + Http.escapeXml(object.etag) + "</ETag></PostResponse>");
    }

}
