/*
 * Opens the still-image camera and reports whether the start request went through without an
 * exception.
 */
package org.galvalor.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public class CameraLauncher {
	private static final String TAG = CameraLauncher.class.getSimpleName();

	public static boolean startCamera(Context context) {
		boolean isSuccess = false;
		try {
			Intent i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
			// Starting an activity from a non-activity context requires NEW_TASK.
			if (!(context instanceof Activity)) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// On devices flagged as special, the camera starts as the single-top root of a fresh
			// task, clearing any existing one.
			if (DeviceUtils.isSpecialDevice()) {
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			context.startActivity(i);
			isSuccess = true;
		} catch (Exception ignore) {
		}
		return isSuccess;
	}
}
