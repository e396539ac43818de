/*
 * Lists native ads in one of two row layouts, a small one and a big one, chosen by position.
 * getView inflates the layout once per recycled view and passes the shared ImageLoader to its ad
 * view. It then binds the ad for the current position on every call.
 */
package com.belvoto.transfer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.facebook.ads.NativeAd;
import com.belvoto.R;
import com.belvoto.transfer.widget.BaseAdView;

import java.util.ArrayList;

public final class NativeAdAdapter extends BaseAdapter {
    private int style = 0;
    public ArrayList<NativeAd> ads = new ArrayList<>();
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public NativeAdAdapter(LayoutInflater layoutInflater, ImageLoader imageLoader) {
        inflater = layoutInflater;
        this.imageLoader = imageLoader;
    }

    public final void setAds(ArrayList<NativeAd> ads) {
        // Kept by reference, so the caller's own list is what is shown.
        this.ads = ads;
        notifyDataSetChanged();
    }

    public final int getCount() {
        return ads.size();
    }

    public final Object getItem(int position) {
        return ads.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final int getViewTypeCount() {
        return 2;
    }

    // 1 selects the big ad layout, 0 the small one
    public final int getItemViewType(int position) {
        // Style 0: every fifth position from 0 is big (0, 5, 10). Other styles: positions 0 to 2
        // of each block of five are big and positions 3 and 4 are small. For example, 7 gives 7 %
        // 5 = 2, so it is big.
        if (style == 0) {
            return position % 5 == 0 ? 1 : 0;
        } else {
            return position % 5 > 2 ? 0 : 1;
        }
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout is chosen only at inflation; recycled views match because ListView reuses
            // views of the same view type.
            int itemType = getItemViewType(position);
            convertView = inflater.inflate(
                    itemType == 0 ? R.layout.list_item_ad_min : R.layout.list_item_ad_big, parent, false);
            AdViewHolder holder = new AdViewHolder(convertView);
            holder.adView.setImageLoader(imageLoader);
            convertView.setTag(holder);
        }
        AdViewHolder holder = (AdViewHolder) convertView.getTag();
        NativeAd nativeAd = ads.get(position);
        holder.adView.setNativeAd(nativeAd);
        // Hides the divider under the last row only.
        holder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

        return convertView;
    }

    final class AdViewHolder {
        public BaseAdView adView;
        public View divider;

        public AdViewHolder(View itemView) {
            adView = (BaseAdView) itemView.findViewById(R.id.adView);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
