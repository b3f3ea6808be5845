/*
 * A fragment that lets the user choose which of three music actions (play, next track, previous
 * track) the paired device's remote control triggers. onCreateView inflates and binds the layout.
 * Each onResume calls refreshView, which loads the settings for the selected pairing key, paints
 * the stored choice green and rewrites the instruction text. A row click updates the in-memory
 * settings, passes them to the hosting activity through Callback and repaints. Tapping the
 * instruction opens the music player, or the store page if the music app is not installed.
 */
package com.tallavik.android.nabuutility.views.remote_control;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;

public class F_Music extends Fragment
{
    @Bind(R.id.imgAction1)
    ImageView imgAction1;
    @Bind(R.id.tvAction1)
    TextView  tvAction1;
    @Bind(R.id.imgAction2)
    ImageView imgAction2;
    @Bind(R.id.tvAction2)
    TextView  tvAction2;
    @Bind(R.id.imgAction3)
    ImageView imgAction3;
    @Bind(R.id.tvAction3)
    TextView  tvAction3;
    @Bind(R.id.tvInstruction)
    TextView  tvInstruction;

    /**
     * Null until refreshView loads settings. While it stays null, onClick ignores every click.
     */
    NabuSettings settings;
    Callback     listener;
    /**
     * Written by refreshView and read by onInstructionClicked to choose which intent to start.
     */
    boolean      musicAppInstalled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.f_music, container, false);
        ButterKnife.bind(this, view);

        // Initial HTML text. Once settings load, refreshView replaces it with plain spannable
        // text.
        tvInstruction.setText(Html.fromHtml(getString(R.string.remember_start_music_app)));

        return view;
    }

    @Override
    public void onResume()
    {
        refreshView();
        super.onResume();
    }

    public void refreshView()
    {
        // Both the install state and the settings are re-read on every refresh, so a music app
        // installed while the fragment was paused is picked up on resume.
        musicAppInstalled = isMusicAppInstalled();
        settings = NabuSettingsManager.getInstance().loadSettings(getActivity(), PairingManager.getInstance().getSelectedKey(getActivity()));

        // When no settings exist for the selected key, the views keep their previous icons,
        // colours and text.
        if (settings != null)
        {
            String instruction;
            if (musicAppInstalled)
                instruction = getString(R.string.remember_start_music_app);
            else
                instruction = getString(R.string.please_download_google_music_play);

            setHighlightedText(tvInstruction, instruction, getString(R.string.google_play_music), getResources().getColor(R.color.accent));

            // All three rows are reset to the default look before the chosen one is highlighted.
            // Without this step, moving the choice from 1 to 2 would leave row 1 green as well.
            imgAction1.setImageResource(R.drawable.phone_remote_ctrl_play);
            imgAction2.setImageResource(R.drawable.phone_remote_ctrl_nexttrack);
            imgAction3.setImageResource(R.drawable.phone_remote_ctrl_previoustrack);

            tvAction1.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            tvAction2.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            tvAction3.setTextColor(getResources().getColor(R.color.text_dark_gray2));

            // Value 1 highlights play, 2 next track and 3 previous track. Any other value leaves
            // every row in the default look.
            switch (settings.RemoteControlAction)
            {
                case 1:
                    imgAction1.setImageResource(R.drawable.phone_remote_ctrl_play_green);
                    tvAction1.setTextColor(getResources().getColor(R.color.button_color));
                    break;
                case 2:
                    imgAction2.setImageResource(R.drawable.phone_remote_ctrl_nexttrack_green);
                    tvAction2.setTextColor(getResources().getColor(R.color.button_color));
                    break;
                case 3:
                    imgAction3.setImageResource(R.drawable.phone_remote_ctrl_previoustrack_green);
                    tvAction3.setTextColor(getResources().getColor(R.color.button_color));
                    break;
                default:
                    break;
            }
        }
    }

    @OnClick({R.id.rlAction1, R.id.rlAction2, R.id.rlAction3})
    public void onClick(View view)
    {
        if (settings != null)
        {
            switch (view.getId())
            {
                case R.id.rlAction1:
                    // The number stored always equals the row's position: rlAction1 gives 1,
                    // rlAction2 gives 2, rlAction3 gives 3.
                    if (settings.RemoteControlAction != 1)
                    {
                        settings.RemoteControlAction = 1;
                    }
                    break;
                case R.id.rlAction2:
                    if (settings.RemoteControlAction != 2)
                    {
                        settings.RemoteControlAction = 2;
                    }
                    break;
                case R.id.rlAction3:
                    if (settings.RemoteControlAction != 3)
                    {
                        settings.RemoteControlAction = 3;
                    }
                    break;
                default:
                    break;
            }

            // With no listener, the change stays only in this in-memory object. It is not sent,
            // and the view is not repainted.
            if (listener != null)
            {
                listener.onSettingsChanged(settings);
                // The activity receives the selected device address together with the updated
                // settings. It is notified even when the user taps the row that was already
                // chosen.
                listener.setRemoteControl(PairingManager.getInstance().getSelectedAddress(getActivity()), settings);
                // refreshView reloads settings through loadSettings and replaces this object. The
                // highlight therefore shows whatever loadSettings returns after the callbacks.
                refreshView();
            }
        }
    }

    @OnClick(R.id.tvInstruction)
    public void onInstructionClicked()
    {
        if (musicAppInstalled)
        {
            try
            {
                // The new-task flag is added to the music-player action. Any failure to start it,
                // such as no matching activity, is caught and only printed.
                Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
        else
        {
            try
            {
                // Opens the store page for the same package id that isMusicAppInstalled checks.
                // Failures are caught and printed.
                Uri marketUri = Uri.parse("market://details?id=com.google.android.music");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(marketIntent);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        try
        {
            // If the activity does not implement Callback, the ClassCastException is caught and
            // listener stays null. Row clicks then never reach the activity.
            listener = (Callback) activity;
        }
        catch (Exception ex) { ex.printStackTrace(); }

        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        // Cleared so that clicks after detach do not call back into an activity that is gone.
        listener = null;

        super.onDetach();
    }

    /**
     * Returns true only when getApplicationInfo finds the package. NameNotFoundException gives
     * false. This needs getActivity to be non-null, so it must run while the fragment is attached.
     */
    private boolean isMusicAppInstalled()
    {
        boolean result = false;

        try
        {
            PackageManager pm = getActivity().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo("com.google.android.music", 0);
            if (ai != null)
            {
                result = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * The text is set as a spannable buffer, and only the first occurrence of textToHighlight is
     * coloured. For example, "Get Music now" with "Music" gives start 4 and a span covering 4 to
     * 9. If the highlight text is absent, the text is shown uncoloured.
     */
    private void setHighlightedText(TextView tv, String textToSet, String textToHighlight, int color)
    {
        tv.setText(textToSet, TextView.BufferType.SPANNABLE);
        Spannable s = (Spannable) tv.getText();
        if (textToSet.contains(textToHighlight))
        {
            int start = textToSet.indexOf(textToHighlight);
            s.setSpan(new ForegroundColorSpan(color), start, start + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    /**
     * Implemented by the hosting activity. On each accepted click, onSettingsChanged runs first
     * and setRemoteControl second.
     */
    public interface Callback
    {
        void onSettingsChanged(NabuSettings newSettings);

        void setRemoteControl(String address, NabuSettings settings);
    }
}
