package com.tallavik.synapsesdk;

import com.tallavik.synapsesdk.cop.CopResponse;

/**
 * A COP request that the server refused. The message is the server's message, and GetError the
 * first error code of the reply.
 */
public class CopException extends Exception
{
    /**
     * Error codes of the COP server's ErrorList. NONE (1) is what a successful request carries.
     */
    public enum CopError
    {
        NONE(1),
        INVALID_REQUEST(1000),
        INVALID_LOGIN(1002),
        LOGIN_ID_NOT_VERIFIED(1004),
        LOGIN_ID_EXISTS(1005),
        LOGIN_ID_NOT_FOUND(1006),
        INVALID_TOKEN(1101),
        GET_SETTING_FAILED(2001),
        GET_SETTING_LIST_FAILED(2002),
        AUTHORIZATION_FAILED(401),
        REQUEST_EXCEPTION(3801),
        NO_RESPONSE(4444);

        private final int m_code;

        CopError(int code)
        {
            m_code = code;
        }

        public int GetErrorCode()
        {
            return m_code;
        }
    }

    private final int m_error;

    public CopException(CopResponse response)
    {
        super(response.GetMessage());
        m_error = response.GetFirstError();
    }

    public CopException(String message)
    {
        super(message);
        m_error = CopError.INVALID_REQUEST.GetErrorCode();
    }

    public int GetError()
    {
        return m_error;
    }
}
