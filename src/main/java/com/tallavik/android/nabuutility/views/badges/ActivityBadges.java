/*
 * Shows one badge passed in through the launching intent and offers four ways to share it: the
 * Twitter composer, the WeChat timeline, the system share chooser and a Facebook link dialog.
 * onCreate sets up the Facebook and Twitter SDKs and the WeChat API, and each share handler reads
 * the badge loaded there. Facebook results return through onActivityResult, which passes them to
 * callbackManager.
 */
package com.tallavik.android.nabuutility.views.badges;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tallavik.android.nabu.controller.models.Badge;
import com.tallavik.android.nabuutility.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class ActivityBadges extends AppCompatActivity {
    /**
     * Intent extra key under which the caller places a parcelable Badge.
     */
    public static String EXTRA_BADGE = "BADGES";


    /**
     * Created in onCreate and fed by onActivityResult; the Facebook share callback is registered
     * on it.
     */
    CallbackManager callbackManager;
    Badge badge;
    @Bind(R.id.tvTitle)
    TextView tvTitle;
    @Bind(R.id.tvSubTitle)
    TextView tvSubTitle;
    @Bind(R.id.tvCongrats)
    TextView tvCongrats;
    @Bind(R.id.btnShareWeChat)
    ImageButton btnShareWeChat;
    TwitterAuthConfig twitterConfig;
    /**
     * Created in onCreate; it decides whether the WeChat button is visible and sends the WeChat
     * share request.
     */
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.a_badges);
        ButterKnife.bind(this);
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        // If the extra is missing, badge is null and the reads that follow would throw, so callers
        // must supply EXTRA_BADGE.
        badge = getIntent().getParcelableExtra(EXTRA_BADGE);
        setTitle("");


        tvTitle.setText(badge.title);
        tvSubTitle.setText(badge.description);
        // Progress above 99 shows the congratulations text: progress 100 shows it, progress 99
        // hides it.
        if (badge.progress > 99) {
            tvCongrats.setVisibility(View.VISIBLE);
        } else {
            tvCongrats.setVisibility(View.GONE);
        }
        twitterConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

        // Registers the Twitter kit with Fabric before the composer can be used.
        Fabric.with(this, new Twitter(twitterConfig));


        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // The locale must equal simplified Chinese exactly, so zh_TW hides the button. A device
        // without WeChat installed hides it too.
        if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE) && wxApi.isWXAppInstalled()) {
            btnShareWeChat.setVisibility(View.VISIBLE);
        } else {
            btnShareWeChat.setVisibility(View.GONE);
        }
    }


    @OnClick(R.id.btnShareTwitter)
    public void onShareClickTwitter() {

        new TweetComposer.Builder(this)
                .text(badge.description + " " + badge.url)

                .show();
    }

    @OnClick(R.id.btnShareWeChat)
    public void onShareWeChat() {
        WXTextObject textObj = new WXTextObject();
        textObj.text = badge.description;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = badge.description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id for this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Posts to the WeChat timeline rather than to a single chat.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);

    }

    @OnClick(R.id.btnShareOthers)
    public void onShareOthers() {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        // The subject is the badge name; the body is the description plus the URL, as in the
        // Twitter share.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, badge.name);
        emailIntent.putExtra(Intent.EXTRA_TEXT, badge.description + " " + badge.url);
        emailIntent.setType("text/plain");

        // The chooser lists the apps that handle plain-text ACTION_SEND.
        startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.share_via)));
    }

    @OnClick(R.id.btnShareFB)
    public void onShareClickFB() {
        // Only the badge URL goes into the Facebook content; the title and description are not
        // included.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(badge.url))
                .build();
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.show(content);

        shareDialog.registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                handleShareResult((Sharer.Result) o);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }

            public void handleShareResult(Sharer.Result result) {
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result to callbackManager delivers the Facebook dialog's outcome to the
        // callback registered in onShareClickFB; without it the result would not reach that
        // callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


}
