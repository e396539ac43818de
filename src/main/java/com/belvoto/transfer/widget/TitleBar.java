/*
 * Title bar that inflates its own layout into itself. It shows a title taken from a layout
 * attribute or set in code, and hosts caller-supplied views in a right-hand action slot.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvoto.R;

public class TitleBar extends RelativeLayout {

	private TextView titleView;
	private FrameLayout rightActionView;

	public TitleBar(Context context) {
		super(context);
		init(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Shared by all three constructors; the views must be found here before any setTitle or
	 * setRightActionView call.
	 */
	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.layout_title_bar, this);
		titleView = (TextView) findViewById(R.id.tvTitleBarText);
		rightActionView = (FrameLayout) findViewById(R.id.vRightAction);
		if (attrs != null) {
			TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
			// Index 0 is the first attribute of the TitleBar styleable; when it is absent, the
			// layout's own title text stays.
			String title = ar.getString(0);
			if (title != null) {
				titleView.setText(title);
			}
			ar.recycle();
		}
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitle(int resid) {
		titleView.setText(resid);
	}

	public void setRightActionView(View v) {
		// Each call adds another child to the frame, so repeated calls stack views on top of each
		// other rather than replacing them.
		rightActionView.addView(v);
	}
}
