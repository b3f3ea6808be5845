/*
 * Shows the page named by the "URL" intent extra in a WebView with JavaScript on and the cache and
 * history cleared, titled by the optional "PAGE_TITLE" extra. loadPage gates the first load. With
 * no network and a non-local URL it shows a non-cancelable retry/cancel dialog, and with an empty
 * URL it finishes. Link clicks go through the WebViewClient, which routes PDF links to the Google
 * Docs viewer. The viewingPdf flag, shared with onBackPressed, keeps that wrapping from repeating.
 */
package com.tallavik.android.nabuutility.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabuutility.R;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityWebView extends BaseActivity {
    WebView webView;
    ProgressBar progressBar;

    /**
     * Set after a PDF link is wrapped for the viewer; the next navigation is then loaded unchanged
     * and clears it. Example: a.pdf becomes the viewer URL with the flag set, the following link
     * (even b.pdf) loads as is, and the one after that is wrapped again.
     */
    boolean viewingPdf = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.a_web_view);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        webView.clearCache(true);
        webView.clearHistory();
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!viewingPdf && url.endsWith(".pdf")) {
                    url = "http://docs.google.com/gview?embedded=true&url=" + url;
                    viewingPdf = true;
                } else {
                    viewingPdf = false;
                }

                view.loadUrl(url);

                // Returning true after loading the URL here makes every link go through the branch
                // above rather than the WebView's own handling.
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String title = getIntent().getStringExtra("PAGE_TITLE");
        if(!TextUtils.isEmpty(title))
            setTitle(title);

        loadPage(getIntent().getStringExtra("URL"));
    }


    private void loadPage(final String url)
    {
        // local files load without a network connection
        if (!CommonUtils.isNetworkConnected(this) && !TextUtils.isEmpty(url) &&
                !url.startsWith("file:///"))
        {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.no_internet_connection_)
                    .setNegativeButton(R.string.cancel_, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retry re-runs the whole check, so the dialog reappears while the
                            // device is still offline.
                            loadPage(url);
                        }
                    })
                    .show();
            return;
        }

        if(!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
            // The progress bar is hidden after a fixed 2000 ms delay, not when the page finishes
            // loading.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            }, 2000);
        }
        else
            finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
            // Clearing the flag on back means the next PDF link is wrapped again.
            viewingPdf = false;
        } else
            super.onBackPressed();
    }
}
