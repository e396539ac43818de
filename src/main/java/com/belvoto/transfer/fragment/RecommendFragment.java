/*
 * Shows a list of native ads handed in through setNativeAds, with an empty view for the waiting
 * and failed states. setNativeAds may run before or after onCreate and createContentView. Ads that
 * arrive early are kept in nativeAds and given to the adapter in onCreate. A null list sets
 * loadFailed, which createContentView uses to choose the empty type. onDestroy releases each ad
 * the adapter holds and stops the image request queue.
 */
package com.belvoto.transfer.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.NativeAd;
import com.belvoto.R;
import com.belvoto.transfer.UserCenterActivity;
import com.belvoto.transfer.adapter.NativeAdAdapter;
import com.belvoto.transfer.widget.EmptyView;

import java.util.ArrayList;

public final class RecommendFragment extends DeviceChangeFragment {
    private NativeAdAdapter adapter;
    private ListView listView;
    private ArrayList<NativeAd> nativeAds;
    private EmptyView emptyView;
    private boolean loadFailed;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This Volley queue belongs to this fragment. The ImageLoader below draws from it, and
        // onDestroy cancels its requests and stops it.
        requestQueue = Volley.newRequestQueue(getActivity());
        imageLoader = new ImageLoader(requestQueue, new com.belvoto.filemanager.FileExplorerActivity.EmptyImageCache());
        adapter = new NativeAdAdapter(getLayoutInflater(savedInstanceState), imageLoader);
        if (this.nativeAds != null) {
            adapter.setAds(this.nativeAds);
        }
    }

    @Override
    public final View createContentView(final LayoutInflater inflater, final ViewGroup viewGroup) {
        final View inflate = inflater.inflate(R.layout.fragment_recommend, viewGroup, false);
        this.listView = (ListView)inflate.findViewById(R.id.adLV);
        this.listView.setAdapter(this.adapter);
        this.emptyView = (EmptyView)inflate.findViewById(R.id.vEmpty);
        // Type 1 if an earlier setNativeAds call passed null, otherwise type 0. The view is hidden
        // entirely once ads are present.
        this.emptyView.setEmptyType(this.loadFailed ? 1 : 0);
        if (this.nativeAds != null) {
            this.emptyView.setVisibility(View.GONE);
        }
        final FragmentActivity activity = this.getActivity();
        if (activity instanceof UserCenterActivity) {
            // Hides the red dot inside the fourth header child of UserCenterActivity once this
            // page's view is created.
            final View viewById = ((UserCenterActivity)activity).header.getChildAt(3).findViewById(R.id.redDot);
            if (viewById != null) {
                viewById.setVisibility(View.INVISIBLE);
            }
        }
        return inflate;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        final NativeAdAdapter adapter = this.adapter;
        // Each ad the adapter holds is unregistered from its view and destroyed.
        for (int i = 0, size = adapter.ads.size(); i < size; ++i) {
            final NativeAd nativeAd = adapter.ads.get(i);
            nativeAd.unregisterView();
            nativeAd.destroy();
        }
        if (this.requestQueue != null) {
            this.requestQueue.cancelAll(new com.belvoto.filemanager.timeline.adapter.CancelAllCallback(null));
            this.requestQueue.stop();
        }
    }

    public final void setNativeAds(final ArrayList<NativeAd> nativeAds) {
        // A null list marks a failed load: loadFailed becomes true, and the empty view switches to
        // type 1 if it exists yet. A non-null list goes to the adapter only when onCreate has
        // already built it. Otherwise onCreate applies the stored list.
        if (nativeAds == null) {
            this.loadFailed = true;
            if (this.emptyView != null) {
                this.emptyView.setEmptyType(1);
            }
        }
        else if (this.adapter != null) {
            this.adapter.setAds(nativeAds);
            if (this.emptyView != null) {
                this.emptyView.setVisibility(View.GONE);
            }
        }
        this.nativeAds = nativeAds;
    }
}
