/*
 * A horizontal strip of page titles for a ViewPager, with an indicator bar and a bottom divider
 * drawn in onDraw. setViewPager wraps one title per adapter page, built by the TitleViewCreator,
 * in a clickable FrameLayout tagged with its index, and registers a page listener that moves the
 * indicator and scrolls the strip as pages slide. onMeasure measures titles at their natural
 * width, or stretches them equally to fill the width when fillWidth is on, and derives maxScrollX
 * and the per-page step itemOffset that the listener uses. When the titles are wider than the
 * view, the user can drag and fling the strip through the scroller, with edge glows at the ends;
 * when they fit, drags are passed to the ViewPager as fake drags. A selection requested before the
 * first layout is held in pendingItem and applied once that layout finishes.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.belvoto.R;

/**
 * 自定义ViewPager的标题<br>
 * 标题总宽度不足单屏时，可拉伸标题填满单屏（由{@code fillWidth}控制是否使能）
 */
public class PagerHeader extends ViewGroup {

    private Context context;

    // 属性设置的颜色
    private int indicatorColor;
    // 属性设置的高度
    private int indicatorHeight;
    // 底部分割线颜色
    private int dividerColor;
    // 底部分割线高度
    private int dividerHeight;
    // indicator实际显示的宽度
    private int indicatorWidth;
    // indicator左侧距离对应title左侧的距离
    private int indicatorOffset;
    // 是否拉伸标题至单屏填满
    private boolean fillWidth;

    // indicator左侧坐标（绝对距离）
    private int indicatorLeft;
    // indicator右侧坐标（绝对距离）
    private int indicatorRight;

    // 每切换一页标题栏滚动的距离
    private int itemOffset;

    // 最大可划动距离
    private int maxScrollX;

    // 数据初始化完成
    private boolean titlesReady;

    // May be null
    private PagerHeader.OnViewPageChangeListener pageChangeListener;
    /**
     * Called after a title tap has already switched the ViewPager, with the tapped index.
     */
    private PagerHeader.OnTitleClickListener titleClickListener;

    /**
     * Set by setViewPager; title taps do nothing while it is null.
     */
    private ViewPager viewPager;

    // 当前选中的标题索
    private int selectedIndex;

    // 当前选中的标题view
    private View selectedTab;

    // 直接修改当前位置
    int currentScrollX;
    // 按下时手指位置
    int downX;

    // 滑动过程中，手指所在位置
    int moveX;
    // 是否禁止标题随页面自动滚动
    private boolean noAutoScroll;
    // 临界值
    private int touchSlop;

    /**
     * Fling limits in pixels per second from ViewConfiguration: the maximum caps the measured
     * velocity, and only speeds above the minimum start a fling.
     */
    private int maxFlingVelocity;

    private int minFlingVelocity;

    /**
     * Set by the first global layout; until then setCurrentItem only records pendingItem, because
     * child bounds are not yet known.
     */
    boolean laidOut;
    /**
     * True while the ViewPager reports scroll state 1; onPageSelected then snaps the indicator
     * onto the newly selected title.
     */
    boolean dragging;
    /**
     * True when indicatorOffset is positive. In that mode titles start at indicatorOffset, the
     * strip scroll follows each title's left edge, indicatorWidth is not used, and the strip never
     * intercepts touches for dragging.
     */
    private boolean offsetIndicator;

    /**
     * Set once a move passes touchSlop, or when a touch lands during a running fling; from then on
     * the strip owns the gesture.
     */
    private boolean beingDragged;

    /**
     * -1 means no selection is waiting for the first layout.
     */
    private int pendingItem = -1;

    /**
     * Builds the title views. It has to be set before setViewPager, because that is the only place
     * titles are added.
     */
    private TitleViewCreator titleViewCreator;

    /**
     * Both paints are configured once in the constructor from the styled colours and heights.
     */
    private Paint indicatorPaint;
    private Paint dividerPaint;

    /**
     * Obtained in the constructor, released at the end of each drag by recycleVelocityTracker, and
     * obtained again lazily in onTouchEvent.
     */
    private VelocityTracker velocityTracker;

