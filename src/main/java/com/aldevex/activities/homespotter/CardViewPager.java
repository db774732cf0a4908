/*
 * ViewPager that, on every scroll frame, tells its adapter the leftmost visible page so the
 * matching cluster gets marked selected.
 */
package com.aldevex.activities.homespotter;

import android.content.Context;
import android.support.v4.view.ViewPager;

public class CardViewPager extends ViewPager {

	public CardViewPager(Context context) {
		super(context);
	}
	
    @Override
    protected void onPageScrolled(int position, float offset, int offsetInPixels) {
    	super.onPageScrolled(position, offset, offsetInPixels);
    	
    	// The adapter must be a PropertyPagerAdapter; any other adapter makes this cast throw.
    	PropertyPagerAdapter adapter = (PropertyPagerAdapter)this.getAdapter();
    	adapter.selectPosition(position);
   	}

}
