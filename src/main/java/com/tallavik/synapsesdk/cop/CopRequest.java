/*
 * Base for COP server calls: a subclass stores its XML body in m_request and supplies GetUrl.
 * ExecuteRequest then posts that body, or ExecuteGetRequest issues a GET with an authorization
 * header. Both share the static URL and USER_AGENT and hand the call to HttpUtility. Both turn an
 * empty reply or any exception into a failure document from Utilities, so a caller always gets an
 * XML string to parse. Responses, and requests sent by ExecuteRequest, are logged after
 * SanitizeXml masks credential tags. The BuildTag overloads help subclasses compose escaped
 * elements.
 */
package com.tallavik.synapsesdk.cop;

import android.text.TextUtils;

import com.tallavik.synapsesdk.HttpUtility;
import com.tallavik.synapsesdk.Logger;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.Utilities;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class CopRequest {
    /**
     * Static and shared by every subclass, so changing it redirects all later requests; GetUrl
     * implementations append their own path to it.
     */
    public static String URL = "https://ecbeta.example"; // default
    /**
     * While this is null, no user-agent header is added.
     */
    public static String USER_AGENT = null;

    static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");

    /**
     * Must be set, usually in the subclass constructor, before ExecuteRequest, which sends it as
     * the body.
     */
    protected String m_request;

    protected abstract String GetUrl();

    public String ExecuteRequest()
    {
        String response = "";
        long elapsed = 0L;

        try {
            // GetUrl runs inside the try, so a failure there also becomes a 3801 failure document.
            String url = GetUrl();
            // The request is logged before sending; if it cannot be parsed as XML, the log shows
            // Sanitization Error, but the request is still sent.
            LogRequest(m_request, url);
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MEDIA_TYPE_MARKDOWN, m_request));

            if(USER_AGENT != null)
            {
                Logger.i("HTTP_Request", "Setting user agent: " + USER_AGENT);
                builder.header("USER_AGENT", USER_AGENT);
            }
            Date start = new Date();
            okhttp3.Request request = builder.build();

            response = HttpUtility.getInstance().getStringResponse(request);
            // Covers only the HTTP call and stays 0 when an exception is thrown.
            elapsed = new Date().getTime() - start.getTime();

            if(TextUtils.isEmpty(response)) {
                // An empty or null reply becomes a failure document with error code 4444, so
                // callers never parse an empty string.
                response = Utilities.getInstance().GetFailResponse(4444, "No response from COP server");
            }
        } catch (Exception ex) {
            Logger.e("HTTP_Exception", "ExecuteRequest failed", ex);
            // The exception text becomes the failure message; GetFailResponse escapes it so the
            // document stays parseable.
            response = Utilities.getInstance().GetFailResponse(3801, ex.toString());
        }

        // Logging comes after the catch, so the success, empty and exception paths are all logged.
        LogResponse(response, elapsed);
        return response;
    }

    protected String Sanitize(String data) {
        // Ampersand goes first so that the entities added for < and > are not escaped a second
        // time.
        String result = data.replace("&", "&amp;"); // & => ampersand
        result = result.replace("<", "&lt;"); // < => less-than
        result = result.replace(">", "&gt;"); // > => greater-than
        return  result;
    }

    /**
     * Only the value is escaped. For example BuildTag("Name", "a&b") gives <Name>a&amp;b</Name>
     * followed by a newline.
     */
    protected String BuildTag(String tag, String value) {
        return "<" + tag + ">" + Sanitize(value) + "</" + tag + ">\n";
    }
    protected String BuildTag(String tag, boolean value) {
        String booleanString = "false";
        if (value == true) {
            booleanString = "true";
        }
        return  BuildTag(tag, booleanString);
    }
    protected String BuildTag(String tag, int value) {
        String intAsString = String.valueOf(value);
        return BuildTag(tag, intAsString);
    }
    /**
     * String.valueOf renders 1.5f as 1.5, and renders large values in exponent form, such as
     * 1.0E10.
     */
    protected String BuildTag(String tag, float value) {
        String floatAsString = String.valueOf(value);
        return BuildTag(tag, floatAsString);
    }

    private void LogRequest(String request, String url){
        String printRequest = SanitizeXml(request);
        Logger.i("HTTP_Request", "COP Request: " + url);
        Logger.xml("HTTP_Request", printRequest);
    }

    private void LogResponse(String response, long time){
        // Inserts a newline between every pair of adjacent tags, so <a><b> becomes <a>, a line
        // break and <b>, which makes the log readable.
        String printResponse = response.replaceAll("><", ">" + "\n" + "<");
        printResponse = SanitizeXml(printResponse);
        Logger.i("HTTP_Response", "COP Response: time = " + String.valueOf(time) + " size = " + printResponse.length());
        Logger.xml("HTTP_Response", printResponse);
    }

    // Masks sensitive tag contents before the XML is logged
    private String SanitizeXml(String xml){
        // getElementsByTagName matches names case-sensitively, so Password and password are both
        // listed.
        String xpathTags[] = {
                "ID",
                "Token",
                "_Token",
                "Password",
                "OldPassword",
                "Password1",
                "Password2",
                "Data",
                "Avatar",
                "password"};

        // Returned unchanged when parsing or transforming fails, so the log shows this text in
        // place of the XML.
        String sanitizedXml = "Sanitization Error";
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setExpandEntityReferences(false);
        try {
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));
            Element root = doc.getDocumentElement();
            for(String xpathTag : xpathTags){
                // Searches all descendants of the root, at any depth.
                NodeList nodes = root.getElementsByTagName(xpathTag);
                for (int i = 0 ; i < nodes.getLength();i++){
                    Node n = nodes.item(i);
                    // IDs starting with RZR and Data values starting with http are kept. Every
                    // other matched element has its whole content replaced by three dots,
                    // including any child elements.
                    if (xpathTag.equals("ID") && n.getTextContent().startsWith("RZR")){
                        // exception for razer id
                    }
                    else if (xpathTag.equalsIgnoreCase("Data") && n.getTextContent().startsWith("http")){
                        // allow urls in data tag
                    }
                    else {
                        n.setTextContent("...");
                    }
                }
            }

            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory transformFactory = TransformerFactory.newInstance();
            Transformer transformer = transformFactory.newTransformer();
            // Serializes the changed DOM back to a string for logging; the caller's original XML
            // string is left untouched.
            transformer.transform(source, result);
            sanitizedXml = writer.toString();
        }catch (Exception e){
            Logger.e("HTTP_Exception", "Sanitization failed", e);
        }

        return sanitizedXml;
    }

    public String ExecuteGetRequest()
    {
        String response = "";
        long elapsed = 0L;

        try {
            String url = GetUrl();
            Request.Builder builder = new Request.Builder()
                    .url(url);

            if(USER_AGENT != null)
            {
                Logger.i("HTTP_Request", "Setting user agent: " + USER_AGENT);
                builder.header("USER_AGENT", USER_AGENT);
            }

            // The header is Nix followed by the service code padded to four digits, so a code of
            // 12 sends Nix 0012. This path sends no body and does not log the request.
            Logger.i("HTTP_Request", "Setting authorization header: " +
                    String.format("Nix %04d", SynapseSDK.GetInstance().GetServiceCode()));
            builder.header("AUTHORIZATION", String.format("Nix %04d",
                    SynapseSDK.GetInstance().GetServiceCode()));

            Date start = new Date();
            okhttp3.Request request = builder.build();

            response = HttpUtility.getInstance().getStringResponse(request);
            elapsed = new Date().getTime() - start.getTime();

            if(TextUtils.isEmpty(response)) {
                response = Utilities.getInstance().GetFailResponse(4444, "No response from COP server");
            }
        } catch (Exception ex) {
            Logger.e("HTTP_Exception", "ExecuteRequest failed", ex);
            response = Utilities.getInstance().GetFailResponse(3801, ex.toString());
        }

        LogResponse(response, elapsed);
        return response;
    }
}
