/*
 * Asks the server for the user's settings in one namespace whose keys start with a prefix, and
 * collects them as Setting objects. The constructor wraps a Setting element with Namespace and Key
 * in the COP envelope that UserCopRequest builds, then posts it to the setting-list path.
 * SettingListResponse.Parse only registers android.sax listeners under Settings/Setting; the list
 * fills as those listeners fire. The start listener clears the shared scratch fields, the child
 * listeners fill them, and the end listener turns them into one Setting.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.tallavik.synapsesdk.IRazerUser;
import com.tallavik.synapsesdk.Setting;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Lists the user's settings in a namespace whose keys start with a prefix.
 */
public class SettingListRequest extends UserCopRequest<SettingListRequest.SettingListResponse>
{
    public SettingListRequest(IRazerUser user, String namespace, String keyPrefix)
    {
        // Tags drops a null value, so a null namespace or prefix sends no element at all. With
        // namespace "app" and a null prefix, only <Namespace>app</Namespace> is sent inside
        // Setting.
        super(user, "/1/setting/list", "  <Setting>\n" + Tags("Namespace", namespace, "Key", keyPrefix) + "  </Setting>\n",
                new SettingListResponse());
    }

    public static class SettingListResponse extends CopResponse
    {
        /**
         * m_key, m_data and m_timestamp are scratch state shared by the listeners below, and they
         * hold only the Setting element currently being read.
         */
        private List<Setting> m_settings = new ArrayList<Setting>();
        private String m_key;
        private String m_data;
        private long m_timestamp;

        @Override
        protected void Parse(RootElement rootElement)
        {
            // A fresh list on each Parse keeps a reused response from carrying settings over from
            // an earlier reply.
            m_settings = new ArrayList<Setting>();
            Element setting = rootElement.getChild("Settings").getChild("Setting");
            setting.setStartElementListener(new StartElementListener()
            {
                @Override
                public void start(Attributes attributes)
                {
                    // Clearing at each Setting start means a setting with no Key, Data or
                    // Timestamp child gets null or 0 and does not inherit the previous setting's
                    // values.
                    m_key = null;
                    m_data = null;
                    m_timestamp = 0;
                }
            });
            setting.getChild("Key").setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String s)
                {
                    m_key = s;
                }
            });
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
                    // An empty or missing timestamp keeps 0, and surrounding whitespace is
                    // trimmed. A non-numeric value makes Long.parseLong throw
                    // NumberFormatException out of this listener.
                    if (!TextUtils.isEmpty(s))
                    {
                        m_timestamp = Long.parseLong(s.trim());
                    }
                }
            });
            setting.setEndElementListener(new EndElementListener()
            {
                @Override
                public void end()
                {
                    // One Setting is appended as each Setting element closes, so the list keeps
                    // the reply's order and also keeps duplicate keys.
                    m_settings.add(new Setting(m_key, m_data, m_timestamp));
                }
            });
        }

        public List<Setting> GetSettings()
        {
            // This returns the live list that Parse filled, which is empty when the reply held no
            // Setting elements.
            return m_settings;
        }
    }
}
