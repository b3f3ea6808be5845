package com.tallavik.android.nabu.api.models.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The account id and session token inside a COP request.
 */
@Root(name = "User", strict = false)
public class User {

    @Element(name = "ID", required = false)
    public String ID;

    @Element(name = "Token", required = false)
    public String Token;
}
