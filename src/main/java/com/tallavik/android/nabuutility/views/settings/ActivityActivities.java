/*
 * Shows a reorderable list of device menu entries (active minutes, calories, distance, steps,
 * stopwatch, remote control), each with an on/off switch. It also shows a clock switch on model
 * "04" and a remote-control summary row. onCreate fills in a default menu and any missing
 * stopwatch or remote-control entry, persists them, then calls loadMenuItems, which turns the
 * menu's position-keyed maps into the parallel labels and checkedStates lists that the adapter
 * draws. Every drop or switch change rebuilds the whole menu from those lists in saveMenu, which
 * persists it and passes it with the device address to restoreSettings. onResume reloads settings
 * and redraws the remote-control row.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mobeta.android.dslv.DragSortListView;
import com.tallavik.android.nabu.base.db.models.Menu;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.remote_control.ActivityRCDetail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ActivityActivities extends BaseSettingActivity {
    /**
     * Resource ids of the category labels; getView compares each row's label against the strings
     * they resolve to.
     */
    private final int caloriesBurnedStringId = R.string.calories_burned;
    private final int stepsStringId = R.string.steps;
    private final int activeMinutesStringId = R.string.active_minutes;
    private final int distanceStringId = R.string.distance;
    private final int stopwatchStringId = R.string.stopwatch;
    private final int remoteControlStringId = R.string.remote_control;

    @Bind(R.id.lvActivities)
    DragSortListView lv;
    @Bind(R.id.imgMusicControl)
    ImageView imgMusicControl;
    @Bind(R.id.tvMusicControlText)
    TextView tvMusicControlText;
    @Bind(R.id.swClockActive)
    SwitchCompat swClockActive;
    /**
     * True only when the selected device model is "04"; it shows the clock switch and decides
     * whether saveMenu reads the clock state from that switch.
     */
    boolean hasClock = false;
    /**
     * checkedStates and labels are parallel: entry i of each describes list row i, so drop and the
     * row switch listener must change both at the same index.
     */
    private ArrayList<Boolean> checkedStates;
    private ArrayList<String> labels;
    private ActivityListAdapter adapter;
    LayoutInflater inflater;
    /**
     * Main goal from the pairing goals; getView hides the switch of the matching row (1 steps, 2
     * distance, 3 calories, 4 active minutes) and shows the main-goal text in its place.
     */
    int mainGoal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activities);
        ButterKnife.bind(this);
        inflater = getLayoutInflater();

        // Dropping a dragged row reorders both lists and saves the menu; see dropListener.
        lv.setDropListener(dropListener);

        labels = new ArrayList<>();
        checkedStates = new ArrayList<>();
        adapter = new ActivityListAdapter();
        lv.setAdapter(adapter);

        hasClock = deviceManager.getSelectedModel(this).equals("04");
        if (hasClock) {
            swClockActive.setVisibility(View.VISIBLE);
        }

        // A device with no stored menu gets the default one, whose content depends on hasClock.
        Menu menu = nabuSettings.getMenu();
        if (menu == null) {
            menu = new Menu();
            menu.setDefaultMenu(hasClock);
            nabuSettings.setMenu(menu);
        }

        // Menus without these entries get a stopwatch entry at position 6 and, below, a
        // remote-control entry at position 7, both stored as off ("0"), so both rows appear in the
        // list.
        if (menu.getStopwatch() == null || menu.getStopwatch().size() == 0) {
            HashMap<String, String> stopwatchMap = new HashMap<>();
            stopwatchMap.put("6", "0");
            menu.setStopwatch(stopwatchMap);
        }

        if (menu.getRemoteControl() == null || menu.getRemoteControl().size() == 0) {
            HashMap<String, String> remoteControlMap = new HashMap<>();
            remoteControlMap.put("7", "0");
            menu.setRemoteControl(remoteControlMap);
        }

        // Settings are persisted before loadMenuItems, so defaults and added entries are stored
        // even if the user changes nothing on this screen.
        nabuSettings.setMenu(menu);
        persistSettings();

        loadMenuItems();
        mainGoal = PairingManager.getInstance().getGoals(this).mainGoal;

        // The clock listener is attached only after loadMenuItems has set the switch from the
        // stored menu, so that initial setChecked does not call saveMenu.
        if (hasClock) {
            swClockActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveMenu();
                }
            });
        }
    }

    /**
     * Opens the remote-control detail screen; on return, onResume redraws the remote-control row
     * from the settings it may have changed.
     */
    @OnClick(R.id.rlAction)
    public void onActionClick() {
        startActivity(new Intent(this, ActivityRCDetail.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display as well as on return from other screens, so the remote-control row
        // matches stored settings each time.
        refreshRemoteControl();
    }

    private void refreshRemoteControl() {
        // Settings are reloaded from storage for the current device, replacing the copy that
        // onCreate worked on.
        nabuSettings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
        if (currentDevice != null && nabuSettings != null) {
            boolean status = nabuSettings.RemoteControl == 1;
            // An unset RemoteControlApp (0) becomes app 1 with action 2 and is saved at once, so
            // the switch below then shows the next-track icon and text.
            if (nabuSettings.RemoteControlApp ==0){
                nabuSettings.RemoteControlApp = 1;
                nabuSettings.RemoteControlAction = 2;
                NabuSettingsManager.getInstance().saveSettings(this, currentDevice.deviceId, nabuSettings, true);
            }
            // RemoteControl equal to 1 selects the green icons, any other value the gray ones; in
            // both, action 0 to 3 picks photo, play/pause, next or previous track, and any other
            // action falls back to the photo icon.
            if (status) {
                switch (nabuSettings.RemoteControlAction) {
                    case 0:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_camera_green);
                        tvMusicControlText.setText(R.string.snap_photo);
                        break;
                    case 1:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_play_green);
                        tvMusicControlText.setText(getString(R.string.play_pause));
                        break;
                    case 2:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_nexttrack_green);
                        tvMusicControlText.setText(getString(R.string.next_track));
                        break;
                    case 3:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_previoustrack_green);
                        tvMusicControlText.setText(getString(R.string.previous_track));
                        break;
                    default:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_camera_green);
                        tvMusicControlText.setText(R.string.snap_photo);
                        break;
                }
            } else {
                switch (nabuSettings.RemoteControlAction) {
                    case 0:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_camera_gray);
                        tvMusicControlText.setText(R.string.snap_photo);
                        break;
                    case 1:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_play);
                        tvMusicControlText.setText(getString(R.string.play_pause));
                        break;
                    case 2:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_nexttrack);
                        tvMusicControlText.setText(getString(R.string.next_track));
                        break;
                    case 3:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_previoustrack);
                        tvMusicControlText.setText(getString(R.string.previous_track));
                        break;
                    default:
                        imgMusicControl.setImageResource(R.drawable.phone_remote_ctrl_camera_gray);
                        tvMusicControlText.setText(R.string.snap_photo);
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds labels and checkedStates from the stored menu. Each category map is keyed by list
     * position as a string, with "1" for on and "0" for off; two TreeMaps sort the positions so
     * rows come out in position order. For example, active {"2":"1"} and calories {"3":"0"} give
     * labels [active minutes, calories burned] and states [true, false].
     */
    private void loadMenuItems() {
        labels.clear();
        checkedStates.clear();
        Menu menu = nabuSettings.getMenu();
        try {
            // The switch below ties each index of the reflected field array to one category, so it
            // relies on the order of Menu's declared fields.
            Field[] fs = Menu.class.getDeclaredFields();

            SortedMap<Integer, String> logosMap = new TreeMap<>();
            SortedMap<Integer, Boolean> activeMap = new TreeMap<>();

            Map<String, String> values = new HashMap<>();
            String label = "";

            for (int i = 0; i < fs.length; i++) {
                switch (i) {
                    case 0:
                        values = menu.getActive();
                        // An empty active map resets the whole menu to defaults, and values is
                        // read again so this pass sees the default active map.
                        if (values.size() == 0) {
                            menu.setDefaultMenu(hasClock);
                            values = menu.getActive();
                        }
                        label = getString(R.string.active_minutes);
                        break;
                    case 1:
                        label = getString(R.string.calories_burned);
                        values = menu.getCalories();
                        break;
                    case 2:
                        // The clock is not a list row: on clock models its "1" entry only sets the
                        // clock switch, and continue skips adding anything to the maps.
                        if (hasClock) {
                            values = menu.getClock();
                            if (values != null && swClockActive != null && values.size() >= 1 && values.containsKey("1")) {
                                swClockActive.setChecked(values.get("1").equals("1"));
                            }
                            continue;
                        } else {
                            continue;
                        }
                    case 3:
                        label = getString(R.string.distance);
                        values = menu.getDistance();
                        break;
                    case 4:
                        label = getString(R.string.remote_control);
                        values = menu.getRemoteControl();
                        break;
                    case 5:
                        label = getString(R.string.steps);
                        values = menu.getSteps();
                        break;
                    case 6:
                        label = getString(R.string.stopwatch);
                        values = menu.getStopwatch();
                }
                // Each key becomes one position; a non-numeric key throws NumberFormatException,
                // caught below, which leaves the lists partly filled and skips the adapter
                // refresh.
                for (String key : values.keySet()) {
                    boolean add = values.get(key).equals("1");
                    int index = Integer.parseInt(key);
                    logosMap.put(index, label);
                    activeMap.put(index, add);
                }
            }

            for (Map.Entry<Integer, Boolean> entry : activeMap.entrySet()) {
                checkedStates.add(entry.getValue());
            }

            // containsLabel keeps one row per category, at the lowest position that carries its
            // label.
            for (Map.Entry<Integer, String> entry : logosMap.entrySet()) {
                if (!containsLabel(labels, entry.getValue())) {
                    labels.add(entry.getValue());
                }
            }

            adapter.notifyDataSetChanged();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by string equality over the list; returns false for an empty list.
     */
    private static boolean containsLabel(List<String> labels, String check) {
        for (String string : labels) {
            if (string.equals(check)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh Menu from the current row order and switch states, replacing every category
     * map. It then persists the result and hands the settings, with the device address, to
     * restoreSettings.
     */
    private void saveMenu() {
        Map<String, String> clock = new HashMap<>();
        Map<String, String> calories = new HashMap<>();
        Map<String, String> steps = new HashMap<>();
        Map<String, String> distance = new HashMap<>();
        Map<String, String> active = new HashMap<>();
        Map<String, String> stopwatch = new HashMap<>();
        Map<String, String> remoteControl = new HashMap<>();

        Menu menu = new Menu();

        // Without a clock switch the clock entry is stored as on ("1").
        if (!hasClock) {
            clock.put("1", "1");
        } else {
            clock.put("1", swClockActive.isChecked() ? "1" : "0");
        }

        // RemoteControl is reset here and set to 1 below whenever the remote-control row is in the
        // list, whatever its switch state.
        nabuSettings.RemoteControl = 0;

        // Position 1 belongs to the clock, so list items start at position 2.
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            // For example, labels [steps, distance] with states [true, false] give steps {"2":"1"}
            // and distance {"3":"0"}.
            int index = i + 2;
            String status;
            if (checkedStates.get(i)) {
                status = Integer.toString(1);
            } else {
                status = Integer.toString(0);
            }
            // Rows are matched to categories by their displayed text, so labels must hold exactly
            // the strings loadMenuItems took from the same resources.
            if (label.equals(getString(R.string.calories_burned))) {
                calories.put(Integer.toString(index), status);
            } else if (label.equals(getString(R.string.steps))) {
                steps.put(Integer.toString(index), status);
            } else if (label.equals(getString(R.string.distance))) {
                distance.put(Integer.toString(index), status);
            } else if (label.equals(getString(R.string.active_minutes))) {
                active.put(Integer.toString(index), status);
            } else if (label.equals(getString(R.string.stopwatch))) {
                stopwatch.put(Integer.toString(index), status);
            } else if (label.equals(getString(R.string.remote_control))) {
                remoteControl.put(Integer.toString(index), status);
                nabuSettings.RemoteControl = 1;
            }

        }

        menu.setClock(clock);
        menu.setCalories(calories);
        menu.setActive(active);
        menu.setDistance(distance);
        menu.setSteps(steps);
        menu.setRemoteControl(remoteControl);
        menu.setStopwatch(stopwatch);
        nabuSettings.setMenu(menu);

        persistSettings();
        restoreSettings(currentDevice.address, nabuSettings);
    }

    /**
     * Moves the label and its switch state together so the parallel lists stay aligned, then
     * saves; saveMenu runs even when a row is dropped where it started.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                String item = labels.remove(from);
                labels.add(to, item);

                boolean active = checkedStates.remove(from);
                checkedStates.add(to, active);

                adapter.notifyDataSetChanged();
            }
            saveMenu();
        }
    };

    /**
     * Draws one row per label; getItem and getItemId return placeholders, so rows are identified
     * only by position.
     */
    private class ActivityListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            View row;
            // Rows are recycled: a new row stores its child views in a ViewHolder tag, and a
            // reused row reads them back.
            if (view == null) {
                row = inflater.inflate(R.layout.cell_customize_nabu, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.appName = (TextView) row.findViewById(R.id.tvAppName);
                viewHolder.activeSwitch = (SwitchCompat) row.findViewById(R.id.swActive);
                viewHolder.logo = (ImageView) row.findViewById(R.id.imgLogo);
                viewHolder.dragHandle = (ImageView) row.findViewById(R.id.drag_handle);
                viewHolder.mainGoalText = (TextView) row.findViewById(R.id.tvMainGoal);
                row.setTag(viewHolder);
            } else {
                row = view;
                viewHolder = (ViewHolder) row.getTag();
            }
            viewHolder.dragHandle.setVisibility(View.VISIBLE);
            viewHolder.appName.setVisibility(View.VISIBLE);

            // Each category sets its icon; for the four goal categories, the row that is the main
            // goal hides its switch and shows the main-goal text. Remote control and stopwatch
            // always show the switch. Each branch sets both views because a recycled row keeps
            // whatever its previous position set.
            if (labels.get(position).equals(getString(R.string.active_minutes))) {
                viewHolder.logo.setImageResource(R.drawable.active_mins_gray);
                if (mainGoal == 4) {
                    viewHolder.activeSwitch.setVisibility(View.GONE);
                    viewHolder.mainGoalText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.activeSwitch.setVisibility(View.VISIBLE);
                    viewHolder.mainGoalText.setVisibility(View.GONE);
                }
            } else if (labels.get(position).equals(getString(caloriesBurnedStringId))) {
                viewHolder.logo.setImageResource(R.drawable.calories_gray);
                if (mainGoal == 3) {
                    viewHolder.activeSwitch.setVisibility(View.GONE);
                    viewHolder.mainGoalText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.activeSwitch.setVisibility(View.VISIBLE);
                    viewHolder.mainGoalText.setVisibility(View.GONE);
                }
            } else if (labels.get(position).equals(getString(distanceStringId))) {
                if (mainGoal == 2) {
                    viewHolder.activeSwitch.setVisibility(View.GONE);
                    viewHolder.mainGoalText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.activeSwitch.setVisibility(View.VISIBLE);
                    viewHolder.mainGoalText.setVisibility(View.GONE);
                }
                viewHolder.logo.setImageResource(R.drawable.distance_traveled_gray);
            } else if (labels.get(position).equals(getString(stepsStringId))) {
                viewHolder.logo.setImageResource(R.drawable.steps_gray);
                if (mainGoal == 1) {
                    viewHolder.activeSwitch.setVisibility(View.GONE);
                    viewHolder.mainGoalText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.activeSwitch.setVisibility(View.VISIBLE);
                    viewHolder.mainGoalText.setVisibility(View.GONE);
                }
            } else if (labels.get(position).equals(getString(remoteControlStringId))) {
                viewHolder.logo.setImageResource(R.drawable.remote_control);
                viewHolder.activeSwitch.setVisibility(View.VISIBLE);
                viewHolder.mainGoalText.setVisibility(View.GONE);
            } else if (labels.get(position).equals(getString(stopwatchStringId))) {
                viewHolder.logo.setImageResource(R.drawable.stopwatch);
                viewHolder.activeSwitch.setVisibility(View.VISIBLE);
                viewHolder.mainGoalText.setVisibility(View.GONE);
            } else if (labels.get(position).equals(getString(R.string.clock))) {
                viewHolder.logo.setImageResource(R.drawable.clock_gray);
            }

            // Rows whose switch is hidden get no listener and no checked-state update.
            if (viewHolder.activeSwitch.getVisibility() == View.VISIBLE) {
                // The switch is detached from the row while setChecked runs, so a listener left
                // from the row's previous position sees a null window token and ignores the
                // change. Re-adding both views places the switch, then the drag handle, at the end
                // of the row.
                if (!labels.get(position).equals(getString(R.string.clock))) {
                    ((LinearLayout) row).removeView(viewHolder.activeSwitch);
                    ((LinearLayout) row).removeView(viewHolder.dragHandle);
                    viewHolder.activeSwitch.setChecked(checkedStates.get(position));
                    ((LinearLayout) row).addView(viewHolder.activeSwitch);
                    ((LinearLayout) row).addView(viewHolder.dragHandle);
                }
                // A new listener on each bind captures this position; through the window-token
                // check it acts only on changes made while the switch is attached.
                viewHolder.activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.getWindowToken() != null) {
                            checkedStates.set(position, isChecked);
                            saveMenu();
                            // After saving, turning on the remote-control or stopwatch row opens
                            // that feature's guide screen.
                            if (isChecked) {
                                if (labels.get(position).equals(getString(remoteControlStringId))) {
                                    startActivity(new Intent(ActivityActivities.this, ActivityRemoteGuide.class));
                                }else if(labels.get(position).equals(getString(stopwatchStringId))) {
                                    startActivity(new Intent(ActivityActivities.this, ActivityStopWatchGuide.class));
                                }
                            }
                        }
                    }
                });
            }
            viewHolder.appName.setText(labels.get(position));
            return row;
        }
    }

    /**
     * Child views of one row, kept in the row's tag so a recycled row needs no further
     * findViewById calls.
     */
    private class ViewHolder {
        public TextView appName;
        public SwitchCompat activeSwitch;
        public ImageView logo;
        public ImageView dragHandle;
        public TextView mainGoalText;
    }
}
