/*
 * Lists every device that has exchanged data with this one and lets the user open or delete its
 * history. A background thread merges Device.loadAll with the devices named in TransferHistory,
 * sorts them, and hands the list to DeviceListAdapter on the UI thread. Tapping a row replaces the
 * content of HistoryActivity with a HistorySessionFragment for that device. A launching Intent
 * whose extra_history_ids lead to exactly one device does the same. A long press asks for
 * confirmation, then deletes the device's history rows and its device row on another thread before
 * dropping it from the list.
 */
package com.belvoto.transfer.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.belvoto.R;
import com.belvoto.transfer.HistoryActivity;
import com.belvoto.transfer.db.TransferHistoryContentProvider;
import com.belvoto.transfer.db.TransferHistoryManager;
import com.belvoto.transfer.db.TranslateDeviceContentProvider;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.EmptyListView;
import com.belvoto.transfer.widget.MessageDialog;
import com.belvoto.transfer.widget.PickResourceItemView;

import common.util.Throttle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class HistoryDeviceListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private DeviceListAdapter adapter;
    private LayoutInflater inflater;
    private boolean loaded;
    /**
     * A Thread object can be started only once, so the loaded flag in onViewCreated guards the
     * single start. The list is therefore loaded once per fragment instance, and the adapter keeps
     * it when the view is rebuilt.
     */
    private Thread loadThread = new Thread() {
      @Override
      public final void run() {
         // Read on the worker thread; if the fragment is already detached, nothing is loaded.
         final FragmentActivity activity = HistoryDeviceListFragment.this.getActivity();
         if (activity != null) {
            ArrayList<Device> devices = Device.loadAll(activity, true);
            ArrayList<Device> histories = TransferHistory.queryDeviceNames(activity);
            // A raw list lets both sources be merged; the comparator and the adapter treat every
            // element as a Device.
            final ArrayList all = new ArrayList();
            all.addAll(devices);
            all.addAll(histories);
            // newest connection first
            Collections.sort(all, new Comparator() {
               @Override
               public final int compare(Object obj, Object obj2) {
                  Device a = (Device) obj;
                  Device b = (Device) obj2;
                  // Descending by lastConnectTime: for ta = 100 and tb = 200, compare returns 1,
                  // so b comes first. Collections.sort is stable, so entries with equal times keep
                  // their order, devices before history entries.
                  long ta = a.lastConnectTime;
                  long tb = b.lastConnectTime;
                  if (ta < tb) {
                     return 1;
                  } else {
                     return ta > tb ? -1 : 0;
                  }
               }
            });
            // The ListView reads the adapter's list, so the list is replaced and notified on the
            // UI thread, and only while the fragment is still attached.
            activity.runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  if (HistoryDeviceListFragment.this.getActivity() != null) {
                     DeviceListAdapter listAdapter = HistoryDeviceListFragment.this.adapter;
                     ArrayList items = all;
                     listAdapter.items.clear();
                     listAdapter.items.addAll(items);
                     listAdapter.notifyDataSetChanged();
                  }

               }
            });

            Intent intent = activity.getIntent();
            if (intent == null) {
               return;
            }

            // Optional auto-open: a comma-separated list of history ids, for example "12,15",
            // which splits into {"12", "15"}.
            String historyIds = intent.getStringExtra("extra_history_ids");
            if (TextUtils.isEmpty(historyIds)) {
               return;
            }

            String[] ids = historyIds.split(",");
            ArrayList deviceIds = TransferHistoryManager.getDeviceIds(activity
                  .getApplicationContext(), ids);
            // A session opens only when the ids map to exactly one device entry; with zero or
            // several entries the list alone is shown.
            if (deviceIds.size() != 1) {
               return;
            }

            // The single device id comes back as a String and is compared with each merged
            // Device's rowId.
            final int deviceId = Integer.parseInt((String) deviceIds.get(0));
            int size = all.size();

            // The loop does not stop at the first match, so every merged entry with that rowId
            // posts its own openSession. Both runnables go through runOnUiThread from this worker
            // thread, so the list update is queued before any session opens.
            for (int i = 0; i < size; ++i) {
               final Device device = (Device) all.get(i);
               if (device.rowId != deviceId) {
                  continue;
               }

               // The first id in the extra becomes the history entry the session scrolls to.
               final int selectedHistory = Integer.parseInt(ids[0]);
               activity.runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                     HistoryDeviceListFragment.this.openSession(device, selectedHistory);
                  }
               });
            }
         }

      }
   };

    /**
     * Holds the latest confirmation dialog so onDestroy can dismiss it; each long press replaces
     * it.
     */
    private MessageDialog deleteDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached because DeviceListAdapter inflates its rows with it; the fragment must be
        // attached when onCreate runs.
        inflater = getActivity().getLayoutInflater();
        adapter = new DeviceListAdapter();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_device_list, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        EmptyListView listView = (EmptyListView) view.findViewById(R.id.lv);
        listView.setBackgroundResource(R.color.main_bg_white);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setEmptyType(0);
        // Stops the one-shot thread from being started again when the view is recreated, for
        // example after returning from the session fragment.
        if (!loaded) {
            loaded = true;
            loadThread.start();
        }

    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Taps are ignored whenever Throttle.allow() returns false.
        if (Throttle.allow()) {
            Device device = (Device) adapter.getItem(position);
            // -1 means no history entry is preselected.
            openSession(device, -1);
        }
    }

    /**
     * Does nothing unless the host is HistoryActivity. The session replaces whatever is in
     * vContent and goes on the back stack, so Back returns to this list. selectedHistory is stored
     * as a boxed Integer, which HistorySessionFragment reads back with getInt. It is left out for
     * negative values, so the reader falls back to -1.
     */
    final void openSession(Device device, int selectedHistory) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            FragmentTransaction transaction = ((HistoryActivity) activity).getSupportFragmentManager().beginTransaction();
            HistorySessionFragment sessionFragment = new HistorySessionFragment();
            Bundle args = new Bundle();
            args.putSerializable("device", device);
            if (selectedHistory >= 0) {
                args.putSerializable("selectedHistory", selectedHistory);
            }

            sessionFragment.setArguments(args);
            transaction.replace(R.id.vContent, sessionFragment);
            transaction.addToBackStack((String) null);
            transaction.commit();
        }
    }

    /**
     * Rows come from the merged Device list, and each item id is simply its position.
     */
    private final class DeviceListAdapter extends BaseAdapter {
        ArrayList<Device> items;

        private DeviceListAdapter() {
            this.items = new ArrayList();
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Any newly inflated row must be a PickResourceItemView,
            // because the cast below requires it.
            View itemView = convertView;
            if ((convertView) == null) {
                itemView = HistoryDeviceListFragment.this.inflater.inflate(R.layout.item_history_device_list, parent, false);
            }

            PickResourceItemView resourceItemView = (PickResourceItemView) itemView;
            Device device = (Device) this.items.get(position);
            resourceItemView.getLeftCircleIV().setImageResource(AvatarHelper.getAvatarRes(device.photo));
            resourceItemView.getTitleTV().setText(device.name);
            resourceItemView.getSecondaryTitleTV().setText(device.lastConnectLabel);
            if (!TextUtils.isEmpty(device.lastMessage)) {
                resourceItemView.getContentTV().setText(device.lastMessage);
            } else {
                // Without this, a recycled row would keep the previous device's last message.
                resourceItemView.getContentTV().setText("");
            }

            // Marks only the final row, for example position 4 of 5 rows.
            resourceItemView.setLastChild(position == this.getCount() - 1);
            return itemView;
        }
    }
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null) {
            ToastUtil.dismissQuietly(deleteDialog);
        }
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        final Device device = (Device) adapter.getItem(position);
        // Confirming starts a worker thread that deletes by device rowId: first all history rows
        // whose device_id matches, then the device row itself. If the fragment is still attached,
        // it then removes the Device from the adapter on the UI thread. ArrayList.remove drops
        // only the first element equal to it.
        deleteDialog = (new MessageDialog(getActivity())).setMessage(R.string.history_delete_conversation_dialog_content).setLeftButton(R.string.cancel, null).setRightButton(R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                final ContentResolver contentResolver = v.getContext().getContentResolver();
                (new Thread() {
                    @Override
                    public final void run() {
                        Device target = device;
                        // The where clause is built from the numeric rowId, for example
                        // "device_id=7".
                        contentResolver.delete(TransferHistoryContentProvider.CONTENT_URI, "device_id=" + target.rowId, null);
                        contentResolver.delete(TranslateDeviceContentProvider.CONTENT_URI, "_id=" + target.rowId, null);
                        FragmentActivity activity = HistoryDeviceListFragment.this.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    DeviceListAdapter listAdapter = HistoryDeviceListFragment.this.adapter;
                                    Device removed = device;
                                    listAdapter.items.remove(removed);
                                    listAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                    }
                }).start();
            }
        });
        deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                DialogHelper.clearDialogListeners(deleteDialog);
            }
        });
        deleteDialog.show();
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }
}
