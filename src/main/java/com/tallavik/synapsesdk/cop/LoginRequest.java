/*
 * Builds the XML body for a login call and sends it through the inherited request machinery. The
 * response is parsed into a LoginResponse, and Execute reports whether the login succeeded. The
 * constructor chosen decides both the XML tags and the URL path appended to the base URL.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.Logger;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SynapseSDK;

public class LoginRequest extends CopRequest
{
    private LoginResponse m_response;
    private String m_rawResponse;
    private String m_url;

    public LoginRequest(String userId, String password)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<COP>\n");
        sb.append("  <User>\n");
        sb.append("    <ID>").append(Sanitize(userId)).append("</ID>\n");
        sb.append("    <Password>").append(Sanitize(password)).append("</Password>\n");
        sb.append("  </User>\n");
        // The service code is zero-padded to four digits, so 42 is sent as "0042".
        sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        sb.append("</COP>\n");

        m_request = sb.toString();
        m_response = new LoginResponse();
        m_url = "/1/login/get";
    }

    public LoginRequest(String userId, String password, LoginType loginType, int version)
    {
        String technology = "";
        if (loginType == LoginType.Email)
        {
            technology = "email";
        }
        else if (loginType == LoginType.Phone)
        {
            technology = "phone";
        }
        else
        {
            // Thrown before any XML is built, so no request object with an unknown login type is
            // ever completed.
            throw new IllegalArgumentException("Invalid login type");
        }

        StringBuilder sb = new StringBuilder();

        sb.append("<COP>\n");
        sb.append("  <User>\n");
        sb.append("    ").append(BuildTag(technology, userId));
        sb.append("    ").append(BuildTag("password", password));
        sb.append("  </User>\n");
        sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        sb.append("</COP>\n");

        m_request = sb.toString();
        m_response = new LoginResponse();
        // Versions 5 and 7 both map to the same path; for any other version m_url is left null.
        switch (version)
        {
            case 5:
                m_url = "/5/login/get";
                break;
            case 7:
                m_url = "/5/login/get";
                break;
        }
    }

    /**
     * Sends the request, parses the raw reply and returns the response's success flag. Any
     * exception from sending or parsing is logged and turns into false. m_rawResponse still holds
     * the reply if only the parsing failed.
     */
    public boolean Execute()
    {
        boolean ret = false;
        try
        {
            m_rawResponse = ExecuteRequest();
            long currentTime = System.currentTimeMillis();
            Log.i("TAG", "" + currentTime);
            m_response.Parse(m_rawResponse);
            Log.i("TAG", "" + (System.currentTimeMillis() - currentTime));
            ret = m_response.IsSucces();
        }
        catch (Exception e)
        {
            Logger.e("LoginRequest", "Execute failed", e);
        }

        return ret;
    }

    public LoginResponse GetResponse()
    {
        return m_response;
    }

    public String GetRawResponse()
    {
        return m_rawResponse;
    }

    @Override
    protected String GetUrl()
    {
        // The inherited base URL is joined with the path chosen in the constructor.
        return URL.concat(m_url);
    }
}
