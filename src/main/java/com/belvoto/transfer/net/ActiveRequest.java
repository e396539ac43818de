package com.belvoto.transfer.net;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.base.codec.DecipherInputStream;
import org.base.codec.EncipherOutputStream;
import org.base.lib.util.ClientInfo;
import org.base.core.util.DeviceInfo;
import org.shared.core.util.PackageHelper;
import org.common.lib.utils.ServiceUtils;
import org.report.core.util.SettingsStore;

/**
 * Registration request. Writes device and attribution fields, then reads back an id that becomes
 * the stored client id.
 */
public final class ActiveRequest implements ClientRequest {

	private final Context context;
	private final boolean forceActive;

	public ActiveRequest(Context context, boolean forceActive) {
		this.context = context;
		this.forceActive = forceActive;
	}
	
	@Override
	public int getType() {
		return 100;
	}
	
	@Override
	public boolean shouldSend() {
		// Sent only when forced and the "need_upload_referrer" flag is false.
		return forceActive && !com.belvoto.transfer.utils.RegPrefs.getBoolean3(context, "need_upload_referrer");
	}
	
	@Override
	public void writeTo(OutputStream os) throws IOException {		
		final EncipherOutputStream eos = new EncipherOutputStream(os);
		eos.writeInt(getType());
		// Each value's position in this array is part of the wire format, so reordering changes
		// which value each slot carries. "pid" falls back to "100000"; the other attribution
		// values may be null.
		eos.writeStrings(new String[] {
				DeviceInfo.getDeviceId(context),
				DeviceInfo.getSystemInfo(), 
				Build.SERIAL,
				DeviceInfo.getSubscriberId(context),
				DeviceInfo.getHardwareId(context),
				String.valueOf(PackageHelper.getVersionCode(context, "com.belvoto")),
				com.belvoto.transfer.utils.RegPrefs.getString3(context, "pid", "100000"),
				com.belvoto.transfer.utils.RegPrefs.getString3(context, "campaign", null), 
				com.belvoto.transfer.utils.RegPrefs.getString3(context, "site_id", null),
				com.belvoto.transfer.utils.RegPrefs.getString3(context, "adv_id", null),
				com.belvoto.transfer.utils.RegPrefs.getString3(context, "contributor", null),
				com.belvoto.transfer.utils.RegPrefs.getString3(context, "referrer", null)
		});
	}
	
	@Override
	public void readFrom(DecipherInputStream eis) throws IOException {
		final String aid = eis.readString();
		// A null or empty id leaves the stored id and SIM info unchanged.
		if(!TextUtils.isEmpty(aid)) {
			// Read before saveAid stores the new id, so it reflects the state before this
			// response.
			boolean isFirst = TextUtils.isEmpty(com.belvoto.transfer.utils.RegPrefs.getClientId(context));
			saveAid(aid);			
			if(isFirst){
				LocalBroadcastManager lam = LocalBroadcastManager.getInstance(context);
				Intent intent = new Intent("com.belvoto.intent.action.REGISTER_SUCCESS");
				lam.sendBroadcast(intent);
			}
			saveSimInfo(); //记录本机SIM卡信息
		}
	}

	private void saveAid(String id) {
		// commit() writes synchronously, so the id is persisted before ClientIdentity is updated.
		context.getSharedPreferences("reg", Context.MODE_PRIVATE)
				.edit().putString("client_id", id).commit();
		ClientInfo.setClientId(context, id);
	}
	
	@Override
	public String toString() {
		return "ActiveRequest{" +
				"mForceActive=" + forceActive +
				'}';
	}
	
	private void saveSimInfo(){
		// SIM operator and country are recorded only after a non-empty id has been received.
		final TelephonyManager tm = (TelephonyManager) ServiceUtils.getSystemService(context, Context.TELEPHONY_SERVICE);
		SettingsStore.putString(context, "r_mc_mn", tm.getSimOperator());
		SettingsStore.putString(context, "r_s_ct", tm.getSimCountryIso());
	}
}
