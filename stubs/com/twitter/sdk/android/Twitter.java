/*
 * Stand-in for Twitter kit's com.twitter.sdk.android.Twitter (no registry serves Twitter kit): the
 * kit handed to Fabric.with, holding the app's auth config. Sign-in stand-in, no network. Written
 * for this app.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }
}
