package com.belvoto.transfer.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with full-width header rows above its items. Headers are registered in
 * headerViewInfos before setAdapter; each takes a whole row, padded with empty cells.
 */
public class HeaderGridView extends GridView {

    /**
     * One header: its view, the full-width container it sits in, its item data and whether it
     * can be selected.
     */
    public static class FixedViewInfo {
        public View view;
        public ViewGroup viewContainer;
        public Object data;
        public boolean isSelectable;
    }

    public ArrayList<FixedViewInfo> headerViewInfos = new ArrayList<FixedViewInfo>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerViewInfos.size() > 0) {
            super.setAdapter(new HeaderViewGridAdapter(headerViewInfos, adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    private int columnCount() {
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    /**
     * Measures its child across the whole width of the grid, not just one column.
     */
    public class FullWidthFixedViewLayout extends FrameLayout {
        public FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int targetWidth = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (targetWidth > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Puts each header at the start of a row followed by empty cells, then the wrapped items.
     */
    public class HeaderViewGridAdapter implements WrapperListAdapter {
        public final DataSetObservable dataSetObservable = new DataSetObservable();
        private final ListAdapter adapter;
        private final ArrayList<FixedViewInfo> headers;

        public HeaderViewGridAdapter(ArrayList<FixedViewInfo> headers, ListAdapter adapter) {
            this.headers = headers;
            this.adapter = adapter;
        }

        private int headerCells() {
            return headers.size() * columnCount();
        }

        @Override
        public int getCount() {
            return headerCells() + (adapter != null ? adapter.getCount() : 0);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = headerCells();
            if (position < cells) {
                return position % columnCount() == 0 && headers.get(position / columnCount()).isSelectable;
            }
            return adapter == null || adapter.isEnabled(position - cells);
        }

        @Override
        public Object getItem(int position) {
            int cells = headerCells();
            if (position < cells) {
                return position % columnCount() == 0 ? headers.get(position / columnCount()).data : null;
            }
            return adapter != null ? adapter.getItem(position - cells) : null;
        }

        @Override
        public long getItemId(int position) {
            int cells = headerCells();
            if (adapter != null && position >= cells) {
                return adapter.getItemId(position - cells);
            }
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cells = headerCells();
            if (position < cells) {
                ViewGroup header = headers.get(position / columnCount()).viewContainer;
                if (position % columnCount() == 0) {
                    return header;
                }
                // The empty cells of a header row take the header's height and stay invisible.
                View filler = convertView != null && !(convertView instanceof FullWidthFixedViewLayout)
                        ? convertView : new View(parent.getContext());
                filler.setVisibility(View.INVISIBLE);
                filler.setMinimumHeight(header.getHeight());
                return filler;
            }
            return adapter.getView(position - cells, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            int cells = headerCells();
            if (position < cells) {
                return position % columnCount() == 0 ? IGNORE_ITEM_VIEW_TYPE : getViewTypeCount() - 1;
            }
            return adapter != null ? adapter.getItemViewType(position - cells) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return (adapter != null ? adapter.getViewTypeCount() : 0) + 1;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            dataSetObservable.registerObserver(observer);
            if (adapter != null) {
                adapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
            if (adapter != null) {
                adapter.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public boolean isEmpty() {
            return (adapter == null || adapter.isEmpty()) && headers.isEmpty();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }
    }
}
