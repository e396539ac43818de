/*
 * Image view that acts as an on/off switch: each click flips its state, swaps the icon and tells
 * the listener the new state.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belvoto.R;

public class Switcher extends ImageView implements View.OnClickListener {

	private boolean checked;
	private OnSwitcherChangedListener listener;

	public Switcher(Context context) {
		this(context, null);
	}

	public Switcher(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Switcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Starts with the off icon, matching checked's default of false.
		setImageResource(R.drawable.icon_set_off);
		setOnClickListener(this);
	}

	public void setOn(boolean checked) {
		// Swaps the image only on a real change; calling this from code never notifies the
		// listener.
		if (checked != this.checked) {
			this.checked = checked;
			setImageResource(checked ? R.drawable.icon_set_on : R.drawable.icon_set_off);
		}
	}

	@Override
	public void onClick(View v) {
		// Flips first, so the listener receives the state after the click.
		setOn(!checked);
		if (listener != null) {
			listener.onSwitched(v, checked);
		}
	}

	public interface OnSwitcherChangedListener {
		void onSwitched(View v, boolean isOn);
	}

	public void setOnSwitcherChangedListener(OnSwitcherChangedListener listener) {
		this.listener = listener;
	}
}
