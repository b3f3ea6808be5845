package com.tallavik.synapsesdk.cop;

import com.tallavik.synapsesdk.IRazerUser;

/**
 * Writes one setting of the user on the server; the reply's RequestStatus carries the server time
 * it was stored at.
 */
public class PutSettingRequest extends UserCopRequest<CopResponse>
{
    public PutSettingRequest(IRazerUser user, String namespace, String key, String data)
    {
        super(user, "/1/setting/put", "  <Setting>\n" + Tags("Namespace", namespace, "Key", key, "Data", data) + "  </Setting>\n",
                new CopResponse());
    }
}
