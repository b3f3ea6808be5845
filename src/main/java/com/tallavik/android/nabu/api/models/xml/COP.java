package com.tallavik.android.nabu.api.models.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Body of the COP upload request: the user, the country and the upload API version wanted.
 */
@Root(name = "COP", strict = false)
public class COP {

    @Element(name = "User", required = false)
    public User User;

    @Element(name = "CountryCode", required = false)
    public String CountryCode;

    @Element(name = "ApiVersion", required = false)
    public String ApiVersion;
}
