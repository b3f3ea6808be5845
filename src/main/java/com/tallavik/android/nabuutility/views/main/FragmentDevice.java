/*
 * Shows the paired wearable devices in a list and lets the user add, open or unpair one, reporting
 * each removal to the host activity. The device list comes from PairingManager and is loaded in
 * onActivityCreated and again on every refreshDevices call, which runs from onResume and after a
 * removal. The inner adapter reads that shared list for every row. Views are bound in
 * onCreateView, so later steps rely on that having run first. Each row's look depends on the
 * device model and on a connection state that is forced to the error case when network or
 * Bluetooth is off.
 */
package com.tallavik.android.nabuutility.views.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.device.ActivityDevice;
import com.tallavik.android.nabuutility.views.setup.ActivitySelectDeviceModel;

import java.util.List;

public class FragmentDevice extends Fragment {
    @Bind(R.id.lvList)
    ListView lvList;
    @Bind(R.id.btnAddDevice)
    Button btnAddDevice;

    /**
     * Created in onActivityCreated; refreshDevices calls notifyDataSetChanged on it, so it must
     * exist before any refresh.
     */
    DeviceAdapter adapter;
    /**
     * Kept from onCreateView so the adapter can inflate row cells later.
     */
    LayoutInflater inflater;

    /**
     * Set in onAttach only when the activity implements the interface; a failed cast is just
     * logged, so the field stays null.
     */
    DeviceRemovalListener listener;

