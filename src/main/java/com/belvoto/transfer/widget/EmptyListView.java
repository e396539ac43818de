/*
 * A frame that inflates an EmptyView and a ListView, reading the no-content message and an extra
 * bottom padding from attributes. setAdapter registers an observer that swaps the two views. A
 * count of 0 switches EmptyView to its message and hides the list, and otherwise the list is shown
 * and EmptyView hidden. Before any adapter is set, EmptyView stays in its own starting loading
 * state.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belvoto.R;

/**
 * 数据为空时显示空视图的List列表视图
 */
public class EmptyListView extends FrameLayout {
    /**
     * 无内容时提示文字的资源ID号
     */
    private int noContentTextRes;
    /**
     * Pixel size from the second attribute, default 0.
     */
    private int bottomPadding;

    /**
     * 适配器绑定所需私有成员
     */
    private EmptyView emptyView;
    private ListView listView;

    private BaseAdapter adapter;
    ListDataObserver observer = new ListDataObserver();

    public EmptyListView(Context context) {
        this(context, null);
    }

    public EmptyListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EmptyView);
        noContentTextRes = a.getResourceId(0, R.string.no_content);
        bottomPadding = a.getDimensionPixelSize(1, 0);
        a.recycle();

        // 将附加的效果视图 绑定到当前容器布局上
        View.inflate(context, R.layout.layout_empty_listview, this);
        emptyView = (EmptyView) findViewById(R.id.vEmpty);
        listView = (ListView) findViewById(R.id.vLv);

        // Only the bottom padding is replaced, and the other three sides are kept.
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), bottomPadding);
        if (bottomPadding != 0) {
            // Turning off clipping lets rows draw into the padded bottom area instead of being cut
            // off at it.
            listView.setClipToPadding(false);
            listView.setClipChildren(false);
        }

        // Passes the attribute's message resource on to the EmptyView, replacing the one it read
        // from its own attributes.
        if (noContentTextRes > 0) {
            emptyView.setNoContentTextResID(noContentTextRes);
        }
    }

    public ListView getInternalListView() {
        return listView;
    }

    public void setNoContentTextRes(int res) {
        // Takes effect the next time the EmptyView shows its no-content message.
        emptyView.setNoContentTextResID(res);
    }

    public void setEmptyType(int type) {
        emptyView.setEmptyType(type);
    }

    /**
     * 设置list视图的数据适配器
     *
     * @param adapter
     */
    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // Registering does not fire the observer, so the views are swapped once now.
        observer.updateEmptyState();
    }

    /**
     * 功能包装 子项点击事件监听器
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * 增加子项的长点击事件监听器
     *
     * @param listener
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        listView.setOnItemLongClickListener(listener);
    }

    /**
     * 内部类 监听器
     *
     * @func 构造list列表框的数据观察者管理器
     */
    private final class ListDataObserver extends DataSetObserver {
        public final void onChanged() {
            updateEmptyState();
        }

        /**
         * 更新list列表框的视图 内容
         * 绑定进度条视图
         */
        private void updateEmptyState() {
            if (adapter.getCount() == 0) {
                // Always switches to the message when empty. For example, setEmptyType(0) followed
                // by setAdapter with an empty adapter ends up showing the message, not the
                // spinner.
                emptyView.setEmptyType(1); // 无内容
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }

        public final void onInvalidated() {
            updateEmptyState();
        }
    }
}
