package com.tallavik.android.nabu.api.models.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply to a band settings upload; Status 1 means stored.
 */
@Root(name = "response", strict = false)
public class UploadSettingResponse {

    @Element(name = "Status", required = false)
    public String Status;
}
