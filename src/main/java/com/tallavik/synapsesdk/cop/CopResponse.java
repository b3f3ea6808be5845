package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.TextUtils;

import com.tallavik.synapsesdk.CopException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reply of the COP server. Every reply carries a Status and a RequestStatus block; the first
 * ErrorCode of RequestStatus/ErrorList tells the outcome, 1 meaning success. Subclasses add their
 * own elements in Parse(RootElement).
 */
public class CopResponse
{
    public static class RequestStatus
    {
        public int Errno;
        public String Message;
        public long Timestamp;
        public String Server;
    }

    protected RequestStatus m_requestStatus = new RequestStatus();
    protected List<Integer> m_errors = new ArrayList<Integer>();
    protected String m_statusMessage;

    /**
     * Parses the whole reply. Throws when the text is not well-formed XML.
     */
    public void Parse(String xml) throws Exception
    {
        m_requestStatus = new RequestStatus();
        m_errors = new ArrayList<Integer>();
        m_statusMessage = null;

        RootElement root = new RootElement("COP");
        root.getChild("Status").getChild("Message").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                m_statusMessage = s;
            }
        });
        Element requestStatus = root.getChild("RequestStatus");
        requestStatus.getChild("Errno").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                m_requestStatus.Errno = ParseInt(s);
            }
        });
        requestStatus.getChild("Message").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                m_requestStatus.Message = s;
            }
        });
        requestStatus.getChild("Timestamp").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                if (!TextUtils.isEmpty(s))
                {
                    m_requestStatus.Timestamp = Long.parseLong(s.trim());
                }
            }
        });
        requestStatus.getChild("Server").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                m_requestStatus.Server = s;
            }
        });
        requestStatus.getChild("ErrorList").getChild("Error").getChild("ErrorCode").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                m_errors.add(ParseInt(s));
            }
        });

        Parse(root);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(root.getContentHandler());
        reader.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Hook for the elements of a particular reply; the base reply has none.
     */
    protected void Parse(RootElement rootElement)
    {
    }

    private static int ParseInt(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public boolean IsSucces()
    {
        return GetFirstError() == CopException.CopError.NONE.GetErrorCode();
    }

    /**
     * The first error code of the reply, or 0 when the reply had none (or was not parsed).
     */
    public int GetFirstError()
    {
        return m_errors.isEmpty() ? 0 : m_errors.get(0);
    }

    /**
     * False when the server refused the session token (or the HTTP request was unauthorized).
     */
    public boolean IsTokenValid()
    {
        int error = GetFirstError();
        return error != CopException.CopError.INVALID_TOKEN.GetErrorCode()
                && error != CopException.CopError.AUTHORIZATION_FAILED.GetErrorCode();
    }

    public RequestStatus GetRequestStatus()
    {
        return m_requestStatus;
    }

    public String GetMessage()
    {
        if (!TextUtils.isEmpty(m_requestStatus.Message))
        {
            return m_requestStatus.Message;
        }
        return m_statusMessage;
    }
}
