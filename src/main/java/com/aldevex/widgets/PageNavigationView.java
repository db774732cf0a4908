/*
 * Draws a row of round page dots and lets a tap on a dot select that page. Sizes come from XML
 * attributes, and initialize replaces any left unset with density-based defaults, then derives
 * dotStep. onMeasure sizes the view from pageCount. onLayout then calls layoutDots, which decides
 * how many dots fit and where the row starts; onDraw and hitTestDot both read those results.
 * ACTION_DOWN records which dot is pressed, and a release within the touch slop selects it and
 * notifies the listener.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.aldevex.R;

/** Draws a series of round dots representing the state of a pager.
 *
 */
public class PageNavigationView extends View {

    /**
     * Fired only by taps that change the page, never by setCurrentPage.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int page);
    }

    private int pageCount;
    /**
     * Number of dots actually drawn; fewer than pageCount when the full row is wider than the
     * view.
     */
    private int visiblePages;

    private float density;

    private float dotSize;
    private float dotPadding;
    /**
     * Width of one dot cell: dotSize plus padding on both sides. Every size setter recomputes it.
     */
    private float dotStep;
    /**
     * A value below 0 means unset and becomes 2 dp in initialize; 0 turns the outline off.
     */
    private float dotStrokeWidth;

    private float rowWidth;
    /**
     * Top-left corner of the dot row in view coordinates, set by layoutDots.
     */
    private float startX, startY;
    private float downX, downY;

    private int touchSlop;

    private int dotFillColor = 0x99FFFFFF;
    private int dotStrokeColor = 0x99999999;
    private int currentDotFillColor = 0x99000000;
    private int currentDotStrokeColor = 0x99CCCCCC;
    private int selectedDotFillColor = 0x99000000;
    private int selectedDotStrokeColor = 0xFFFFFFFF;

    private int currentPage = 0;
    /**
     * Index of the dot under the finger, or -1 when none is pressed.
     */
    private int pressedPage = -1;

    private Paint paint;

    private OnPageChangeListener pageChangeListener;

    public PageNavigationView(Context context) {
        this(context, null, 0);
    }

