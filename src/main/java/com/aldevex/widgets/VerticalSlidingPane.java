/*
 * Hosts a handle and a content view in a vertical column and slides that column up and down,
 * snapping its top edge to a list of anchor offsets. Anchor values come from XML or setters and
 * are turned into pixel offsets in updateAnchorOffsets, and onMeasure sizes the column for the
 * current anchor. Touches pass through onInterceptTouchEvent, which decides whether this view or a
 * scrolling child owns the gesture, and then through a GestureDetectorCompat whose callbacks drag,
 * fling or toggle the pane. settleToAnchor starts a ScrollerCompat animation, and computeScroll
 * moves the column each frame until a posted runnable records the final anchor. The current anchor
 * index and the scroll state are shared by all of these paths, and listeners are told of anchor
 * changes, drags, taps and size changes.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.aldevex.R;

import org.lucasr.twowayview.TwoWayView;

import java.util.ArrayList;

/**
 * A pane that slides vertically between a set of anchor positions. The pane consists of an
 * optional handle placed above a content view; an extra filler view is added below the content
 * when more than two anchor positions are defined.
 */
public class VerticalSlidingPane extends ViewGroup implements GestureDetector.OnGestureListener, ISlidingPane {

    /**
     * Gesture ownership: IDLE until the gesture's direction is known, DRAGGING while the pane
     * follows the finger, SETTLING while the scroller animates, IGNORE_EVENT when the gesture is
     * left to the children.
     */
    private enum ScrollState {
        IDLE,
        DRAGGING,
        SETTLING,
        IGNORE_EVENT
    }

    public interface OnHandleShowPressedListener {
        void onHandleShowPressed(MotionEvent e, View handleView, boolean pressed);
    }

    public interface OnHandleClickedListener {
        public void onHandleClicked(MotionEvent e, View handleView);
    }

    public interface OnPaneDraggedListener {
        /**
         * Called when dragging stops at a snap point with the pane index of the snap point
         *
         * @param paneIndex post-drag snap point
         */
        public void onPaneDragged(int paneIndex);
    }

    public interface OnPaneSizeChangedListener {
        /**
         * Called when sliding pane's outer size is changed
         */
        public void onPaneSizeChanged(int width, int height);
    }

    public interface OnPaneBackgroundClickedListener {
        /**
         * Called when touch is released on the underlying background
         */
        public void onBackgroundClicked(int x, int y);
    }

    private static final String TAG = HorizontalSlidingPane.class.getSimpleName();

    private ViewGroup pane;
    private LinearLayout.LayoutParams contentLayoutParams;
    private View middleView;

    private ScrollerCompat scroller;
    private Runnable settleRunnable;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;

    /**
     * Raw anchor values as parsed or set: fractions up to 1, pixel sizes above 1, or negative
     * values that fit the content.
     */
    private ArrayList<Float> anchorPositions;
    /**
     * Y offset of the pane's top for each anchor, in this view's coordinates; a larger offset puts
     * the pane lower, and index 0 is the most closed position in the usual setup. Holds at least
     * two entries even when fewer anchors exist.
     */
    private int[] anchorOffsets;
    private int handleHeight;
    private View handleView;
    private int handleResId;
    private View contentView;
    private int contentResId;
    /**
     * Index into anchorOffsets where the pane currently rests; onLayout places the pane's top at
     * that offset.
     */
    private int currentAnchorIndex;
    /**
     * When zero, background dimming and background taps are both turned off.
     */
    private int openBackgroundColor = 0;
    /**
     * Set after inflation so the first layout can hide the content while the pane is closed.
     */
    private boolean needsInitialLayout;

    /**
     * Half the system touch slop, so vertical drags start after a shorter move than usual.
     */
    private int touchSlop;
    private ScrollState scrollState = ScrollState.IDLE;
    /**
     * Scrolling kind of the child under the last down event, used to decide whether a horizontal
     * move belongs to that child.
     */
    private ScrollDirection scrollDirection;
    /**
     * Bounds from updateAnchorOffsets; both start at zero, so the minimum never exceeds zero and
     * the maximum never drops below it.
     */
    private int minAnchorOffset, maxAnchorOffset;
    /**
     * Down position relative to this view, used as the origin for move deltas in
     * onInterceptTouchEvent.
     */
    private int downX, downY;

    private PageChangeListener onPanePositionChangedListener;
    private OnPaneDraggedListener onPaneDraggedListener;
    private OnPaneSizeChangedListener onPaneSizeChangedListener;
    private OnPaneBackgroundClickedListener onPaneBackgroundClickedListener;
    private OnHandleClickedListener onHandleClickedListener;
    private OnHandleShowPressedListener onHandleShowPressedListener;
    /**
     * True when the current gesture began on the dimmed area outside the content while the pane is
     * open.
     */
    private boolean backgroundTap;

