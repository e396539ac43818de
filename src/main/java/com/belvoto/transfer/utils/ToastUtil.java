/*
 * UI helpers: a shared toast, a resource bitmap recolored to one color, a dialog dismissal that
 * swallows errors, and the status bar height.
 */
package com.belvoto.transfer.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.Toast;

public final class ToastUtil {
	private static Toast toast;

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	/**
	 * One static Toast, built from the application context, is reused so that new text replaces
	 * the message showing; any exception is swallowed.
	 */
	public static void showToast(Context context, String text) {
		try {
			if (toast == null) {
				toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
			} else {
				toast.setText(text);
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.show();
		} catch (Exception e) {
		}
	}

	public static Bitmap tintBitmap(Context context, int drawable, int color) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);

		ColorMatrix colorMatrix = new ColorMatrix();
		// The input color is ignored. Each output pixel takes the target red, green and blue, and
		// its alpha is the source alpha times the color's alpha/255, so the shape survives; color
		// 0x80FF0000 over opaque pixels yields red at alpha 128.
		float[] matrix = new float[] {
			0, 0, 0, 0, Color.red(color), // R
			0, 0, 0, 0, Color.green(color), // G
			0, 0, 0, 0, Color.blue(color), // B
			0, 0, 0, Color.alpha(color) / 255.0f, 0};    // A
		colorMatrix.set(matrix);

		Bitmap coloredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		Canvas canvas = new Canvas(coloredBitmap);

		final Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return coloredBitmap;
	}

	public static void dismissQuietly(Dialog dialog) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * 状态栏高度
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Looks the dimension up by name in the framework's resources and returns 0 if it is not
		// found.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