    public PageNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Set before the attributes are read, so constructors without attrs still get the default
        // stroke in initialize.
        this.dotStrokeWidth = -1;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageNavigationView, defStyle, 0);
            this.dotSize = a.getDimension(R.styleable.PageNavigationView_dotSize, 0);
            this.dotPadding = a.getDimension(R.styleable.PageNavigationView_dotPadding, 0);
            this.dotStrokeWidth = a.getDimension(R.styleable.PageNavigationView_dotStrokeWidth, -1);
            this.dotFillColor = a.getColor(R.styleable.PageNavigationView_dotFillColor, 0x99FFFFFF);
            this.dotStrokeColor = a.getColor(R.styleable.PageNavigationView_dotStrokeColor, 0x99999999);
            this.currentDotFillColor = a.getColor(R.styleable.PageNavigationView_currentDotFillColor, 0x99000000);
            this.currentDotStrokeColor = a.getColor(R.styleable.PageNavigationView_currentDotStrokeColor, 0x99CCCCCC);
            this.selectedDotFillColor = a.getColor(R.styleable.PageNavigationView_selectedDotFillColor, 0x99000000);
            this.selectedDotStrokeColor = a.getColor(R.styleable.PageNavigationView_selectedDotStrokeColor, 0xFFFFFFFF);
        }

        this.initialize(context);
    }

    protected void initialize(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = configuration.getScaledTouchSlop();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.density = metrics.density;
        // Defaults at density 2: dotSize 24 px, dotPadding 14 px and stroke 4 px, so dotStep is 24
        // + 2 × 14 = 52 px.
        if (this.dotSize == 0) {
            this.dotSize = metrics.density * 12f;
        }
        if (this.dotPadding == 0) {
            this.dotPadding = (int) (metrics.density * 7f);
        }
        if (this.dotStrokeWidth < 0) {
            this.dotStrokeWidth = metrics.density * 2f;
        }

        this.dotStep = this.dotSize + 2f * this.dotPadding;

        this.paint = new Paint();
        // The paint starts at 2 px; only setPageDotStrokeWidth copies dotStrokeWidth into it.
        this.paint.setStrokeWidth(2);
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        // Both the measured width and the number of dots that fit depend on the page count, so a
        // new layout pass is needed.
        requestLayout();
        invalidate();
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * No range check is made: a page outside the drawn dots leaves no dot highlighted.
     */
    public void setCurrentPage(int page) {
        this.currentPage = page;
        invalidate();
    }

    public void setPageDotSize(float size) {
        // The size is given in dp and converted to pixels.
        this.dotSize = this.density * size;
        this.dotStep = this.dotSize + 2f * this.dotPadding;
        requestLayout();
        invalidate();
    }

    public void setPageDotPadding(int padding) {
        // Padding in dp is rounded to whole pixels.
        this.dotPadding = Math.round(padding * this.density);
        this.dotStep = this.dotSize + 2f * this.dotPadding;
        requestLayout();
        invalidate();
    }

    public void setPageDotStrokeWidth(float width) {
        // The width is in pixels, unlike the size and padding setters, and 0 or less stops
        // outlines from being drawn.
        this.dotStrokeWidth = width;
        this.paint.setStrokeWidth(this.dotStrokeWidth);
        invalidate();
    }

    public void setDotFillColor(int value) {
        this.dotFillColor = value;
        invalidate();
    }

    public void setDotStrokeColor(int value) {
        this.dotStrokeColor = value;
        invalidate();
    }

    public void setSelectedDotFillColor(int value) {
        this.selectedDotFillColor = value;
        invalidate();
    }

    public void setSelectedDotStrokeColor(int value) {
        this.selectedDotStrokeColor = value;
        invalidate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Override
    public void onMeasure(int hs, int vs) {
        int hmode = MeasureSpec.getMode(hs);
        int hsize = MeasureSpec.getSize(hs);
        int vmode = MeasureSpec.getMode(vs);
        int vsize = MeasureSpec.getSize(vs);

        float single = this.dotSize + 2f * this.dotPadding;

        int width;
        if (hmode == MeasureSpec.UNSPECIFIED || hmode == MeasureSpec.AT_MOST) {
            // Wrap-content width is one cell per page plus horizontal padding. For example, 5
            // pages at 52 px give 260 px plus padding, clamped to the limit under AT_MOST.
            width = getPaddingLeft() + getPaddingRight() + (int)Math.ceil(this.pageCount * single);
            if (hmode == MeasureSpec.AT_MOST) {
                width = Math.min(hsize, width);
            }
        } else {
            width = hsize;
        }

        int height;
        if (vmode == MeasureSpec.UNSPECIFIED || vmode == MeasureSpec.AT_MOST) {
            // Height is one cell plus vertical padding.
            height = (int)Math.ceil(single) + getPaddingTop() + getPaddingBottom();
            if (vmode == MeasureSpec.AT_MOST) {
                height = Math.min(vsize, height);
            }
        } else {
            height = vsize;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Dots are placed on every layout, so setters that call requestLayout move them even when
        // the bounds stay the same.
        layoutDots(right - left, bottom - top);
    }

    /**
     * Fits as many whole cells as the width allows and centers them. At width 200 px, 5 cells of
     * 52 px make a 260 px row, so 3 dots fit in 156 px starting at x 22. The row bottom sits on
     * the bottom padding, and horizontal padding is not subtracted.
     */
    protected void layoutDots(int width, int height) {
        this.visiblePages = this.pageCount;
        this.rowWidth = this.dotStep * this.pageCount;
        if (this.rowWidth > width) {
            this.visiblePages = (int) (width / this.dotStep);
            this.rowWidth = this.visiblePages * this.dotStep;
        }

        this.startX = (width - this.rowWidth) / 2;
        this.startY = height -getPaddingBottom() - this.dotStep;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawDots(canvas);
    }

    protected void drawDots(Canvas canvas) {
        // nothing to draw without pages
        if (this.pageCount < 1) return;

        // Skips the cell's padding to reach the circle's top-left corner.
        float x = this.startX + this.dotPadding;
        float y = this.startY + this.dotPadding;
        float radius = this.dotSize / 2;
        for (int i=0; i<this.visiblePages; i++) {
            drawDot(canvas, x, y, radius, i == this.currentPage, i == this.pressedPage);
            x += this.dotStep;
        }
    }

    protected void drawDot(Canvas canvas, float x, float y, float radius, boolean isCurrentPage, boolean isPressed) {

        // The pressed color wins over the current-page color, which wins over the normal color.
        int fillColor = isPressed ? this.selectedDotFillColor : (isCurrentPage ? this.currentDotFillColor : this.dotFillColor);
        this.paint.setColor(fillColor);
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x + radius, y + radius, radius, this.paint);

        // The outline is drawn over the fill with the same radius.
        if (this.dotStrokeWidth > 0) {
            int strokeColor = isPressed ? this.selectedDotStrokeColor : (isCurrentPage ? this.currentDotStrokeColor : this.dotStrokeColor);
            this.paint.setColor(strokeColor);
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(x + radius, y + radius, radius, this.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        float x = event.getX();
        float y = event.getY();
        // Masking strips the pointer index bits so the action can be compared directly.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                this.pressedPage = hitTestDot(x, y);
                if (this.pressedPage >= 0) {
                    this.downX = x;
                    this.downY = y;
                    invalidate();
                    // Returning true only for a press on a dot keeps this gesture's later events
                    // coming here. A press elsewhere receives no further events.
                    handled = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                float dx = x - this.downX;
                float dy = y - this.downY;
                // Squared distances avoid a square root: with a 16 px slop the limit is 256, so a
                // 10 px by 10 px drift (200) still counts as a tap. Tapping the current page does
                // nothing.
                if (this.pressedPage >= 0 && dx * dx + dy * dy < this.touchSlop * this.touchSlop && this.pressedPage != this.currentPage) {
                    setCurrentPage(this.pressedPage);
                    if (this.pageChangeListener != null) {
                        this.pageChangeListener.onPageSelected(this.pressedPage);
                    }
                }

                // intentional fall-through

            case MotionEvent.ACTION_CANCEL:
                // Also reached from ACTION_UP by fall-through, so the pressed highlight clears on
                // both lift and cancel.
                this.pressedPage = -1;
                invalidate();
                break;
        }

        return handled;
    }

    /**
     * Maps a point to a cell index in whole steps: with startX 22 and dotStep 52, x 130 gives 108
     * / 52 = 2. A point in a cell's padding counts as that dot.
     */
    protected int hitTestDot(float x, float y) {
        float localX = x - this.startX;
        float localY = y - this.startY;

        return ((localX >= 0)
                && (localX <= this.rowWidth)
                && (localY >= 0)
                && (localY <= this.dotStep)) ?
                    (int)(localX / this.dotStep)
                    : -1;
    }

}
