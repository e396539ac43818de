/*
 * Backs a drawer menu list made of ordinary entries and group headers, both held as MenuItem
 * objects. The type field (0 for an entry, 1 for a header) drives the view type and the enabled
 * state, and in non-zero menu styles it also picks the layout. getView inflates a layout once per
 * recycled view and caches its child views in a holder stored as the view's tag.
 */
package com.belvoto.transfer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;

import java.util.ArrayList;

public final class DrawerMenuAdapter extends BaseAdapter {
    public ArrayList<MenuItem> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private int menuStyle = 0;

    public DrawerMenuAdapter(LayoutInflater i, int style) {
        this.inflater = i;
        this.menuStyle = style;
    }

    public final void setItems(ArrayList<MenuItem> items) {
        // The list is kept by reference, so later changes by the caller appear after the next
        // notifyDataSetChanged.
        this.items = items;
        notifyDataSetChanged();
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int i) {
        return items.get(i);
    }

    public final long getItemId(int i) {
        return i;
    }

    public final int getViewTypeCount() {
        // Each MenuItem.type must be 0 or 1, because ListView requires view types below this
        // count.
        return 2;
    }

    public final int getItemViewType(int position) {
        return items.get(position).type;
    }

    public final boolean isEnabled(int position) {
        // Only plain entries are clickable; header rows of type 1 are disabled.
        return items.get(position).type == 0;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        MenuItem item = items.get(i);
        if (view == null) {
            int layoutId = R.layout.drawer_menu_item;
            // With menuStyle 0 both types share drawer_menu_item; otherwise headers get the group
            // layout. The layout is chosen only at inflation, and recycled views still match
            // because ListView reuses them by the type getItemViewType returns.
            if (menuStyle != 0 && item.type != 0) {
                layoutId = R.layout.filemanager_slidemenu_group;
            }
            view = inflater.inflate(layoutId, viewGroup, false);
            view.setTag(new MenuItemViewHolder(view));
        }
        MenuItemViewHolder holder = (MenuItemViewHolder) view.getTag();
        holder.title.setText(item.titleRes);
        // A layout without ivItemIcon or divider leaves the matching holder field null, hence
        // these checks.
        if (holder.icon != null) {
            holder.icon.setImageResource(item.iconRes);
        }
        if (holder.divider != null) {
            // The divider view is shown or hidden according to showBadge.
            holder.divider.setVisibility(item.showBadge ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    public static final class MenuItem {
        public int iconRes;
        public int titleRes;
        boolean showBadge;
        public int type = 0;
        public int extra;

        public MenuItem(int iconRes, int titleRes, boolean showBadge, int extra) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.showBadge = showBadge;
            this.extra = extra;
        }

        // Group header entry
        public MenuItem(int titleRes) {
            // Headers leave iconRes, showBadge and extra at their defaults.
            this.type = 1;
            this.titleRes = titleRes;
        }
    }

    private final class MenuItemViewHolder {
        public ImageView icon;
        public TextView title;
        public View divider;

        public MenuItemViewHolder(View itemView) {
            this.icon = (ImageView) itemView.findViewById(R.id.ivItemIcon);
            this.title = (TextView) itemView.findViewById(R.id.tvItemTitle);
            this.divider = itemView.findViewById(R.id.divider);
        }
    }
}
