/*
 * Subclasses supply a view through createContentView and react to changes by overriding
 * onDeviceChanged. This class caches the view from onCreateView until onDestroy and detaches it in
 * onDestroyView, so the same view can be returned again. onResume compares the latest id with the
 * one seen on the previous resume and raises a pending flag, which subclasses read and clear with
 * consumeReload. getOrPutTaskLong is a static helper over the "task" preferences.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.utils.TaskPrefs;

/**
 * Base fragment that keeps its content view across view re-creation and calls
 * {@link #onDeviceChanged()} when the value of TransferHistory.queryLatestId changes between resumes.
 */
public abstract class DeviceChangeFragment extends Fragment {

    /**
     * Set in onResume when the id changes and cleared only by consumeReload.
     */
    private boolean reloadPending = false;
    /**
     * Stays zero until the first resume that has an activity, so that resume only records the id
     * and never fires onDeviceChanged.
     */
    private long lastNetworkId;
    private View contentView;


    /**
     * Returning null, the default, leaves contentView null, so onCreateView asks again on every
     * view creation.
     */
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = createContentView(inflater, container) ;
        }
        return contentView ;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (contentView != null) {
            // Android allows a view only one parent. Removing it here lets the next onCreateView
            // hand the same view to a new container without addView throwing.
            ViewGroup parent = (ViewGroup) contentView.getParent() ;
            parent.removeView(contentView) ;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contentView = null ;
    }

    /**
     * Returns the stored valueKey only when needKey and valueKey both hold positive values.
     * Otherwise it commits needKey=checkValue and valueKey=defValue to the "task" preferences and
     * returns defValue. For example, with needKey unset, defValue 30 and checkValue 1, it stores 1
     * and 30 and returns 30.
     */
    protected static long getOrPutTaskLong(String needKey, String valueKey, long defValue, long checkValue, Context context){
        if(TaskPrefs.getLong3(context,needKey)>0L){
            long value= TaskPrefs.getLong3(context,valueKey);
            if(value>0L){
                return value;
            }
        }
        context.getSharedPreferences("task", Context.MODE_PRIVATE).edit().putLong(needKey,checkValue).putLong(valueKey,defValue).commit();
        return defValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            long currentNetworkId = TransferHistory.queryLatestId(activity.getApplicationContext());
            // Example: resumes that see id 5 and then 5 again do nothing. A later resume that sees
            // 7 sets the flag, calls onDeviceChanged and then stores 7.
            if (this.lastNetworkId > 0L && this.lastNetworkId != currentNetworkId) {
                this.reloadPending = true;
                this.onDeviceChanged();
            }
            this.lastNetworkId = currentNetworkId;
        }
    }

    public void onDeviceChanged() {
    }

    /**
     * Reports whether a change was seen since the last call and clears the flag, so each change is
     * reported once.
     */
    protected final boolean consumeReload() {
        boolean saved = this.reloadPending;
        this.reloadPending = false;
        return saved;
    }
}
