/*
 * Holds update metadata read from an update broadcast and persists part of it in the private "u"
 * preferences. save and load round-trip exactly eight values: the type byte and seven strings. The
 * checksums, size and derived flags live only in memory. The three bit tests read their flags
 * straight from updateType.
 */
package com.belvoto.transfer.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

public class UpdateInfo implements Serializable {
	private static final String TAG = UpdateInfo.class.getSimpleName();
	
	/**
	 * 更新包的url.
	 */
	public String url;
	/**
	 * 下载文件的md5.
	 */
	public byte[] downloadMd5;
	/**
	 * 更新包大小.
	 */
	public int size;
	/**
	 * 更新包最终校验md5.
	 */
	public byte[] mergedMd5;
	/**
	 * 更新包的版本.
	 */
	public String updaterVersion;
	
	/**
	 * 更新包的描述信息.
	 */
	public String desc;
	/**
	 * 更新对话框图片的url.
	 */
	public String dialogImageUrl;
	/**
	 * 更新通知图片的url.
	 */
	public String notifyImageUrl;
	/**
	 * 标题.
	 */
	public String title;
	
	/**
	 * 更新类型标志位.
	 */
	public byte updateType;
	/**
	 * 下载文件md5的16进制文本.
	 */
	public String downloadMd5Text;
	/**
	 * 是否自动下载.
	 */
	public boolean autoDownload;
	/**
	 * 更新类型带有0x80标志.
	 */
	public boolean hasMergedPackage;
	/**
	 * 更新广播里的通知图片url.
	 */
	public String notifyImageSrc;
	/**
	 * 更新广播里的对话框图片url.
	 */
	public String dialogImageSrc;
	/**
	 * 有包需要更新.
	 */
	public boolean hasUpdate;
	/**
	 * 更新提醒方式.
	 */
	public UpdateMessages.UpdateDisplayMode displayMode;
	
	/**
	 * 差量升级数据.
	 */
	public String diffInfo;
	
	/**
	 * Returns null only when the stored type is -1. With no saved data the default 0 is used, so a
	 * fresh store yields an object with updateType 0 and every string null.
	 */
	public static UpdateInfo load(Context context) {
		SharedPreferences sp = context.getSharedPreferences("u", Context.MODE_PRIVATE);
		UpdateInfo info = null;
		if (sp.getInt("up_t", 0) != -1) {
			info = new UpdateInfo();
			info.updateType = (byte) sp.getInt("up_t", 0);
			info.url = sp.getString("up_u", null);
			info.updaterVersion = sp.getString("up_v", null);
			info.desc = sp.getString("up_d", null);
			info.title = sp.getString("up_ti", null);
			info.dialogImageUrl = sp.getString("up_diu", null);
			info.notifyImageUrl = sp.getString("up_niu", null);
			info.diffInfo = sp.getString("up_df", null);
		}
		return info;
	}

	public final boolean isUpdate() {
		return (updateType & 0x00000001) != 0;
	}
	
	public final boolean isAutoDownload() {
		return (updateType & 0x00000040) != 0;
	}
	
	/**
	 * The byte is sign-extended when masked, but each mask here fits in the low eight bits, so
	 * (byte) 0x80, which is -128, still gives 0x80 and true.
	 */
	public final boolean isMerged() {
		return (updateType & 0x00000080) != 0;
	}
	
	/**
	 * Wipes the whole "u" file synchronously with commit, while save writes through apply.
	 */
	public static void clear2(Context context) {
		SharedPreferences sp = context.getSharedPreferences("u", Context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}
	
	@Override
	public String toString() {
		return "UpdateInfo{" +
				"updateType=" + updateType +
				", url='" + url + '\'' +
				", downloadMD5=" + Arrays.toString(downloadMd5) +
				", size=" + size +
				", mergedMD5=" + Arrays.toString(mergedMd5) +
				", updaterVersion='" + updaterVersion + '\'' +
				", desc='" + desc + '\'' +
				", title='" + title + '\'' +
				", dialogImgUrl='" + dialogImageUrl + '\'' +
				", notifyImgUrl='" + notifyImageUrl + '\'' +
				'}';
	}
	
	/**
	 * Null and empty strings both remove the key, so after a save and a load an empty field comes
	 * back as null.
	 */
	private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
		if (TextUtils.isEmpty(value)) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
	}
	
	public final void save(Context context) {
		SharedPreferences sp = context.getSharedPreferences("u", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The byte is stored as a sign-extended int, so 0x80 is saved as -128 and load casts it
		// back to the same byte.
		editor.putInt("up_t", updateType);
		putOrRemove(editor, "up_u", url);
		putOrRemove(editor, "up_v", updaterVersion);
		putOrRemove(editor, "up_d", desc);
		putOrRemove(editor, "up_ti", title);
		putOrRemove(editor, "up_diu", dialogImageUrl);
		putOrRemove(editor, "up_niu", notifyImageUrl);
		putOrRemove(editor, "up_df", diffInfo);
		editor.apply();
	}
}
