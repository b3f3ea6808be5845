/*
 * Profile screen with a two-page pager (an info fragment and a settings fragment) under a tab
 * strip, plus an avatar image and a name label. The activity implements the ProfileView callbacks
 * for a ProfilePresenter built with this activity, keeps the latest UserDataV7 in userData, and
 * pushes it into whichever fragments the adapter has created. Saving a profile or settings also
 * rewrites each paired device's stored DisplayUnit when it differs from the chosen length unit and
 * sends it through setLocaleSettings. When the WECHAT_LOGIN preference is set, the avatar and name
 * label open the WeChat link screen instead of picking a photo or showing a name.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.holders.TripleString;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.IntentUtil;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.custom_ui.SlidingTabLayout;
import com.tallavik.android.nabuutility.views.splash.ActivitySplash;
import com.tallavik.android.nabuutility.views.wechat.ActivityWeChatLinkStart;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.UserDataV7;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class ActivityProfile extends BaseBLEActivity implements F_ProfileInfo.ProfileListener, F_ProfileSettings.SettingsListener,
        ProfileView {
    /**
     * Request code for the gallery pick; onActivityResult uses this.requestCode to compare it,
     * because the parameter there has the same name.
     */
    private final int requestCode = 3333;
    ProfileController profileSync;
    ProgressDialog progressDialog;
    Bitmap avatar;
    @Bind(R.id.imgProfile)
	ImageView imgProfile;
    @Bind(R.id.viewpager)
    ViewPager mViewPager;
    @Bind(R.id.sliding_tabs)
    SlidingTabLayout mSlidingTabLayout;
    @Bind(R.id.tvName)
    TextView tvNickName;

    /**
     * Page count read by the adapter; getItem and getPageTitle treat position 0 as info and every
     * other position as settings.
     */
    int pageCount = 2;
    /**
     * Set only in the adapter's instantiateItem, so it is null until the pager creates page 0;
     * every use checks for null.
     */
    F_ProfileInfo infoFragment;
    F_ProfileSettings settingsFragment;
    ProfilePagerAdapter pagerAdapter;

    boolean syncing = false;
    /**
     * Read once in onCreate from preferences; it decides the label text and what the avatar and
     * name clicks open.
     */
    boolean wechatLogin = false;
    boolean hasLoginData = false;
    /**
     * Latest user data, written by hasWeChatLogin, showUser and showSaved, and read when an avatar
     * is picked or a fragment is refreshed.
     */
    UserDataV7 userData;
    Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the saved locale string differs from the current default, this instance finishes
        // and starts a new ActivityProfile; none of the setup below runs on that path, so no views
        // are bound.
        if(savedInstanceState != null && savedInstanceState.get("Locale") != null &&
                !TextUtils.equals(savedInstanceState.get("Locale").toString(), Locale.getDefault().toString())) {
            finish();
            startActivity(new Intent(this, ActivityProfile.class));
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
            setContentView(R.layout.a_profile);
            wechatLogin = NabuPrefs.getBoolean2(this, "WECHAT_LOGIN");
            // hasWeChatLogin also fills userData from PairingManager as a side effect.
            hasLoginData = hasWeChatLogin();

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // Binding must follow setContentView because the views are looked up in that content;
            // the adapter and tab strip below depend on the bound fields.
            ButterKnife.bind(this);

            // Saved in onSaveInstanceState and compared against the default locale when the
            // activity is recreated.
            locale = Locale.getDefault();

            pagerAdapter = new ProfilePagerAdapter(getFragmentManager());
            mViewPager.setAdapter(pagerAdapter);
            mSlidingTabLayout.setViewPager(mViewPager);

            profileSync = new ProfilePresenter(this);
            profileSync.loadProfile(this);
            mSlidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                //Hide the soft keyboard once the pager settles on the settings page.
                public void onPageScrollStateChanged(int state) {
                    //state == 0 means the pager is idle.
                    if (state == 0 && mViewPager.getCurrentItem() == 1) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
                    }
                    super.onPageScrollStateChanged(state);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written here so that onCreate can detect a locale change on recreation.
        outState.putString("Locale", locale.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In WeChat mode showUser and showSaved never write the label, so this prompt text stays,
        // and the label is made clickable to open the link screen.
        if (wechatLogin) {
            tvNickName.setText(R.string.create_razer_id);
            tvNickName.setClickable(true);
        }
    }

    @OnClick(R.id.imgProfile)
    public void onAvatarClick() {
        if (wechatLogin) {
            startActivity(new Intent(this, ActivityWeChatLinkStart.class));
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Checked first, so a device with no gallery handler gets a toast instead of an
            // ActivityNotFoundException from startActivityForResult.
            if (IntentUtil.canHandleIntent(this, intent)) {
                startActivityForResult(intent, requestCode);
            } else {
                Toast.makeText(this, "Action is not supported", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only this screen's pick with RESULT_OK and a non-null URI; every result still
        // reaches super afterwards.
        if (requestCode == this.requestCode && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                avatar = IntentUtil.loadBitmap(this, Uri.parse(data.getData().toString()));
                imgProfile.setImageBitmap(avatar);

                // Saves at once with the new avatar and the remaining fields from userData,
                // passing true as the last argument where saveProfile below passes false. Any
                // exception here, including one from loading the bitmap, is only printed.
                profileSync.saveProfile(this, avatar, userData.GetFirstName(), userData.GetLastName(),
                        userData.GetBirthdate(), userData.GetHeight(), userData.GetHeightFitnessUnit(),
                        userData.GetWeight(), userData.GetWeightFitnessUnit(), userData.GetGender(), true);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up/home closes the screen with RESULT_CANCELED; other items go to the
                // superclass, whose return value is passed back.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }


    @Override
    public void showUser(UserDataV7 user) {
        Logger.e(user.GetFirstName());
        if (user != null) {
            userData = user;
            String firstName = "";
            String lastName = "";
            // The label shows first and last name, and it falls back to the nickname only when
            // both are empty; for example, first "A" with an empty last name gives "A " with a
            // trailing space.
            if (!wechatLogin) {
                if (!TextUtils.isEmpty(user.GetFirstName())) {
                    firstName = user.GetFirstName();
                }
                if (!TextUtils.isEmpty(user.GetLastName())) {
                    lastName = user.GetLastName();
                }
                if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(user.GetNickname())) {
                    firstName = user.GetNickname();
                }
                tvNickName.setText(firstName + " " + lastName);
            }
            // Fragments the pager has not created yet are skipped here.
            if(settingsFragment != null) {
                settingsFragment.bindUserData(user);
            }
            if (infoFragment != null) {
                infoFragment.populateFields(user);
            }
            // A null avatar leaves the current image in place.
            if (user.GetAvatar() != null) {
                imgProfile.setImageBitmap(user.GetAvatar());
            }
        }
    }

    private boolean hasWeChatLogin() {
        boolean hasWeChatLogin = false;
        try {
            // A NullPointerException from this lookup is printed and the method returns false.
            userData = PairingManager.getInstance().getUserData(this);
            // True when the stored user data has any non-null WeChat login value.
            if (userData != null && userData.GetWechatLogin() != null) {
                hasWeChatLogin = true;
            }
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        return hasWeChatLogin;
    }

    @Override
    public void showSaved(boolean silent) {
        // Rereads the user from PairingManager and uses that copy for the label and both
        // fragments; unlike showUser, there is no nickname fallback.
        userData = PairingManager.getInstance().getUserData(this);
        String firstName = "";
        String lastName = "";
        if (!wechatLogin) {
            if (!TextUtils.isEmpty(userData.GetFirstName())) {
                firstName = userData.GetFirstName();
            }
            if (!TextUtils.isEmpty(userData.GetLastName())) {
                lastName = userData.GetLastName();
            }
            tvNickName.setText(firstName + " " + lastName);
        }
		if(infoFragment != null) {
			infoFragment.populateFields(userData);
	    }
        if (settingsFragment != null) {
            settingsFragment.bindUserData(userData);
        }
        // silent suppresses only the toast; the label and fragments are refreshed either way.
        if (!silent) {
            Toast.makeText(this, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.tvName)
    public void nickName() {
        if (wechatLogin) {
            startActivity(new Intent(this, ActivityWeChatLinkStart.class));
        }
    }

    @Override
    public void showError(String error) {
        // The error appears twice, as a long toast and in a dialog.
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        DialogHelper.showMessage(this, error);
    }

    @Override
    public void showProgress() {
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // Any exception from dismiss is printed and ignored.
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void saveProfile(String firstName, String lastName, Date birthDate, float height, FitnessUnit heightFitnessUnit, float weight,
                            FitnessUnit weightFitnessUnit, Gender gender) {
        if (profileSync != null) {
            // Saves with the avatar picked in this session (null if none), then aligns each paired
            // device's display unit with heightFitnessUnit.
            profileSync.saveProfile(this, avatar, firstName, lastName, birthDate, height, heightFitnessUnit, weight, weightFitnessUnit, gender, false);

            Iterator<WearableDevice> iterator = PairingManager.getInstance().getPairedDevices(this).iterator();
            while (iterator.hasNext()) {
                WearableDevice d = iterator.next();
                // Devices without stored settings are skipped.
                NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(ActivityProfile.this, d.deviceId);
                if (settings == null) {
                    continue;
                }
                // DisplayUnit 1 means Imperial and any other value means Metric. For example, a
                // stored 0 with heightFitnessUnit Imperial differs, so DisplayUnit becomes 1, is
                // saved, and is sent to the device address through setLocaleSettings; devices that
                // already match are left untouched.
                FitnessUnit displayIndicate = settings.DisplayUnit == 1 ? FitnessUnit.Imperial : FitnessUnit.Metric;
                if (displayIndicate != heightFitnessUnit) {
                    settings.DisplayUnit = heightFitnessUnit == FitnessUnit.Imperial ? 1 : 0;
                    NabuSettingsManager.getInstance().saveSettings(ActivityProfile.this, d.deviceId, settings, true);
                    super.setLocaleSettings(d.address, settings);
                }
            }
        }
    }

    @Override
    public void refreshInfo() {
        if(infoFragment != null) {
            infoFragment.populateFields(userData);
        }
    }

    @Override
    public void onSettingsChanged(boolean isPushNotificationEnabled, boolean isAutoTimezoneEnabled, String timeZoneId, boolean isAutoLocationEnabled, String country,
                                  FitnessUnit lengthUnit, FitnessUnit weightUnit) {
        if (profileSync != null) {
            // The device loop runs right after this call returns, whatever the presenter does with
            // the settings.
            profileSync.saveSettings(this, isPushNotificationEnabled, isAutoTimezoneEnabled, timeZoneId, isAutoLocationEnabled, country, lengthUnit, weightUnit);

            // Same device sync as saveProfile, but the unit compared and written is the lengthUnit
            // argument.
            Iterator<WearableDevice> iterator = PairingManager.getInstance().getPairedDevices(this).iterator();
            while (iterator.hasNext()) {
                WearableDevice d = iterator.next();
                NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(ActivityProfile.this, d.deviceId);
                if (settings == null) {
                    continue;
                }
                FitnessUnit displayIndicate = settings.DisplayUnit == 1 ? FitnessUnit.Imperial : FitnessUnit.Metric;
                if (displayIndicate != lengthUnit) {
                    settings.DisplayUnit = lengthUnit == FitnessUnit.Imperial ? 1 : 0;
                    NabuSettingsManager.getInstance().saveSettings(ActivityProfile.this, d.deviceId, settings, true);
                    super.setLocaleSettings(d.address, settings);
                }
            }
        }
    }


    @Override
    public void refreshSettings() {
        if(settingsFragment != null) {
            settingsFragment.bindUserData(userData);
        }
    }

    /**
     * The pager creates pages on demand; instantiateItem records each instance so that the
     * activity can push user data into it.
     */
    private class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        public ProfilePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                return new F_ProfileInfo();
            } else {
                return new F_ProfileSettings();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment it already holds for a page that still exists and calls
            // getItem only otherwise, so the references are taken here and not in getItem.
            Fragment f = (Fragment)super.instantiateItem(container, position);
            // Positions other than 0 and 1 are not recorded; with pageCount at 2, none occur.
            switch (position) {
                case 0:
                    infoFragment = (F_ProfileInfo) f;
                    break;
                case 1:
                    settingsFragment = (F_ProfileSettings) f;
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.info);
            } else {
                return getString(R.string.settings);
            }
        }
    }

    /**
     * Shows a dialog only when the event's third string is non-empty. Confirming it starts the
     * splash screen with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing
     * splash instance, and then closes this screen.
     */
    public void onEventMainThread(TripleString event) {
        Logger.e("ActivityProfile: Try auto login failed. " + event.getFirst());
        if(!TextUtils.isEmpty(event.getThird())) {
            // runOnUiThread runs the dialog code immediately when already on the UI thread and
            // otherwise posts it there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessageWithListener(ActivityProfile.this, R.string.try_auto_login_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent i = new Intent(ActivityProfile.this, ActivitySplash.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    });
                }
            });
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change delivered to this method closes the screen after the superclass
        // has handled it.
        finish();
    }
}
