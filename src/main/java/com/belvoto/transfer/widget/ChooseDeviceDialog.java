/*
 * Shows the devices held by the shared DeviceRoomManager as a checkable list. When OK is tapped,
 * it returns the ticked ones, in list order, to an OnDevicesChosenListener. While the dialog is
 * showing, a local broadcast receiver reloads the list on each room membership change and keeps
 * ticks only on devices still present, matched by uuid. show() registers that receiver and makes
 * the first setItems call, which ticks every device. dismiss() unregisters the receiver.
 */
package com.belvoto.transfer.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.DeviceRoomManager;

import java.util.ArrayList;
import java.util.HashSet;

public final class ChooseDeviceDialog extends Dialog implements
    View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * Checked again by action name inside MemberCountReceiver, so the two strings must stay the
   * same.
   */
  private IntentFilter memberFilter = new IntentFilter(
      "ACTION_ROOM_MEMBER_NUM_CHANGED");

  private final TextView okButton;
  private final ListView listView;

  public interface OnDevicesChosenListener {
    void onChosen(ArrayList<Device> chosen);
  }

  private OnDevicesChosenListener listener;

  final com.belvoto.transfer.widget.ChooseDeviceDialog.DeviceAdapter adapter;
  final DeviceRoomManager roomManager;

  public ChooseDeviceDialog(Context context, OnDevicesChosenListener listener) {
    super(context);
    this.listener = listener;

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.layout_dialog_choose_device);
    listView = (ListView) findViewById(R.id.lv);
    listView.setOnItemClickListener(this);
    roomManager = DeviceRoomManager.getInstance();
    // The adapter copies the current devices, but nothing is ticked until show() calls setItems
    // for the first time.
    adapter = new DeviceAdapter(roomManager.devices, getLayoutInflater());
    listView.setAdapter(adapter);

    okButton = (TextView) findViewById(R.id.tvOK);
    okButton.setOnClickListener(this);

    Window window = getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    // Screen width less one margin on each side, e.g. 1080 − 2 × 32 = 1016 px; the transparent
    // window background leaves only the layout's own background visible.
    layoutParams.width = TheApplication.screenWidth
        - context.getResources().getDimensionPixelSize(
            R.dimen.dialog_margin_horizontal) * 2;
    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    window.setAttributes(layoutParams);
    window.setBackgroundDrawable(new ColorDrawable(0));
    setCanceledOnTouchOutside(true);
    setCancelable(true);
    // Created here but registered only in show(), so no broadcasts arrive before the dialog is
    // visible.
    memberReceiver = new MemberCountReceiver();
  }

  @Override
  public void show() {
    super.show();
    ArrayList<Device> devices = roomManager.devices;
    // Reloads the list on every show; on the first call this ticks every device.
    adapter.setItems(devices);
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(
        memberReceiver, memberFilter);
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // Pairs with the registration in show(), so a dismissed dialog no longer reacts to membership
    // changes.
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
        memberReceiver);
  }

  @Override
  public void onClick(View v) {
    // Reached only from the OK button; the dialog closes before the listener runs, and an empty
    // selection reports nothing at all.
    dismiss();
    if (adapter.selected.size() > 0 && listener != null) {
      // keep the list order of the chosen devices
      ArrayList<Device> selectedItems = new ArrayList<Device>();
      // Walking items instead of the HashSet is what gives list order, since a HashSet has no
      // defined iteration order.
      for (Device device : adapter.items) {
        if (adapter.selected.contains(device)) {
          selectedItems.add(device);
        }
      }
      listener.onChosen(selectedItems);
    }
  }

  private final class MemberCountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (TextUtils.equals("ACTION_ROOM_MEMBER_NUM_CHANGED",
          intent.getAction())) {
        // A reload can drop ticks on departed devices and may leave none, so OK is enabled only
        // while at least one tick remains.
        ArrayList<Device> devices = roomManager.devices;
        adapter.setItems(devices);
        HashSet<Device> selected = adapter.selected;
        okButton.setEnabled(selected.size() > 0);
      }
    }
  }

  private MemberCountReceiver memberReceiver;

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    HashSet<Device> selected = adapter.selected;
    // The tick is matched by uuid, so it is found even when the set holds a different Device
    // object with the same uuid.
    Device device = adapter.items.get(position);
    String uuid = device.uuid;
    Device inSelectedDevice = null;
    for (Device selectedDevice : selected) {
      if (TextUtils.equals(uuid, selectedDevice.uuid)) {
        inSelectedDevice = selectedDevice;
        break;
      }
    }
    // A found entry is removed, which unticks it; otherwise the tapped instance is added, which
    // ticks it.
    if (inSelectedDevice != null) {
      selected.remove(inSelectedDevice);
    } else {
      selected.add(device);
    }
    // Redraws the checkboxes, which read selected in getView, and enables OK only while something
    // is ticked.
    adapter.notifyDataSetChanged();
    okButton.setEnabled(selected.size() > 0);
  }

  /**
   * Linear scan that returns the first device in the list whose uuid equals the given one's, or
   * null when none does; TextUtils.equals treats two null uuids as equal.
   */
  static Device findByUuid(ArrayList<Device> devices, Device device) {
    String uuid = device.uuid;
    int size = devices.size();
    for (int i = 0; i < size; i++) {
      Device device2 = devices.get(i);
      if (TextUtils.equals(uuid, device2.uuid)) {
        return device2;
      }
    }
    return null;
  }

  public static final class DeviceViewHolder {
    public CircleImageView iconView;
    public TextView nameView;
    public PaddingCheckBox checkBox;

    public DeviceViewHolder(View v) {
      iconView = (CircleImageView) v.findViewById(R.id.ivItemIcon);
      nameView = (TextView) v.findViewById(R.id.tvItemName);
      checkBox = (PaddingCheckBox) v.findViewById(R.id.itemCB);
    }
  }

  public static final class DeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Holds only Device objects taken from items. The first load adds the items themselves, taps
     * add entries from items, and later reloads swap in the matching instance from the new list.
     * That is why contains in getView finds them.
     */
    public HashSet<Device> selected = new HashSet<Device>();
    ArrayList<Device> items = new ArrayList<Device>();

    public DeviceAdapter(ArrayList<Device> devices, LayoutInflater inflater) {
      items.addAll(devices);
      this.inflater = inflater;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        v = inflater.inflate(R.layout.item_choose_device_list, parent, false);
        v.setTag(new DeviceViewHolder(v));
      }
      DeviceViewHolder holder = (DeviceViewHolder) v.getTag();
      Device device = items.get(position);
      holder.iconView.setImageResource(AvatarHelper.getAvatarRes(device.photo));
      holder.nameView.setText(device.name);
      holder.checkBox.setChecked(selected.contains(device));
      return v;
    }

    /**
     * Stays true until the first setItems call; the constructor's copy of the devices leaves it
     * set.
     */
    private boolean firstLoad = true;

    public void setItems(ArrayList<Device> devices) {
      items.clear();
      items.addAll(devices);

      // First load ticks everything; with three devices, all three start selected.
      if (firstLoad) {
        firstLoad = false;
        selected.addAll(items);
      } else {
        HashSet<Device> newSelected = new HashSet<Device>();
        // 删除已经断开连接的device
        for (Device device : selected) {
          // Replaces each kept entry with the instance from the new list, so ticks survive when
          // the manager supplies fresh Device objects with the same uuid.
          Device inItems = findByUuid(devices, device);
          if (inItems != null) {
            newSelected.add(inItems);
          }
        }
        selected.clear();
        for (Device device : newSelected) {
          selected.add(device);
        }
      }
      notifyDataSetChanged();
    }

  }
}
