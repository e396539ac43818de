package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.belvoto.R;

import java.util.ArrayList;

public class AutoWrapLayout extends ViewGroup {
    /**
     * Filled by onMeasure and read by onLayout. Row i holds its children in order.
     */
    private SparseArray<ArrayList<View>> rowViews = new SparseArray<>();
    private int rowCount = 0;

    private int verticalSpacing;
    private int horizontalSpacing;

    /**
     * Constructs a {@code AutoWrapLayout}. Children are laid out in rows and
     * wrapped to a new row when the current one is full.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view
     */
    public AutoWrapLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AutoWrapLayout);
        horizontalSpacing = array.getDimensionPixelOffset(0, 0);
        verticalSpacing = array.getDimensionPixelOffset(1, 0);
        array.recycle();
    }

    /**
     * Constructs a {@code AutoWrapLayout}.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public AutoWrapLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set the horizontal spacing of the views.
     *
     * @param spacingPx The new horizontal spacing between views in pixels.
     */
    public void setHorizontalSpacing(int spacingPx) {
        // Negative and unchanged values are ignored, so no needless layout pass is requested.
        if (spacingPx >= 0 && horizontalSpacing != spacingPx) {
            horizontalSpacing = spacingPx;
            requestLayout();
        }
    }

    /**
     * Set the vertical spacing of the views.
     *
     * @param spacingPx The new vertical spacing between rows in pixels.
     */
    public void setVerticalSpacing(int spacingPx) {
        if (spacingPx >= 0 && verticalSpacing != spacingPx) {
            verticalSpacing = spacingPx;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the padding of the ViewGroup.
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        int measuredHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // The available row width excludes horizontal padding; the reported width adds it back.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // With an UNSPECIFIED width nothing wraps and all children share row 0.
        boolean isWidthUnlimited = widthMode == MeasureSpec.UNSPECIFIED;
        boolean needNewLine;
        int rowIndex = 0;
        int rowHeight = 0;
        int rowTotalHeight = 0;
        int rowWidth = 0;

        rowViews.clear();
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // Spacing precedes every child but the first, so the wrap check counts the gap before
            // it. Example: width 300, children 100 wide, spacing 10 give 100, then 210; 320
            // exceeds 300, so the third child starts row 1.
            if (i != 0) {
                childWidth += horizontalSpacing;
            }
            needNewLine = i != 0 && !isWidthUnlimited && (rowWidth + childWidth) > widthSize;
            if (needNewLine) {
                rowTotalHeight += rowHeight;
                rowIndex++;

                // The child starts the new row without leading spacing.
                rowWidth = child.getMeasuredWidth();
                rowHeight = 0;
            } else {
                rowWidth += childWidth;
            }
            ArrayList<View> viewsOfCurrentRow = rowViews.get(rowIndex);
            // A row's list is created when its first child arrives.
            if (viewsOfCurrentRow == null) {
                viewsOfCurrentRow = new ArrayList<>();
                rowViews.put(rowIndex, viewsOfCurrentRow);
            }
            viewsOfCurrentRow.add(child);

            int childHeight = child.getMeasuredHeight();
            if (childHeight > rowHeight) {
                rowHeight = childHeight;
            }
        }

        measuredHeight = rowTotalHeight + rowHeight + getPaddingTop() + getPaddingBottom();
        if (rowIndex != 0) {
            measuredHeight += verticalSpacing * rowIndex;
        }

        rowCount = rowViews.size();

        // EXACTLY and AT_MOST both report the full offered height; only UNSPECIFIED uses the
        // content height.
        setMeasuredDimension((isWidthUnlimited ? rowWidth : widthSize) + paddingLeft + paddingRight,
                heightMode != MeasureSpec.UNSPECIFIED ? heightSize : measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are relative to this view; l, t, r and b are not used.
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        for (int i = 0; i < rowCount; i++) {
            ArrayList<View> viewsOfCurrentRow = rowViews.get(i);
            // Rows stack with verticalSpacing between them, each as tall as its tallest child.
            // Children are top-aligned.
            if (i != 0) {
                childTop += verticalSpacing;
            }
            int count = viewsOfCurrentRow.size();
            int rowHeight = 0;
            childLeft = getPaddingLeft();
            for (int j = 0; j < count; j++) {
                View child = viewsOfCurrentRow.get(j);

                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                if (j != 0) {
                    childLeft += horizontalSpacing;
                }
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
                childLeft += width;

                rowHeight = Math.max(rowHeight, height);
            }
            childTop += rowHeight;
        }
    }

}
