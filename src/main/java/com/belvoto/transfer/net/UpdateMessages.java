/*
 * Decodes update payloads and turns them into local broadcasts, UpdateInfo fields or download
 * items. handleUpdateMessage reads a tagged payload and sends the action_update_result broadcast.
 * readUpdateInfo reads that broadcast's extras back into an UpdateInfo. queueDownload decodes
 * another payload form into a DownloadItem for the caller's list. Both decoders read fields by
 * position, so the read order must match the order in which the sender wrote them.
 */
package com.belvoto.transfer.net;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.update.cache.CachePath;
import com.belvoto.transfer.update.download.DownloadItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class UpdateMessages {
	private static final String TAG = UpdateMessages.class.getSimpleName();
	
	/**
	 * Bit 0x01 of the type byte means an update is present; the callers check the other bits as
	 * separate flags.
	 */
	private static boolean hasUpdateBit(byte bits) {
		return (bits & 0x00000001) != 0;
	}
	
	/**
	 * 处理更新消息.
	 * @param context 上下文
	 * @param data 原始数据.
	 * @param tag 数据开头应有的标记
	 * @param byId 作为extra_tag随广播发出.
	 * @throws IOException
	 */
	public static void handleUpdateMessage(Context context, byte[] data, String tag, int byId) throws IOException {
		final InputStream inputStream = new ByteArrayInputStream(data);
		final org.base.codec.DecipherInputStream reader = new org.base.codec.DecipherInputStream(inputStream);
		
		// A payload whose leading string differs from tag is ignored entirely: no broadcast is
		// sent and the last-check time is not touched, though the reader is still closed.
		if (tag.equals(reader.readString())) {
			final byte bitfield = reader.readByte();
			if (hasUpdateBit(bitfield)) {
				// These nine fields follow the bitfield only when bit 0x01 is set, and they are
				// read in wire order.
				final String url = reader.readString();
				final byte[] md5 = reader.readBytes();
				final int size = reader.readInt();
				final byte[] updMd5 = reader.readBytes();
				final String version = reader.readString();
				final String desc = reader.readString();
				final String title = reader.readString();
				final String dialogImgUrl = reader.readString();
				final String notifyImgUrl = reader.readString();
				// 通知界面有更新.
				Intent intent = new Intent("com.belvoto.intent.action_update_result");
				intent.putExtra("extra_update_type", bitfield);
				intent.putExtra("extra_update_url", url);
				intent.putExtra("extra_update_download_md5", md5);
				intent.putExtra("extra_update_download_size", size);
				intent.putExtra("extra_update_merged_md5", updMd5);
				intent.putExtra("extra_update_version", version);
				intent.putExtra("extra_update_desc", desc);
				intent.putExtra("extra_update_title", title);
				intent.putExtra("extra_update_dialog_image_url", dialogImgUrl);
				intent.putExtra("extra_update_noti_image_url", notifyImgUrl);
				intent.putExtra("extra_tag", byId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			} else {
				// 通知界面无更新.
				Intent intent = new Intent("com.belvoto.intent.action_update_result");
				intent.putExtra("extra_update_type", bitfield);
				intent.putExtra("extra_tag", byId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			
			// Recorded for both the update and no-update outcomes, but only after a matching tag.
			org.report.core.util.SettingsStore.putLong(context, "last_check_update", System.currentTimeMillis());
		}
		
		reader.close();
	}
	
	/**
	 * 简单解析一下更新信息.
	 * @param info 更新信息
	 * @param intent 更新广播
	 * @return intent为null时返回false, 否则返回true.
	 */
	public static boolean readUpdateInfo(UpdateInfo info, Intent intent) {
		if (intent != null) {
			// A missing extra defaults to 0x80, which counts as a merged package, so the fields
			// below are still filled from whatever extras exist.
			byte bitfield = intent.getByteExtra("extra_update_type", (byte) 0x80);
			info.updateType = bitfield;
			info.hasUpdate = hasUpdateBit(bitfield);
			info.hasMergedPackage = (bitfield & 0x80) != 0;
			
			// When neither bit 0x01 nor bit 0x80 is set, only updateType and the two flags change,
			// and the other fields keep their earlier values.
			if (info.hasUpdate || info.hasMergedPackage) {
				info.updaterVersion = null;
				info.url = null;
				info.downloadMd5Text = null;
				info.updaterVersion = null;
				info.desc = null;
				info.title = null;
				info.dialogImageSrc = null;
				info.notifyImageSrc = null;
				info.autoDownload = false;
				
				info.updaterVersion = intent.getStringExtra("extra_update_version");
				info.url = intent.getStringExtra("extra_update_url");
				final byte[] b = intent.getByteArrayExtra("extra_update_download_md5");
				if (b != null) {
					info.downloadMd5Text = org.common.core.util.HexUtils.encode(b);
				} else {
					info.downloadMd5Text = "";
				}
				info.mergedMd5 = intent.getByteArrayExtra("extra_update_merged_md5");
				// As a byte, 0x80 is -128, which equals the int 0xFFFFFF80, so a type of exactly
				// 0x80 turns auto-download on. Otherwise bit 0x40 decides: 0xC1 gives true and
				// 0x81 gives false.
				info.autoDownload = (bitfield == 0xFFFFFF80 ? true : (bitfield & 0x40) != 0);
				
				info.title = intent.getStringExtra("extra_update_title");
				if (info.title == null) {
					info.title = "";
				}
				info.size = intent.getIntExtra("extra_update_download_size", 0);
				
				info.desc = intent.getStringExtra("extra_update_desc");
				if (info.desc == null) {
					info.desc = "";
				}
				
				info.dialogImageSrc = intent.getStringExtra("extra_update_dialog_image_url");
				info.notifyImageSrc = intent.getStringExtra("extra_update_noti_image_url");
				
				// Auto-download is kept only while Wi-Fi is connected, whatever the flags said.
				if (!org.common.core.util.NetUtils.isWifiConnected(TheApplication.instance)) {
					info.autoDownload = false;
				}
				
				// 	0x00000010 : 提醒方式为对话框
				//	0x00000020 : 提醒方式为手机通知栏
				//	0x00000040 : 自动下载
				
				// 更新提醒方式.
				final boolean isDialog = (bitfield & 0x00000010) != 0;
				// The dialog bit wins when both 0x10 and 0x20 are set; if neither is set,
				// displayMode keeps its previous value.
				if (isDialog) {
					info.displayMode = UpdateMessages.UpdateDisplayMode.DIALOG;
				} else {
					final boolean isNotify = (bitfield & 0x00000020) != 0;
					if (isNotify) {
						info.displayMode = UpdateMessages.UpdateDisplayMode.NOTIFICATION;
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * 更新提醒方式.
	 */
	public static enum UpdateDisplayMode {
		/**
		 * 更新提醒方式为手机通知栏.
		 */
		NOTIFICATION,
		/**
		 * 更新提醒方式为对话框.
		 */
		DIALOG,
	}
	
	public static void queueDownload(Context context, byte[] data, LinkedList<DownloadItem> pending) throws IOException {
		final InputStream inputStream = new ByteArrayInputStream(data);
		final org.base.codec.DecipherInputStream reader = new org.base.codec.DecipherInputStream(inputStream);
		
		// An empty name means there is nothing to queue, and the remaining fields are not read.
		final String name = reader.readString();
		if (!TextUtils.isEmpty(name)) {
			final byte bitfield = reader.readByte();
			// Queues only when bit 0x01 is set and bit 0x02 is clear. For example, 0x01 queues and
			// 0x03 does not.
			if (hasUpdateBit(bitfield) && (bitfield & 0x00000002) == 0) {
				final CachePath cachePath = new CachePath(context, name, bitfield, reader.readString());
				
				cachePath.expectedMd5 = reader.readBytes();
				cachePath.size = reader.readInt();
				cachePath.expectedHash = reader.readBytes();
				cachePath.signature = 0;
				try {
					// A missing or non-numeric value leaves signature at 0.
					cachePath.signature = Integer.parseInt(reader.readString());
				} catch (Exception err) {}
				
				final String parent = cachePath.file.getParent();
				if (parent != null) {
					// The parent directory is created up front so the downloader can write its
					// temp file, which sits beside localPath in the same directory.
					new File(parent).mkdirs();
				}
				
				// The suffix is the low 16 bits of the current time, 0 to 65535, so queueing the
				// same name again usually gets a different local path.
				final String localPath = cachePath.file.getAbsolutePath() + "_" + String.valueOf(System.currentTimeMillis() & 0x0000FFFF);
				// The download address is cachePath.name and the CachePath rides along as the
				// payload. Nothing is downloaded here; the item is only appended to the caller's
				// list.
				final DownloadItem item = new DownloadItem(cachePath.name, localPath, cachePath, 7/*无限制*/);
				pending.add(item);
			}
			reader.close();
		}
	}
}
