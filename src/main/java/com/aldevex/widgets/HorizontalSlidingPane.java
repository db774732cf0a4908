/*
 * Hosts a panel that slides horizontally and rests at anchor points, built after inflation as a
 * LinearLayout holding an optional handle, the content child and, with more than two anchors, a
 * filler view. Anchor specs from the anchorPositions attribute or setAnchorPoints become pixel x
 * positions for the panel's left edge in onMeasure, and onLayout places the panel at the point of
 * currentAnchorIndex. onInterceptTouchEvent decides whether the pane or a child owns a gesture,
 * and a GestureDetector then drags, flings or toggles the panel. A ScrollerCompat animates
 * settling through computeScroll, and a posted runnable then resolves the anchor from the panel's
 * final left edge and notifies the listener.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.view.ViewPager;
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

import java.util.ArrayList;

public class HorizontalSlidingPane extends ViewGroup implements ISlidingPane, GestureDetector.OnGestureListener {

	private static final String TAG = HorizontalSlidingPane.class.getSimpleName();
	
	/**
	 * IGNORE_EVENT leaves the whole gesture to children and keeps it from the gesture detector;
	 * SETTLING marks a running scroller animation.
	 */
	private enum ScrollState {
		IDLE,
		DRAGGING,
		SETTLING,
		IGNORE_EVENT,
	}
	/**
	 * Filter for findNearestAnchor: LEFT accepts only anchors at or left of the position, RIGHT
	 * only those at or right of it.
	 */
	private enum Direction {
		ANY,
		LEFT,
		RIGHT,
	}
	private enum ScrollDirection {
		SCROLL_NONE,
		SCROLL_VERTICAL,
		SCROLL_HORIZONTAL,
	}

	public interface OnPaneDraggedListener {
		void onPaneDragged(int anchorIndex);
	}

	public interface OnPaneSizeChangedListener {
		void onPaneSizeChanged(int w, int h);
	}

	public interface OnBackgroundClickedListener {
		void onBackgroundClicked(int x, int y);
	}

	/**
	 * Pixel x of the panel's left edge for each anchor, in this view's coordinates; at least two
	 * slots, because with no specs onMeasure fills slots 0 and 1 itself.
	 */
	private int[] anchorPoints;
	private int minPosition;
	private int maxPosition;
	private float leftDragMargin;
	/**
	 * Content touches at or right of this x are left to children; set in onMeasure only while
	 * leftDragMargin is above zero.
	 */
	private int dragLimit;
	/**
	 * Specs: 0 to 1 is a fraction of the available width, above 1 a pixel width, below 0 the
	 * content's measured width.
	 */
	private ArrayList<Float> anchorPositions;
	/**
	 * Half the system touch slop; also the extra margin around the handle in hit tests.
	 */
	private int touchSlop;
	private int downX;
	private int downY;
	private int currentAnchorIndex;
	private boolean layoutPending;
	/**
	 * Zero turns the dimmed background off, since every use compares against 0.
	 */
	private int openBackgroundColor = 0;
	private boolean tapOnBackground;

	private ViewGroup panelLayout;

	private View handleView;
	private int handleWidth;
	private int handleResId;

	private View contentView;
	private LinearLayout.LayoutParams contentLayoutParams;
	private int contentResId;

	private View middleView;
	
	private ScrollerCompat dragHelper;
	private GestureDetectorCompat gestureDetector;
	private ScrollState scrollState = ScrollState.IDLE;
	private ScrollDirection scrollDirection;
	private Runnable snapRunnable;

	private PageChangeListener positionChangedListener;
	private OnPaneDraggedListener draggedListener;
	private OnPaneSizeChangedListener sizeChangedListener;
	private OnBackgroundClickedListener backgroundClickedListener;

	public HorizontalSlidingPane(Context context) {
		this(context, null);
	}

	public HorizontalSlidingPane(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalSlidingPane(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalSlidingPane,
				defStyle, 0);

		handleResId = a.getResourceId(R.styleable.HorizontalSlidingPane_android_handle, 0);
		contentResId = a.getResourceId(R.styleable.HorizontalSlidingPane_android_content, 0);
		if (contentResId == 0) {
			throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
		}
		// A zero handle id never matches here because content was already checked to be nonzero.
		if (handleResId == contentResId) {
			throw new IllegalArgumentException("The content and handle attributes must refer to different children.");
		}

		openBackgroundColor = a.getColor(R.styleable.HorizontalSlidingPane_openBackgroundColor, 0);

		float density = context.getResources().getDisplayMetrics().density;

		String anchorPosStr = a.getString(R.styleable.HorizontalSlidingPane_anchorPositions);
		setAnchorPoints(parseAnchorPositions(anchorPosStr, density));

		a.recycle();

		this.currentAnchorIndex = 0;

		// Keeps all pointers of a gesture on one child instead of splitting them across children.
		ViewGroupCompat.setMotionEventSplittingEnabled(this, false);

		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 2;
		this.dragHelper = ScrollerCompat.create(context);
		this.gestureDetector = new GestureDetectorCompat(getContext(), this);
		// Uses the panel's real left edge, so the index matches where the settle actually ended.
		this.snapRunnable = new Runnable() {
			@Override
			public void run() {
				int anchorIndex = findNearestAnchor(panelLayout.getLeft(), Direction.ANY);
				setCurrentAnchor(anchorIndex);
			}
		};
	}

	public float[] getAnchorPositions() {
		final int count = anchorPositions.size();
		float[] positions = new float[count];
		for (int i = 0; i < count; ++i) {
			positions[i] = anchorPositions.get(i);
		}
		return positions;
	}

	public void setAnchorPoints(final float[] points) {
		ArrayList<Float> positions = new ArrayList<Float>(points == null ? 0 : points.length);
		if (points != null) {
			for (float p : points) {
				positions.add(p);
			}
		}
		setAnchorPoints(positions);
	}

	/**
	 * With width 0, as in the constructor, availableWidth is not positive and the points stay zero
	 * until onMeasure recomputes them.
	 */
	public void setAnchorPoints(final ArrayList<Float> positions) {
		anchorPositions = (positions == null ? new ArrayList<Float>() : positions);
		anchorPoints = new int[Math.max(anchorPositions.size(), 2)];
		updateAnchorPositions(getPaddingLeft(),
				getWidth() - getPaddingRight(), handleWidth);
		// Clamped to the last slot of anchorPoints, so with one or zero anchors the index can still
		// point at a placeholder slot of anchorPoints.
		currentAnchorIndex = Math.min(currentAnchorIndex, anchorPoints.length - 1);

		requestLayout();
	}

	@Override
	public ISlidingPane.Direction getDirection() {
		return ISlidingPane.Direction.HORIZONTAL;
	}

	@Override
	public int getCurrentAnchorIndex() {
		return currentAnchorIndex;
	}

	@Override
	public int getAnchorCount() {
		return anchorPositions.size();
	}

	@Override
	public boolean isCurrentAnchor(int anchorIndex) {
		return (anchorIndex == currentAnchorIndex);
	}

	public void setContentView(View contentView) {
	}

	public void setHandleView(View handleView) {
	}

	@Override
	public void setOnHandleClickedListener(VerticalSlidingPane.OnHandleClickedListener listener) {
	}

	@Override
	public int getAnchorPosition(int index) {
		// Adding handleWidth gives where the content starts, just right of the handle.
		return (index >= 0 && index < anchorPoints.length)
				? anchorPoints[index] + handleWidth
				: 0;
	}

	public float getLeftDragMargin() {
		return leftDragMargin;
	}

	/**
	 * Set a fraction of the open content width that determines the limit of
	 * the initial touch position starting from the current anchor point.
	 * Touches on the content inside this margin drag the pane immediately.
	 * @param leftDragMargin fraction of the open content width
	 */
	public void setLeftDragMargin(float leftDragMargin) {
		this.leftDragMargin = leftDragMargin;
	}

	@Override
	public int getMaxContentSize() {
		return getWidth() - anchorPoints[anchorPoints.length - 1] - handleWidth;
	}

	@Override
	public int getAnchorContentSize(int anchorIndex) {
		// Visible content width at that anchor, e.g. width 1000, point 480 and handle 40 give 480.
		return (anchorIndex >= 0 && anchorIndex < anchorPoints.length)
				? getWidth() - anchorPoints[anchorIndex] - handleWidth
				: 0;
	}

	public void openFully() {
		openToAnchor(anchorPoints.length - 1);
	}

	@Override
	public void openToAnchor(int anchorIndex) {
		// Content is made visible first so it is drawn while the panel slides in.
		setChildVisibility(View.VISIBLE);
		scrollToAnchor(anchorIndex, 0);
	}

	public void close() {
		scrollToAnchor(0, 0);
	}

	@Override
	public boolean isPaneOpen() {
		// While the index is within the parsed specs, open means the spec is not zero; otherwise
		// it compares the measured point with the closed right edge.
		return (anchorPositions.size() > currentAnchorIndex)
				? (anchorPositions.get(currentAnchorIndex) != 0)
				: (anchorPoints[currentAnchorIndex] < getWidth() - getPaddingRight() - handleWidth);
	}

	public View getHandle() {
		return handleView;
	}

	@Override
	public void setOnPanePositionChangedListener(PageChangeListener l) {
		positionChangedListener = l;
	}

	public void setOnPaneDraggedListener(OnPaneDraggedListener l) {
		draggedListener = l;
	}

	@Override
	public void setOnPaneSizeChangedListener(OnPaneSizeChangedListener l) {
		sizeChangedListener = l;
	}

	public void setOnPaneBackgroundClickedListener(OnBackgroundClickedListener l) {
		backgroundClickedListener = l;
	}

	@Override
	public void setOnHandleShowPressedListener(VerticalSlidingPane.OnHandleShowPressedListener l) {
	}

	/**
	 * Splits on commas with optional spaces; empty entries are skipped, unparsable ones logged and
	 * skipped, and a value equal to an earlier one dropped. A trailing % gives a fraction, kept
	 * only from 0 to 1, so "50%" gives 0.5.
	 */
	protected ArrayList<Float> parseAnchorPositions(String maxSizes, float density) {
		ArrayList<Float> results = new ArrayList<Float>();
		if (!TextUtils.isEmpty(maxSizes)) {
			maxSizes = maxSizes.trim();
			String[] sizes = TextUtils.split(maxSizes, "\\s*,\\s*");
			for (String size : sizes) {
				if (size.length() > 0) {
					float amount;
					if (size.endsWith("%")) {
						try {
							amount = Float.parseFloat(size.substring(0, size.length() - 1)) / 100.f;
							if (amount < 0.f || amount > 1.f) {
								continue;
							}
						} catch (NumberFormatException e) {
							Log.e(TAG, "Invalid sliding panel anchor percent value: " + size);
							continue;
						}
					} else {
						try {
							amount = Float.parseFloat(size);
							amount = amount * density;
							// Plain numbers are kept only when 0 or above 1 after scaling by
							// density: on density 2, "0.4" becomes 0.8 and is dropped, any
							// negative is dropped, and "200" becomes 400 pixels.
							if (amount != 0.f && amount <= 1.f) {
								continue;
							}
						} catch (NumberFormatException e) {
							Log.e(TAG, "Invalid sliding panel anchor size value: " + size);
							continue;
						}
					}
					if (!results.contains(amount)) {
						results.add(amount);
					}
				}
			}
		}

		return results;
	}

	/**
	 * Returns 0 when the position is at or right of anchorPoints[0]; otherwise scans from the last
	 * index down, keeps the closest anchor passing the filter (the higher index wins ties) or -1
	 * if none passes. With points 960, 480, 0 and position 600, ANY and LEFT give 1 (delta 120)
	 * and RIGHT gives 0.
	 */
	private int findNearestAnchor(int position, Direction dir) {
		int result = 0;
		if (position < anchorPoints[0]) {
			result = -1;
			float minDelta = 0.0f;
			for (int i = anchorPoints.length - 1; i >= 0; --i) {
				int anchorPoint = anchorPoints[i];
				if (dir == Direction.LEFT && anchorPoint > position) {
					continue;
				}
				if (dir == Direction.RIGHT && anchorPoint < position) {
					continue;
				}
				float delta = Math.abs(anchorPoint - position);
				if (result < 0 || delta < minDelta) {
					minDelta = delta;
					result = i;
				}
			}
		}

		return result;
	}

	@Override
	protected void onFinishInflate() {
		// Children are looked up before createPanelLayout detaches them from this view.
		handleView = findViewById(handleResId);
		contentView = findViewById(contentResId);

		if (contentView == null) {
			throw new IllegalArgumentException("The content attribute is must refer to an existing child.");
		}

		// Create middle view if we have any intermediate anchor points.
		if (anchorPositions.size() > 2) {
			middleView = new View(getContext());
		}

		// Create the panel layout.
		panelLayout = createPanelLayout(handleView, contentView, middleView);

		contentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		// Do the layout the first time.
		layoutPending = true;
	}

	protected ViewGroup createPanelLayout(View handleView, View frontView, View backView) {
		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setClickable(false);

		// Remove views from host.
		removeAllViews();

		// Add the handle to the panel if we have one.
		if (handleView != null) {
			ViewGroup.LayoutParams lp = handleView.getLayoutParams();
			// Only width and height are copied from the handle's own params.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lp.width, lp.height);
			params.gravity = Gravity.CENTER_VERTICAL;
			panel.addView(handleView, params);
		}

		// Add the sliding content of the main panel.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		panel.addView(frontView, params);

		// Add the back area if we have one.
		if (backView != null) {
			// The filler takes over this view's background, so it is drawn only where the filler
			// lies in the moving panel.
			backView.setBackgroundDrawable(getBackground());
			setBackgroundDrawable(null);
			params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			params.weight = 1.f;
			panel.addView(backView, params);
		}

		addView(panel, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return panel;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// UNSPECIFIED is rejected because anchors are derived from the given width.
		if (widthSpecMode == MeasureSpec.UNSPECIFIED
				|| heightSpecMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("HorizontalSlidingPane cannot have "
					+ "UNSPECIFIED dimensions");
		}

		// Find out how big everyone wants to be.
		if (handleView != null) {
			measureChild(handleView, widthMeasureSpec, heightMeasureSpec);
			handleWidth = handleView.getMeasuredWidth();
		}

		// Measure main content.
		final int contentHeightSpec = MeasureSpec.makeMeasureSpec(
				heightSpecSize - getPaddingTop() - getPaddingBottom(),
				MeasureSpec.EXACTLY);
		int contentWidthSpec;
		if (anchorPositions.size() > 0) {
			// Also measure middle view if we have one.
			int middleWidth = (middleView != null)
					? widthSpecSize : 0;
			// Compute the anchor positions.
			updateAnchorPositions(getPaddingLeft(),
					widthSpecSize - getPaddingRight(),
					handleWidth);
			// The gap between the closed point and the current anchor, or anchor 1 while closed:
			// with points 960, 480, 0 this is 480 at index 0 or 1 and 960 at index 2.
			int contentWidth = anchorPoints[0] - anchorPoints[Math.max(currentAnchorIndex, 1)];
			contentLayoutParams.width = contentWidth;
			contentWidthSpec = MeasureSpec.makeMeasureSpec(middleWidth + contentWidth,
					MeasureSpec.EXACTLY);
		} else {
			int margin = widthSpecSize - getPaddingLeft() - getPaddingRight() - handleWidth;
			contentLayoutParams.width = LayoutParams.WRAP_CONTENT;
			contentWidthSpec = MeasureSpec.makeMeasureSpec(margin, MeasureSpec.AT_MOST);
		}

		contentView.setLayoutParams(contentLayoutParams);
		panelLayout.measure(contentWidthSpec, contentHeightSpec);
		// Without specs, anchors come from the measured content: width 1000, handle 40 and content
		// 300 give 960 for slot 0 and 660 for slot 1.
		if (anchorPositions.isEmpty()) {
			int p = widthSpecSize - getPaddingRight() - handleWidth;
			anchorPoints[0] = p;
			minPosition = maxPosition = p;
			p -= contentView.getMeasuredWidth();
			anchorPoints[1] = p;
			minPosition = p;
		}

		setMeasuredDimension(widthSpecSize, heightSpecSize);
		// Compute drag limit.
		if (leftDragMargin > 0.f) {
			if (currentAnchorIndex > 0) {
				int safeX = anchorPoints[currentAnchorIndex];
				// The limit lies the given fraction of the visible content width right of the
				// point: point 480, width 1000, handle 40 and margin 0.25 give 600.
				safeX = safeX + (int)((widthSpecSize - safeX - handleWidth) * leftDragMargin);
				dragLimit = safeX;
			} else {
				dragLimit = widthSpecSize;
			}
		}
	}

	/**
	 * width is the right edge after padding, so availableWidth is the room left of it minus the
	 * handle. With padding 0, edge 1000 and handle 40 it is 960: spec 0 gives 960, leaving only
	 * the handle in view, 0.5 gives 480, 1 gives 0 and a 300 px spec gives 660. Nothing changes
	 * while availableWidth is not positive, and a negative spec is skipped while no content view
	 * exists.
	 */
	private void updateAnchorPositions(int padding, int width, int handleWidth) {
		// Both start at zero, so minPosition never rises above 0 and maxPosition never drops below
		// it.
		minPosition = 0;
		maxPosition = 0;
		// Compute actual positions.
		int availableWidth = width - padding - handleWidth;
		if (availableWidth > 0 && anchorPositions.size() > 0) {
			int p;
			for (int i = 0, n = anchorPositions.size(); i < n; ++i) {
				float relPoint = anchorPositions.get(i);
				if (relPoint < 0) {
					if (contentView != null) {
						p = padding + availableWidth - contentView.getMeasuredWidth();
						anchorPoints[i] = p;
					}
				} else if (relPoint <= 1) {
					p = (int)(padding + availableWidth - availableWidth * relPoint);
					anchorPoints[i] = p;
				} else {
					anchorPoints[i] = Math.max(padding + availableWidth - (int)relPoint, 0);
				}

				minPosition = Math.min(minPosition, anchorPoints[i]);
				maxPosition = Math.max(maxPosition, anchorPoints[i]);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the first layout after inflation hides a closed pane's content here.
		if (layoutPending && !isPaneOpen()) {
			setChildVisibility(View.GONE);
		}

		// Laying out at the anchor point replaces any offset left by dragging.
		final int x = anchorPoints[currentAnchorIndex];
		final int usedTop = getPaddingTop();

		// A panel measured wider than this view is cut to its width.
		final int restrictedWidth = Math.min(panelLayout.getMeasuredWidth(), r - l);
		final int restrictedHeight = panelLayout.getMeasuredHeight();

		panelLayout.layout(x, usedTop, x + restrictedWidth, usedTop + restrictedHeight);

		layoutPending = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onPaneSizeChanged(w, h);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = true;
		switch (MotionEventCompat.getActionMasked(ev)) {
		case MotionEvent.ACTION_DOWN:
			scrollState = ScrollState.IDLE;
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			tapOnBackground = false;
			// downX and downY are in this view's coordinates; isTouchInView turns them into screen
			// positions.
			boolean touchingFront = isTouchInView(contentView, downX, downY, 0);
			if (dragHelper.isFinished()) {
				if (touchingFront) {
					// A down left of dragLimit keeps intercept true and grabs the pane at once;
					// elsewhere a horizontal scroller gets the whole gesture, and any other child
					// keeps it unless a move becomes a drag.
					if (leftDragMargin <= 0.f || downX >= dragLimit) {
						scrollDirection = findScrollDirection(panelLayout, downX, downY);
						if (scrollDirection == ScrollDirection.SCROLL_HORIZONTAL) {
							scrollState = ScrollState.IGNORE_EVENT;
							intercept = false;
						} else {
							intercept = false;
						}
					}
				} else if (openBackgroundColor != 0 && currentAnchorIndex > 0) {
					tapOnBackground = true;
				} else if (!isTouchInView(handleView, downX, downY, touchSlop)) {
					// Ignore touch on pane background.
					scrollState = ScrollState.IGNORE_EVENT;
					intercept = false;
				}
			} else {
				// A touch during the settle animation stops it and drags the panel from where it
				// is.
				dragHelper.abortAnimation();
				scrollState = ScrollState.DRAGGING;
			}
			// The detector sees the down even when children get it, giving onScroll and onFling a
			// start point.
			if (scrollState != ScrollState.IGNORE_EVENT) {
				gestureDetector.onTouchEvent(ev);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Measured from the down position, so the slop test here is cumulative.
			scrollState = updateScrollState(scrollState,
					ev.getX() - downX, ev.getY() - downY);
			intercept = (scrollState == ScrollState.DRAGGING);
			break;

		default:
			intercept = false;
			break;
		}

		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;

		if (scrollState != ScrollState.IGNORE_EVENT) {
			handled = gestureDetector.onTouchEvent(ev);
		}
		switch (MotionEventCompat.getActionMasked(ev)) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A fling on this up has already called scrollToAnchor, which sets SETTLING when it
			// animates, so this snap runs only for a drag released without one.
			if (scrollState == ScrollState.DRAGGING) {
				int idx = findNearestAnchor(panelLayout.getLeft(), Direction.ANY);
				if (idx >= 0) {
					scrollToAnchor(idx, 0);
					if (draggedListener != null) {
						draggedListener.onPaneDragged(idx);
					}
				}
			}
			break;
		default:
			break;
		}

		return (handled || scrollState == ScrollState.DRAGGING);
	}

	/**
	 * Only IDLE changes: mostly horizontal movement beyond touchSlop starts a drag, e.g. 6 px
	 * across and 2 down with a slop of 4; mostly vertical movement is ignored for the gesture when
	 * a vertical scroller was found under the down.
	 */
	private ScrollState updateScrollState(ScrollState scrollState, float dx, float dy) {
		if (scrollState == ScrollState.IDLE) {
			float absDX = Math.abs(dx);
			float absDY = Math.abs(dy);
			if (absDX > absDY) {
				int xSlop = touchSlop;
				if (absDX > xSlop) {
					scrollState = ScrollState.DRAGGING;
				}
			} else if (scrollDirection == ScrollDirection.SCROLL_VERTICAL) {
				scrollState = ScrollState.IGNORE_EVENT;
			}
		}
		return scrollState;
	}

	/**
	 * Hit-tests children from the top of the drawing order down, converting the point into each
	 * container's coordinates and recursing into groups. A hit child that is itself a horizontal
	 * scroller or HorizontalSlidingPane returns SCROLL_HORIZONTAL at once; a vertical scroller
	 * counts only when nothing deeper gave a direction.
	 */
	private ScrollDirection findScrollDirection(ViewGroup container, int x, int y) {
		int relX = x - container.getLeft();
		int relY = y - container.getTop();
		ScrollDirection result = ScrollDirection.SCROLL_NONE;
		for (int i = container.getChildCount() - 1; i >= 0; --i) {
			View child = container.getChildAt(i);
			if (child != null && child.isShown()) {
				boolean hitTest = (relX >= child.getLeft() && relX < child.getRight()
						&& relY >= child.getTop() && relY < child.getBottom());
				if (hitTest) {
					if (child instanceof ViewGroup) {
						result = findScrollDirection((ViewGroup) child, relX, relY);
					}
					if (child instanceof HorizontalScrollView
							|| child instanceof ViewPager
							|| child instanceof WebImagePager
							|| child instanceof HorizontalSlidingPane) {
						return ScrollDirection.SCROLL_HORIZONTAL;
					}
					if (result == ScrollDirection.SCROLL_NONE
							&& (child instanceof ScrollView
									|| child instanceof ListView
									|| child instanceof GridView
									|| child instanceof WebView)) {
						result = ScrollDirection.SCROLL_VERTICAL;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Adding this view's screen location lets local x and y be compared with the target's screen
	 * bounds, grown by margin on each side; a null or not VISIBLE view never matches.
	 */
	private boolean isTouchInView(View view, int x, int y, int margin) {
		boolean result = false;
		if (view != null && view.getVisibility() == View.VISIBLE) {
			int[] loc = new int[2];
			view.getLocationOnScreen(loc);
			int[] parentLoc = new int[2];
			getLocationOnScreen(parentLoc);
			x += parentLoc[0];
			y += parentLoc[1];
			if (x >= loc[0] - margin && x < loc[0] + view.getWidth() + margin
			&&  y >= loc[1] - margin && y < loc[1] + view.getHeight() + margin) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Indexes past the end go to the last anchor, negative ones are ignored, and
	 * currentAnchorIndex names the target while the panel is still moving.
	 */
	protected void scrollToAnchor(int index, float velocity) {
		if (index >= anchorPoints.length) {
			index = anchorPoints.length - 1;
		}
		if (index >= 0) {
			final boolean shouldDispatchAnchorChanged = (index != currentAnchorIndex);
			currentAnchorIndex = index;

			final int panelLeft = panelLayout.getLeft();
			final int panelTop = panelLayout.getTop();

			final int dx = anchorPoints[index] - panelLeft;
			final int dy = 0;
			if (dx != 0) {
				final int duration = computeSettleDuration(dx, velocity);
				dragHelper.startScroll(panelLeft, panelTop, dx, dy,
						duration);
				scrollState = ScrollState.SETTLING;
				invalidate();
			} else if (shouldDispatchAnchorChanged) {
				setCurrentAnchor(index);
			}
		}
	}

	/**
	 * On a new index, an open pane is laid out again and gets the full background color while a
	 * closed one hides its content and clears it; on the same index an open pane is only laid out
	 * again.
	 */
	protected void setCurrentAnchor(int index) {
		if (index != currentAnchorIndex) {
			currentAnchorIndex = index;
			if (isPaneOpen()) {
				requestLayout();
				if (openBackgroundColor != 0) {
					setBackgroundColor(openBackgroundColor);
				}
			} else {
				setChildVisibility(View.GONE);
				if (openBackgroundColor != 0) {
					setBackgroundColor(Color.TRANSPARENT);
				}
			}
		} else if (isPaneOpen()) {
			requestLayout();
		}
		if (positionChangedListener != null) {
			positionChangedListener.onPageChanged(currentAnchorIndex);
		}
	}

	protected int computeSettleDuration(int dx, float velocity) {
		int t = 0;

		final int width = getWidth();
		if (velocity != 0) {
			// dx 480 at velocity 2000 gives 750 * 0.24 = 180, doubled to 360 ms; without velocity,
			// 480 of width 1000 gives 240 + 250 = 490 ms. Results are clamped to 250 to 750 ms.
			t = Math.round(750.f * Math.abs(dx / velocity)) * 2;
		} else if (width > 0) {
			float distanceRatio = Math.abs((float)dx / width);
			t = (int)(distanceRatio * 500) + 250;
		}

		return Math.max(250, Math.min(750, t));
	}

	@Override
	public void computeScroll() {
		if (scrollState == ScrollState.SETTLING) {
			boolean more = dragHelper.computeScrollOffset();
			int currentX = dragHelper.getCurrX();
			int currentY = dragHelper.getCurrY();
			// abortAnimation makes isFinished true, so more stays true and the final x is applied
			// below; the next frame ends the settle.
			if (more && currentX == dragHelper.getFinalX() && currentY == dragHelper.getFinalY()) {
				dragHelper.abortAnimation();
				more = dragHelper.isFinished();
			}
			if (more) {
				if (currentX != panelLayout.getLeft()) {
					setPanePosition(currentX);
				}
				ViewCompat.postInvalidateOnAnimation(this);
			} else {
				if (scrollState != ScrollState.IDLE) {
					scrollState = ScrollState.IDLE;
					// Settle on the nearest anchor once scrolling has finished.
					post(snapRunnable);
				}
			}
		}
	}

	/**
	 * Moves by offset, so the next layout puts the panel back on an anchor point.
	 */
	private void setPanePosition(float currentX) {
		int dx = clampPanePosition((int) currentX) - panelLayout.getLeft();
		panelLayout.offsetLeftAndRight(dx);

		updateBackgroundAlpha();
	}

	/**
	 * Between the closed point and anchor 1 alpha grows away from maxPosition: max 960, anchor 1
	 * at 480 and panel at 720 give factor 240 / 480 = 0.5, half the color's alpha; left of anchor
	 * 1 the full color is used.
	 */
	private void updateBackgroundAlpha() {
		// Update background alpha based on panel X position.
		if (openBackgroundColor != 0) {
			if (anchorPoints.length > 1) {
				int panelX = panelLayout.getLeft();
				if (panelX < anchorPoints[0]) {
					float factor = 1.f;
					if (panelX > anchorPoints[1]) {
						factor = (float)(maxPosition - panelX) / (float)(maxPosition - anchorPoints[1]);
					}
					int alpha = Math.round(factor * Color.alpha(openBackgroundColor));
					setBackgroundColor(Color.argb(alpha, Color.red(openBackgroundColor),
							Color.green(openBackgroundColor), Color.blue(openBackgroundColor)));
				} else {
					setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
	}

	private int clampPanePosition(int desiredPosition) {
		// With points 960, 480, 0 a drag to -50 stops at 0 and one to 1000 stops at 960.
		int min = anchorPoints[anchorPoints.length - 1];
		int max = maxPosition;
		return Math.min(Math.max(desiredPosition, min), max);
	}

	protected void setChildVisibility(int visibility) {
		contentView.setVisibility(visibility);
		if (middleView != null) {
			middleView.setVisibility(visibility);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Enable content visibility while we scroll.
		if (currentAnchorIndex == 0) {
			setChildVisibility(View.VISIBLE);
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean result = true;
		// Without a listener, a background tap or a tap on the handle within touchSlop toggles: an
		// open pane closes, a closed one opens to anchor 1.
		if (tapOnBackground && backgroundClickedListener != null) {
			backgroundClickedListener.onBackgroundClicked((int) e.getX(), (int) e.getY());
		} else {
			boolean onHandle = !tapOnBackground
					&& isTouchInView(handleView, (int) e.getX(), (int) e.getY(), touchSlop);
			if (tapOnBackground || onHandle) {
				if (currentAnchorIndex > 0) {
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		scrollState = updateScrollState(scrollState, distanceX, distanceY);
		boolean handled;
		if (scrollState == ScrollState.DRAGGING) {
			handled = true;
			if (distanceX != 0) {
				// distanceX is the old x minus the new one, so a 10 px move right gives -10 and
				// shifts the panel 10 px right; updateScrollState sees these per-call steps here.
				setPanePosition(panelLayout.getLeft() - distanceX);
			}
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward fling opens further to the nearest anchor at or left of the panel, a
		// rightward one goes to the nearest at or right of it; nothing moves at the matching end
		// index or when none qualifies.
		int idx = -1;
		if (velocityX < 0.f) {
			// scroll left
			if (currentAnchorIndex < anchorPoints.length - 1) {
				idx = findNearestAnchor(panelLayout.getLeft(), Direction.LEFT);
			}
		} else if (velocityX > 0.f) {
			// scroll right
			if (currentAnchorIndex > 0) {
				idx = findNearestAnchor(panelLayout.getLeft(), Direction.RIGHT);
			}
		}
		if (idx >= 0) {
			scrollToAnchor(idx, velocityX);
			if (draggedListener != null) {
				draggedListener.onPaneDragged(idx);
			}
		}
		return true;
	}
}
