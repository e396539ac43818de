package org.galvalor.sdk.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Formats a string resource with one argument drawn in a colour.
 */
public final class TextFormatUtils {

    public static CharSequence formatWithColor(Context context, int stringRes, int colorRes, String arg) {
        String text = context.getString(stringRes, arg);
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(arg);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)), start,
                    start + arg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
