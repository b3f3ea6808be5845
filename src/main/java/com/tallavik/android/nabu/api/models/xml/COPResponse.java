package com.tallavik.android.nabu.api.models.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the COP upload request; Upload holds the form for the storage upload.
 */
@Root(name = "COP", strict = false)
public class COPResponse {

    @Element(name = "Upload", required = false)
    public Upload Upload;

    @Override
    public String toString() {
        return "COPResponse [Upload=" + (Upload == null ? null : Upload.URL + " " + Upload.Key) + "]";
    }
}
