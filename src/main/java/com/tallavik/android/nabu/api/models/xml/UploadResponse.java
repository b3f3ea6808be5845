/*
 * Reads the storage server's XML reply to a form upload; unlisted elements are skipped and missing
 * ones stay null.
 */
package com.tallavik.android.nabu.api.models.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The storage server's reply to a form upload (success_action_status 201).
 */
@Root(name = "PostResponse", strict = false)
public class UploadResponse {

    @Element(name = "Location", required = false)
    public String Location;

    @Element(name = "Bucket", required = false)
    public String Bucket;

    @Element(name = "Key", required = false)
    public String Key;

    /**
     * A quoted ETag can be checked against the local file with FileStorage.matchesMd5, which
     * strips the quotes.
     */
    @Element(name = "ETag", required = false)
    public String ETag;
}
