/*
 * Lets the user pick an avatar from a grid and edit a display name, then stores any changes when
 * the screen is left. onCreate loads the stored avatar index and name into both "original" and
 * working fields. Grid taps change only the working avatar index. The name editor swaps in place
 * of the name label. saveChanges compares the working values with the originals, persists only
 * what differs, and sends a local broadcast so other screens can refresh. It runs from the Back
 * and Done buttons and from the system back key.
 */
package com.belvoto.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.CircleImageView;
import com.belvoto.transfer.widget.GradientLineDrawable;

import common.util.Throttle;

public class PersonalInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private View nameView;

    private TextView nameText;

    /**
     * Avatar index read in onCreate; saveChanges compares selectedAvatar against it to detect a
     * change.
     */
    private int originalAvatar;

    /**
     * Name read in onCreate; an edited name counts as changed only if it is non-empty and differs
     * from this value.
     */
    private String originalName;

    /**
     * Working avatar index, set from the grid position in onItemClick; it is the value persisted
     * by saveChanges.
     */
    private int selectedAvatar;

    private AvatarAdapter avatarAdapter;

    private CircleImageView avatarView;

    private EditText nameEdit;

    private View nameEditLayout;

    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_personal_act);

        findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());

        nameView = findViewById(R.id.vNameTV);
        nameView.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.tvName);
        nameEditLayout = findViewById(R.id.vEditName);
        nameEdit = (EditText) findViewById(R.id.etName);
        avatarView = (CircleImageView) findViewById(R.id.ivCenterPhoto);
        findViewById(R.id.ivTick).setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.tvDone).setOnClickListener(this);

        GridView gv = (GridView) findViewById(R.id.gv);
        avatarAdapter = new AvatarAdapter();
        gv.setAdapter(avatarAdapter);
        gv.setOnItemClickListener(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Both indexes start equal, so leaving without tapping the grid reports no avatar change.
        originalAvatar = selectedAvatar = AvatarHelper.getAvatarIndex(appContext);
        avatarView.setImageResource(AvatarHelper.getAvatarRes(originalAvatar));
        originalName = AvatarHelper.getUserName(appContext);
        nameText.setText(originalName);
        // The editor is pre-filled too, because saveChanges reads nameEdit even if the editor was
        // never opened.
        nameEdit.setText(originalName);
    }

    @Override
    public void onClick(View v) {
        if (!Throttle.allow()) {
            return;
        }

        switch (v.getId()) {
            case R.id.ivBack:
            // These buttons call finish() directly rather than onBackPressed, so saveChanges runs
            // once on this path.
            case R.id.tvDone:
                setEditing(false);
                saveChanges();
                finish();
                break;

            case R.id.vNameTV:
                // The editor is refilled from the label so it shows the last confirmed name rather
                // than earlier unconfirmed text.
                nameEdit.setText(nameText.getText());
                nameEditLayout.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.GONE);
                nameEdit.requestFocus();
                setEditing(true);
                break;

            case R.id.ivTick:
                String name = nameEdit.getText().toString();
                // An empty name is not accepted: the editor stays open and the label keeps its old
                // text.
                if (!TextUtils.isEmpty(name)) {
                    nameEdit.clearFocus();
                    nameText.setText(name);
                    nameEditLayout.setVisibility(View.GONE);
                    nameView.setVisibility(View.VISIBLE);
                    setEditing(false);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Saves before super.onBackPressed() finishes the activity, so setResult still reaches the
        // caller.
        saveChanges();
        super.onBackPressed();
    }

    /**
     * 保存头像名称的修改
     */
    private void saveChanges() {
        boolean avatarChanged = selectedAvatar != originalAvatar;
        String editingName = nameEdit.getText().toString();
        // For example, original "Ann" and edited "" gives false; "Ann" to "Bo" gives true. The
        // name comes from nameEdit, so text typed but not confirmed with the tick is still saved
        // if non-empty.
        boolean nameChanged = !TextUtils.isEmpty(editingName) && !TextUtils.equals(originalName, editingName);

        if (avatarChanged || nameChanged) {
            // RESULT_OK is set only when something changed, so the caller can skip refreshing
            // otherwise.
            setResult(RESULT_OK);
            if (avatarChanged) {
                AvatarHelper.saveAvatarIndex(appContext, selectedAvatar);
                new StatsLogger.EventBuilder("event_modify_avatar")
                        .put("old", originalAvatar)
                        .put("new", selectedAvatar)
                        .send();
            }

            if (nameChanged) {
                AvatarHelper.saveUserName(appContext, editingName);
                StatsLogger.logEvent("event_modify_name");
            }

            // 发送头像/名字更改广播
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.belvoto.intent.action.personal_info_changed"));
            // 用户信息更改标记
            PreferenceHelper.putBoolean2(appContext, "my_user_info_changed", true);
        }
    }

    /**
     * Showing uses SHOW_FORCED on the EditText; hiding needs the window token, which works after
     * the editor loses focus.
     */
    private void setEditing(boolean editing) {
        if (editing) {
            inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
        } else {
            inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        avatarView.setImageResource(avatarAdapter.avatarResIds[position]);
        // The grid position is used directly as the avatar index, so the grid order must match the
        // index order that AvatarHelper stores.
        selectedAvatar = position;
    }

    private final class AvatarAdapter extends BaseAdapter {

        /**
         * Refers to AvatarHelper.avatarResIds itself; the assignment does not copy the array.
         */
        int[] avatarResIds;

        private AvatarAdapter() {
            avatarResIds = AvatarHelper.avatarResIds;
        }

        @Override
        public final int getCount() {
            return avatarResIds.length;
        }

        @Override
        public final Object getItem(int position) {
            // Returns the resource id boxed as an Integer, which getView unboxes with a cast.
            return avatarResIds[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled cell is always a CircleImageView created here, so the ImageView cast
                // below holds.
                convertView = new CircleImageView(appContext);
            }
            ((ImageView) convertView).setImageResource((Integer) getItem(position));
            return convertView;
        }
    }
}
