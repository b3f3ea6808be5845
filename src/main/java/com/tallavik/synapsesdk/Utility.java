package com.tallavik.synapsesdk;

/**
 * Builds the text of a log line: the message prefixed with the calling thread's name.
 */
class Utility
{
    static String buildString(String msg)
    {
        return "[" + Thread.currentThread().getName() + "] " + msg;
    }

    static String buildString(int msg)
    {
        return buildString(String.valueOf(msg));
    }
}
