/*
 * Stand-in for Twitter kit's com.twitter.sdk.android.tweetcomposer.TweetComposer (no registry
 * serves Twitter kit): Builder(context).text(..).show() hands the text to a share target with an
 * ACTION_SEND intent (the Twitter app when installed, else the system chooser). Written for this
 * app.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class TweetComposer {

    public static class Builder {

        private final Context context;
        private String text = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public void show() {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            Intent target = Intent.createChooser(send, null);
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(send, 0)) {
                if ("com.twitter.android".equals(info.activityInfo.packageName)) {
                    target = new Intent(send).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    break;
                }
            }
            if (!(context instanceof Activity)) {
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(target);
        }
    }
}
