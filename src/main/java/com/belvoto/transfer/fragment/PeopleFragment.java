/*
 * Shows a grid of previously connected devices followed by one trailing invite-friend cell. When
 * the trial credit flag is on, an invite-code header sits above the grid. loadPeople builds the
 * rows in the background from Device.loadAll and the first type-7 task. That task's execute count
 * limits how many new devices stay as gold reward cells; the rest are marked not new. Tapping a
 * gold cell adds the task credit, records the device's client id and broadcasts
 * ACTION_COIN_CHANGED. The header fetches the user's own code on tap and opens a PromptDialog
 * whose listener classes share the package-visible inviteDialog and inviteInput fields.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.WebShareTypeChooserActivity;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.model2.Task;
import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.CreditStore;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.TaskManager;
import com.belvoto.transfer.utils.TaskPrefs;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.widget.CircleImageView;
import com.belvoto.transfer.widget.HeaderGridView;
import com.belvoto.transfer.widget.PromptDialog;

import java.util.ArrayList;

public final class PeopleFragment extends DeviceChangeFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation; this flag decides whether the header exists, whether
        // tap positions are offset and whether gold cells pay out.
        creditEnabled = AppConstants.isTrialActive;
        // The adapter reads the outer peopleItems list directly, so it is built once and the list
        // is changed in place on each reload.
        adapter = new PeopleAdapter(getActivity().getLayoutInflater());
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_translated_devices, container, false);
    }

    @Override
    public final void onDeviceChanged() {
        super.onDeviceChanged();
        // consumeReload comes from DeviceChangeFragment; the list reloads only when it returns
        // true.
        if (consumeReload()) {
            loadPeople();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final HeaderGridView gv = (HeaderGridView) view.findViewById(R.id.gv);
        gv.setOnItemClickListener(this);

        final Context appContext = TheApplication.instance;
        if (creditEnabled) {
            // The header is inflated and registered once per grid view. Later onViewCreated calls
            // on the same grid only rebind its child views.
            if (gv.headerViewInfos.isEmpty()) {
                headerView = getActivity().getLayoutInflater().inflate(R.layout.layout_invite_code, gv, false);
                // Register the invite header as a full-width, selectable header of the grid
                View header = headerView;
                ListAdapter gridAdapter = gv.getAdapter();
                if (gridAdapter != null && !(gridAdapter instanceof HeaderGridView.HeaderViewGridAdapter)) {
                    throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
                }
                HeaderGridView.FixedViewInfo info = new HeaderGridView.FixedViewInfo();
                // FullWidthFixedViewLayout is an inner class of HeaderGridView, hence the
                // qualified gv.new construction.
                FrameLayout container = gv.new FullWidthFixedViewLayout(gv.getContext());
                container.addView(header);
                info.view = header;
                info.viewContainer = container;
                info.data = null;
                info.isSelectable = true;
                gv.headerViewInfos.add(info);
                // If a header adapter is already set, its observers are notified so the grid lays
                // out again with the new header included.
                if (gridAdapter != null) {
                    ((HeaderGridView.HeaderViewGridAdapter) gridAdapter).dataSetObservable.notifyChanged();
                }
            }
            inviteCodeView = (TextView) headerView.findViewById(R.id.tvMyInviteCode);
            inviteCodeView.setOnClickListener(this);
            progressView = headerView.findViewById(R.id.pb);
            String code = PreferenceHelper.getString2(appContext, "my_invite_code");
            // inviteCodeLoaded gates onClick: while no code is cached under my_invite_code,
            // tapping the code view fetches one.
            inviteCodeLoaded = !TextUtils.isEmpty(code);
            if (inviteCodeLoaded) {
                inviteCodeView.setText(code);
            } else {
                inviteCodeView.setText(R.string.refresh);
            }

            inviteInput = (TextView) headerView.findViewById(R.id.etInviteCode);
            // my_invitation_code holds the code this user submitted, written by
            // InviteCodeRequestCallback on success, unlike my_invite_code above.
            String inputedCode = PreferenceHelper.getString2(appContext, "my_invitation_code");
            // When a submitted code exists, the input only shows it and gets no click listener, so
            // the entry dialog can't be opened.
            if (!TextUtils.isEmpty(inputedCode)) {
                inviteInput.setText(inputedCode);
            } else {
                inviteInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The dialog is built lazily on the first tap and kept in inviteDialog
                        // until onDestroy; later taps only show it again.
                        if (inviteDialog == null) {
                            inviteDialog = new PromptDialog(getActivity(), new InviteSubmitListener(PeopleFragment.this));
                            inviteDialog.setOnDismissListener(new InviteDialogDismissListener(PeopleFragment.this));
                            inviteDialog.setTitle(R.string.user_center_input_invite_code_dialog_title);
                            // Each text resource is stored on the dialog and also applied to its
                            // view when that view already exists, so the text holds whether or not
                            // the dialog's views have been created.
                            inviteDialog.cancelTextRes = R.string.cancel;
                            if (inviteDialog.cancelView != null) {
                                inviteDialog.cancelView.setText(R.string.cancel);
                            }
                            inviteDialog.okTextRes = R.string.user_center_submit_invite_code_btn_text;
                            if (inviteDialog.okView != null) {
                                inviteDialog.okView.setText(R.string.user_center_submit_invite_code_btn_text);
                            }
                            inviteDialog.hintRes = R.string.user_center_submit_invite_code_hint_text;
                            if (inviteDialog.editText != null) {
                                inviteDialog.editText.setHint(R.string.user_center_submit_invite_code_hint_text);
                            }
                        }
                        if (!inviteDialog.isShowing()) {
                            inviteDialog.show();
                        }
                    }
                });
            }
        } else {
            // Without the header, the grid gets 18dp of top padding, converted to pixels, in its
            // place.
            gv.setPadding(gv.getPaddingLeft(), CommonUtils.dpToPx(appContext, 18.0f), gv.getPaddingRight(), gv.getPaddingBottom());
        }
        // The adapter is set only after the header is registered, as the IllegalStateException
        // check above requires.
        gv.setAdapter(adapter);
        loadPeople();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and dropped with the fragment; a new one is built on the next
        // tap.
        if (inviteDialog != null) {
            inviteDialog.dismiss();
            inviteDialog = null;
        }
    }

    private void loadPeople() {
        // Device loading and task checks run off the main thread; onPostExecute puts the result
        // into peopleItems on the main thread.
        new AsyncTask<Void, Void, ArrayList<PeopleItem>>() {

            @Override
            protected final ArrayList<PeopleItem> doInBackground(Void... params) {
                FragmentActivity act = getActivity();
                if (act == null) {
                    // A detached fragment yields null, which onPostExecute turns into a list
                    // holding only the invite cell.
                    return null;
                }
                Context appContext = act.getApplicationContext();
                ArrayList<Device> devices = Device.loadAll(appContext, false);
                ArrayList<PeopleItem> peopleItems = new ArrayList<>();
                int goldCount = 0;
                // Only the first type-7 task is used; it is also kept in currentTask for the
                // credit paid in onItemClick.
                ArrayList<Task> allowedTasks = TaskManager.getInstance().getTasksByType(7);
                if (allowedTasks.size() > 0) {
                    currentTask = allowedTasks.get(0);
                    goldAvatarName = getString(R.string.user_center_people_gold_avatar_name, currentTask.credit);
                    // This one-element array is an out parameter that checkAllowed fills with the
                    // execute count. goldCount takes that count only when the check passes, and
                    // otherwise stays 0.
                    int[] executeCount = new int[]{0};
                    boolean checkAllowed = TaskPrefs.checkAllowed(appContext, currentTask, executeCount);
                    if (checkAllowed) {
                        goldCount = executeCount[0];
                    }
                }
                boolean shouldSetNotNew = false;
                // Devices are walked in load order, and once the gold budget reaches zero every
                // later new device is marked not new. Example: goldCount 2 with devices new, old,
                // new, new. The first new device drops the count to 1 and the third drops it to 0.
                // The fourth then sets the flag and is passed to markNotNew.
                for (Device peopleInfo : devices) {
                    if (goldCount <= 0) {
                        // The flag never resets, so the cut-off holds for the rest of this pass.
                        shouldSetNotNew = true;
                    }
                    if (peopleInfo.isNew) {
                        if (shouldSetNotNew) {
                            peopleInfo.markNotNew(appContext);
                        } else {
                            goldCount--;
                        }
                    }
                    peopleItems.add(new PeopleItem(peopleInfo));
                }
                return peopleItems;
            }

            @Override
            protected final void onPostExecute(ArrayList<PeopleItem> peopleItems) {
                // The list is cleared and refilled in place because the adapter reads this same
                // list object.
                PeopleFragment.this.peopleItems.clear();
                if (peopleItems != null && peopleItems.size() > 0) {
                    PeopleFragment.this.peopleItems.addAll(0, peopleItems);
                }
                // The type-1 invite cell is always appended last, even when no devices loaded.
                PeopleFragment.this.peopleItems.add(new PeopleItem());
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        Context appContext = act.getApplicationContext();
        if (creditEnabled) {
            // In credit mode, grid positions 0 and 1 are ignored as the header, and the rest shift
            // down by 2; for example, position 5 maps to peopleItems index 3.
            if (position < 2) {
                return;
            } else {
                position -= 2;
            }
        }
        // Type 1 is the trailing invite cell; it opens the share chooser with "personalCenter" as
        // its origin extra.
        if (adapter.getItemViewType(position) == 1) {
            // 邀请好友
            Intent intent = new Intent(getActivity(), WebShareTypeChooserActivity.class);
            intent.putExtra("webShareTypeAct_from", "personalCenter");
            startActivity(intent);
            if (creditEnabled)
                ToastUtil.showToast(appContext, R.string.user_center_toast_after_first_click_invite_friend);
        } else if (creditEnabled && currentTask != null) {
            PeopleItem peopleItem = peopleItems.get(position);
            // Only devices still flagged new pay out, each adding the task's credit before
            // markNotNew is called for it.
            if (peopleItem.peopleInfo.isNew) {
                CreditStore.addCredit(appContext, currentTask.credit, true);
                String clientID = peopleItem.peopleInfo.clientID;
                if (!TextUtils.isEmpty(clientID)) {
                    // The "task" preferences keep a comma-separated list of rewarded client ids,
                    // for example "a1" after the first device and "a1,b2" after a second.
                    SharedPreferences prefs = appContext.getSharedPreferences("task", 0);
                    String newCid = prefs.getString("new_device", null);
                    if (!TextUtils.isEmpty(newCid)) {
                        newCid += "," + clientID;
                    } else {
                        newCid = clientID;
                    }
                    // commit writes synchronously, so the list is stored before the coin broadcast
                    // goes out.
                    prefs.edit().putString("new_device", newCid).commit();
                }
                peopleItem.peopleInfo.markNotNew(appContext);
                adapter.notifyDataSetChanged();
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_COIN_CHANGED"));
            }
        }

    }

    /**
     * Binds peopleItems to a grid with two view types, device cells (0) and the invite cell (1),
     * both using one layout and ViewHolder.
     */
    private final class PeopleAdapter extends BaseAdapter {

        private final int textBlueColor;
        private final int textDarkColor;
        private final int creditColor;
        private LayoutInflater inflater;

        public PeopleAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            Resources res = getResources();
            textBlueColor = res.getColor(R.color.text_blue);
            textDarkColor = res.getColor(R.color.text_dark);
            // Title color for new-device reward cells.
            creditColor = Color.parseColor("#FFAE06");
        }

        @Override
        public final int getViewTypeCount() {
            // The count covers exactly the type values 0 and 1 that PeopleItem sets, which
            // getItemViewType returns unchanged.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            return peopleItems.get(position).type;
        }

        @Override
        public final int getCount() {
            return peopleItems.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Both types share one layout, so a recycled view of either type can be rebound; each
            // branch below resets the stroke, icon and date visibility it may have inherited.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.translated_people_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PeopleItem item = peopleItems.get(position);
            switch (item.type) {
                case 0:
                    Device peopleInfo = item.peopleInfo;
                    // A new device is drawn as a gold reward cell: the gold avatar name built with
                    // the task credit, the gold icon and no date.
                    if (peopleInfo.isNew) {
                        if (!TextUtils.isEmpty(goldAvatarName)) {
                            holder.title.setText(goldAvatarName);
                        }
                        holder.title.setTextColor(creditColor);
                        holder.icon.setEnableCircleStroke(false);
                        holder.icon.setImageResource(R.drawable.icon_gold);
                        holder.date.setVisibility(View.GONE);
                    } else {
                        holder.title.setText(peopleInfo.name);
                        holder.title.setTextColor(textDarkColor);
                        holder.icon.setEnableCircleStroke(true);
                        holder.icon.setImageResource(AvatarHelper.getAvatarRes(peopleInfo.photo));
                        holder.date.setText(peopleInfo.lastConnectLabel);
                        holder.date.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    // A separate invite string is used when credit mode is off.
                    int textRes = creditEnabled ? R.string.user_center_people_list_invite_friend_text : R.string.user_center_people_list_invite_friend_text_no_credit;
                    holder.title.setText(textRes);
                    holder.title.setTextColor(textBlueColor);
                    holder.icon.setEnableCircleStroke(false);
                    holder.icon.setImageResource(R.drawable.icon_plusforpeople);
                    holder.date.setVisibility(View.GONE);
                    break;
            }
            return convertView;
        }

        final class ViewHolder {
            public CircleImageView icon;
            public TextView date;
            public TextView title;

            public ViewHolder(View root) {
                icon = (CircleImageView) root.findViewById(R.id.ivItemIcon);
                title = (TextView) root.findViewById(R.id.tvItemTitle);
                date = (TextView) root.findViewById(R.id.tvDate);

            }
        }
    }

    /**
     * A grid row: the Device constructor makes a type-0 device cell, and the no-arg constructor
     * makes the type-1 invite cell with a null device.
     */
    private final class PeopleItem {
        public int type;
        public Device peopleInfo;

        public PeopleItem(Device peopleInfo) {
            type = 0;
            this.peopleInfo = peopleInfo;
        }

        public PeopleItem() {
            type = 1;
        }
    }

    @Override
    public final void onClick(View v) {
        // Only the invite-code view uses this fragment as its click listener; once a code is
        // loaded or cached, taps do nothing.
        if (!inviteCodeLoaded) {
            FragmentActivity context = getActivity();
            if (context == null) {
                return;
            }
            // The code text is swapped for the progress view until the fetch completes.
            inviteCodeView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            // The rotate animation is loaded once, then cancelled and reset on later taps.
            if (refreshAnimation == null) {
                refreshAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
            } else {
                refreshAnimation.cancel();
                refreshAnimation.reset();
            }
            ApiClient.getInstance().fetchInviteCode(context.getApplicationContext(), new ApiClient.ResponseCallback() {
                @Override
                public final void onSuccess(Object data) {
                    String content = (String) data;
                    // Marking the code loaded makes further taps on the view do nothing.
                    inviteCodeLoaded = true;
                    inviteCodeView.setText(content);
                    inviteCodeView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }

                @Override
                public final void onFailure() {
                    // On failure inviteCodeLoaded stays false, so another tap retries the fetch.
                    inviteCodeView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    ToastUtil.showToast(TheApplication.instance, R.string.user_center_peoples_tab_get_invitation_code_fail_toast_tip);
                }
            });
        }
    }

    private Animation refreshAnimation;

    private TextView inviteCodeView;
    private View progressView;
    private boolean inviteCodeLoaded;

    private View headerView;

    private PeopleAdapter adapter;
    /**
     * Shared by loadPeople, the adapter and onItemClick; after each load its last element is the
     * invite cell.
     */
    private ArrayList<PeopleItem> peopleItems = new ArrayList<>();

    /**
     * First type-7 task from the last load; while it is null, gold taps give no credit.
     */
    private Task currentTask;
    /**
     * Title for gold cells, formatted with the task credit in loadPeople.
     */
    private String goldAvatarName;
    private boolean creditEnabled;

    /**
     * Package-visible so the invite listener and callback classes can reach the dialog and the
     * input.
     */
    PromptDialog inviteDialog;

    TextView inviteInput;
}
