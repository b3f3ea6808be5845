package com.tallavik.android.nabu.api.models;

import java.util.List;

/**
 * The SNS applications offered for the user's country.
 */
public class SnsAppList {

    public List<SnsApplication> appList;
}
