/*
 * Row view for a tools list: it inflates a layout holding an icon, a title and a divider into
 * itself and fills them from XML attributes. All of this setup happens in applyAttributes during
 * construction.
 */
package com.belvoto.filemanager.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;

public class ListLinearItemView extends FrameLayout {
    public ListLinearItemView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public ListLinearItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public ListLinearItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Without attributes nothing is inflated, so a view created in code stays empty.
        if (attrs == null) {
            return;
        }

        int imgRes = 0;
        String title;
        boolean enableDivide;
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ListLinearItemView);
        try {
            // Attribute index 2 is the divider flag, shown by default; index 1 is the title; index
            // 0 is the icon resource, which is 0 when absent.
            enableDivide = attributes.getBoolean(2, true);
            title = attributes.getString(1);
            imgRes = attributes.getResourceId(0, 0);
        } finally {
            attributes.recycle();
        }

        // Passing this as the root attaches the layout as a child, and the returned view is this
        // frame itself.
        View view = inflate(context, R.layout.filemanager_tools_item, this);
        ImageView dcdImg = view.findViewById(R.id.ivLeftImage);
        TextView dcdTitle = view.findViewById(R.id.tvItemTitle);
        View divide = view.findViewById(R.id.vDivide);

        // A missing icon leaves whatever image the layout declares.
        if (imgRes != 0)
            dcdImg.setImageResource(imgRes);
        dcdTitle.setText(title);

        if (!enableDivide)
            divide.setVisibility(GONE);
    }

}
