package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.aldevex.R;

/**
 * GridView that keeps its own copy of the layout parameters, restores the
 * selected position after the column count changes and ignores
 * horizontal scroll gestures.
 */
public class PropertyGalleryGridView extends GridView {
	
	/**
	 * Colume width and row height
	 */
	private int columnWidth;
	/**
	 * rowHeight is only stored and returned here; nothing in this class uses it for layout.
	 */
	private int rowHeight;

	/**
	 * Number of columns in the GridView (horizontal orientation)
	 */
	private int numColumns;
	
	/**
	 * Spacing between items in the GridView.
	 */
	private int horizontalSpacing;
	private int verticalSpacing;
	
	/**
	 * Member variables used to detect horizontal scroll event
	 */
	private float lastX;
	private float lastY;
	private float totalDeltaX;
	private float totalDeltaY;
	
	/**
	 * Track the currently selected image position (passed to 
	 * setSelection on column change)
	 */
	private int selectedPosition = -1;
	/**
	 * A position waiting to be applied after the next layout; -1 means none.
	 */
	private int pendingScrollPosition = -1;
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#GridView(android.content.Context, android.util.AttributeSet, int)
	 */
	public PropertyGalleryGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The styled attributes are read back through the overriding setters so the cached fields
		// stay in step with GridView.
		TypedArray _Idx = context.obtainStyledAttributes(attrs, 
				R.styleable.PropertyGalleryGridView, defStyle, 0);
        
		setHorizontalSpacing(_Idx.getDimensionPixelOffset(
        		R.styleable.PropertyGalleryGridView_android_horizontalSpacing, 0));
        
		setVerticalSpacing(_Idx.getDimensionPixelOffset(
        		R.styleable.PropertyGalleryGridView_android_verticalSpacing, 0));
        
		int columnWidth = _Idx.getDimensionPixelOffset(
        		R.styleable.PropertyGalleryGridView_android_columnWidth, -1);
        // Negative and zero values leave GridView's own column width in place; -1 is the "not set"
        // default.
        if (columnWidth > 0) {
        	setColumnWidth(columnWidth);
        }
        
        setNumColumns(_Idx.getInt(
        		R.styleable.PropertyGalleryGridView_android_numColumns, 1));
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#GridView(android.content.Context, android.util.AttributeSet)
	 */
	public PropertyGalleryGridView(Context context, AttributeSet attrs) {
		// defStyle 0 means only the XML attributes and theme apply.
		this(context, attrs, 0);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#GridView(android.content.Context)
	 */
	public PropertyGalleryGridView(Context context) {
		// This constructor reads no attributes, so the cached fields stay 0 until the setters are
		// called.
		super(context);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#getNumColumns()
	 */
	@Override
	public int getNumColumns() {
		// Returns the cached value because GridView's own getter is not available on older API
		// levels.
		return numColumns;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#setNumColumns(int)
	 */
	@Override
	public void setNumColumns(int numColumns) {
		// preserve currently selected index across the column change
		// add "pending" so we can restore it in onLayout
		pendingScrollPosition = selectedPosition < 0 ?
				getFirstVisiblePosition() : selectedPosition;
		
		// The pending position is taken before the column count changes, while the first visible
		// position still reflects the old layout.
		super.setNumColumns(numColumns);
		this.numColumns = numColumns;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#getHorizontalSpacing()
	 */
	@Override
	public int getHorizontalSpacing() {
		return horizontalSpacing;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#setHorizontalSpacing(int)
	 */
	@Override
	public void setHorizontalSpacing(int horizontalSpacing) {
		super.setHorizontalSpacing(horizontalSpacing);
		this.horizontalSpacing = horizontalSpacing;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#getVerticalSpacing()
	 */
	@Override
	public int getVerticalSpacing() {
		return verticalSpacing;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#setVerticalSpacing(int)
	 */
	@Override
	public void setVerticalSpacing(int verticalSpacing) {
		super.setVerticalSpacing(verticalSpacing);
		this.verticalSpacing = verticalSpacing;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#getColumnWidth()
	 */
	@Override
	public int getColumnWidth() {
		return columnWidth;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#setColumnWidth(int)
	 */
	@Override
	public void setColumnWidth(int columnWidth) {
		super.setColumnWidth(columnWidth);
		this.columnWidth = columnWidth;
	}
	
	/**
	 * Get Row Height
	 * @return current row height
	 */
	public int getRowHeight() {
		return rowHeight;
	}
	
	/**
	 * Set Row Height
	 * @param rowHeight
	 */
	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.GridView#setSelection(int)
	 */
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Saved so a later column change can restore this position.
		selectedPosition = position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AbsListView#smoothScrollToPosition(int)
	 */
	@Override
	public void smoothScrollToPosition(int position) {
		super.smoothScrollToPosition(position);
		// Saved so onLayout can snap to this position if a relayout interrupts the smooth scroll.
		pendingScrollPosition = position;
	}
    
	/* (non-Javadoc)
	 * @see android.widget.GridView#onLayout(boolean, int, int, int, int)
	 */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	
    	if (pendingScrollPosition >= 0) {
    		final int position = pendingScrollPosition;
    		pendingScrollPosition = -1;
    		// Posted so setSelection runs after the current layout pass ends, instead of starting
    		// a new layout from inside onLayout.
    		this.post(new Runnable() {
    			public void run() {
    				// Calls the superclass method directly so selectedPosition is not overwritten
    				// by a position the user did not choose.
    				PropertyGalleryGridView.super.
    					setSelection(position);
    			}
    		});
    	}
    }
    
	/* (non-Javadoc)
	 * @see android.widget.GridView#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		// ignore horizontal scrolling (paging) events
		return isHorizontalScroll(event) ?
				false : super.onInterceptTouchEvent(event);
    }
    
	/* (non-Javadoc)
	 * @see android.widget.GridView#onTouchEvent(android.view.MotionEvent)
	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// ignore horizontal scrolling (paging) events
		return isHorizontalScroll(event) ? 
				false : super.onTouchEvent(event);
    }
	
	/**
	 * Check if the touch event represents a horizontal scroll
	 * @param event
	 * @return true if horizontal scroll detected
	 */
	private boolean isHorizontalScroll(final MotionEvent event) {
		boolean result = false;
		
		// The masked action ignores the pointer index, so multi-touch events still match the
		// cases.
		final int action = MotionEventCompat.getActionMasked(event);
		float delta;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// reset track members
			totalDeltaY = 0f;
			totalDeltaX = 0f;
			lastX = event.getX();
			lastY = event.getY();
			break;
			
		case MotionEvent.ACTION_MOVE:
			float currentX = event.getX();
			float currentY = event.getY();
			
			// calculate deltas
			delta = Math.abs(currentX - lastX);
			// Motion is summed over the whole gesture, so a drift one way and back still counts
			// toward the total.
			totalDeltaX += delta;
			
			delta = Math.abs(currentY - lastY);
			totalDeltaY += delta;
			
			lastX = currentX;
			lastY = currentY;
			
			// check for horizontal dominant movement
			if (totalDeltaX > totalDeltaY) {
				result = true;
			}
			break;
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView#performItemClick(android.view.View, int, long)
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
        // Saved before the click is dispatched, so a later column change keeps this item selected.
        this.selectedPosition = position;
        return super.performItemClick(view, position, id);
	}
}
