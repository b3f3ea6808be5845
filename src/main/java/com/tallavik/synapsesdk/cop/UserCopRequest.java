package com.tallavik.synapsesdk.cop;

import com.tallavik.synapsesdk.IRazerUser;
import com.tallavik.synapsesdk.Logger;
import com.tallavik.synapsesdk.SynapseSDK;

/**
 * A COP request to one path of the server: the signed-in user's id and token (when a user is
 * given), the service code, and the request's own elements, answered by a response of type R.
 */
public class UserCopRequest<R extends CopResponse> extends CopRequest
{
    private final String m_path;
    protected R m_response;

    public UserCopRequest(IRazerUser user, String path, String body, R response)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<COP>\n");
        if (user != null)
        {
            sb.append("  <User>\n");
            sb.append("    ").append(BuildTag("ID", user.GetId()));
            sb.append("    ").append(BuildTag("Token", user.GetToken()));
            sb.append("  </User>\n");
        }
        sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        sb.append(body);
        sb.append("</COP>\n");

        m_request = sb.toString();
        m_path = path;
        m_response = response;
    }

    public boolean Execute()
    {
        try
        {
            m_response.Parse(ExecuteRequest());
            return m_response.IsSucces();
        }
        catch (Exception e)
        {
            Logger.e("UserCopRequest", "Execute failed", e);
            return false;
        }
    }

    public R GetResponse()
    {
        return m_response;
    }

    @Override
    protected String GetUrl()
    {
        return URL + m_path;
    }

    /**
     * Builds the elements of a request body from tag/value pairs; null values are left out.
     */
    protected static String Tags(String... tagsAndValues)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < tagsAndValues.length; i += 2)
        {
            if (tagsAndValues[i + 1] != null)
            {
                sb.append("<").append(tagsAndValues[i]).append(">")
                        .append(tagsAndValues[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</").append(tagsAndValues[i]).append(">\n");
            }
        }
        return sb.toString();
    }
}
