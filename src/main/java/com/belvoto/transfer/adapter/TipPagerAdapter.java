/*
 * Supplies a three-page carousel of text tips whose middle page differs for receiving and sending.
 * Each page is a TextView inflated when the pager asks for it and removed when the pager destroys
 * it. The TipText is kept in the view's tag and points back to the view. currentView tracks the
 * first page while that page exists.
 */
package com.belvoto.transfer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvoto.R;

import java.util.ArrayList;

public final class TipPagerAdapter extends PagerAdapter {
    public ArrayList<TipText> tips;
    public Context context;
    public TextView currentView;

    public TipPagerAdapter(Context context, boolean isReceive) {
        this.context = context;
        Resources resources = context.getResources();
        tips = new ArrayList<>();

        tips.add(new TipText(resources.getString(R.string.radar_carousel_tip1), 0));
        if (isReceive) {
            tips.add(new TipText(resources.getString(R.string.radar_carousel_tip2_tap_receive), 1));
        } else {
            tips.add(new TipText(resources.getString(R.string.radar_carousel_tip2_tap_send), 1));
        }
        tips.add(new TipText(resources.getString(R.string.radar_carousel_tip3), 2));
    }

    @Override
    public final int getCount() {
        return tips.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the TextView itself as the page key, so matching is by identity.
        return view == object;
    }

    @Override
    public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
        viewGroup.removeView((View) object);
        // Once the first page is destroyed, currentView stays null until position 0 is created
        // again.
        if (object == currentView) {
            currentView = null;
        }
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int position) {
        TextView textView = (TextView) View.inflate(context, R.layout.item_auto_tip, null);
        TipText tip = tips.get(position);
        textView.setText(tip.text);
        textView.setTag(tip);
        // Replaced with the new view each time this page is recreated.
        tip.view = textView;
        // -1 is MATCH_PARENT, so each page fills the pager in both directions.
        viewGroup.addView(textView, new ViewGroup.LayoutParams(-1, -1));

        // Only position 0 sets currentView; paging to other tips does not move it.
        if (position == 0) {
            currentView = textView;
        }
        return textView;
    }

    public final class TipText {
        public String text;
        public int position;
        public View view;

        public TipText(String text, int position) {
            this.text = text;
            this.position = position;
        }

        @Override
        public final String toString() {
            return "TipText{text='" + text + "', position=" + position + "}";
        }
    }
}
