/*
 * Shows a centered dialog over a half-dimmed background for the notification filter list, with
 * cancel and ok buttons. Cancel and back only remove it. Ok sorts the local entry list if present,
 * replaces the saved notification white set with the set held by the white manager, posts a reset
 * event and removes the dialog.
 */
package org.galvalor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.galvalor.sdk.ResourceIds;
import org.galvalor.sdk.notification.NotificationWhiteManager;
import org.galvalor.sdk.appinfo.AppEntryComparator;
import org.galvalor.sdk.appinfo.AppInfoUtils.AppEntry;
import org.galvalor.sdk.event.ResetEvent;

public class NotificationBlackDialog extends FrameLayout implements View.OnClickListener {

	private View rootView;
	private ArrayList<AppEntry> whiteList;
	private RecyclerView recyclerView;
	private TextView cancelButton;
	private TextView okButton;
	private Context context;

	public NotificationBlackDialog(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);

		this.context = context;
		setBackgroundColor(this.context.getResources().getColor(ResourceIds.Color2.charginglocker_50_black));
		this.rootView = View.inflate(getContext(), ResourceIds.Layout.charginglocker_notification_filter, null);

		this.recyclerView = (RecyclerView) this.rootView.findViewById(ResourceIds.Id.rv_filter);
		this.cancelButton = (TextView) this.rootView.findViewById(ResourceIds.Id.tv_cancel);
		this.okButton = (TextView) this.rootView.findViewById(ResourceIds.Id.tv_ok);

		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		rootView.setFocusableInTouchMode(true);
		// Back removes the dialog but returns false, so the key keeps propagating.
		rootView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					ViewUtils.removeFromParent(NotificationBlackDialog.this);
				}
				return false;
			}
		});

		final LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		addView(this.rootView, layoutParams);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id because one listener serves both buttons.
		final int viewID = v.getId();

		if (viewID == ResourceIds.Id.tv_cancel) {
			ViewUtils.removeFromParent(this);
		} else if (viewID == ResourceIds.Id.tv_ok) {
			// 保存通知白名单,并通知刷新.
			if (this.whiteList != null) {
				// Sorting is skipped when the list was never set.
				Collections.sort(this.whiteList, new AppEntryComparator());
			}
			Context context = getContext();
			// What gets saved is the manager's set; the local sorted list is not written.
			Set<String> entrySet = NotificationWhiteManager.getInstance().whiteSet;
			SharedPreferences.Editor editor = context.getSharedPreferences("smartlocker_pre", 0).edit();
			// Removing and committing before the put makes the put count as a change, so the set
			// is written to disk even if it equals the value already held in memory.
			editor.remove("notification_white");
			editor.commit();
			editor.putStringSet("notification_white", entrySet);
			editor.commit();
			EventBus.getDefault().post(new ResetEvent());
			// The dialog is removed only after the reset event is posted.
			ViewUtils.removeFromParent(this);
		}
	}
}
