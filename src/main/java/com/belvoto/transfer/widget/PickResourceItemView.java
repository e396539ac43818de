/*
 * A list row that inflates a layout (item_pick_common unless the XML names another) into a
 * vertical LinearLayout, with a title, optional content and secondary title, a left image area and
 * a right action. Styled attributes set the initial texts, icon and dividers, plus two modes. The
 * left image type picks which of the three image views shows and the shadow corner radius; the
 * right action type shows nothing, a PaddingCheckBox or an arrow icon. Callers reach the child
 * views through getters and call updateDividers with the row's position to set spacing and
 * dividers in grouped lists.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.utils.CommonUtils;

public class PickResourceItemView extends LinearLayout {

    private TextView titleTV;
    private TextView secondaryTitleTV;
    private TextView contentTV;

    private View rightActionView;
    // 右侧箭头
    private ImageView rightIconIV;
    // 右侧复选框
    private PaddingCheckBox rightCheckBox;

    /**
     * Stays -1, which setRightActionType ignores, when no attributes are given; from XML it
     * defaults to 0, which hides the right action.
     */
    private int rightActionType = -1;

    private ImageView leftIconIV;
    private ImageView leftBigImageIV;

    private CircleImageView leftCircleIV;

    private View topSpacingView;
    private View bottomSpacingView;

    private ShadowLayout shadowLayout;

    private View dividerView;
    private View dividerView2;

    /**
     * Shadow corner radii in pixels, converted in initViews from 2 dp and 36 dp.
     */
    private int smallCornerRadius;
    private int largeCornerRadius;

    /**
     * Values 0 to 3 select the left image arrangement in setLeftImgType; without attributes it
     * stays 0.
     */
    private int leftImgType;

    /**
     * Mirrors the content visibility so that setEnableContentText can skip calls that change
     * nothing.
     */
    private boolean contentEnabled = true;

    private boolean secondaryTitleEnabled;

    public PickResourceItemView(Context context) {
        super(context);
        initViews(context, null);
    }

    public PickResourceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public PickResourceItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public TextView getSecondaryTitleTV() {
        return secondaryTitleTV;
    }

    public PaddingCheckBox getRightActionCB() {
        return rightCheckBox;
    }

    public TextView getTitleTV() {
        return titleTV;
    }

    public ImageView getLeftBigImageIV() {
        return leftBigImageIV;
    }

    /**
     * Sets the big left image, which is shown only in left image type 1.
     */
    public void setLeftBitImageRes(int res) {
        leftBigImageIV.setImageResource(res);
    }

    /**
     * A last row swaps the main divider for the second divider; other rows show the main divider
     * only.
     */
    public void setLastChild(boolean last) {
        if (last) {
            dividerView.setVisibility(View.GONE);
            dividerView2.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
            dividerView2.setVisibility(View.GONE);
        }
    }

    public TextView getContentTV() {
        return contentTV;
    }

    private void initViews(Context context, AttributeSet attrs) {
        int layoutId = R.layout.item_pick_common;
        setOrientation(LinearLayout.VERTICAL);

        TypedArray ta = null;
        if (attrs != null) {
            ta = context.obtainStyledAttributes(attrs, R.styleable.PickResourceItemView);
            // Attributes are read by index, so these indices must follow the order in
            // R.styleable.PickResourceItemView.
            layoutId = ta.getResourceId(9, R.layout.item_pick_common);
        }
        // The layout must be inflated before the lookups below. It has to provide every id used,
        // with a ShadowLayout, CircleImageView and PaddingCheckBox at the ids that are cast.
        inflate(context, layoutId, this);

        smallCornerRadius = CommonUtils.dpToPx(context, 2.0F);
        largeCornerRadius = CommonUtils.dpToPx(context, 36.0F);

        leftIconIV = (ImageView) findViewById(R.id.ivLeftIcon);
        titleTV = (TextView) findViewById(R.id.tvItemTitle);
        secondaryTitleTV = (TextView) findViewById(R.id.tvRightSecondaryTitle);
        contentTV = (TextView) findViewById(R.id.tvItemContent);
        rightActionView = findViewById(R.id.vArrowOrCB);
        rightIconIV = (ImageView) findViewById(R.id.ivItemIcon);
        rightCheckBox = (PaddingCheckBox) findViewById(R.id.itemCB);
        dividerView = findViewById(R.id.vDivide);
        dividerView2 = findViewById(R.id.vDivide2);
        shadowLayout = (ShadowLayout) findViewById(R.id.vShadow);
        leftBigImageIV = (ImageView) findViewById(R.id.ivLeftImage);
        leftCircleIV = (CircleImageView) findViewById(R.id.ivLeftCircleIV);
        topSpacingView = findViewById(R.id.vTopSpacing);
        bottomSpacingView = findViewById(R.id.vBottomSpacing);

        if (ta != null) {
            int iconResId = ta.getResourceId(0, 0);
            if (iconResId != 0) {
                leftIconIV.setImageResource(iconResId);
            }

            contentEnabled = ta.getBoolean(4, true);
            secondaryTitleEnabled = ta.getBoolean(3, false);

            leftImgType = ta.getInt(8, 0);
            rightActionType = ta.getInt(7, 0);

            String title = ta.getString(1);
            if (title != null) {
                titleTV.setText(title);
            }

            String core = ta.getString(2);
            if (core != null) {
                contentTV.setText(core);
            }

            // The dividers go through their setters, so the main divider shows and the second one
            // hides unless the XML says otherwise.
            setBottomDivideDisplay(ta.getBoolean(5, true));
            setBottomDivide2Display(ta.getBoolean(6, false));
            ta.recycle();
        }
        if (!contentEnabled) {
            contentTV.setVisibility(GONE);
        }
        // At setup the secondary title is only ever made visible; otherwise it keeps the
        // visibility from the layout.
        if (secondaryTitleEnabled) {
            secondaryTitleTV.setVisibility(VISIBLE);
        }

        // Both modes are applied after the attributes, so their defaults take effect too.
        setLeftImgType(leftImgType);
        setRightActionType(rightActionType);

    }

    /**
     * Returns at once when nothing changes; otherwise it switches between VISIBLE and GONE, so the
     * row height shrinks when the content is hidden.
     */
    public void setEnableContentText(boolean show) {
        if (show == contentEnabled) {
            return;
        }

        contentEnabled = show;
        contentTV.setVisibility(show ? VISIBLE : GONE);
    }

    public void setEnableSecondaryTitle(boolean show) {
        if (show == secondaryTitleEnabled) {
            return;
        }

        secondaryTitleEnabled = show;
        secondaryTitleTV.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After the normal layout, content is scrolled by half the bottom padding minus the top
        // padding; for example, a top of 8 and a bottom of 24 scroll it by 8 pixels. The divider
        // gets the same value as translation, which cancels the scroll for it.
        super.onLayout(changed, l, t, r, b);
        int dy = (getPaddingBottom() - getPaddingTop()) / 2;
        scrollTo(0, dy);
        if (dy != 0) {
            dividerView.setTranslationY(dy);
        }
    }

    public void setDisplayTopSpacing(boolean visible) {
        topSpacingView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDisplayBottomSpacing(boolean visible) {
        bottomSpacingView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBottomDivideDisplay(boolean visible) {
        dividerView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBottomDivide2Display(boolean visible) {
        dividerView2.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Type 1 shows only the big image and hides the shadow and circle, leaving the left icon as it
     * was. Other values outside 0 to 3 only store the type.
     */
    public void setLeftImgType(int leftImgType) {
        this.leftImgType = leftImgType;
        switch (leftImgType) {
        case 0:// 左侧icon 显示阴影 大圆角
            shadowLayout.setVisibility(View.VISIBLE);
            shadowLayout.setCornerRadius(largeCornerRadius);
            leftIconIV.setVisibility(View.VISIBLE);
            leftBigImageIV.setVisibility(View.GONE);
            leftCircleIV.setVisibility(View.GONE);
            break;
        case 1:// 左侧大图 无阴影 无圆角
            leftBigImageIV.setVisibility(View.VISIBLE);
            shadowLayout.setVisibility(View.GONE);
            leftCircleIV.setVisibility(View.GONE);
            break;
        case 2:// 左侧圆形图 显示阴影 大圆角
            shadowLayout.setVisibility(View.VISIBLE);
            shadowLayout.setCornerRadius(largeCornerRadius);
            leftCircleIV.setVisibility(View.VISIBLE);
            leftBigImageIV.setVisibility(View.GONE);
            leftIconIV.setVisibility(View.GONE);
            break;
        case 3:// 左侧普通icon 显示阴影 小圆角
            shadowLayout.setVisibility(View.VISIBLE);
            shadowLayout.setCornerRadius(smallCornerRadius);
            leftIconIV.setVisibility(View.VISIBLE);
            leftBigImageIV.setVisibility(View.GONE);
            leftCircleIV.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    public ImageView getLeftIconIV() {
        return leftIconIV;
    }

    public CircleImageView getLeftCircleIV() {
        return leftCircleIV;
    }

    /**
     * Making the box clickable also installs its own toggle listener, through
     * PaddingCheckBox.setClickable.
     */
    public void setRightCheckBoxClickable(boolean clickable) {
        rightCheckBox.setClickable(clickable);
    }

    public int getRightActionType() {
        return rightActionType;
    }

    /**
     * 0 hides the whole right area, 1 shows the checkbox, and 2 shows the arrow icon; any other
     * value is stored but changes no view.
     */
    public void setRightActionType(int type) {
        this.rightActionType = type;
        switch (type) {
        case 0:
            rightActionView.setVisibility(GONE);
            break;

        case 1:
            rightActionView.setVisibility(VISIBLE);
            rightCheckBox.setVisibility(VISIBLE);
            rightIconIV.setVisibility(GONE);
            break;

        case 2:
            rightActionView.setVisibility(VISIBLE);
            rightIconIV.setVisibility(VISIBLE);
            rightCheckBox.setVisibility(GONE);
            break;

        default:
            break;
        }
    }

    /**
     * Only the first row gets top spacing. The last row drops the main divider, gets bottom
     * spacing, and shows the second divider unless it is also in the last subgroup; for example,
     * index 2 of 3 in subgroup 0 of 2 shows the second divider.
     */
    public final void updateDividers(int index, int total, int subIndex, int subTotal) {
        setDisplayTopSpacing(index == 0);

        boolean isLastPosition = (index == total - 1);
        if (isLastPosition) {
            setBottomDivideDisplay(false);

            setBottomDivide2Display(subIndex != subTotal - 1);

            setDisplayBottomSpacing(true);
        } else {
            setBottomDivideDisplay(true);
            setBottomDivide2Display(false);
            setDisplayBottomSpacing(false);
        }
    }
}
