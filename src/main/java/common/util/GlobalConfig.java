/*
 * Loads "global.prop" once and copies its URL settings into the static fields of Urls, where other
 * code reads them. The copying is done in onLoaded, which PropertyReader's constructor calls right
 * after loading, so Urls is filled as soon as getInstance first creates the instance. The
 * cloud-related URLs are set only when "cloud.url" has a value; the shop URLs are set every time.
 */
package common.util;

import android.content.Context;
import android.text.TextUtils;

public class GlobalConfig extends PropertyReader {
	
	private static GlobalConfig instance;
	
	private GlobalConfig(Context context) {
		super(context, "global.prop");
	}
	
	/**
	 * Double-checked creation. The context is used only on the first call; later calls ignore it.
	 */
	public static GlobalConfig getInstance(Context context) {
		if (instance == null) {
			synchronized (GlobalConfig.class) {
				if (instance == null) {
					instance = new GlobalConfig(context);
				}
			}
		}
		return instance;
	}
	
	@Override
	protected final void onLoaded() {
		super.onLoaded();
		
		// If the key is missing or empty, the whole block is skipped and those Urls fields keep
		// their earlier values, which are null at first.
		String baseCloudUrl = getStringOrNull("cloud.url");
		if (!TextUtils.isEmpty(baseCloudUrl)) {
			// Only checkUpdateUrl is prefixed with the base URL; the other values are used as
			// stored.
			Urls.checkUpdateUrl = baseCloudUrl + getString("checkupdate.url");
			Urls.creditHost1 = getString("credit.url.host1");
			Urls.creditHost2 = getString("credit.url.host2");
			Urls.downloadHost = getString("download.host");
			Urls.taskUploadUrl = getString("credit.task.upload.url");
			Urls.taskListUrl = getString("credit.task.list.url");
			Urls.prizeInfoUrl = getString("credit.lottery.prize_info.url");
			Urls.drawUrl = getString("credit.lottery.draw.url");
			Urls.inviteCodeUrl = getString("credit.invite.get_code.url");
			Urls.shareInfoUrl = getString("credit.share.info.url");
			Urls.shareInfoUploadUrl = getString("credit.share.info.upload.url");
			Urls.shareFriendListUploadUrl = getString("credit.share.friend.list.upload.url");
			Urls.shareFriendListUrl = getString("credit.share.friend.list.url");
			Urls.shareRecordUploadUrl = getString("credit.share.record.upload.url");
			Urls.userInfoUrl = getString("credit.user.info.url");
		}
		
		Urls.shopHost = getString("credit.shop.host");
		// If either key is missing, the concatenation produces the text "null" in place of the
		// missing part.
		Urls.shopGiftListUrl = Urls.shopHost + getString("credit.shop.gift.list");
	}
	
	/**
	 * Mutable static holders, null until onLoaded assigns them.
	 */
	public static final class Urls{
		public static String checkUpdateUrl;
		public static String creditHost1;
		public static String creditHost2;
		public static String downloadHost;
		public static String taskUploadUrl;
		public static String taskListUrl;
		public static String prizeInfoUrl;
		public static String drawUrl;
		public static String inviteCodeUrl;
		public static String shareInfoUrl;
		public static String shareInfoUploadUrl;
		public static String shareFriendListUploadUrl;
		public static String shareFriendListUrl;
		public static String shareRecordUploadUrl;
		public static String userInfoUrl;
		
		public static String shopHost;
		public static String shopGiftListUrl;
	}
}
