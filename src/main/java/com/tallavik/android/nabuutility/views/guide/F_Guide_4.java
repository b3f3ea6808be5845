/*
 * Shows the final guide step. It inflates the layout for the model number in its arguments and,
 * except for model 1, turns a phrase in the guide text into a tappable link to a locale-specific
 * help page in ActivityWebView. Next opens ActivityPostSetup with the model number, passes on the
 * first-setup flag if the host's intent had it, and finishes the guide activity.
 */
package com.tallavik.android.nabuutility.views.guide;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.ActivityWebView;
import com.tallavik.android.nabuutility.views.custom_ui.AnimatedImageView;
import com.tallavik.android.nabuutility.views.custom_ui.ColoredClickableSpan;
import com.tallavik.android.nabuutility.views.setup.ActivityPostSetup;

import java.util.Locale;

public class F_Guide_4 extends Fragment {
    int guideType;
    // views
    @Nullable
    @Bind(R.id.aImg1) AnimatedImageView aImg1;
    @Nullable
    @Bind(R.id.tvMoreInfo) TextView tvMoreInfo;
    /**
     * Set in onActivityCreated when the host activity's intent carries the first-setup extra; only
     * its presence counts, not its value.
     */
    boolean extraPresent = false;

    public static F_Guide_4 newInstance(int guideType) {
        F_Guide_4 f = new F_Guide_4();
        Bundle b = new Bundle();
        b.putInt(PrefKeys.extraModel, guideType);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (aImg1 != null)
            aImg1.setImageResource(R.drawable.animated_notif_disconnect);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (getActivity().getIntent().hasExtra(PrefKeys.extraFirstSetup))
            extraPresent = true;
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        guideType = getArguments().getInt(PrefKeys.extraModel);
        View view;
        if (guideType == 2)
            view = inflater.inflate(R.layout.f_guide1, container, false);
        else if (guideType == 1)
            view = inflater.inflate(R.layout.f_guidex4, container, false);
        else
            view = inflater.inflate(R.layout.f_guide1, container, false);

        ButterKnife.bind(this, view);
        // For every model but 1, the inflated layout must contain tvMoreInfo, which receives the
        // guide text with its link.
        if (guideType != 1) {
            String info = getString(R.string.guidetext1_4);
            // LinkMovementMethod makes the clickable span respond to taps; without it the text
            // would show the color but not react.
            tvMoreInfo.setMovementMethod(LinkMovementMethod.getInstance());
            String[] helpText = new String[] {getString(R.string.guide_more_info_)};
            tvMoreInfo.setText(makeClickableText(info, helpText));
        }
        return view;
    }
    @OnClick(R.id.btnNext) public void next() {
        Intent intent = new Intent(getActivity(), ActivityPostSetup.class);
        intent.putExtra(PrefKeys.extraModel, guideType);
        if (extraPresent)
            intent.putExtra(PrefKeys.extraFirstSetup, true);
        startActivity(intent);
        // Finishing the host closes the whole guide, so Back from ActivityPostSetup does not
        // return to these steps.
        getActivity().finish();
    }

    /**
     * Marks each occurrence of every clickable phrase in text with a white clickable span and
     * returns the styled copy. For example, for a 9-character phrase found at 10 and 40, the spans
     * run from 10 to 19 and from 40 to 49, end exclusive. Searching resumes at end, so spans do
     * not overlap, and a phrase absent from text gets no span.
     */
    private SpannableStringBuilder makeClickableText(String text, final String[] clickables) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        for (final String clickable : clickables) {
            int start = text.indexOf(clickable);
            while(start != -1) {
                int end = start + clickable.length();
                ColoredClickableSpan clickSpan = new ColoredClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Only the first phrase opens the help page; other entries in clickables
                        // would be styled but do nothing when tapped.
                        if (clickable.equals(clickables[0])) // more info
                            openHelpPage();
                    }
                };
                clickSpan.setColor(getResources().getColor(R.color.white));
                ssb.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = text.indexOf(clickable, end);
            }
        }
        return ssb;
    }
    private void openHelpPage() {
        Intent intent = new Intent(getActivity(), ActivityWebView.class);
        intent.putExtra("PAGE_TITLE", getString(R.string.help));
        String url;
        // The locale string, such as de_DE or zh_CN, is matched by substring in this order, so
        // zh_CN and zh_TW are tested before the two-letter codes, and anything unmatched gets the
        // English page.
        String locale = Locale.getDefault().toString();
        if (locale.contains("zh_CN")) {
            url = "http://www.support.example/wearable/android-cn";
        } else if (locale.contains("zh_TW")) {
            url = "http://www.support.example/wearable/android-tw";
        } else if (locale.contains("de")) {
            url = "http://www.support.example/wearable/android-de";
        } else if (locale.contains("fr")) {
            url = "http://www.support.example/wearable/android-fr";
        } else if (locale.contains("it")) {
            url = "http://www.support.example/wearable/android-it";
        } else if (locale.contains("ja")) {
            url = "http://www.support.example/wearable/android-jp";
        } else if (locale.contains("ko")) {
            url = "http://www.support.example/wearable/android-kr";
        } else {
            url = "http://www.support.example/wearable/android-en";
        }
        intent.putExtra("URL", url);
        startActivity(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (aImg1 != null)
            aImg1.clearImage();
    }
}