    /**
     * Drives flings of the strip; computeScroll reads its position on each frame.
     */
    private android.support.v4.widget.ScrollerCompat scroller;

    /**
     * Overscroll glows for the two ends. Drags past a limit pull them and flings past a limit feed
     * them velocity; draw renders them rotated onto the vertical edges.
     */
    private android.support.v4.widget.EdgeEffectCompat leftEdgeEffect;
    private android.support.v4.widget.EdgeEffectCompat rightEdgeEffect;

    /**
     * Marker type for an optional page-change listener; it declares no methods, so the strip calls
     * nothing on it.
     */
    public interface OnViewPageChangeListener {
        // DO NOTHING
    }

    /**
     * Notified with the index of a tapped title.
     */
    public interface OnTitleClickListener {
        void onTitleClick(int position);
    }

    // click tab listener
    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (viewPager != null) {
                // The index was stored on the wrapper in setViewPager under this view's id as the
                // tag key, so the same key reads it back here.
                Integer position = (Integer) v.getTag(getId());
                viewPager.setCurrentItem(position);
                if (titleClickListener != null) {
                    titleClickListener.onTitleClick(position);
                }
            }
        }
    };

    // viewpage change listener
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        // Target strip scroll, recomputed on each onPageScrolled call.
        int scrollX;

        // Called repeatedly while pages slide. position is the left page and positionOffset runs
        // from 0 to 1 toward position + 1, so every value here is a linear blend between those two
        // titles.
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (offsetIndicator) {
                View currentTitle = getChildAt(position);
                View nextTitle = getChildAt(position + 1);

                // In offset mode the strip scrolls so that the current title's left edge sits
                // indicatorOffset pixels from the view's left side, matching where onLayout placed
                // the first title.
                scrollX = currentTitle.getLeft() - indicatorOffset;
                if (nextTitle == null) {
                    // selected last one
                    indicatorLeft = currentTitle.getLeft();
                    indicatorRight = currentTitle.getRight();
                } else {
                    // Blends toward the next title's scroll target; for example, lefts of 100 and
                    // 250 with an offset of 40 give 60 and 210, and a positionOffset of 0.5 gives
                    // 135.
                    scrollX += (int) ((nextTitle.getLeft() - indicatorOffset - scrollX) * positionOffset);
                    // Centres are measured from the blended scroll plus indicatorOffset, so the
                    // indicator stays at that screen point while its width blends between the two
                    // titles; for example, scroll 135, offset 40, widths 80 and 120 at 0.5 give a
                    // centre of 225, a width of 100, and edges 175 to 275.
                    int currentX = scrollX + indicatorOffset + currentTitle.getWidth() / 2;
                    int targetX = scrollX + indicatorOffset + nextTitle.getWidth() / 2;
                    currentX = (int) (currentX + (targetX - currentX) * positionOffset);

                    int currentWidth = currentTitle.getWidth();
                    int targetWidth = nextTitle.getWidth();
                    currentWidth = (int) (currentWidth + (targetWidth - currentWidth) * positionOffset);

                    indicatorLeft = currentX - currentWidth / 2;
                    indicatorRight = indicatorLeft + currentWidth;
                }
            } else {
                View currentTab = getChildAt(position);
                View nextTab = getChildAt(position + 1);
                if (nextTab == null) {
                    // selected last one
                    indicatorLeft = currentTab.getLeft();
                    indicatorRight = currentTab.getRight();
                } else {
                    // Each edge is interpolated separately and rounded by adding 0.5 before
                    // truncation; for example, rights of 200 and 320 at offset 0.25 give 230.
                    int currentIndicatorRight = currentTab.getRight();
                    int nextIndicatorRight = nextTab.getRight();
                    indicatorRight = (int) (currentIndicatorRight + (nextIndicatorRight - currentIndicatorRight)
                            * positionOffset + 0.5);

                    int currentIndicatorLeft = currentTab.getLeft();
                    int nextIndicatorLeft = nextTab.getLeft();
                    indicatorLeft = (int) (currentIndicatorLeft + (nextIndicatorLeft - currentIndicatorLeft) * positionOffset + 0.5);
                }
                // A fixed indicatorWidth keeps the blended centre but replaces the width; for
                // example, edges 100 and 200 with a width of 40 give 130 to 170.
                if (indicatorWidth != 0) {
                    int center = (indicatorLeft + indicatorRight) / 2;
                    indicatorLeft = center - indicatorWidth / 2;
                    indicatorRight = indicatorLeft + indicatorWidth;
                }

                // scroll title group
                scrollX = (int) (itemOffset * position + itemOffset * positionOffset + 0.5);
                if (scrollX < 0) {
                    scrollX = 0;
                }
                if (scrollX > maxScrollX) {
                    scrollX = maxScrollX;
                }
            }

            // With noAutoScroll set, the indicator still moves but the strip stays where the user
            // left it.
            if (!noAutoScroll) {
                scrollTo(scrollX, 0);
            }
            if (pageChangeListener != null) {
                OnViewPageChangeListener listener = pageChangeListener;
            }

            // Redraws so the indicator appears at its new edges.
            invalidate();
        }

        // Moves the selected state from the previous title wrapper to the new one. During a user
        // drag the indicator is also snapped to the new title's full bounds.
        @Override
        public final void onPageSelected(int position) {
            getChildAt(selectedIndex).setSelected(false);
            selectedIndex = position;
            selectedTab = getChildAt(position);
            selectedTab.setSelected(true);

            if (dragging) {
                View selectedTab = getChildAt(position);
                indicatorLeft = selectedTab.getLeft();
                indicatorRight = selectedTab.getRight();
                invalidate();
            }
            if (pageChangeListener != null) {
                OnViewPageChangeListener listener = pageChangeListener;
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            // State 1 is the ViewPager dragging state, so settling and idle both clear the flag.
            dragging = state == 1;

            if (pageChangeListener != null) {
                OnViewPageChangeListener listener = pageChangeListener;
            }
        }

    };

    public PagerHeader(Context context) {
        this(context, null);
    }

    public PagerHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Attributes are read by index, so these indices must follow the order in
        // R.styleable.PagerHeader. fillWidth defaults to true and noAutoScroll to false.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PagerHeader);
        indicatorColor = ta.getColor(0, 0);
        indicatorHeight = ta.getDimensionPixelSize(2, 0);
        indicatorWidth = ta.getDimensionPixelSize(1, 0);
        dividerColor = ta.getColor(3, 0);
        dividerHeight = ta.getDimensionPixelSize(4, 0);
        indicatorOffset = ta.getDimensionPixelSize(5, 0);
        fillWidth = ta.getBoolean(6, true);
        noAutoScroll = ta.getBoolean(7, false);
        // Any positive indicatorOffset switches indicator placement and scrolling to offset mode.
        offsetIndicator = indicatorOffset > 0;
        ta.recycle();

        // ViewGroups skip onDraw by default, and clearing this flag lets the divider and indicator
        // be drawn.
        setWillNotDraw(false);
        indicatorPaint = new Paint();
        indicatorPaint.setStrokeWidth(indicatorHeight);
        indicatorPaint.setColor(indicatorColor);
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth(dividerHeight);
        dividerPaint.setColor(dividerColor);

        scroller = android.support.v4.widget.ScrollerCompat.create(this.context, null);
        velocityTracker = VelocityTracker.obtain();
        leftEdgeEffect = new android.support.v4.widget.EdgeEffectCompat(this.context);
        rightEdgeEffect = new android.support.v4.widget.EdgeEffectCompat(this.context);

        ViewConfiguration vc = ViewConfiguration.get(this.context.getApplicationContext());
        // Touch slop and fling speeds are scaled for the screen density.
        touchSlop = vc.getScaledTouchSlop();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();

        // the layout may not have been rendered yet
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // The listener removes itself, so only the first layout applies pendingItem or the
                // initial indicator.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                laidOut = true;
                if (getChildCount() > 0) {
                    // A pending selection wins. Otherwise the indicator is placed under the first
                    // title only when there is no pager, or the pager is on page 0.
                    if (pendingItem != -1) {
                        // pending item
                        setCurrentItem(pendingItem);
                        pendingItem = -1;
                        // render initial data
                    } else if (viewPager == null || viewPager.getCurrentItem() == 0) {
                        updateIndicator(0);

                        if (pageChangeListener != null) {
                            OnViewPageChangeListener listener = pageChangeListener;
                        }
                    }
                }
            }
        });
    }

    public void setOnTitleClickListener(PagerHeader.OnTitleClickListener listener) {
        titleClickListener = listener;
    }

    public void setOnViewPageChangeListener(PagerHeader.OnViewPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Returns early without building titles when the pager or its adapter is missing. Titles are
     * only built when a TitleViewCreator is already set.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (this.viewPager == null || this.viewPager.getAdapter() == null) {
            return;
        }
        // setOnPageChangeListener replaces any single listener the pager already had.
        this.viewPager.setOnPageChangeListener(pageListener);
        int length = this.viewPager.getAdapter().getCount();

        if (titleViewCreator != null) {
            for (int i = 0; i < length; ++i) {
                FrameLayout group = new FrameLayout(context);
                // The creator receives a null old view and the new wrapper as parent; the view it
                // returns is added to the wrapper here.
                View titleView = titleViewCreator.createTitleView(i, null, group);
                group.setTag(getId(), i);
                group.setOnClickListener(tabClickListener);
                // The title's own width and height are kept when it has layout params; otherwise
                // it wraps its width and fills the height. In both cases it is centred in the
                // wrapper.
                LayoutParams lp = titleView.getLayoutParams();
                FrameLayout.LayoutParams params;
                if (lp != null) {
                    params = new FrameLayout.LayoutParams(lp.width, lp.height);
                } else {
                    params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                params.gravity = Gravity.CENTER;
                group.addView(titleView, params);
                addView(group);
            }
        }

        // The first title starts selected, which needs at least one child, so the creator and a
        // non-empty adapter are preconditions here.
        selectedTab = getChildAt(0);
        selectedTab.setSelected(true);
        invalidate();

        // Until this is set, onTouchEvent falls back to the default handling.
        titlesReady = true;

    }

    /**
     * Posts a rebuild pass to run later on the UI thread. Each call passes the existing child,
     * which is the FrameLayout wrapper rather than the title inside it, as oldView, with this
     * strip as parent. The return value is ignored, so the creator must update the given view in
     * place.
     */
    public final void refreshTitles() {
        post(new Runnable() {
            @Override
            public void run() {
                if (titleViewCreator != null) {
                    int count = getChildCount();
                    for (int i = 0; i < count; i++) {
                        titleViewCreator.createTitleView(i, getChildAt(i), PagerHeader.this);
                    }
                }
            }
        });
    }

    /**
     * Used when a child is added without params, as the wrappers in setViewPager are: natural
     * width, full height.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec size is taken as the available page width whatever its mode. Children are
        // first measured with unbounded width so each reports its natural width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int pageWidth = width - getPaddingLeft() - getPaddingRight();
        int childWidth = 0;

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        int length = getChildCount();

        // measure all childView,get total childWidth
        for (int i = 0; i < length; i++) {
            View child = getChildAt(i);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            childWidth += child.getMeasuredWidth();

            // Height grows to the tallest child when one is taller than the spec height.
            height = height < child.getMeasuredHeight() ? child.getMeasuredHeight() : height;
        }

        width = childWidth + getPaddingLeft() + getPaddingRight();

        // if fill pageWidth,enlarge childWidth
        if (fillWidth && width <= pageWidth) {
            childWidth = (int) (pageWidth * 1.0 / length + 0.5);
            for (int i = 0; i < length; i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

            width = pageWidth;
        }

        // maxScrollX is the overflow beyond one page, and itemOffset spreads it over the page
        // steps. For example, content 1500 wide on a page of 1080 with 5 titles gives a maxScrollX
        // of 420 and an itemOffset of 105.
        maxScrollX = Math.max(0, width - pageWidth);
        itemOffset = (int) Math.max(0.0, (width - pageWidth) * 1.0 / (length - 1) + 0.5);

        // The view always takes the page width; content wider than that is reached only by
        // scrolling.
        setMeasuredDimension(pageWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int length = getChildCount();

        // Children are placed edge to edge from indicatorOffset at their measured sizes, without
        // padding; scrolling, not layout, moves them across the view.
        int cl = indicatorOffset;

        for (int i = 0; i < length; i++) {
            View child = getChildAt(i);
            int cr = cl + child.getMeasuredWidth();
            child.layout(cl, 0, cr, child.getMeasuredHeight());
            cl = cr;
        }

    }

    /**
     * The indicator is a filled rectangle from indicatorLeft to indicatorRight in content
     * coordinates along the bottom edge. It is indicatorHeight tall, or 5 pixels when no height is
     * set.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int h = getMeasuredHeight();

        // 代码来画分割线
        final int y = getHeight() - dividerHeight / 2;
        // The divider spans only the visible window, so it is shifted by the scroll offset to stay
        // under the screen while the titles scroll.
        float startX = getScrollX();
        float stopX = getScrollX() + getWidth();
        canvas.drawLine(startX, y, stopX, y, dividerPaint);

        // 纯代码来画indicator
        canvas.drawRect(indicatorLeft, indicatorHeight > 0 ? h - indicatorHeight : h - 5, indicatorRight, h + 1, indicatorPaint);
    }

    /**
     * Edge glows are drawn over the normal content. The left glow is rotated 270 degrees and the
     * right glow 90 degrees so each runs along a vertical edge, and both are translated by the
     * scroll offset to stay on screen. Another frame is requested while either glow still needs
     * drawing.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        boolean needsInvalidate = false;
        final int height = getHeight();
        final int width = getWidth();
        if (!leftEdgeEffect.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.rotate(270);
            canvas.translate(-height, getScrollX());
            leftEdgeEffect.setSize(height, width);
            needsInvalidate |= leftEdgeEffect.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!rightEdgeEffect.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.rotate(90);
            canvas.translate(0, -(getScrollX() + width));
            rightEdgeEffect.setSize(height, width);
            needsInvalidate |= rightEdgeEffect.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (needsInvalidate) {
            invalidate();
        }
    }

    /**
     * Before the first layout only the position is stored, and a second early call replaces it.
     * After layout the method moves the pager and places the indicator.
     */
    public void setCurrentItem(int position) {
        // not laidOut
        if (!laidOut) {
            pendingItem = position;
        } else {
            viewPager.setCurrentItem(position);
            updateIndicator(position);
        }
    }

    /**
     * In offset mode the indicator is set only if it has never been placed (its right edge is
     * still 0), which leaves later moves to onPageScrolled. Otherwise the indicator is fitted to
     * the title or, with indicatorWidth, centred on it; for example, a title spanning 200 to 360
     * with a width of 40 gives 260 to 300.
     */
    private void updateIndicator(int position) {
        View view = getChildAt(position);

        if (offsetIndicator) {
            // indicator is initialized
            if (indicatorRight != 0) {
                return;
            }

            indicatorLeft = view.getLeft();
            indicatorRight = view.getRight();

            invalidate();
        } else {
            if (indicatorWidth == 0) {
                indicatorLeft = view.getLeft();
                indicatorRight = view.getRight();
            } else {
                int center = (view.getLeft() + view.getRight()) / 2;
                indicatorLeft = center - indicatorWidth / 2;
                indicatorRight = indicatorLeft + indicatorWidth;
            }

            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In offset mode the strip never takes a gesture from its titles.
        if (offsetIndicator) {
            return false;
        }

        boolean result = false;
        final int action = ev.getAction();
        // Once dragging, every move is claimed without further checks.
        if (action == MotionEvent.ACTION_MOVE && beingDragged) {
            result = true;
        } else {
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) ev.getX();
                // Scroller isFinished
                beingDragged = !scroller.isFinished();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                beingDragged = false;
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_MOVE: {
                moveX = (int) ev.getX();
                int deltaX = Math.abs(downX - moveX);
                // Only movement past touchSlop starts a drag, so small jitter during a tap still
                // reaches the title. downX is reset so the first scroll step is measured from
                // here.
                if (deltaX > touchSlop) {
                    // Scroll to follow the motion event
                    beingDragged = true;
                    downX = moveX;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            default:
                break;
            }
            result = beingDragged;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!titlesReady) {
            return super.onTouchEvent(event);
        }

        // Every event, including the first down, is recorded so that the release can compute a
        // fling speed.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Remember where the motion event started
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            downX = (int) event.getX();
            break;

        case MotionEvent.ACTION_MOVE:
            if (beingDragged) {
                moveX = (int) event.getX();
                // deltaX is positive for a leftward finger move and scrolls toward later titles.
                // downX is reset so that each move applies only the step since the previous event.
                int deltaX = downX - moveX;
                downX = moveX;

                // view pager is null
                if (viewPager == null) {
                    return true;
                }

                // titles cannot scroll, drag the view pager instead
                if (maxScrollX == 0) {
                    // The finger motion is fed to the pager as a fake drag. If the pager refuses
                    // to start one, the move is still consumed.
                    if (!viewPager.isFakeDragging()) {
                        if (!viewPager.beginFakeDrag()) {
                            return true;
                        }
                    }
                    viewPager.fakeDragBy(-deltaX);
                    return true;
                }

                int scrollX = getScrollX();
                scrollX += deltaX;

                // Past either end, the whole step is dropped and turned into an edge pull sized as
                // a fraction of the view width; for example, a 54-pixel step on a 1080-wide view
                // pulls by 0.05.
                if (scrollX < 0) {
                    leftEdgeEffect.onPull(Math.abs(deltaX) * 1.0f / getWidth());
                    deltaX = 0;
                } else if (scrollX > maxScrollX) {
                    rightEdgeEffect.onPull(Math.abs(deltaX) * 1.0f / getWidth());
                    deltaX = 0;
                }

                scrollBy(deltaX, 0);

                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (beingDragged) {
                final VelocityTracker velocityTracker = this.velocityTracker;
                // Velocity is in pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int initialVelocity = (int) velocityTracker.getXVelocity();
                int scrollX = getScrollX();

                // titles cannot scroll, finish dragging the view pager
                if (maxScrollX <= 0) {
                    if (viewPager.isFakeDragging()) {
                        viewPager.endFakeDrag();
                    }
                } else if ((Math.abs(initialVelocity) > minFlingVelocity) && scrollX < maxScrollX) {
                    initialVelocity = (int) (initialVelocity + 0.5);
                    scroller.fling(scrollX, 0, -initialVelocity, 0, 0, maxScrollX, 0, 0);

                    invalidate();
                }
                // Ending the drag lets both edge glows fade out.
                beingDragged = false;
                recycleVelocityTracker();
                leftEdgeEffect.onRelease();
                rightEdgeEffect.onRelease();
            }
            break;
        default:
            break;
        }
        // Once titles exist, every event is consumed so that the strip keeps receiving the whole
        // gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        // 重写computeScroll()方法，并在其内部完成平滑滚动的逻辑
        if (scroller.computeScrollOffset()) {
            // Positions beyond either end feed the fling speed into that edge glow and are
            // clamped, so the strip never scrolls outside 0 to maxScrollX. Invalidating keeps
            // requesting frames until the scroller finishes.
            currentScrollX = scroller.getCurrX();
            if (currentScrollX < 0) {
                leftEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
            } else if (currentScrollX > maxScrollX) {
                rightEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
            }
            int clampedX = currentScrollX;
            if (currentScrollX < 0) {
                clampedX = 0;
            } else if (currentScrollX > maxScrollX) {
                clampedX = maxScrollX;
            }
            scrollTo(clampedX, 0);
            invalidate();
        }
    }

    /**
     * Nulling the field is what makes onTouchEvent obtain a fresh tracker on the next gesture.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void setTitleViewCreator(TitleViewCreator creator) {
        titleViewCreator = creator;
    }

    /**
     * Supplies the view for each page title. oldView is null when setViewPager builds titles, and
     * is the existing wrapper child when refreshTitles rebuilds them.
     */
    public static abstract class TitleViewCreator {
        public abstract View createTitleView(int position, View oldView, ViewGroup parent);
    }
}
