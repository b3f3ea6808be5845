/*
 * Shows a web login page in a full-screen dialog and reports the outcome to the hosting activity.
 * The fragment arguments give the page to load and two URL prefixes. As each page starts loading,
 * its URL is compared with those prefixes to call onLoginSuccess or onLoginFailed on the
 * LoginListener, while a progress bar follows the load. The host activity must implement
 * LoginListener, and cancelling the dialog calls onDialogCancelled.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabuutility.R;

public class LoginWebDialog extends DialogFragment {
    /**
     * The host activity receives these callbacks; the dialog decides the outcome from URL prefixes
     * alone and does not read page content.
     */
    public interface LoginListener {
        void onLoginSuccess();

        void onLoginFailed(String error);

        void onDialogCancelled();
    }


    String url, urlPattern, failPattern;
    WebView webView;
    ProgressBar progressBar;
    LoginListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle takes effect only if it is called before the dialog is created, so it comes
        // ahead of super.onCreate.
        setStyle(STYLE_NORMAL, R.style.MyTheme_NoActionBar_FullScreen);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onAttach(Activity activity) {
        // The cast throws a ClassCastException when the activity does not implement LoginListener.
        listener = (LoginListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onDialogCancelled();
        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_webview_fragment, container, false);
        webView = (WebView) view.findViewById(R.id.webView1);
        // Clears the WebView cache, including files on disk, before any page loads.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = (ProgressBar) view.findViewById(R.id.pgBar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the fragment's fields across configuration changes such as
        // rotation.
        setRetainInstance(true);
        // Without arguments nothing is loaded, and the dialog stays blank.
        if (getArguments() == null)
            return;

        url = getArguments().getString("URL");
        if(url.contains("facebook"))
        {
        }
        else if(url.contains("twitter"))
        {
        }
        urlPattern = getArguments().getString("URL_PATTERN");
        failPattern = getArguments().getString("URL_FAIL_PATTERN");
        webView.loadUrl(url);
        CookieSyncManager.createInstance(getActivity());
        // All cookies are removed, so a login from an earlier session is not reused.
        CookieManager.getInstance().removeAllCookie();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.e("url: " + url);
                // Both checks run on every page start, so each matching load calls its callback
                // again, and a URL that begins with both prefixes calls both.
                if (url.startsWith(urlPattern))
                    listener.onLoginSuccess();
                if (url.startsWith(failPattern))
                    listener.onLoginFailed("Login Failed");
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100 and feeds the bar directly.
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

        });
    }
}
