/*
 * A frame that inflates an empty-state panel (progress bar plus message) and an
 * ExpandableListView, and passes list settings on to the inner list. setAdapter sets the adapter,
 * registers a shared DataSetObserver on it and runs the empty check at once. After that, every
 * change or invalidation runs the check again: no groups shows the panel, otherwise the panel is
 * hidden and the list shown. setEmptyType switches the panel between its message and its spinner.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvoto.R;

/**
 * 增加可折叠的ListView 控件
 */
public class EmptyExpandableListView extends FrameLayout {
    /**
     * 当数据为空时 显示的文字信息
     */
    private int noContentTextRes;

    private LinearLayout emptyLayout;
    /**
     * 获取数据中的进度条视图
     */
    private ProgressBar progressBar;
    private TextView emptyText;

    /**
     * Public and also returned by getListView, so callers can set it up directly.
     */
    public ExpandableListView listView;
    // (expand)可折叠列表框的数据观察者管理器
    ExpandableDataObserver observer = new ExpandableDataObserver();
    private ExpandableListAdapter adapter;

    public EmptyExpandableListView(Context context) {
        this(context, null);
    }

    public EmptyExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EmptyView);
        noContentTextRes = a.getResourceId(0, R.string.no_content);
        a.recycle();

        // Inflating with this frame as root makes the layout's views children here, so the
        // findViewById calls below search them.
        View.inflate(context, R.layout.layout_empty_expandlistview, this);
        emptyLayout = (LinearLayout) findViewById(R.id.vEmpty);
        emptyLayout.setGravity(Gravity.CENTER);

        progressBar = (ProgressBar) findViewById(R.id.pb);
        emptyText = (TextView) findViewById(R.id.tv);
        listView = (ExpandableListView) findViewById(R.id.elv);
    }

    public void setNoContentTextRes(int res) {
        noContentTextRes = res;
    }

    /**
     * 依据当前的状态类型 动态显示视图 (1: 无内容, 2: 加载中)
     * @param type
     */
    public void setEmptyType(int type) {
        // 1 shows the message and hides the spinner, 2 does the reverse, and any other value
        // changes nothing.
        switch (type) {
            case 1:
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                // The resource is read when this is called, so setNoContentTextRes only affects
                // later calls.
                emptyText.setText(noContentTextRes);
                break;
            case 2:
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 设置可折叠列表框的指示指标
     * @param indicator
     */
    public void setGroupIndicatory(Drawable indicator) {
        listView.setGroupIndicator(indicator);
    }

    /**
     * 设置可折叠列表框的分隔线高度
     * @param height
     */
    public void setIndicatorHeight(int height) {
        // Sets the divider height between list rows.
        listView.setDividerHeight(height);
    }

    /**
     * 展开所有的群组
     */
    public final void expandAllGroups() {
        // Does nothing before setAdapter. With 3 groups it expands indices 0, 1 and 2.
        if (adapter != null) {
            int count = adapter.getGroupCount();
            for (int i = 0; i < count; i++) {
                listView.expandGroup(i);
            }
        }
    }

    public void setAdapter(ExpandableListAdapter adapter) {
        listView.setAdapter(adapter);
        this.adapter = adapter;
        // 注册一个用于数据状态改变通告的接口
        adapter.registerDataSetObserver(observer);
        // Registering does not fire the observer, so the empty state is set once now.
        observer.updateEmptyState();
    }

    public ExpandableListView getListView() {
        return listView;
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
        listView.setOnChildClickListener(listener);
    }

    /**
     * 数据观察者
     */
    private final class ExpandableDataObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            updateEmptyState();
        }

        private void updateEmptyState() {
            // When there are no groups only the panel is made visible, and the list's visibility
            // is left as it was.
            if (adapter.getGroupCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onInvalidated() {
            updateEmptyState();
        }
    }
}
