/*
 * Shows an adapter's items as one horizontal row of thumbnails pinned to the bottom of the view,
 * with the selected one raised. onMeasure sets the thumbnail height to four fifths of the given
 * height. It then creates or reuses one child per adapter position through getThumbnail and
 * measures each to that height at its natural aspect ratio; the view's measured width is the sum
 * of those widths. onLayout places the same children left to right and relies on the thumbHeight
 * that onMeasure stored. Taps reach onSingleTapUp through a GestureDetector, which hit-tests the
 * children, tells the listener and moves the selection.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

public class ImageThumbChooser extends AdapterView implements GestureDetector.OnGestureListener {
    
    /**
     * Read by onMeasure and onLayout; while it is null, neither of them creates or places any
     * children.
     */
    private Adapter adapter;
    /**
     * Child index of the raised thumbnail; child i is created for adapter position i, so both
     * index spaces match. No bound is enforced, and an index past the last child simply raises
     * nothing.
     */
    private int currentIndex;
    private OnImageClickedListener imageClickedListener;
    private GestureDetector gestureDetector;
    /**
     * Four fifths of the last measured height, e.g. 400 for 500; the remaining fifth is the
     * headroom the selected thumbnail rises into.
     */
    private int thumbHeight;
    
    public ImageThumbChooser(Context context) {
        super(context,null);
        initGestureDetector(context);
    }
    public ImageThumbChooser(Context context, AttributeSet attrs){
        super(context,attrs);
        initGestureDetector(context);
    }
    
    private void initGestureDetector(Context context){
        gestureDetector = new GestureDetector(context, this);
    }
    
    public void setOnImageClickedListener(OnImageClickedListener listener){
        imageClickedListener = listener;
    }
    
    public int getCurrentIndex(){
        return currentIndex;
    }
    
    @Override
    public Adapter getAdapter() {
        return adapter;
    }
    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public View getSelectedView() {
        return getChildAt(currentIndex);
    }
    
    @Override
    public void setSelection(int position) {
        // Only stores the index; the raised position takes effect in the following layout pass.
        currentIndex = position;
        requestLayout();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Every touch goes to the detector, and its result decides whether this view keeps
        // receiving the rest of the gesture.
        return gestureDetector.onTouchEvent(event); 
    }
    
    @Override
    public boolean onDown(MotionEvent e) {  
        // Claiming ACTION_DOWN is what lets the following ACTION_UP arrive and be reported as
        // onSingleTapUp.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Tap coordinates are in this view's space, the same space getHitRect reports children in,
        // so the two compare directly.
        int x = (int)e.getX();
        int y = (int)e.getY();
        boolean eventHandled = false;
        
        Rect childRect = new Rect();
        int children = getChildCount();
        for(int i=0;i<children;i++){
            View child = getChildAt(i);
            child.getHitRect(childRect);
            // The first child whose bounds contain the tap wins, and its child index is passed on
            // as the image position.
            if(childRect.contains(x, y)){
                if(imageClickedListener != null){
                    // Fires before setSelection, so getCurrentIndex inside the callback still
                    // returns the previous index.
                    imageClickedListener.onImageClicked(i);
                }
                setSelection(i);
                requestLayout();    
                eventHandled = true;
                break;
            }
        }
        // False when the tap hits no thumbnail, e.g. in the empty space right of the last one.
        return eventHandled;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        if(adapter != null){
            int adapterCount = adapter.getCount();
            
            // With a height of 500, offset is 100 and thumbnails of height 400 sit from 100 to 500.
            int height = bottom-top;
            int verticalOffset = height/5;
            int verticalStartPos = height - thumbHeight;
            
            int currentOffset = 0;
            for(int i=0;i<adapterCount; i++){
                View thumbnail = getThumbnail(i);
                thumbnail.layout(currentOffset, verticalStartPos, currentOffset + thumbnail.getMeasuredWidth(), height);
                if(currentIndex == i){
                    // Lifts the selected thumbnail by a fifth of the height after layout; at
                    // height 500 it moves from 100–500 to 0–400.
                    thumbnail.offsetTopAndBottom(-verticalOffset);
                }
                // x advances by each measured width, so thumbnails abut with no gap.
                currentOffset += thumbnail.getMeasuredWidth();
            }
        }
    }
    
    private View getThumbnail(int position){
        // The child index doubles as the adapter position; an existing child is reused without
        // calling getView again and is only re-measured.
        View thumbnail = getChildAt(position);
        if(thumbnail == null){
            thumbnail = createThumbnail(position);
        }
        
        //rescale
        int thumbHeight = this.thumbHeight;
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // A first UNSPECIFIED pass yields the view's natural size, which supplies the aspect
        // ratio.
        thumbnail.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
        int measuredThumbHeight = thumbnail.getMeasuredHeight();
        int measuredThumbWidth = thumbnail.getMeasuredWidth();
        // Keeps the natural aspect ratio: 300x200 at a thumb height of 400 becomes 600 wide. A
        // view with a natural height of zero gets a width of zero.
        int newThumbWidth = measuredThumbHeight == 0 ? 0 : (measuredThumbWidth * thumbHeight)/measuredThumbHeight;
        // Second pass forces exactly the scaled width and the shared thumb height.
        thumbnail.measure(MeasureSpec.makeMeasureSpec(newThumbWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(thumbHeight, MeasureSpec.EXACTLY));
        
        return thumbnail;
    }
    
    private View createThumbnail(int position){
        // No convertView is offered, so the adapter builds a fresh view.
        View thumbnail = adapter.getView(position, null, this);
        ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
        if(params == null){
            // Fallback params for adapter views that carry none, since addViewInLayout is handed
            // these params.
            params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            thumbnail.setLayoutParams(params);
        }
        
        // Adds the child without requesting another layout, which matters because this runs inside
        // onMeasure and onLayout.
        addViewInLayout(thumbnail, position, params, true);

        return thumbnail;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec); 
        // Integer division comes first: a height of 503 gives (503/5)*4 = 400.
        thumbHeight = (height/5)*4;

        if(adapter == null){
            this.setMeasuredDimension(width, height);
        } else{
            int adapterCount = adapter.getCount();

            int currentWidth = 0;
            for(int i=0;i<adapterCount; i++){
                View thumbnail = getThumbnail(i);
                currentWidth += thumbnail.getMeasuredWidth();
            }
            
            // The width spec is ignored and the width is the row's total: at height 500,
            // thumbnails of natural size 300x200 and 100x100 give 600 + 400 = 1000.
            this.setMeasuredDimension(currentWidth, height);
        }
    }

    /**
     * Notified with the child index of a tapped thumbnail, before the selection moves to it.
     */
    public static interface OnImageClickedListener{
        public void onImageClicked(int currentPosition);
    }
}
