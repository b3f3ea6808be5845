/*
 * Builds a COP user-data request from a user's ID and token plus the four-digit service code, and
 * posts it to the versioned user/get path. It parses the reply into a GetUserDataResponseV7, which
 * callers read after Execute.
 */
package com.tallavik.synapsesdk.cop;

import com.tallavik.synapsesdk.IRazerUser;
import com.tallavik.synapsesdk.Logger;
import com.tallavik.synapsesdk.SynapseSDK;

public class GetUserDataRequestV7 extends CopRequest {
    GetUserDataResponseV7 m_response;

    public GetUserDataRequestV7(IRazerUser user)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <User>\n");
        builder.append("    <ID>").append(user.GetId()).append("</ID>\n");
        builder.append("    <Token>").append(user.GetToken()).append("</Token>\n");
        builder.append("  </User>\n");
        // The service code is zero-padded to four digits, so 7 becomes 0007.
        builder.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        builder.append("</COP>\n");

        m_request = builder.toString();
        m_response = new GetUserDataResponseV7();
    }

    @Override
    protected String GetUrl() {
        return URL + "/7/user/get";
    }

    public boolean Execute()
    {
        try {
            // ExecuteRequest turns network failures into a failure document, so they reach Parse
            // as XML rather than as an exception; the catch handles exceptions from parsing or the
            // success check.
            String xml = ExecuteRequest();
            m_response.Parse(xml);

            return m_response.IsSucces();
        } catch(Exception ex) {
            Logger.e("GetUserDataRequest", "Execute failed", ex);
            return false;
        }
    }

    /**
     * Returns the same object Execute filled in, even when Execute returned false.
     */
    public GetUserDataResponseV7 GetResponse()
    {
        return m_response;
    }
}
