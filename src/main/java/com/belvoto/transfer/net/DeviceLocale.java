package com.belvoto.transfer.net;

import android.content.Context;

import java.util.Locale;

public final class DeviceLocale {

	/**
	 * Captured when the object is built; later changes to the default locale are not reflected.
	 */
	public final Locale locale = Locale.getDefault();
	
	final Context context;
	final short code;
	
	public DeviceLocale(Context context, short code) {
		this.context = context;
		this.code = code;
	}
	
}
