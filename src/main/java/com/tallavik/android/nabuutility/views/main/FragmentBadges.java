/*
 * Shows a three-column grid of distance badges whose progress comes from the total distance
 * walked. In onActivityCreated the fragment creates the list, and loadMiles converts the stored
 * total distance to miles and calls updateDistance to add today's distance from the paired device.
 * Then addBadges builds nine badges, and the RecyclerView gets its layout and adapter. miles must
 * be final before addBadges, because each createBadge call receives the value it has at that
 * moment. The inner adapter reads the shared badges list and opens ActivityBadges only for badges
 * whose progress is above 99.
 */
package com.tallavik.android.nabuutility.views.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.models.Badge;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.BadgeUtils;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.badges.ActivityBadges;
import com.tallavik.android.nabuutility.views.custom_ui.CircularSeekBar;

import java.util.ArrayList;
import java.util.List;

public class FragmentBadges extends Fragment {
    @Bind(R.id.rvBadges)
    RecyclerView rvBadges;
    /**
     * Filled once in onActivityCreated. The adapter indexes it by position and uses its size as
     * the item count.
     */
    List<Badge> badges;
    /**
     * Running total in miles: set by loadMiles, then possibly raised by updateDistance.
     */
    double miles = 0;

    /**
     * Thresholds ascend, and list order is grid order: the 50 badge is the first cell and the 6000
     * badge the last.
     */
    private void addBadges() {
        Badge badge = BadgeUtils.createBadge(50, miles);
        Badge badge2 = BadgeUtils.createBadge(250, miles);
        Badge badge3 = BadgeUtils.createBadge(500, miles);
        Badge badge4 = BadgeUtils.createBadge(750, miles);
        Badge badge5 = BadgeUtils.createBadge(1000, miles);
        Badge badge6 = BadgeUtils.createBadge(2000, miles);
        Badge badge7 = BadgeUtils.createBadge(3000, miles);
        Badge badge8 = BadgeUtils.createBadge(5000, miles);
        Badge badge9 = BadgeUtils.createBadge(6000, miles);

        badges.add(badge);
        badges.add(badge2);
        badges.add(badge3);
        badges.add(badge4);
        badges.add(badge5);
        badges.add(badge6);
        badges.add(badge7);
        badges.add(badge8);
        badges.add(badge9);
    }

    public FragmentBadges() {
    }

    public static FragmentBadges newInstance() {
        FragmentBadges fragment = new FragmentBadges();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_badges, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Capacity 1 is only a starting size; the list grows as addBadges appends nine badges.
        badges = new ArrayList<>(1);

        loadMiles();

        addBadges();

        rvBadges.setHasFixedSize(true);
        // Three columns, so the nine badges fill three full rows.
        rvBadges.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        rvBadges.setAdapter(new BadgeAdapter());
    }

    private void loadMiles() {
        // Total meters are divided by 1000.0 to get kilometers with the fraction kept, for example
        // 8047 becomes 8.047, before kmToMiles converts them.
        miles = CommonUtils.kmToMiles(DatabaseProvider.getInstance().getDeviceDao(getActivity()).getTotalDistanceWalked() / 1000.0);
        updateDistance();
    }

    private void updateDistance() {
        List<FitnessHistory> list = new ArrayList<>();
        NabuFitnessDetails currentDate = PairingManager.getInstance().getFitnessDetails();
        FitnessHistory lastDate = list.size() > 0 ? list.get(0) :
                new FitnessHistory();
        int currentValue = 0;
        // The four metrics are summed only to test for new data. If the device has no fitness
        // details, currentValue stays 0 and no distance is added.
        if (currentDate != null)
            currentValue = currentDate.steps + currentDate.distanceWalked + currentDate.calories + currentDate.activeMinutes;
        int lastValue = lastDate.steps + lastDate.distanceWalked + lastDate.calories + lastDate.activeMins;
        // Today's device distance is added only when the device reported something, the sum is
        // above lastValue, and the last update came after the start of today. An update from 23:00
        // yesterday is therefore skipped.
        if (currentValue != 0 && currentValue > lastValue &&
                PairingManager.getInstance().getLastUpdateMillis() > DateTimeUtils.getTodayStart(getActivity())) {
            // Meters are converted to kilometers with the fraction kept: 999 becomes 0.999.
            miles += CommonUtils.kmToMiles((currentDate.distanceWalked / 1000.0));
        }
    }

    class BadgeAdapter extends RecyclerView.Adapter<BadgeViewHolder> {

        @Override
        public void onBindViewHolder(BadgeViewHolder holder, final int position) {
            bindCell(holder, position);
        }

        @Override
        public BadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateCell(parent, viewType);
        }

        public BadgeViewHolder inflateCell(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_badge, parent, false);
            return new BadgeViewHolder(view);
        }

        public void bindCell(BadgeViewHolder holder, final int position) {
            // The label shows the badge distance followed by the localized miles string.
            holder.valueView.setText(badges.get(position).distance + " " + getString(R.string.miles));

            holder.progressView.setProgress(badges.get(position).progress);
            holder.progressView.setText(badges.get(position).distance);

            // only fully earned badges open the detail screen
            if (badges.get(position).progress > 99) {
                holder.progressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ActivityBadges.class);
                        // The Badge object travels as an intent extra, so its type must be one
                        // putExtra accepts.
                        intent.putExtra("BADGES", badges.get(position));
                        startActivity(intent);
                    }
                });
            } else {
                holder.progressView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return badges.size();
        }
    }

    class BadgeViewHolder extends RecyclerView.ViewHolder {
        TextView valueView;
        CircularSeekBar progressView;

        public BadgeViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused on every rebind.
            valueView = (TextView) itemView.findViewById(R.id.tvValue);
            progressView = (CircularSeekBar) itemView.findViewById(R.id.csbBadge);
        }
    }
}