    /**
     * Null until onActivityCreated. Each refresh replaces it with a new list, and the adapter and
     * removeDevice both index into it by row position.
     */
    List<WearableDevice> devices = null;
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.f_device, container, false);
        this.inflater = inflater;

        // Binding here fills lvList and btnAddDevice before onActivityCreated uses lvList.
        ButterKnife.bind(this, root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaded before setAdapter because the adapter's getCount reads devices.size() as soon as
        // it is attached.
        devices = PairingManager.getInstance().getPairedDevices(getActivity());
        adapter = new DeviceAdapter();
        lvList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on resume picks up devices paired or removed while the setup or device screens
        // were in front.
        refreshDevices();
    }

    public void refreshDevices() {
        // getActivity is null once the fragment is detached, so a late call changes nothing.
        if(getActivity() != null) {
            devices = PairingManager.getInstance().getPairedDevices(getActivity());
            adapter.notifyDataSetChanged();

            // At least one paired device hides the add button; INVISIBLE keeps its layout space. A
            // null or empty list shows it again.
            if (devices != null && devices.size() > 0) {
                btnAddDevice.setVisibility(View.INVISIBLE);
            }else {
                btnAddDevice.setVisibility(View.VISIBLE);
            }
        }
    }

    @OnClick(R.id.btnAddDevice)
    public void addDevice() {
        // When a device is already selected, the user must confirm before setup starts; cancel
        // leaves the screen as it is.
        if (PairingManager.getInstance().getSelectedDevice(getActivity()) != null) {
            DialogHelper.showConfirmDialog(getActivity(), "", getString(R.string.add_new_nabu_message), getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    startActivity(new Intent(getActivity(), ActivitySelectDeviceModel.class));
                }

                @Override
                public void onNegative() {

                }
            });
        } else {
            startActivity(new Intent(getActivity(), ActivitySelectDeviceModel.class));
        }
    }

    @OnItemClick(R.id.lvList)
    public void onDeviceClicked(int position) {
        // The tapped position is not passed along; ActivityDevice starts with no extras.
        startActivity(new Intent(getActivity(), ActivityDevice.class));
    }

    @OnItemLongClick(R.id.lvList)
    public boolean unPairDevice(final int position) {
        WearableDevice device = devices.get(position);
        // The elapsed time is in milliseconds. A last sync 90,000 ms ago meets the 60000 (one
        // minute) limit and shows the during-syncing message. One 30,000 ms ago shows the plain
        // unpair question. Either way, removal needs confirmation.
        if (device != null && ((System.currentTimeMillis() - device.lastSyncDate) >= 60000)) {
            DialogHelper.showConfirmDialog(getActivity(), "", getString(R.string.remove_device_message_during_syncing), getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    // Network is checked again on confirm, since it can drop while the dialog is
                    // open.
                    if (CommonUtils.isNetworkConnected(getActivity()))
                        removeDevice(position);
                    else
                        DialogHelper.showMessageRes(getActivity(), R.string.no_internet_connection_);
                }

                @Override
                public void onNegative() {

                }
            });
        } else {
            DialogHelper.showConfirmDialog(getActivity(), "", getActivity().getString(R.string.do_you_want_to_unpair), getString(R.string.ok), getString(R.string.cancel_), new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    if (CommonUtils.isNetworkConnected(getActivity()))
                        removeDevice(position);
                    else
                        DialogHelper.showMessageRes(getActivity(), R.string.no_internet_connection_);
                }

                @Override
                public void onNegative() {

                }
            });
        }
        // Always true, so a long press never also fires onDeviceClicked.
        return true;
    }

    /**
     * Order matters: the listener and PairingManager are both given devices.get(position) from the
     * current list, and only then does refreshDevices replace that list. A refresh first would
     * shift or empty the indexes.
     */
    private void removeDevice(int position) {
        if (devices != null && devices.size() > 0) {
            if (CommonUtils.isNetworkConnected(getActivity())) {
                // The remote request is sent only when online, and its outcome is only logged. The
                // local removal below goes ahead whether the request succeeds, fails or is
                // skipped.
                ServiceLocator.getInstance().getServiceProvider().getBandStatusRequest().fetchBandStatus(getActivity(), devices.get(position).deviceId, new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean object) {
                        Logger.d("Device is disassociate successfully.");
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Logger.d(errorMessage);
                    }
                });
            }
            // The host is told the address before the device leaves PairingManager's list.
            listener.onDeviceRemoved(devices.get(position).address);
            PairingManager.getInstance().removeDevice(getActivity(), devices.get(position));
            refreshDevices();
        }
    }

    /**
     * Reads the outer devices list directly instead of holding its own copy, so
     * notifyDataSetChanged after a reload is enough to redraw it.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count follows the current list, which must be non-null whenever the list view
            // asks.
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row already carries its holder in its tag. A new row is inflated and
            // given a fresh holder, so lookups by id happen once per row view.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.cell_device, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            WearableDevice device = devices.get(position);
            if (device != null) {

                // Exactly two model codes select their own image and name; any other code,
                // including an unknown one, falls to the default band.
                if (device.model.equals("02")) {
                    holder.imgDevice.setImageResource(R.drawable.nabu_x_band_img);
                    holder.tvName.setText(R.string.razer_nabu_x);
                } else if (device.model.equals("04")) {
                    holder.imgDevice.setImageResource(R.drawable.nemo_band);
                    holder.tvName.setText(R.string.nabu_watch);
                } else {
                    holder.imgDevice.setImageResource(R.drawable.nabu_band);
                    holder.tvName.setText(R.string.nabu);
                }
                // Copied into a local so the forced override below changes only this row's
                // display, not the device object.
                int state = device.connectionState;

                // Without network or Bluetooth the device is shown with the error icon
                if(!CommonUtils.isNetworkConnected(getActivity()) || !CommonUtils.isBluetoothEnabled(getActivity()))
                    state = 5;

                // State 3 shows the battery icon from mtuSize and the last sync time. States 1 and
                // 2 show the spinner and the syncing text. State 0 shows the sync icon. Any other
                // value, including the forced 5, shows the error icon. Every branch sets all four
                // views because a recycled row would otherwise keep the previous row's settings.
                if (state == 3) {
                    holder.imgBatteryStatus.setVisibility(View.VISIBLE);
                    holder.imgBatteryStatus.setImageResource(DialogHelper.batteryIcon(device.mtuSize));
                    holder.tvLastSync.setText(DialogHelper.formatTime(getActivity(), device.lastSyncDate));
                    holder.imgSync.setVisibility(View.GONE);
                    holder.pgBar.setVisibility(View.GONE);

                } else if (state == 1 || state == 2) {
                    holder.imgBatteryStatus.setVisibility(View.GONE);
                    holder.tvLastSync.setText(getString(R.string.syncing_));
                    holder.imgSync.setVisibility(View.GONE);
                    holder.pgBar.setVisibility(View.VISIBLE);

                } else if (state == 0) {
                    holder.imgBatteryStatus.setVisibility(View.GONE);
                    holder.tvLastSync.setText(DialogHelper.formatTime(getActivity(), device.lastSyncDate));
                    holder.imgSync.setVisibility(View.VISIBLE);
                    holder.imgSync.setImageResource(R.drawable.icon_sync);
                    holder.pgBar.setVisibility(View.GONE);

                } else {
                    holder.imgBatteryStatus.setVisibility(View.GONE);
                    holder.tvLastSync.setText(DialogHelper.formatTime(getActivity(), device.lastSyncDate));
                    holder.imgSync.setVisibility(View.VISIBLE);
                    holder.imgSync.setImageResource(R.drawable.error_icn_green_xhdpi);
                    holder.pgBar.setVisibility(View.GONE);
                }

                // Replaced on each getView, so a recycled row never keeps another row's listener.
                // Bluetooth is checked before network, and SyncService starts only when both are
                // available.
                holder.imgSync.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!CommonUtils.isBluetoothEnabled(getActivity())) {
                            DialogHelper.showPermissionRequest(getActivity(), null);

                        } else if (!CommonUtils.isNetworkConnected(getActivity())) {
                            DialogHelper.showMessageRes(getActivity(), R.string.no_network_connection);

                        } else {
                            getActivity().startService(new Intent(getActivity(), SyncService.class));
                        }
                    }
                });
            }
            return convertView;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // Throws ClassCastException when the host does not implement DeviceRemovalListener.
            listener = (DeviceRemovalListener) activity;
        } catch (Exception ex) {
            Logger.e(ex.getMessage());
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared so the detached fragment no longer holds its former activity.
        listener = null;
        super.onDetach();
    }

    /**
     * One holder per inflated row, stored as that row view's tag and filled by its ViewBinder.
     */
    static class ViewHolder {

        @Bind(R.id.imgDevice)
        ImageView imgDevice;
        @Bind(R.id.tvName)
        TextView tvName;
        @Bind(R.id.tvLastSync)
        TextView tvLastSync;
        @Bind(R.id.imgBatteryStatus)
        ImageView imgBatteryStatus;
        @Bind(R.id.imgSync)
        ImageView imgSync;
        @Bind(R.id.pgBar)
        ProgressBar pgBar;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Implemented by the host activity, which gets the removed device's address before
     * PairingManager drops the device.
     */
    public interface DeviceRemovalListener {
        void onDeviceRemoved(String address);
    }
}
