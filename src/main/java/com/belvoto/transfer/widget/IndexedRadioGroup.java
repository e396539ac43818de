/*
 * A LinearLayout that tracks one checked child by index. Setting an index checks that child and
 * unchecks the one before it. Children that are not CompoundButtons still count toward the index
 * but are never toggled. Only setCheckedIndex changes the index, and taps on children are not
 * observed here. It starts at -1, meaning none.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class IndexedRadioGroup extends LinearLayout {
    private int checkedIndex = -1;

    public IndexedRadioGroup(Context context) {
        super(context);
    }

    public IndexedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexedRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCheckedIndex(int index) {
        // Out-of-range or unchanged indices are ignored. With 3 children, both -1 and 3 return
        // here.
        if (index < 0 || index >= getChildCount() || checkedIndex == index) {
            return;
        }

        // On the first call checkedIndex is -1, and getChildAt returns null for it. The instanceof
        // check fails, so nothing is unchecked.
        setChildChecked(checkedIndex, false);
        checkedIndex = index;
        setChildChecked(checkedIndex, true);
    }

    public int getCheckedIndex() {
        return checkedIndex;
    }

    private void setChildChecked(int index, boolean checked) {
        View child = getChildAt(index);
        if (child instanceof CompoundButton) {
            ((CompoundButton) child).setChecked(checked);
        }
    }
}
