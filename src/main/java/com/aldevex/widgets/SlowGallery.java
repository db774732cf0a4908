package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlowGallery extends Gallery {

    public SlowGallery(Context context) {
            super(context);
    }

    public SlowGallery(Context context, AttributeSet attrs)
    {
            super(context, attrs);
    }

    public SlowGallery(Context context, AttributeSet attrs, int defStyle)
    {
            super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
             // A fling moves at most one page, whatever the finger speed.
             DisplayMetrics metrics = getResources().getDisplayMetrics();

             //Get the width of the gallery(Screen width). Then multiply by the density of the screen.
             //This way it will translate across all of the different screen densities.

             velocityX = e2.getX() > e1.getX() ? getWidth() * metrics.density : -getWidth() * metrics.density;
            // Vertical velocity is set to 0 because the gallery only scrolls sideways.
            return super.onFling(e1, e2, velocityX, 0f);
   }   

}
