/*
 * Draws a translucent A–Z strip and, when touched, scrolls a ListView to the section for the
 * letter under the finger. onMeasure splits the height into 26 equal bands, and both onDraw and
 * onTouchEvent use that band height. The section lookup comes from the list's adapter, or from the
 * adapter a HeaderViewListAdapter wraps. It is resolved in setListView or lazily on the first
 * touch.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class ListIndexSideBar extends View{

	private SectionIndexer sectionIndexer = null;
	private ListView listView;
	private char[] letters;
	/**
	 * Height of one letter band, the measured height divided by 26 and rounded down; 520 gives 20.
	 */
	private int sectionHeight;
	
	public ListIndexSideBar(Context context) {
		super(context);
		initLetters();
	}
	public ListIndexSideBar(Context context, AttributeSet attrs){
		super(context,attrs);
		initLetters();
	}
	public ListIndexSideBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initLetters();
	}
	
	private void initLetters(){
		letters = new char[26];
		int char_A = (int)'A';
		for(int i=0;i<26;i++){
			letters[i]=(char)(char_A+i);
		}
		this.setBackgroundColor(0x74FFFFFF);
	}
	
	/**
	 * Must be called before the first touch, since onTouchEvent reads listView without a null
	 * check.
	 */
	public void setListView(ListView listView){
		this.listView = listView;
		// Left null here if the adapter is not a SectionIndexer; the lazy lookup
		// in onTouchEvent also handles a HeaderViewListAdapter wrapper.
		this.sectionIndexer = listView.getAdapter() instanceof SectionIndexer ? (SectionIndexer)listView.getAdapter() : null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		super.onTouchEvent(event);
		
		// Maps y to a band: with bands of 20, y = 45 gives 2, the letter C; results past either
		// end are clamped below.
		int clickedLetter = (int)event.getY()/sectionHeight;
		
		if (clickedLetter >= letters.length){
			clickedLetter = letters.length - 1;
		}
		
		if (clickedLetter < 0){
			clickedLetter = 0;
		}
		
        // Only DOWN and MOVE scroll; UP and other actions fall through and still return true.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
            if (sectionIndexer == null) {
            	try{
            		sectionIndexer = (SectionIndexer)listView.getAdapter();
            	} catch(ClassCastException cce){
            		try{
            			// Header or footer views make ListView wrap its adapter, so the real
            			// indexer sits one level in.
            			if(listView.getAdapter() instanceof HeaderViewListAdapter){
                			sectionIndexer = (SectionIndexer)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                		}
            		} catch(ClassCastException ccex){
            			return false;
            		}
            		// Still null here means the adapter was not a HeaderViewListAdapter either, so
            		// the gesture is given up.
            		if(sectionIndexer == null){
            			return false;
            		}
            	}
            }
                          
            // The char widens to its code, so C requests section 67; a result of -1 leaves the
            // list where it is.
            int position = sectionIndexer.getPositionForSection(letters[clickedLetter]);
            if (position == -1){
                return true;
            }
            
            listView.setSelection(position);
       }
       return true;
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		sectionHeight = getMeasuredHeight()/ 26;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(0xFF666666);
		paint.setTextSize(20);
		paint.setTextAlign(Paint.Align.CENTER);
		float centerX = getMeasuredWidth()/2;
		
		for (int i=0; i < letters.length; i++){
			// The baseline of letter i sits on the bottom edge of band i: with bands of 20, A is
			// at 20 and Z at 520.
			float centerY = sectionHeight + (sectionHeight * i);
			canvas.drawText(String.valueOf(letters[i]), centerX, centerY, paint);
		}
		
		super.onDraw(canvas);
	}	
}