    public VerticalSlidingPane(Context context) {
        this(context, null);
    }

    public VerticalSlidingPane(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Construct a new VerticalSlidingPane with the given context and attributes from XML.
     */
    public VerticalSlidingPane(Context context, AttributeSet attrs, int defStyle) {
        // Requires the content attribute and a handle that differs from it; either failure throws
        // before any view state is built.
        super(context, attrs, defStyle);
        //noinspection ConstantConditions
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.HorizontalSlidingPane, defStyle, 0);

        handleResId = a.getResourceId(R.styleable.HorizontalSlidingPane_android_handle, 0);
        contentResId = a.getResourceId(R.styleable.HorizontalSlidingPane_android_content, 0);

        if (contentResId == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer to a"
                            + " valid child."
            );
        }
        if (handleResId == contentResId) {
            throw new IllegalArgumentException("The content and handle attributes must refer to" +
                    " different children.");
        }

        // Default is fully transparent, which leaves dimming off.
        openBackgroundColor = a.getColor(R.styleable.HorizontalSlidingPane_openBackgroundColor, 0x00000000);

        final float density = context.getResources().getDisplayMetrics().density;
        String positionStrings =
                a.getString(R.styleable.HorizontalSlidingPane_anchorPositions);
        // Anchor offsets computed here stay at zero, because the view has no height yet; onMeasure
        // recomputes them.
        setAnchorPoints(parseAnchorPositions(positionStrings, density));

        a.recycle();

        currentAnchorIndex = 0;

        // Splitting is turned off so a single pointer stream drives the drag.
        ViewGroupCompat.setMotionEventSplittingEnabled(this, false);
        final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop() / 2;

        scroller = ScrollerCompat.create(context);

        this.gestureDetector = new android.support.v4.view.GestureDetectorCompat(getContext(), this);

