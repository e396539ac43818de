/*
 * Builds styled text that enlarges and recolors the first occurrence of a substring.
 */
package com.belvoto.transfer.widget;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

/**
 * 富文本处理
 *
 */
public final class SpannableUtils {
    /**
     * 高亮部分文字，比如关键字颜色变更、大小变更
     */
    public static SpannableString highlightText(String totalString, String highlight, float scale, int color) {
        SpannableString spanString = new SpannableString(totalString);
        // Only the first occurrence is styled. highlight must occur in totalString, since a -1
        // index makes setSpan throw. Example: "Got 5 apps" with "5" styles the range 4 to 5.
        int indexOf = totalString.indexOf(highlight);
        // A scale of 0 or less falls back to 1.5 * 10 / 7, about 2.14 times the normal size.
        RelativeSizeSpan span = new RelativeSizeSpan(scale > 0 ? scale : 1.5f * 10 / 7);
        spanString.setSpan(span, indexOf, indexOf + highlight.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);  
        spanString.setSpan(colorSpan, indexOf, indexOf + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }
}
