package com.tallavik.synapsesdk;

/**
 * Profile language. Code() gives the code the COP server uses for it.
 */
public enum Language
{
    English("en"),
    German("de"),
    Spanish("es"),
    French("fr"),
    FrenchCanadian("fr-CA"),
    Japanese("ja"),
    Korean("kr"),
    Portuguese("pt-BR"),
    Russian("ru"),
    ChineseSimplified("zh-CN"),
    ChineseTraditional("zh-TW");

    private final String m_code;

    Language(String code)
    {
        m_code = code;
    }

    public String Code()
    {
        return m_code;
    }
}
