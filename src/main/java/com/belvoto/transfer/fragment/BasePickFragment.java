/*
 * Base class for the pick tabs: it keeps one root view across view recreations, loads data only on
 * the first ensureLoaded call, and forwards selection changes to the hosting
 * PickTransferFileActivity. onAttach stores the activity and its application context; after
 * onDetach clears the activity, notifyItemChecked and setAllChecked do nothing. If pendingLoad is
 * set before the view exists, onCreateView runs ensureLoaded once the view is built. Subclasses
 * supply createContentView and override loadOrRestore and startLoading.
 */
package com.belvoto.transfer.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.belvoto.transfer.PickTransferFileActivity;
import com.belvoto.transfer.model.BaseItem;

import java.util.ArrayList;

/**
 * 文件多选页Tab基类，实现管理多选的接口方法
 */
public abstract class BasePickFragment extends Fragment {
	protected String className = getClass().getName();
	
	protected Context context;
	protected Bundle extraBundle;
	/**
	 * Guards ensureLoaded so loadOrRestore runs at most once per instance.
	 */
	private boolean loaded = false;
    /**
     * Set from outside to ask for a load that onCreateView then performs.
     */
    public boolean pendingLoad = false;
    PickTransferFileActivity activity;

    public final void setExtraBundle(Bundle extraBundle) {
        this.extraBundle = extraBundle;
    }

//    <editor-fold desc="Lifecycle callbacks" defaultstate="collapsed">	
	/**
	 * 视图只创建一次并被复用，销毁视图时将其从父容器中移除
	 */
	private View rootView;
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Removing the cached view from its old parent lets the next onCreateView return it;
        // adding a view that still has a parent throws IllegalStateException.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        }
	}
	

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Built only once; later calls return the same view whatever container is passed.
		if (rootView == null) {
            rootView = createContentView(inflater, container);
        }
		
        if (pendingLoad) {
        	// Cleared before loading so the request is served only once.
        	pendingLoad = false;
            ensureLoaded();
        }
        
        return rootView;
	}
	
    /**
     * 返回Tab的视图，根据需要创建
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a PickTransferFileActivity, or this cast throws ClassCastException.
		this.activity = (PickTransferFileActivity) activity;
		// The application context outlives the activity.
		this.context = this.activity.getApplicationContext();
	}
//    </editor-fold>

	// <editor-fold desc="isVisible controls"
	// defaultstate="collapsed">
	/**
	 * 首次调用时加载数据，之后的调用不再重复加载
	 */
	public void ensureLoaded() {
		if (!loaded) {
			loaded = true;
			loadOrRestore();
		}
	}

    protected void loadOrRestore() {
    }

    protected void startLoading() {
    }
    // </editor-fold>

    /**
     * 发送文件选中通知或反选通知
     * @param item 业务对象
     * @param checked true选中，false反选
     */
    protected final void notifyItemChecked(BaseItem item, boolean checked) {
		if (activity != null) {
			activity.setSelected(item, checked);
		}
    }
    
    /**
     * 返回此Fragment是否可以多选的
     * @return true支持多选
     */
    public boolean isSelectable() {
    	// Defaults to false; subclasses that allow multi-select override it.
    	return false;
    }
    
    /**
     * 用于全选或反选，发送全选或反选通知
     * @param items 业务对象列表
     * @param checked true选中，false反选
     */
	protected final void setAllChecked(ArrayList<? extends BaseItem> items, boolean checked) {
		if (activity != null) {
			// Any exception ends the loop silently, and items already changed keep their new
			// state.
			try {
				for (BaseItem item : items) {
					// Only items whose flag differs are changed and reported, so the activity gets
					// no duplicate notifications.
					if (item.checked != checked) {
						item.checked = checked;
						activity.setSelected(item, checked);
					}
				}
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}
}
