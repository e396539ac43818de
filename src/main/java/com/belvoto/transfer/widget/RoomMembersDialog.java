/*
 * Shows who is in the current transfer room: the local user's avatar and name, the name of the
 * Wi-Fi network or hotspot in use, and four member slots filled from the shared device registry.
 * The network name is looked up on every show. Once the views exist, show also rebinds the slots.
 * On the first show the views are only created inside onCreate, which then applies the stored name
 * and fills the slots. Empty slots get a greyed placeholder avatar and label.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.HotspotUtil;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.utils.WifiUtils;

import java.util.ArrayList;

public final class RoomMembersDialog extends FullWidthDialog {

    /**
     * The on-screen slot order. The registry's first four devices map onto these slots in list
     * order.
     */
    private int[] deviceViewIds = {R.id.vDevice1, R.id.vDevice2, R.id.vDevice3, R.id.vDevice4};
    /**
     * Holders are cached by slot id, so each slot's child views are looked up only once.
     */
    private SparseArray<DeviceViewHolder> deviceViews = new SparseArray<>();
    private final DeviceRoomManager deviceRegistry = DeviceRoomManager.getInstance();
    private Bitmap emptyAvatar;

    private String wifiName;
    private TextView wifiNameView;

    private final WifiManager wifiManager;

    public RoomMembersDialog(Context context) {
        super(context);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_room_members_dialog);
        Context context = getContext();
        // Placeholder for empty slots, tinted once here and reused by bindDevice.
        emptyAvatar = ToastUtil.tintBitmap(context, R.drawable.icon_unknow_avatar, Color.parseColor("#80444444"));
        ((ImageView)findViewById(R.id.ivMyPhoto)).setImageResource(AvatarHelper.getAvatar(context));
        ((TextView)findViewById(R.id.tvTitle)).setText(AvatarHelper.getUserName(context));
        wifiNameView = (TextView)findViewById(R.id.tvCurrWifiName);
        // show stores the name before super.show triggers onCreate, so on first display the name
        // is applied here rather than in show.
        if (!TextUtils.isEmpty(wifiName)) {
            wifiNameView.setText(wifiName);
        }
        refreshDevices();
    }

    @Override
    public void show() {
        String ssid;
        // With Wi-Fi on or turning on, the connected network's name is used. Otherwise the hotspot
        // name is used. A null result becomes an empty string.
        if (WifiUtils.isWifiEnabledOrEnabling(wifiManager)) {
            ssid = WifiUtils.getCurrentSsid(wifiManager);
        } else {
            ssid = HotspotUtil.getHotspotName(getContext());
        }
        wifiName = (ssid == null) ? "" : ssid;
        // This is null until onCreate has run, so the first show only records the name.
        if (wifiNameView != null) {
            wifiNameView.setText(wifiName);
            refreshDevices();
        }
        super.show();
    }

    public void refreshDevices() {
        // Devices past the fourth are not shown. With two devices, slots one and two show them and
        // slots three and four show the placeholder.
        ArrayList<Device> devices = deviceRegistry.devices;
        int count = devices.size();
        int length = deviceViewIds.length;
        for (int i = 0; i < length; i++) {
            if (i < count) {
                Device device = devices.get(i);
                bindDevice(deviceViewIds[i], device);
            } else {
                bindDevice(deviceViewIds[i], null);
            }
        }
    }

    private void bindDevice (int viewId, Device device) {
        // Looking up the slot view needs the content view, so bindDevice must run after onCreate.
        DeviceViewHolder holder = deviceViews.get(viewId);
        if (holder == null) {
            View view = findViewById(viewId);
            holder = new DeviceViewHolder(view);
            deviceViews.put(viewId, holder);
        }
        CircleImageView icon = holder.icon;
        if (device != null) {
            icon.setEnableCircleStroke(true);
            icon.setImageResource(AvatarHelper.getAvatarRes(device.photo));
            holder.name.setText(device.name);
        } else {
            icon.setEnableCircleStroke(false);
            icon.setImageBitmap(emptyAvatar);
            holder.name.setText(R.string.room_members_dialog_empty_device_name);
        }
    }

    final class DeviceViewHolder {
        public CircleImageView icon;
        public TextView name;
        public DeviceViewHolder(View view) {
            icon = (CircleImageView)view.findViewById(R.id.ivItemIcon);
            name = (TextView)view.findViewById(R.id.tvItemName);
        }
    }
}
