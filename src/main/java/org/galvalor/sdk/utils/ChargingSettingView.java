/*
 * Shows a full-screen popup holding a settings menu pushed down from the top by a given margin. It
 * closes on back, on any touch of its content, or after the settings entry is tapped. Tapping the
 * entry calls the configured settings callback if one is set, removes the popup and dismisses the
 * hosting activity. The window layout parameters are prepared here for whoever adds the view to a
 * window.
 */
package org.galvalor.sdk.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.galvalor.sdk.ResourceIds;
import org.galvalor.sdk.activity.DismissActivity;
import org.galvalor.sdk.batterylocker.core.LockerConfig;
import org.galvalor.sdk.settings.SettingsCallback;

public class ChargingSettingView extends FrameLayout {

	private View contentView;
	private TextView settingText;
	private BlackFilterListener blackFilterListener;
	public Context context;
	/** The popup's window: full screen and see-through, so the menu sits under its anchor. */
	public WindowManager.LayoutParams layoutParams;

	/**
	 * i is the top margin, in pixels, that pushes the menu down.
	 */
	public ChargingSettingView(Context context, int i) {
		this(context, null, i);
	}

	public ChargingSettingView(Context context, AttributeSet attrs, int i) {
		super(context, attrs);
		this.context = context;
		this.contentView = LayoutInflater.from(context).inflate(
				ResourceIds.Layout.charginglocker_popupwindow, null);
		this.settingText = (TextView) this.contentView
				.findViewById(ResourceIds.Id.charging_setting);

		contentView.setFocusableInTouchMode(true);
		// Returns false so the key keeps propagating after the popup is removed.
		contentView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					ViewUtils.removeFromParent(ChargingSettingView.this);
				}
				return false;
			}
		});

		// Any touch on the content closes the popup and is consumed; removal is posted so it runs
		// after the current touch dispatch finishes.
		contentView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.post(new Runnable() {

					@Override
					public void run() {
						ViewUtils.removeFromParent(ChargingSettingView.this);
					}
				});
				return true;
			}
		});

		if (this.settingText != null) {
			this.settingText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// LockerConfig.instance is read without a null check, so the config must exist
					// before the entry is tapped.
					SettingsCallback listener = LockerConfig.instance.settingsCallback;
					if (listener != null) {
						listener.openSettings();
					}

					// The popup is removed whether or not a settings callback was set.
					ViewUtils.removeFromParent(ChargingSettingView.this);
					DismissActivity.dismiss();
				}
			});
		}
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Right and top gravity plus the top margin place the menu in the top-right corner below
		// that offset.
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.topMargin = i;
		addView(contentView, params);
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		// TRANSLUCENT gives the window an alpha-capable format so areas outside the menu show what
		// lies beneath.
		layoutParams.format = android.graphics.PixelFormat.TRANSLUCENT;
	}

	public void setBlackFilterListener(BlackFilterListener blackFilterListener) {
		this.blackFilterListener = blackFilterListener;
	}

	public interface BlackFilterListener {
	}
}
