/*
 * Holds a lazily created shared helper that builds canned COP-style XML strings and maps the
 * device's default locale to a short language code. GetFailResponse wraps an error code and an
 * escaped message in a failure document. The request classes return that document in place of an
 * empty or failed server reply. getLogin builds a similar document that carries a user ID and
 * token. GetLocaleString is static and needs no instance.
 */
package com.tallavik.synapsesdk;

import java.util.Locale;

public class Utilities {
    /**
     * Declared volatile so that a thread seeing a non-null reference from the unsynchronized first
     * check also sees the fully built object.
     */
    private static volatile Utilities instance = null;

    public static Utilities getInstance(){
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the outer test from each creating an
        // instance.
        if (instance == null){
            synchronized (Utilities.class) {
                if (instance == null){
                    instance = new Utilities();
                }
            }
        }
        return instance;
    }

    private Utilities(){}

    private static String escapeXml(String s) {
        if (s == null) return null;
        // Ampersand is replaced first; doing it later would turn the &lt; and &gt; just inserted
        // into &amp;lt; and &amp;gt;. For example a<b&c becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Both Errno fields are fixed at -1, and the caller's code appears only in ErrorCode, so
     * CopRequest's 4444 and 3801 show up there. A null message stays null after escaping, and
     * StringBuilder appends it as the text null.
     */
    public String GetFailResponse(int nErrno, String strMessage){
        strMessage = escapeXml(strMessage);
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <Status>\n");
        builder.append("    <Errno>").append(-1).append("</Errno>\n");
        builder.append("    <Message>").append(strMessage).append("</Message>\n");
        builder.append("  </Status>\n");
        builder.append("  <RequestStatus>\n");
        builder.append("    <Errno>").append(-1).append("</Errno>\n");
        builder.append("    <Message>").append(strMessage).append("</Message>\n");
        builder.append("    <ErrorList>\n");
        builder.append("      <Error>\n");
        builder.append("        <ErrorCode>").append(nErrno).append("</ErrorCode>\n");
        builder.append("      </Error>\n");
        builder.append("    </ErrorList>\n");
        // Timestamp is the current time in milliseconds since the epoch, so two calls give
        // different output.
        builder.append("    <Timestamp>").append(System.currentTimeMillis()).append("</Timestamp>\n");
        builder.append("    <Server>").append("111.111.111.111").append("</Server>\n");
        builder.append("  </RequestStatus>\n");
        builder.append("</COP>\n");

        return builder.toString();
    }
    /**
     * Builds a synthetic response simulating a successful login request.
     * @return XML-formatted login response string
     */
    protected String getLogin(String id, String token) {
        StringBuilder builder = new StringBuilder();
        String strMessage = "valid username and password";
        // Here ErrorCode is fixed at 1, both Errno fields stay -1, and the message is a constant.
        int nErrno = 1;

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><COP>\n");
        builder.append("  <User>\n");
        builder.append("    <ID>").append(id).append("</ID>\n");
        builder.append("    <Token>").append(token).append("</Token>\n");
        builder.append("  </User>\n");
        builder.append("  <Status>\n");
        builder.append("    <Errno>").append(-1).append("</Errno>\n");
        builder.append("    <Message>").append(strMessage).append("</Message>\n");
        builder.append("  </Status>\n");
        builder.append("  <RequestStatus>\n");
        builder.append("    <Errno>").append(-1).append("</Errno>\n");
        builder.append("    <Message>").append(strMessage).append("</Message>\n");
        builder.append("    <ErrorList>\n");
        builder.append("      <Error>\n");
        builder.append("        <ErrorCode>").append(nErrno).append("</ErrorCode>\n");
        builder.append("      </Error>\n");
        builder.append("    </ErrorList>\n");
        builder.append("    <Timestamp>").append(System.currentTimeMillis()).append("</Timestamp>\n");
        builder.append("    <Server>").append("111.111.111.111").append("</Server>\n");
        builder.append("  </RequestStatus>\n");
        builder.append("</COP>\n");

        return builder.toString();
    }

    protected static String GetLocaleString() {
        // Locale.equals compares language, country, variant, script and extensions. So Locale.US
        // matches only en_US, and a bare-language constant such as ENGLISH matches only a locale
        // with no country.
        Locale locale = Locale.getDefault();

        if (locale.equals(Locale.CANADA)) {
            return "en";
        } else if (locale.equals(Locale.CANADA_FRENCH)) {
            return "fr";
        } else if (locale.equals(Locale.CHINA)) {
            return "zh-CN";
        } else if (locale.equals(Locale.CHINESE)) {
            return  "zh-CN";
        } else if (locale.equals(Locale.ENGLISH)) {
            return "en";
        } else if (locale.equals(Locale.FRANCE)) {
            return "fr";
        } else if (locale.equals(Locale.FRENCH)) {
            return "fr";
        } else if (locale.equals(Locale.GERMAN)) {
            return "de";
        } else if (locale.equals(Locale.GERMANY)) {
            return "de";
        } else if (locale.equals(Locale.ITALIAN)) {
            // Italian locales map to en, not to an Italian code.
            return "en";
        } else if (locale.equals(Locale.ITALY)) {
            return "en";
        } else if (locale.equals(Locale.JAPAN)) {
            return "ja";
        } else if (locale.equals(Locale.JAPANESE)) {
            return "ja";
        } else if (locale.equals(Locale.KOREA)) {
            // Korean locales return kr.
            return  "kr";
        } else if (locale.equals(Locale.KOREAN)) {
            return "kr";
        } else if (locale.equals(Locale.PRC)) {
            return "zh-CN";
        } else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            return "zh-CN";
        } else if (locale.equals(Locale.TAIWAN)) {
            return "zh-TW";
        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
            return "zh-TW";
        } else if (locale.equals(Locale.UK)) {
            return "en";
        } else if (locale.equals(Locale.US)) {
            return "en";

        } else {
            // Any locale not matched above is judged only by its language. For de_AT the language
            // is de, which is not ru, so the result is en even though GERMANY gives de.
            String localeString = locale.getLanguage();
            if (localeString.equals("ru"))  {
                return "ru";
            } else {
                return "en";
            }
        }
    }
}
