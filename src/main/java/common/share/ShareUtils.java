/*
 * Helpers for Facebook that check whether its Android app is installed, open a page in that app or
 * in a browser, and share a link through the Facebook SDK share dialog. Every exception is
 * swallowed inside these methods. Only openFacebookPage reports a result, as its boolean;
 * shareLink gives no sign of whether anything was shared.
 */
package common.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import com.belvoto.transfer.utils.IntentHelper;

public final class ShareUtils {

    /**
     * The app counts as installed when the package manager knows its package;
     * NameNotFoundException means it is absent.
     */
    public static boolean isFacebookInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            PackageInfo info = pm.getPackageInfo("com.facebook.katana", 0);
            installed = (info != null);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean openFacebookPage(Context context) {
        boolean success = true;
        try {
            if (IntentHelper.isPackageInstalled(context, "com.facebook.katana")) {
                PackageInfo info = context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                // Three specific app versions skip the in-app page link and go straight to the
                // browser link below.
                if (info != null && !info.versionName.equals("11.0.0.8.23") && !info.versionName.equals("11.0.0.3.23") && !info.versionName.equals("11.0.0.1.23")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
                    intent.addFlags(524288);
                    if (!(context instanceof Activity)) {
                        intent.addFlags(268435456);
                    }
                    // If the app cannot open the page link, control falls through to the browser
                    // link below.
                    try {
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                    }
                }
            }

            // Browser fallback. The result turns false only when this start fails or when an
            // earlier step throws outside the inner try.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/exampleapp"));
            if (!(context instanceof Activity)) {
                intent.addFlags(268435456);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static void shareLink(Activity activity, String titleText, String descriptionText, String imageUrl, String link) {
        try {
            // All four values must be non-empty; otherwise the exception is caught below and
            // nothing is shared.
            if (TextUtils.isEmpty(titleText) || TextUtils.isEmpty(descriptionText) || TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(link)) {
                throw new RuntimeException("Must provide non-null content to share");
            }

            ShareContent content = new ShareLinkContent.Builder()
                    .setContentTitle(titleText)
                    .setContentDescription(descriptionText)
                    .setImageUrl(Uri.parse(imageUrl))
                    .setContentUrl(Uri.parse(link))
                    .build();
            // content comes from ShareLinkContent.Builder, so this resolves to ShareLinkContent.
            Class clazz = content instanceof ShareLinkContent ? ShareLinkContent.class :
                    (content instanceof SharePhotoContent ? SharePhotoContent.class : null);
            if (clazz == null) {
                throw new RuntimeException("not support shareContent");
            }
            // When the dialog cannot show this content type, nothing happens and no error is
            // reported.
            if (ShareDialog.canShow(clazz)) {
                new ShareDialog(activity).show(content);
            }
        } catch (Exception e) {
        }
    }
}