        // Posted once settling ends, so the index is taken from the pane's final top after the
        // last animation frame has been applied.
        settleRunnable = new Runnable() {
            @Override
            public void run() {
                int pos = findNearestAnchor(pane.getTop(), Direction.ANY);
                setCurrentAnchor(pos);
            }
        };
    }

    /**
     * Copies the raw anchor values into a new array, so callers cannot change the stored list
     * through it.
     */
    public float[] getAnchorPositions() {
        final int count = anchorPositions.size();
        final float[] positions = new float[count];
        for (int i = 0; i < count; i++) {
            positions[i] = anchorPositions.get(i);
        }
        return positions;
    }

    /**
     * Sets the position(s) to snap the pane to. Values up to 1 are fractions of the available height,
     * larger values are offsets in pixels and negative values fit the measured height of the content.
     */
    public void setAnchorPoints(float[] anchorPositions) {
        // A null array becomes an empty list, which makes onMeasure derive a closed and an open
        // anchor from the content height.
        ArrayList<Float> positions =
                new ArrayList<Float>(anchorPositions != null ? anchorPositions.length : 0);
        if (anchorPositions != null) {
            for (float position : anchorPositions) {
                positions.add(position);
            }
        }
        setAnchorPoints(positions);
    }

    @Override
    public boolean isCurrentAnchor(int index) {
        return index == currentAnchorIndex;
    }

    /**
     * Stores the list, sizes the offset array to at least two slots, recomputes the offsets from
     * the current height, clamps the current index into range and asks for a new measure pass.
     */
    public void setAnchorPoints(ArrayList<Float> anchorPositions) {
        this.anchorPositions = anchorPositions != null ? anchorPositions : new ArrayList<Float>();
        this.anchorOffsets = new int[Math.max(this.anchorPositions.size(), 2)];
        updateAnchorOffsets(getPaddingTop(), getHeight() - getPaddingBottom(), handleHeight);
        // Keeps the index valid when the new list is shorter, e.g. index 3 with two offsets
        // becomes 1.
        this.currentAnchorIndex = Math.min(this.currentAnchorIndex, this.anchorOffsets.length - 1);
        requestLayout();
    }

    @Override
    public void setOnHandleClickedListener(OnHandleClickedListener onHandleClickedListener) {
        this.onHandleClickedListener = onHandleClickedListener;
    }

    @Override
    public void setOnHandleShowPressedListener(
            OnHandleShowPressedListener onHandleShowPressedListener) {
        this.onHandleShowPressedListener = onHandleShowPressedListener;
    }

    @Override
    public int getCurrentAnchorIndex() {
        return currentAnchorIndex;
    }

    @Override
    public void setOnPaneSizeChangedListener(HorizontalSlidingPane.OnPaneSizeChangedListener l) {
    }

    @Override
    public int getAnchorCount() {
        return anchorPositions.size();
    }

    @Override
    public int getAnchorPosition(int index) {
        // Adds the handle height, so the value is the y of the content's top edge at that anchor;
        // out-of-range indexes give 0.
        return index >= 0 && index < anchorOffsets.length ? anchorOffsets[index] + handleHeight : 0;
    }

    @Override
    public int getMaxContentSize() {
        // Space left below the handle when the pane sits at the last, usually highest, anchor.
        return getHeight() - anchorOffsets[anchorOffsets.length - 1] - handleHeight;
    }

    @Override
    public int getAnchorContentSize(int index) {
        // Same measure for any anchor: e.g. height 1000, offset 450, handle 100 gives 450;
        // out-of-range indexes give 0.
        return index >= 0 && index < anchorOffsets.length ? getHeight() - anchorOffsets[index] - handleHeight : 0;
    }

    @Override
    public void openToAnchor(int anchor) {
        // The content is made visible before the slide starts, so it shows while the pane moves
        // up.
        setChildVisibility(View.VISIBLE);
        settleToAnchor(anchor, 0);
    }

    @Override
    public void close() {
        // The content is hidden by setCurrentAnchor once the pane has settled at anchor 0.
        settleToAnchor(0, 0);
    }

    @Override
    public boolean isPaneOpen() {
        // While the index is within the anchor list, the pane is open when that anchor's position
        // is not zero. Otherwise it is open when its offset lies above the lowest handle-only
        // position.
        return anchorPositions.size() > currentAnchorIndex
                ? anchorPositions.get(currentAnchorIndex) != 0
                : anchorOffsets[currentAnchorIndex] < getHeight() - getPaddingBottom() - handleHeight;
    }

    /**
     * @return the View currently acting as the drag handle. (May not be visible.)
     */
    public View getHandle() {
        return handleView;
    }

    /**
     * Replaces the handle view of the pane
     */
    public void setHandleView(View newHandleView) {
        // Replaces whatever sits at index 0 of the inner column, which is the handle when one was
        // inflated; the pane must already be built by onFinishInflate.
        pane.removeViewAt(0);
        pane.addView(newHandleView, 0);
        handleView = newHandleView;
        invalidate();
    }

    /**
     * Replaces the content view of the pane
     */
    public void setContentView(View newContentView) {
        // Replaces the child at index 1 of the inner column, which is the content when a handle is
        // present.
        pane.removeViewAt(1);
        pane.addView(newContentView, 1);
        contentView = newContentView;
        invalidate();
    }

    /**
     * Set a listener that will be called when sliding pane's anchor position changes
     *
     * @param listener The listener to be notified
     */
    @Override
    public void setOnPanePositionChangedListener(PageChangeListener listener) {
        onPanePositionChangedListener = listener;
    }

    /**
     * Set a listener that will be called when user manually drags the pane to a certain position
     *
     * @param l The listener to be notified
     */
    public void setOnPaneDraggedListener(OnPaneDraggedListener l) {
        onPaneDraggedListener = l;
    }

    public void setOnPaneSizeChangedListener(VerticalSlidingPane.OnPaneSizeChangedListener l) {
        onPaneSizeChangedListener = l;
    }

    /**
     * Set a listener that will be called when the user taps a part of the screen underneath the pane
     *
     * @param l The listener to be notified
     */
    public void setOnPaneBackgroundClickedListener(OnPaneBackgroundClickedListener l) {
        onPaneBackgroundClickedListener = l;
    }

    @Override
    public ISlidingPane.Direction getDirection() {
        return ISlidingPane.Direction.VERTICAL;
    }

    /**
     * Splits on commas with any surrounding whitespace. A token ending in "%" becomes a fraction,
     * e.g. "50%" gives 0.5; other tokens are dp multiplied by density, e.g. "300" at density 2
     * gives 600. Unparsable tokens are logged and skipped, and repeated values are kept once, so
     * "0, 50%, 300" yields 0, 0.5 and 600.
     */
    protected ArrayList<Float> parseAnchorPositions(String anchorPositions, float density) {
        ArrayList<Float> parsedPositions = new ArrayList<Float>();
        if (!TextUtils.isEmpty(anchorPositions)) {
            String[] positions =
                    TextUtils.split(anchorPositions.trim(), "\\s*,\\s*");
            for (String token : positions) {
                if (token.length() > 0) {
                    float parsedValue;
                    if (token.endsWith("%")) {
                        try {
                            parsedValue = Float.parseFloat(token.substring(0, token.length() - 1)) / 100f;
                            if (parsedValue < 0 && parsedValue > 1) {
                                continue;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Invalid sliding panel anchor percent value: " + token);
                            continue;
                        }
                    } else {
                        try {
                            parsedValue = Float.parseFloat(token) * density;
                            // For example "0.4" at density 2 gives 0.8, which is dropped, while a
                            // plain zero is kept.
                            if (parsedValue != 0 && parsedValue <= 1) {
                                // skip values that would be read as fractions
                                continue;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Invalid sliding panel anchor size value: " + token);
                            continue;
                        }
                    }
                    if (!parsedPositions.contains(parsedValue)) {
                        parsedPositions.add(parsedValue);
                    }
                }
            }
        }
        return parsedPositions;
    }

    private enum Direction {
        ANY, UP, DOWN
    }

    /**
     * Finds the anchor whose offset is closest to the given pane top, optionally only among
     * offsets at or above it (UP) or at or below it (DOWN), and returns -1 when no offset passes
     * that filter.
     */
    private int findNearestAnchor(int type, Direction dir) {
        int index = 0;
        float nearestDist = 0.0f;
        // A top at or below the first anchor's offset returns index 0 at once, without searching.
        if (type < anchorOffsets[0]) {
            index = -1;
            // Searches from the last index down, and a later candidate wins only when strictly
            // closer, so on a tie the higher index is kept. With offsets 900, 450 and 0 and top
            // 600, ANY gives 1, UP gives 1 and DOWN gives 0.
            for (int x = anchorOffsets.length - 1; x >= 0; x--) {
                int offset = anchorOffsets[x];
                if ((dir != Direction.UP || offset <= type) && (dir != Direction.DOWN || offset >= type)) {
                    final float dist = Math.abs(offset - type);
                    if (index < 0 || dist < nearestDist) {
                        index = x;
                        nearestDist = dist;
                    }
                }
            }
        }
        return index;
    }

    @Override
    protected void onFinishInflate() {
        // Both children are found among the inflated children before buildLayout moves them into
        // the inner column.
        handleView = findViewById(handleResId);
        contentView = findViewById(contentResId);

        if (contentView == null) {
            throw new IllegalArgumentException("The content attribute is must refer to an existing child.");
        }

        // The filler below the content is only created when there are more than two anchors.
        if (anchorPositions.size() > 2) {
            middleView = new View(getContext());
        }

        pane = buildLayout(handleView, contentView, middleView);
        // Reused by onMeasure, which sets its height for the current anchor before each measure of
        // the pane.
        contentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        needsInitialLayout = true;
    }

    /**
     * Moves the handle, content and optional filler into a vertical LinearLayout that becomes this
     * view's only child.
     */
    protected ViewGroup buildLayout(View handle, View content, View middle) {
        // Create the vertical layout to hold the panes
        LinearLayout paneContainer = new LinearLayout(getContext());
        paneContainer.setOrientation(LinearLayout.VERTICAL);
        paneContainer.setClickable(false);

        // Detaches the inflated children so they can be added to the new column, as a view may
        // have only one parent.
        removeAllViews();

        // Add the handle view if applicable
        if (handle != null) {
            ViewGroup.LayoutParams handleParams = handle.getLayoutParams();
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(handleParams.width, handleParams.height);
            // The handle keeps its own width and height and sits at the right edge, inset by the
            // right-margin dimension.
            params.gravity = Gravity.RIGHT;
            params.setMargins(0, 0, getResources()
                    .getDimensionPixelSize(R.dimen.list_slider_handle_right_margin), 0);
            paneContainer.addView(handle, params);
        }

        // Add the content view
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP;
        paneContainer.addView(content, params);

        // Add the rest (transparent) view
        if (middle != null) {
            // The filler takes over this view's background and this view's own background is
            // cleared, so the area below the content keeps it while the area outside the pane
            // starts clear.
            middle.setBackgroundDrawable(getBackground());
            setBackgroundDrawable(null);
            LinearLayout.LayoutParams transparentParams =
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            // Zero height with weight 1 makes the filler take all height left in the column.
            transparentParams.weight = 1;
            paneContainer.addView(middle, transparentParams);
        }

        addView(paneContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return paneContainer;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("HorizontalSlidingPane cannot have UNSPECIFIED dimensions");
        }

        if (handleView != null) {
            // The handle is measured first so its height is known before the anchor offsets are
            // computed.
            measureChild(handleView, widthMeasureSpec, heightMeasureSpec);
            handleHeight = handleView.getMeasuredHeight();
        }

        int contentHeightSpec;

        if (anchorPositions.size() > 0) {
            // With a filler, the column gets an extra full view height so the filler can extend
            // below the visible area.
            final int layoutHeight = middleView == null ? 0 : heightSize;

            updateAnchorOffsets(getPaddingTop(),
                    heightSize - getPaddingBottom(), handleHeight);
            // The content height is the distance from the first anchor to the current one, or to
            // anchor 1 while at anchor 0. With offsets 900, 450 and 0 at index 0, the content is
            // 450 high, and the column is 1000 + 450 when a filler exists.
            final int scrollRange =
                    anchorOffsets[0] - anchorOffsets[Math.max(currentAnchorIndex, 1)];
            contentLayoutParams.height = scrollRange;
            contentHeightSpec = MeasureSpec.makeMeasureSpec(layoutHeight + scrollRange, MeasureSpec.EXACTLY);
        } else {
            // Without anchors, the content wraps its own height up to the space left below the
            // handle.
            final int availableToChildren = heightSize - getPaddingTop() - getPaddingBottom() - handleHeight;
            contentLayoutParams.height = LayoutParams.WRAP_CONTENT;
            contentHeightSpec = MeasureSpec.makeMeasureSpec(availableToChildren, MeasureSpec.AT_MOST);
        }

        final int contentWidthSpec = MeasureSpec.makeMeasureSpec(widthSize - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        contentView.setLayoutParams(contentLayoutParams);
        pane.measure(contentWidthSpec, contentHeightSpec);

        // With no anchors, the closed offset shows only the handle and the open offset lifts the
        // pane by the measured content height, so both depend on the measure just done.
        if (anchorPositions.isEmpty()) {
            maxAnchorOffset = anchorOffsets[0] = heightSize - getPaddingTop() - handleHeight;
            minAnchorOffset = anchorOffsets[1] = anchorOffsets[0] - contentView.getMeasuredHeight();
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Converts each raw anchor value into a pane-top offset inside the space below the handle.
     * With top 0, height 1000 and handle 100 the space is 900, so 0 gives 900, 0.5 gives 450, 1
     * gives 0, 300 px gives 600, and a negative value gives 900 minus the content's measured
     * height.
     */
    private void updateAnchorOffsets(int top, int height, int handle) {
        minAnchorOffset = 0;
        maxAnchorOffset = 0;
        final int availableToChildren = height - top - handle;
        // Skipped when there is no space yet, such as before the first measure, which leaves the
        // offsets as they were.
        if (availableToChildren > 0 && anchorPositions.size() > 0) {
            for (int i = 0; i < anchorPositions.size(); i++) {
                float position = anchorPositions.get(i);
                if (position < 0) {
                    if (contentView != null) {
                        anchorOffsets[i] = top + availableToChildren - contentView.getMeasuredHeight();
                    }
                } else if (position <= 1) {
                    anchorOffsets[i] = (int) (top + availableToChildren - position * availableToChildren);
                } else {
                    // Pixel anchors taller than the space are held at offset 0 rather than going
                    // negative.
                    anchorOffsets[i] = Math.max(top + availableToChildren - (int) position, 0);
                }
                minAnchorOffset = Math.min(minAnchorOffset, anchorOffsets[i]);
                maxAnchorOffset = Math.max(maxAnchorOffset, anchorOffsets[i]);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // On the first layout a closed pane hides its content, so only the handle shows.
        if (needsInitialLayout && !isPaneOpen()) {
            setChildVisibility(View.GONE);
        }

        // The column's top always comes from the current anchor; drag offsets applied by
        // setPanePosition are replaced by this on the next layout.
        final int top = anchorOffsets[currentAnchorIndex];

        int leftWithPadding = getPaddingLeft();
        int paneWidth = Math.min(pane.getMeasuredWidth(), r - l);
        int paneHeight = pane.getMeasuredHeight();
        pane.layout(leftWithPadding, top,
                leftWithPadding + paneWidth,
                top + paneHeight);

        needsInitialLayout = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (onPaneSizeChangedListener != null) {
            onPaneSizeChangedListener.onPaneSizeChanged(w, h);
        }
    }

    /**
     * Decides per gesture whether this view takes the touch stream or leaves it to the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        boolean intercept = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                scrollState = ScrollState.IDLE;

                downX = (int) ev.getX();
                downY = (int) ev.getY();

                backgroundTap = false;

                boolean isItemTouched = isPointInView(contentView, downX, downY, 0);

                // A touch during a settle stops the animation and turns straight into a drag, so
                // the user can catch the moving pane.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    scrollState = ScrollState.DRAGGING;
                } else {
                    // A touch on the content is never intercepted on down; when it lands on a
                    // vertical scroller the whole gesture is left to it.
                    if (isItemTouched) {
                        scrollDirection = findScrollDirection(pane, downX, downY);
                        if (scrollDirection == ScrollDirection.SCROLL_VERTICAL) {
                            scrollState = ScrollState.IGNORE_EVENT; // Make them wait until the swipe vertical ends
                        }
                        intercept = false;
                    } else if (openBackgroundColor != 0 && currentAnchorIndex > 0) {
                        backgroundTap = true;
                    } else if (!isPointInView(handleView, downX, downY, touchSlop)) {
                        scrollState = ScrollState.IGNORE_EVENT;
                        intercept = false;
                    }
                }

                // The detector needs the down event to report later scrolls, taps and flings.
                if (scrollState != ScrollState.IGNORE_EVENT) {
                    gestureDetector.onTouchEvent(ev);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                // Deltas are measured from the down point, and the move is intercepted only once
                // it becomes a vertical drag.
                scrollState = updateScrollState(scrollState, ev.getX() - downX, ev.getY() - downY);
                intercept = scrollState == ScrollState.DRAGGING;
                break;

            // Up, cancel and other actions are never intercepted here.
            default:
                intercept = false;
                break;
        }

        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignored gestures skip the detector, so they neither drag nor tap the pane.
        boolean result = false;
        if (scrollState != ScrollState.IGNORE_EVENT) {
            result = gestureDetector.onTouchEvent(event);
        }

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A released drag snaps to the nearest anchor from where the finger left the pane,
                // then reports that anchor.
                if (scrollState == ScrollState.DRAGGING) {
                    int pos = findNearestAnchor(pane.getTop(), Direction.ANY);
                    if (pos >= 0) {
                        settleToAnchor(pos, 0);

                        if (onPaneDraggedListener != null) {
                            onPaneDraggedListener.onPaneDragged(pos);
                        }
                    }
                }
        }

        // Keeps the event stream while dragging even if the detector did not use the event.
        return result || scrollState == ScrollState.DRAGGING;
    }

    /**
     * Only leaves IDLE: a mostly vertical move past touchSlop starts a drag, e.g. with slop 8 a
     * move of 3 across and 10 down drags. A mostly horizontal move over a horizontal scroller is
     * ignored; anything else stays IDLE for the next event.
     */
    private ScrollState updateScrollState(ScrollState state, float xMove, float yMove) {
        ScrollState newState = state;

        if (state == ScrollState.IDLE) {
            final float xDiff = Math.abs(xMove);
            final float yDiff = Math.abs(yMove);

            if (yDiff > xDiff) {
                if (yDiff > touchSlop) {
                    // Start scrolling!
                    newState = ScrollState.DRAGGING;
                }
            } else {
                if (scrollDirection == ScrollDirection.SCROLL_HORIZONTAL) {
                    newState = ScrollState.IGNORE_EVENT;
                }
            }
        }

        return newState;
    }

    private enum ScrollDirection {
        SCROLL_NONE, SCROLL_VERTICAL, SCROLL_HORIZONTAL
    }

    /**
     * Walks the children under the point topmost first, shifting the point into each child's
     * coordinates, and reports whether a vertical or horizontal scrolling view lies there.
     */
    private ScrollDirection findScrollDirection(ViewGroup parent, int x, int y) {
        x = x - parent.getLeft();
        y = y - parent.getTop();
        ScrollDirection scrollDirection = ScrollDirection.SCROLL_NONE;
        final int count = parent.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);

            if (child != null
                    && child.isShown()
                    && x >= child.getLeft()
                    && x < child.getRight()
                    && y >= child.getTop()
                    && y < child.getBottom()) {

                if (child instanceof ViewGroup) {
                    scrollDirection = findScrollDirection((ViewGroup) child, x, y);
                }

                // A vertical scroller wins at once and stops the search, while a horizontal one is
                // only taken when nothing deeper reported a direction.
                if (child instanceof ScrollView
                        || child instanceof ListView
                        || child instanceof GridView
                        || child instanceof WebView) {
                    scrollDirection = ScrollDirection.SCROLL_VERTICAL;
                    break;
                } else if (scrollDirection == ScrollDirection.SCROLL_NONE) {
                    if (child instanceof HorizontalScrollView
                            || child instanceof ViewPager
                            || child instanceof WebImagePager
                            || child instanceof TwoWayView
                            || child instanceof HorizontalSlidingPane) {
                        scrollDirection = ScrollDirection.SCROLL_HORIZONTAL;
                    }
                }
            }
        }
        return scrollDirection;
    }

    /**
     * The point is relative to this view and the child may be nested, so both are turned into
     * screen coordinates before the bounds test; tolerance widens the box on every side, and a
     * null or non-visible view never matches.
     */
    private boolean isPointInView(View v, int x, int y, int tolerance) {
        boolean isInView = false;

        if (v != null && v.getVisibility() == View.VISIBLE) {
            int[] coords = new int[2];
            v.getLocationOnScreen(coords);

            int[] localCoords = new int[2];
            this.getLocationOnScreen(localCoords);

            x += localCoords[0];
            y += localCoords[1];

            isInView =
                    x >= coords[0] - tolerance && x < coords[0] + v.getWidth() + tolerance
                            && y >= coords[1] - tolerance && y < coords[1] + v.getHeight() + tolerance;

        }

        return isInView;
    }

    /**
     * Animates the pane's top to the anchor's offset; indexes outside the offset array are
     * ignored.
     */
    protected void settleToAnchor(int pos, float velocityY) {
        if (pos >= 0 && // Make sure from the top that we are not being told to go to anchor -1
                pos < anchorOffsets.length) { // Make sure from the bottom that we are not being told to go to an anchor that is too high
            final int curLeft = pane.getLeft();
            final int curTop = pane.getTop();
            final int dy = anchorOffsets[pos] - curTop;
            // The index is updated by settleRunnable after the animation, because setCurrentAnchor
            // is not called here for a move.
            if (dy != 0) {
                int duration = computeSettleDuration(dy, velocityY);
                scroller.startScroll(curLeft, curTop, 0, dy, duration);
                // SETTLING is what lets computeScroll drive the animation that invalidate()
                // starts.
                scrollState = ScrollState.SETTLING;
                invalidate();
            } else if (pos != currentAnchorIndex) {
                // already at the anchor, only the index changes
                setCurrentAnchor(pos);
            }
        }
    }

    /**
     * Sets the current anchor index, notifies the listener and updates the child visibility and background
     */
    protected void setCurrentAnchor(int pos) {
        // Repeated calls for the same index do nothing, so listeners hear each change once.
        if (pos != currentAnchorIndex) {
            currentAnchorIndex = pos;

            if (onPanePositionChangedListener != null) {
                onPanePositionChangedListener.onPageChanged(currentAnchorIndex);
            }

            if (isPaneOpen()) {
                // we are opening the pane
                requestLayout();

                if (openBackgroundColor != 0x00000000) {
                    setBackgroundColor(openBackgroundColor);
                }
            } else {
                // A closed pane hides its content and clears the dimming.
                setChildVisibility(View.GONE);

                if (openBackgroundColor != 0x00000000) {
                    setBackgroundColor(0x00000000);
                }
            }
        }
    }

    /**
     * With a velocity, the duration is twice 750 times distance over speed, e.g. 450 px at 3000
     * px/s gives 226 ms. Without one it is 250 ms plus 500 ms per view height moved, e.g. 450 of
     * 1000 gives 475 ms. The result is always clamped to 250 to 750 ms.
     */
    protected int computeSettleDuration(int yDiff, float itemVel) {
        yDiff = Math.abs(yDiff);

        int duration = 0;
        float yVel = itemVel;
        final int barY = this.getHeight();
        if (yVel != 0.0f) {
            duration = 2 * Math.round(750 * Math.abs(yDiff / yVel));
        } else if (barY > 0) {
            final float pageDelta = (float) yDiff / barY;
            duration = (int) (500 * pageDelta) + 250;
        }

        duration = Math.max(250, Math.min(750, duration));
        return duration;
    }

    @Override
    public void computeScroll() {
        // Only active while settling, so normal redraws do not move the pane.
        if (scrollState == ScrollState.SETTLING) {
            boolean continueSettling;
            continueSettling = scroller.computeScrollOffset();
            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();

            if (currY != pane.getTop()) {
                setPanePosition(currY);
            }

            // Stops early when the scroller has reached its end point but still reports running.
            if (continueSettling && currX == scroller.getFinalX() && currY == scroller.getFinalY()) {
                scroller.abortAnimation();
                continueSettling = scroller.isFinished();
            }
            if (continueSettling) {
                // Keeps requesting frames until the scroller finishes.
                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                if (scrollState != VerticalSlidingPane.ScrollState.IDLE) {
                    scrollState = VerticalSlidingPane.ScrollState.IDLE;
                    // Posted rather than run directly, so the pane's final position is in place
                    // when the nearest anchor is chosen.
                    post(settleRunnable);
                }
            }
        }
    }

    /**
     * Moves the already laid-out column by offsetting it rather than laying it out again, which is
     * cheap enough to do every frame; forceLayout marks the layout as stale without requesting a
     * pass.
     */
    private void setPanePosition(float top) {
        int offset = clampToAnchorRange((int) top) - pane.getTop();
        pane.offsetTopAndBottom(offset);
        forceLayout();
        updateBackgroundAlpha();
    }

    /**
     * The dim color fades in as the pane rises: fully clear at maxAnchorOffset and full strength
     * at anchor 1 and above. With max 900, anchor 1 at 450 and top 675, the factor is 0.5, so an
     * alpha of 128 becomes 64; at or below anchor 0 the background is clear.
     */
    private void updateBackgroundAlpha() {
        if (openBackgroundColor != 0x00000000 && anchorOffsets.length > 1) {
            int panePos = pane.getTop();
            if (panePos < anchorOffsets[0]) {
                float factor = 1;
                if (panePos > anchorOffsets[1]) {
                    factor = (float) (maxAnchorOffset - panePos) / (maxAnchorOffset - anchorOffsets[1]);
                }
                int alpha = Math.round(factor * Color.alpha(openBackgroundColor));
                setBackgroundColor(Color.argb(alpha, Color.red(openBackgroundColor), Color.green(openBackgroundColor), Color.blue(openBackgroundColor)));
            } else {
                setBackgroundColor(0x00000000);
            }
        }
    }

    /**
     * Holds the top between the last anchor's offset and maxAnchorOffset, e.g. -50 becomes 0 with
     * offsets 900, 450 and 0.
     */
    private int clampToAnchorRange(int top) {
        return Math.min(Math.max(top, anchorOffsets[anchorOffsets.length - 1]), maxAnchorOffset);
    }

    /**
     * The content and the filler are shown or hidden together; the handle keeps its visibility.
     */
    protected void setChildVisibility(int visibility) {
        contentView.setVisibility(visibility);
        if (middleView != null) {
            middleView.setVisibility(visibility);
        }
    }

    /**
     * Returning true keeps the detector tracking the gesture so later scrolls and taps arrive.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // Make sure the content is visible to get the finger down events
        if (currentAnchorIndex == 0) {
            setChildVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Only a press on the handle itself, with no tolerance, is reported as pressed.
        if (isPointInView(handleView, (int) e.getX(), (int) e.getY(), 0)) {
            if (onHandleShowPressedListener != null) {
                onHandleShowPressedListener.onHandleShowPressed(e, handleView, true);
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean result = true;

        // A background tap goes to its listener when one is set; otherwise it counts as a handle
        // tap below.
        if (backgroundTap && onPaneBackgroundClickedListener != null) {
            onPaneBackgroundClickedListener.onBackgroundClicked((int) e.getX(), (int) e.getY());
        } else {
            boolean achievedAction = backgroundTap;
            if (backgroundTap || isPointInView(handleView, (int) e.getX(), (int) e.getY(), touchSlop)) {
                achievedAction = true;
            }

            // The press release is reported for every tap that is not sent to the background
            // listener, even one that missed the handle.
            if (onHandleShowPressedListener != null) {
                onHandleShowPressedListener.onHandleShowPressed(e, handleView, false);
            }

            // Without a click listener, a tap toggles the pane: it closes from any open anchor and
            // opens to anchor 1 from anchor 0.
            if (achievedAction) {
                if (onHandleClickedListener != null) {
                    onHandleClickedListener.onHandleClicked(e, handleView);
                    result = true;
                } else if (currentAnchorIndex > 0) {
                    close();
                } else {
                    openToAnchor(1);
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The per-event scroll distances can also start the drag, for gestures that reach here
        // without a move through onInterceptTouchEvent.
        scrollState = updateScrollState(scrollState, distanceX, distanceY);

        boolean result = false;
        if (scrollState == ScrollState.DRAGGING) {
            if (distanceY != 0.0f) {
                // distanceY is the previous y minus the current y, so a finger moving up 20 px
                // moves the pane's top up 20 px.
                setPanePosition(pane.getTop() - distanceY);
            }
            result = true;
        }

        return result;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * A fling moves one step along the velocity: upward (negative velocity) to the nearest anchor
     * at or above the top unless already at the last index, downward to the nearest at or below
     * unless already at index 0. The settle speed uses the fling velocity, and the chosen anchor
     * is reported as a drag.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int pos = -1;

        if (velocityY < 0.0f && currentAnchorIndex < anchorOffsets.length - 1) {
            pos = findNearestAnchor(pane.getTop(), Direction.UP);
        } else if (velocityY > 0.0f && currentAnchorIndex > 0) {
            pos = findNearestAnchor(pane.getTop(), Direction.DOWN);
        }

        if (pos >= 0) {
            settleToAnchor(pos, velocityY);

            if (onPaneDraggedListener != null) {
                onPaneDraggedListener.onPaneDragged(pos);
            }
        }

        return true;
    }
}
