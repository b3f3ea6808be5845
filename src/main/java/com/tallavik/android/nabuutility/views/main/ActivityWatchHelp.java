/*
 * Shows a help screen with two rows, each opening ActivityWebView on a support page chosen by the
 * device's default locale, and an up button that closes the screen. onCreate inflates the layout,
 * then ButterKnife.bind attaches the click handlers through the generated binder. Both handlers
 * start from the same base URL and pick a page slug with the same locale chain. They differ only
 * in the slug prefix, faq or guide, and in the title passed along.
 */
package com.tallavik.android.nabuutility.views.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.ActivityWebView;

import java.util.Locale;

public class ActivityWatchHelp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_watch_help);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Binding has to follow setContentView, because the binder looks up llFaq and llWatch in
        // the layout inflated there.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.llFaq)
    public void onFAQClicked() {
        // PAGE_TITLE and URL are the two extras this screen starts ActivityWebView with.
        Intent intent = new Intent(this, ActivityWebView.class);
        intent.putExtra("PAGE_TITLE", getString(R.string.faq));
        String url = "http://www.support.example/wearable/";
        // The locale is read at click time, so a system language change takes effect on the next
        // click without recreating the screen.
        Locale currentLocale = Locale.getDefault();

        // Chinese is matched on language and country exactly, so zh_HK falls through to English.
        // Other languages are matched on language alone, so de_AT or es_MX get their language.
        if (currentLocale.equals(Locale.SIMPLIFIED_CHINESE)) { //CN
            url += "watch-faq-zh-cn";
        } else if (currentLocale.equals(Locale.TRADITIONAL_CHINESE)) { //TW
            url += "watch-faq-zh-tw";
        } else if (currentLocale.getLanguage().equals(Locale.JAPANESE.getLanguage())) { //JPN
            url += "watch-faq-jp";
        } else if (currentLocale.getLanguage().equals(Locale.KOREAN.getLanguage())) { //KOR
            url += "watch-faq-kr";
        } else if (currentLocale.getLanguage().equals(Locale.ITALIAN.getLanguage())) { //ITL
            url += "watch-faq-it";
        } else if (currentLocale.getLanguage().equals(Locale.GERMAN.getLanguage())) { //DEU
            url += "watch-faq-de";
        } else if (currentLocale.getLanguage().equals(new Locale("es").getLanguage())) { //ESP
            url += "watch-faq-es";
        } else if (currentLocale.getLanguage().equals(Locale.FRENCH.getLanguage())) { //FRA
            url += "watch-faq-fr";
        } else if (currentLocale.getLanguage().equals(new Locale("th").getLanguage())) { //THA
            url += "watch-faq-th";
        } else if (currentLocale.getLanguage().equals(new Locale("ru").getLanguage())) { //RUS
            url += "watch-faq-ru";
        } else {
            // Fallback for any language not matched above; for example pt_BR or zh_HK ends in
            // watch-faq-en.
            url += "watch-faq-en";
        }

        intent.putExtra("URL", url);
        startActivity(intent);
    }

    @OnClick(R.id.llWatch)
    public void onWatchClicked() {
        Intent intent = new Intent(this, ActivityWebView.class);
        intent.putExtra("PAGE_TITLE", getString(R.string.how_to_use_watch));
        String url = "http://www.support.example/wearable/";
        Locale currentLocale = Locale.getDefault();

        // Same locale chain and order as onFAQClicked. A language added to one chain needs the
        // same branch in the other, or the FAQ and guide pages would be in different languages.
        if (currentLocale.equals(Locale.SIMPLIFIED_CHINESE)) { //CN
            url += "watch-guide-zh-cn";
        } else if (currentLocale.equals(Locale.TRADITIONAL_CHINESE)) { //TW
            url += "watch-guide-zh-tw";
        } else if (currentLocale.getLanguage().equals(Locale.JAPANESE.getLanguage())) { //JPN
            url += "watch-guide-jp";
        } else if (currentLocale.getLanguage().equals(Locale.KOREAN.getLanguage())) { //KOR
            url += "watch-guide-kr";
        } else if (currentLocale.getLanguage().equals(Locale.ITALIAN.getLanguage())) { //ITL
            url += "watch-guide-it";
        } else if (currentLocale.getLanguage().equals(Locale.GERMAN.getLanguage())) { //DEU
            url += "watch-guide-de";
        } else if (currentLocale.getLanguage().equals(new Locale("es").getLanguage())) { //ESP
            url += "watch-guide-es";
        } else if (currentLocale.getLanguage().equals(Locale.FRENCH.getLanguage())) { //FRA
            url += "watch-guide-fr";
        } else if (currentLocale.getLanguage().equals(new Locale("th").getLanguage())) { //THA
            url += "watch-guide-th";
        }else if (currentLocale.getLanguage().equals(new Locale("ru").getLanguage())) { //RUS
            url += "watch-guide-ru";
        } else {
            // Fallback for unmatched languages; for example nl_NL ends in watch-guide-en.
            url += "watch-guide-en";
        }

        intent.putExtra("URL", url);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            // The home id is the up arrow enabled in onCreate. finish returns to whatever activity
            // is below this one in the back stack.
            case android.R.id.home:
                finish();
                ret = true;
                break;

            default:
                // Any other menu item gets the default handling.
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }
}
