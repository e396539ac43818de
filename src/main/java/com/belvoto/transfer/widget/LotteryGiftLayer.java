/*
 * Lays out prize items on a layer that turns with the dial. Each item is either an icon above a
 * label or a bold label on its own. Each child is rotated by 45 degrees times its index about the
 * layer's vertical middle, so the eight items from setupPrizeInfo fill a full circle. Icons load
 * through a Volley ImageLoader once setRequestQueue has supplied a queue. Before that, and for
 * text items, a fixed gold icon is shown.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belvoto.R;
import com.belvoto.transfer.model2.PrizeInfo;
import com.belvoto.transfer.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Random;

public class LotteryGiftLayer extends FrameLayout {
	private static final int TEXT_COLOR = Color.parseColor("#D48E00");

	private int iconSize, gap;
	private ImageLoader imageLoader;
	public Random random;

	public LotteryGiftLayer(Context context) {
		this(context, null);
	}

	public LotteryGiftLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LotteryGiftLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		iconSize = CommonUtils.dpToPx(context, 24);
		gap = CommonUtils.dpToPx(context, 10);
		random = new Random(System.currentTimeMillis());
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setupPrizeInfo(ArrayList<PrizeInfo> prizeList) {
		// A null list or any size other than eight leaves the current children unchanged.
		if (prizeList == null || prizeList.size() != 8)
			return;
		removeAllViews();
		Context context = getContext();
		for (PrizeInfo giftInfo : prizeList) {
			// Concatenating with "" turns a null name into the text "null".
			View itemView = createItemView(context, giftInfo.name + "",
					giftInfo.iconUrl, false);
			addItem(itemView);
		}
	}

	public void setRequestQueue(RequestQueue queue) {
		imageLoader = new ImageLoader(queue, new com.belvoto.filemanager.FileExplorerActivity.EmptyImageCache());
	}

	public final View createItemView(Context context, String name,
			String gifiUrl, boolean text) {
		View itemView;
		// An item becomes an icon-over-label column when text is true or the URL is not empty.
		// Otherwise it is a bold centered label padded down by gap.
		if (text || !TextUtils.isEmpty(gifiUrl)) {
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

			ImageView iconView;
			// Text items always show the gold icon, even when a URL is given. A network image
			// shows the gold icon as its default until its own image is set.
			if (text || imageLoader == null) {
				iconView = new ImageView(context);
				iconView.setImageResource(R.drawable.icon_gold);
			} else {
				NetworkImageView networkImageView = new NetworkImageView(context);
				iconView = networkImageView;
				networkImageView.setDefaultImageResId(R.drawable.icon_gold);
				networkImageView.setImageUrl(gifiUrl, imageLoader);
			}
			LinearLayout.LayoutParams iconViewLp = new LinearLayout.LayoutParams(
					iconSize, iconSize);
			iconViewLp.topMargin = gap;
			linearLayout.addView(iconView, iconViewLp);

			TextView textView = new TextView(context);
			textView.setTextColor(TEXT_COLOR);
			textView.setText(name);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			linearLayout.addView(textView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			itemView = linearLayout;
		} else {
			TextView textView = new TextView(context);
			itemView = textView;
			textView.setText(name);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(TEXT_COLOR);
			textView.setGravity(Gravity.CENTER);
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
			textView.setPadding(0, gap, 0, 0);
		}
		return itemView;
	}

	public final void addItem(View itemView) {
		LayoutParams itemViewLp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Each item is centered horizontally and top-aligned, so before rotation it sits at the
		// top middle of the layer.
		itemViewLp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(itemView, itemViewLp);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int height = bottom - top;
		int count = getChildCount();
		// 每个奖品绕转盘中心依次旋转 45 度
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// The pivot is the child's horizontal center and the layer's vertical middle, which
			// works because the child's top is at the layer's top. With a height of 400, the pivot
			// sits 200 px down, and child 3 turns 135 degrees around the dial center.
			child.setPivotX(child.getWidth() / 2);
			child.setPivotY(height / 2);
			child.setRotation(i * 45);
		}
	}
}
