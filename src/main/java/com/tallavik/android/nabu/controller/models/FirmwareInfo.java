/*
 * JSON-mapped record of a firmware file's model, type, version and file name; every field starts
 * null.
 */
package com.tallavik.android.nabu.controller.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FirmwareInfo {

    @JsonProperty("model")
    public String model;

    @JsonProperty("type")
    public String type;

    @JsonProperty("version")
    public String version;

    @JsonProperty("file_name")
    public String fileName;
}
