/*
 * Drives the app's side menu: it inflates the sidebar layout, lets ButterKnife fill in its views,
 * and turns taps on menu items into integer positions passed to the hosting activity's
 * NavigationDrawerCallbacks. Positions 0, 1, 2 and 10 are remembered in currentPosition and shown
 * by a visible marker view, while the other codes are only forwarded. The host must implement the
 * callbacks interface, checked in onAttach, and must call setUp after the fragment exists so the
 * drawer toggle and the DrawerLayout are available. A stored WECHAT_LOGIN flag, read in each
 * onResume, switches which rows and user details are shown and reroutes the log-out and
 * marketplace items.
 */
package com.tallavik.android.nabuutility.views.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.wechat.ActivityWeChatLinkStart;
import com.tallavik.synapsesdk.UserDataV7;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so selectItem reports nothing while the fragment is
     * detached.
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Created only in setUp. onConfigurationChanged and onOptionsItemSelected use it without a
     * null check, so they need setUp to have run first.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    @Bind(R.id.svBase)
    ScrollView svBase;

    @Bind(R.id.tvDashboard)
    TextView tvDashboard;
    @Bind(R.id.tvGoals)
    TextView tvGoals;
    @Bind(R.id.tvDevices)
    TextView tvDevices;
    @Bind(R.id.tvLogOut)
    TextView tvLogout;
    @Bind(R.id.tvUserName)
    TextView tvUserName;
    @Bind(R.id.imgProfile)
    ImageView imgProfile;


    @Bind(R.id.tvWeChat)
    TextView tvWeChat;
    @Bind(R.id.tvMarketplace)
    TextView tvMarketPlace;
    @Bind(R.id.tvHelp)
    TextView tvHelp;
    @Bind(R.id.tvAbout)
    TextView tvAbout;
    @Bind(R.id.tvBadges)
    TextView tvBadges;

    @Bind(R.id.vDashboard)
    View vDashboard;
    @Bind(R.id.vGoals)
    View vGoals;
    @Bind(R.id.vDevices)
    View vDevices;
    @Bind(R.id.vBadges)
    View vBadges;

    /**
     * Refreshed from preferences in every onResume. onClick reads it to decide whether log-out and
     * marketplace open the WeChat link screen.
     */
    boolean isWeChatLogin = false;

    /**
     * Holds only 0, 1, 2 or 10, because selectItem filters out other codes. onResume re-highlights
     * this section.
     */
    private int currentPosition = 0;

    /**
     * onAttach has already run at this point, so selectItem(0) reports the default section to the
     * activity. drawerLayout is still null here, so no drawer is closed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        selectItem(currentPosition);
    }

    /**
     * Views are bound at this point, so the markers can be touched. Position 0 is highlighted
     * first, and onResume then replaces it with currentPosition.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        highlightSection(0);
        // The scroll is posted so it runs after layout, when the ScrollView knows its content
        // height.
        svBase.post(new Runnable() {
            @Override
            public void run() {
                svBase.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * The displayed name is first plus last name joined by a space. The nickname is used only when
     * both are empty. For example, a first name with no last name gives that name plus a trailing
     * space. Without user data the view is left unchanged.
     */
    private void updateUserInfo() {
        String firstName = "";
        String lastName = "";

        UserDataV7 userDataV7 = PairingManager.getInstance().getUserData(getActivity());

        if (userDataV7 != null) {
            if (!TextUtils.isEmpty(userDataV7.GetFirstName()))
                firstName = userDataV7.GetFirstName();

            if (!TextUtils.isEmpty(userDataV7.GetLastName()))
                lastName = userDataV7.GetLastName();

            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(userDataV7.GetNickname()))
                firstName = userDataV7.GetNickname();

            tvUserName.setText(firstName + " " + lastName);

            // A null avatar leaves whatever image the view already shows.
            Bitmap avatar = userDataV7.GetAvatar();
            if (avatar != null) {
                imgProfile.setImageBitmap(avatar);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sidebar, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    /**
     * Returns false until setUp has supplied a DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, final DrawerLayout drawerLayout) {
        // The drawer is found through the activity by the fragment's own id, so setUp must run
        // after the activity's layout holds this fragment.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.string.open,
                R.string.close
        );
        // syncState is posted so the toggle icon matches the drawer only after the DrawerLayout
        // has been laid out and has restored its open or closed state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(drawerToggle);

        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Positions 0, 1, 2 and 10 become the remembered section. Any other code is forwarded without
     * changing it. The drawer is closed on every call.
     */
    private void selectItem(int position) {
        if (position == 1 || position == 2 || position == 0 || position == 10) {
            currentPosition = position;
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Called because setHasOptionsMenu(true) is set. The global menu is added and the app-name
     * title restored only while the drawer is open.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            restoreActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The toggle consumes the home/up tap that opens or closes the drawer. Other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void restoreActionBar() {
        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar; callers use the result
     * without a null check.
     */
    private ActionBar getActionBarCompat() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Hides all four markers and then shows one. A position outside 0, 1, 2 and 10 leaves none
     * visible.
     */
    public void highlightSection(int position) {
        vDevices.setVisibility(View.INVISIBLE);
        vDashboard.setVisibility(View.INVISIBLE);
        vGoals.setVisibility(View.INVISIBLE);
        vBadges.setVisibility(View.INVISIBLE);
        switch (position) {
            case 0:
                vDashboard.setVisibility(View.VISIBLE);
                break;
            case 1:
                vGoals.setVisibility(View.VISIBLE);
                break;
            case 2:
                vDevices.setVisibility(View.VISIBLE);
                break;
            case 10:
                vBadges.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Every tap first hides all markers, and only the four tracked sections re-show theirs. For
     * example, on Goals (1) a tap on Help sends 5 and leaves currentPosition at 1 with no marker
     * shown. The next onResume shows Goals again.
     */
    @OnClick({R.id.tvAbout, R.id.tvDashboard, R.id.tvDevices, R.id.tvBadges, R.id.tvGoals,
            R.id.tvLogOut, R.id.rlProflie, R.id.tvWeChat, R.id.tvHelp, R.id.tvMarketplace})
    void onClick(View view) {
        vDevices.setVisibility(View.INVISIBLE);
        vDashboard.setVisibility(View.INVISIBLE);
        vGoals.setVisibility(View.INVISIBLE);
        vBadges.setVisibility(View.INVISIBLE);
        switch (view.getId()) {
            // Profile and WeChat taps both send position 8 and do not change the highlighted
            // section.
            case R.id.rlProflie:
                selectItem(8);
                break;
            case R.id.tvWeChat:
                selectItem(8);
                break;
            case R.id.tvDashboard:
                selectItem(0);
                vDashboard.setVisibility(View.VISIBLE);
                break;
            case R.id.tvDevices:
                vDevices.setVisibility(View.VISIBLE);
                selectItem(2);
                break;
            case R.id.tvBadges:
                selectItem(10);
                vBadges.setVisibility(View.VISIBLE);
                break;
            case R.id.tvGoals:
                vGoals.setVisibility(View.VISIBLE);
                selectItem(1);
                break;
            // Under WeChat login this branch starts ActivityWeChatLinkStart directly. selectItem
            // is not called, so the drawer stays open and the activity gets no callback.
            case R.id.tvLogOut:
                if (isWeChatLogin) {
                    Intent intent = new Intent(getActivity(), ActivityWeChatLinkStart.class);
                    startActivity(intent);
                } else
                    selectItem(7);
                break;
            case R.id.tvMarketplace:
                if (isWeChatLogin) {
                    Intent intent = new Intent(getActivity(), ActivityWeChatLinkStart.class);
                    startActivity(intent);
                } else
                    selectItem(4);
                break;
            case R.id.tvHelp:
                selectItem(5);
                break;
            case R.id.tvAbout:
                selectItem(6);
                break;
        }
    }

    /**
     * Runs on each return to the fragment, so a change to the WECHAT_LOGIN preference or the user
     * data made elsewhere shows here.
     */
    @Override
    public void onResume() {
        super.onResume();
        highlightSection(currentPosition);
        updateUserInfo();

        isWeChatLogin = NabuPrefs.getBoolean2(getActivity(), "WECHAT_LOGIN");

        // WeChat login shows the WeChat row, greys the marketplace and log-out items with the
        // second gray color, and hides the avatar and name. The other branch reverses each of
        // these changes.
        if (isWeChatLogin) {
            tvWeChat.setVisibility(View.VISIBLE);
            tvMarketPlace.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            tvLogout.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            imgProfile.setVisibility(View.GONE);
            tvUserName.setVisibility(View.GONE);
        } else {
            tvWeChat.setVisibility(View.GONE);
            tvLogout.setTextColor(getResources().getColor(R.color.text_dark_gray));
            tvMarketPlace.setTextColor(getResources().getColor(R.color.text_dark_gray));
            imgProfile.setVisibility(View.VISIBLE);
            tvUserName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int nMenuID);
    }

}
