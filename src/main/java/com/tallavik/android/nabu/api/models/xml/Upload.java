package com.tallavik.android.nabu.api.models.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Storage upload form handed out by the COP server: the URL to post to, the object key and the
 * signed policy fields (policy style for ApiVersion 1, Signature V4 style for ApiVersion 2).
 */
@Root(name = "Upload", strict = false)
public class Upload {

    @Element(name = "ApiVersion", required = false)
    public String ApiVersion;

    @Element(name = "URL", required = false)
    public String URL;

    @Element(name = "Key", required = false)
    public String Key;

    @Element(name = "Policy", required = false)
    public String Policy;

    @Element(name = "Signature", required = false)
    public String Signature;

    @Element(name = "AWSAccessKeyId", required = false)
    public String AWSAccessKeyId;

    @Element(name = "ContentType", required = false)
    public String ContentType;

    @Element(name = "SuccessActionStatus", required = false)
    public String SuccessActionStatus;

    @Element(name = "XAmzAlgorithm", required = false)
    public String XAmzAlgorithm;

    @Element(name = "XAmzCredential", required = false)
    public String XAmzCredential;

    @Element(name = "XAmzDate", required = false)
    public String XAmzDate;

    @Element(name = "XAmzSignature", required = false)
    public String XAmzSignature;
}
