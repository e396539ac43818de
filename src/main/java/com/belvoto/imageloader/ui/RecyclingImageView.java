/*
 * An ImageView that keeps a display count on each RefCountDrawable it shows, walking LayerDrawable
 * layers recursively. Setting a drawable counts the new one up and the replaced one down, and
 * detaching from the window does the same with null, so the last image is counted down too.
 */
package com.belvoto.imageloader.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belvoto.imageloader.core.RefCountDrawable;

public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// 这里是其自己定义的方法，因为在这个类中，当其不再显示在窗口的时候，将会调用进行回调，进而释放图片引用。
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageDrawable(Drawable newDrawable) {

		Drawable oldDrawable = getDrawable();

		super.setImageDrawable(newDrawable);

		// The new drawable is counted up before the old one is counted down, so setting the same
		// drawable again never drops its count to zero in between.
		applyRecycleState(newDrawable, true);
		applyRecycleState(oldDrawable, false);
	}

	private static void applyRecycleState(Drawable drawable, boolean recycle) {
		if (drawable instanceof RefCountDrawable) {
			//这里的Drawable的包装类，主要是为了使BitmapDrawable的引用计数加1，防止被回收
			RefCountDrawable bd = (RefCountDrawable) drawable;
			synchronized (bd) {
				if (recycle) {
					bd.displayCount++;
					bd.displayed = true;
				} else {
					bd.displayCount--;
				}
			}
			bd.checkState();
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable ld = (LayerDrawable) drawable;
			for (int i = 0, z = ld.getNumberOfLayers(); i < z; i++) {
				applyRecycleState(ld.getDrawable(i), recycle);
			}
		}
	}
}
