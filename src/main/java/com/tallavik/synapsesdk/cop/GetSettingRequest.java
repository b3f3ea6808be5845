/*
 * Sends a user request for one setting, identified by namespace and key, and reads the reply's
 * Setting element into its stored text and timestamp. CopResponse.Parse(String) calls the Parse
 * hook here before the SAX parse starts, so the listeners are in place when the elements arrive.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.TextUtils;

import com.tallavik.synapsesdk.IRazerUser;

/**
 * Reads one setting (namespace + key) of the user from the server.
 */
public class GetSettingRequest extends UserCopRequest<GetSettingRequest.GetSettingResponse>
{
    public GetSettingRequest(IRazerUser user, String namespace, String key)
    {
        super(user, "/1/setting/get", "  <Setting>\n" + Tags("Namespace", namespace, "Key", key) + "  </Setting>\n",
                new GetSettingResponse());
    }

    /**
     * The setting's stored text (as bytes) and the server time it was written.
     */
    public static class GetSettingResponse extends CopResponse
    {
        private String m_data;
        private long m_timestamp;

        @Override
        protected void Parse(RootElement rootElement)
        {
            // Reset first because Parse can run again on the same response object, and an element
            // missing from the new reply must not leave an earlier value behind.
            m_data = null;
            m_timestamp = 0;
            Element setting = rootElement.getChild("Setting");
            setting.getChild("Data").setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String s)
                {
                    m_data = s;
                }
            });
            setting.getChild("Timestamp").setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String s)
                {
                    // An empty Timestamp leaves the value at 0.
                    if (!TextUtils.isEmpty(s))
                    {
                        m_timestamp = Long.parseLong(s.trim());
                    }
                }
            });
        }

        public byte[] GetData()
        {
            // Null when the reply had no Data element; otherwise the text is encoded with the
            // platform's default charset.
            return m_data == null ? null : m_data.getBytes();
        }

        public long GetTimestamp()
        {
            return m_timestamp;
        }
    }
}
