package com.tallavik.synapsesdk.cop;

import com.tallavik.synapsesdk.IRazerUser;

/**
 * Removes one setting of the user from the server.
 */
public class DeleteSettingRequest extends UserCopRequest<CopResponse>
{
    public DeleteSettingRequest(IRazerUser user, String namespace, String key)
    {
        super(user, "/1/setting/delete", "  <Setting>\n" + Tags("Namespace", namespace, "Key", key) + "  </Setting>\n",
                new CopResponse());
    }
}
