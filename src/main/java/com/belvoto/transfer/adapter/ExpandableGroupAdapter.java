/*
 * Base for an expandable list of checkable groups, each mapped to a list of checkable children.
 * Toggling a group or a child flips its checked flag, reports it to the subclass callbacks and
 * updates a per-group count of checked children. From that count, a group turns checked once all
 * its children are checked, and turns unchecked when one child of a full group is cleared. setData
 * replaces the whole model and resets those counts.
 */
package com.belvoto.transfer.adapter;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseExpandableListAdapter;

import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.ItemGroup;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ExpandableGroupAdapter<T extends BaseItem> extends BaseExpandableListAdapter {
    public LayoutInflater inflater;
    public ArrayList<ItemGroup> groups = new ArrayList<>();
    /**
     * Every group in groups needs an entry here, or getChildrenCount and getChildItem dereference
     * a null list.
     */
    public HashMap<ItemGroup, ArrayList<T>> childrenByGroup = new HashMap<>();
    // Number of checked children per group position
    public SparseIntArray expandedCounts = new SparseIntArray();

    public ExpandableGroupAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    protected abstract void onGroupToggled(ArrayList<? extends BaseItem> items, boolean isChecked);

    protected abstract void onChildToggled(BaseItem item, boolean isChecked);

    public final void bindGroupToggle(
            View indicator,
            final int groupPosition,
            final ItemGroup group) {
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ExpandableGroupAdapter.this.toggleGroup(groupPosition, group);
            }
        });
    }

    /**
     * Sets the count straight to all children or to zero. This method does not change the
     * children's own checked flags.
     */
    private void toggleGroup(int position, ItemGroup group) {
        boolean checked = !group.checked;
        group.checked = checked;
        onGroupToggled(group.items, checked);

        notifyDataSetChanged();

        expandedCounts.put(position, checked ? getChildrenCount(position) : 0);
    }

    public final void toggleChild(int groupPosition, int childPosition) {
        T child = getChildItem(groupPosition, childPosition);
        boolean checked = !child.checked;
        child.checked = checked;
        onChildToggled(child, checked);

        // SparseIntArray returns 0 for a group that was never toggled, so counting starts from
        // zero.
        int checkedCount = expandedCounts.get(groupPosition);
        int updatedCount = checked ? checkedCount + 1 : checkedCount - 1;
        expandedCounts.put(groupPosition, updatedCount);

        int totalCount = getChildrenCount(groupPosition);
        // Example with 3 children: from a count of 2, checking one gives 3, which equals the
        // total, so the group becomes checked. From 3, unchecking one gives 2 while the old count
        // equalled the total, so the group becomes unchecked. Other changes leave the group flag
        // as it is.
        if (updatedCount == totalCount) {
            groups.get(groupPosition).checked = true;
        } else if (checkedCount == totalCount) {
            groups.get(groupPosition).checked = false;
        }

        notifyDataSetChanged();
    }

    public void setData(ArrayList<ItemGroup> groups, HashMap<ItemGroup, ArrayList<T>> items) {
        this.groups.clear();
        this.groups.addAll(groups);
        childrenByGroup.clear();
        childrenByGroup.putAll(items);
        // Counts are keyed by group position, so old counts would not fit the new groups.
        expandedCounts.clear();
        notifyDataSetChanged();
    }

    public final T getChildItem(int groupPosition, int childPosition) {
        return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenByGroup.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and hasStableIds is false, so items keep no identity across data
        // changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
