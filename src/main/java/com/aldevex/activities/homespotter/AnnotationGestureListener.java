/*
 * Turns taps and flings on a property pager into selections and page changes, with the hit zone
 * and swipe axis chosen by the rotation field. A tap inside the active third of the view takes the
 * annotation at the pager's current item. It hands that annotation to the registered listener, or
 * opens it in a web property screen when no listener is set. Taps outside the zone are
 * re-dispatched to the radar view. Flings read the cached page index and count, so setCurrentPage
 * and setPageCount must be kept in step with the pager before flings are handled.
 */
package com.aldevex.activities.homespotter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.aldevex.activities.WebPropertyActivity;
import com.aldevex.search.IHomeAnnotation;

public class AnnotationGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Receives the tapped annotation; when a listener is set, it replaces the default of launching
     * the property screen.
     */
    public interface AnnotationListener {
        public void onAnnotationSelected(IHomeAnnotation annotation);
    }

    private AnnotationListener listener;
    private Context context;
    /**
     * rotation picks the tap zone and the swipe axis; only 0, 90 and 180 are handled, and any
     * other value makes taps return false. currentPage starts at -1 and pageCount at 0 until the
     * setters are called.
     */
    private int viewWidth, viewHeight, rotation = 0, currentPage, pageCount;
    private int minFlingDistance, minSwipeDistance, minVelocity;
    private ViewPager viewPager;
    private RadarView parentTouchTarget;

    public AnnotationGestureListener(Context context, ViewPager viewPager, int width, int height, RadarView parentTouchTarget) {
        this.context = context;
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewPager = viewPager;
        this.currentPage = -1;
        this.pageCount = 0;
        this.parentTouchTarget = parentTouchTarget;

        // Thresholds are given in density-independent units and converted to pixels. At density
        // 2.0 a long fling is 500 px, a swipe needs more than 100 px of travel, and velocity must
        // exceed 400 px per second.
        float density = this.context.getResources().getDisplayMetrics().density;
        minFlingDistance = (int)(250 * density);
        minSwipeDistance = (int)(50 * density);
        minVelocity = (int)(200 * density);
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setListener(AnnotationListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        boolean consumed = false;

        // Outside the active zone the event goes to the radar view, and whether that view consumed
        // it becomes this method's return value.
        if (rotation == 90) {
            // Single tap only handled in the left third of the view
            if (event.getX() < viewWidth / 3) {
                // With a 900 px wide view the zone is x below 300. The annotation comes from the
                // pager's live current item, not the cached currentPage.
                PropertyPagerAdapter adapter = (PropertyPagerAdapter)viewPager.getAdapter();
                IHomeAnnotation annotation = adapter.getAnnotation(viewPager.getCurrentItem());
                if (listener != null) {
                    listener.onAnnotationSelected(annotation);
                } else {
                    openProperty(annotation);
                }
                consumed = true;
            } else {
                consumed = parentTouchTarget.dispatchTouchEvent(event);
            }

        } else if (rotation == 180) {
            // Single tap only handled in the bottom third of the view
            if (event.getY() > viewHeight / 3 * 2) {
                // Reached only when y exceeds viewHeight / 3 * 2, where the division happens
                // first: a 1000 px tall view gives 333 * 2 = 666.
                PropertyPagerAdapter adapter = (PropertyPagerAdapter)viewPager.getAdapter();
                IHomeAnnotation annotation = adapter.getAnnotation(viewPager.getCurrentItem());
                if (listener != null) {
                    listener.onAnnotationSelected(annotation);
                } else {
                    openProperty(annotation);
                }
                consumed = true;
            } else {
                consumed = parentTouchTarget.dispatchTouchEvent(event);
            }

        } else if (rotation == 0) {
            // Single tap only handled in the top third of the view
            if (event.getY() < viewHeight / 3) {
                PropertyPagerAdapter adapter = (PropertyPagerAdapter)viewPager.getAdapter();
                IHomeAnnotation annotation = adapter.getAnnotation(viewPager.getCurrentItem());
                if (listener != null) {
                    listener.onAnnotationSelected(annotation);
                } else {
                    openProperty(annotation);
                }
                consumed = true;
            } else {
                consumed = parentTouchTarget.dispatchTouchEvent(event);
            }
        }

        return consumed;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean consumed = false;

        // If either event is null, nothing is handled and false is returned.
        if (e1 != null && e2 != null) {
            if (rotation == 90) {
                if (Math.abs(e1.getX() - e2.getX()) > minFlingDistance) {
                    // Long fling across the swipe axis is left unhandled
                } else {
                    // Using vertical distance for swipes instead of horizontal.
                    if (e1.getY() - e2.getY() > minSwipeDistance && Math.abs(velocityY) > minVelocity) { // left swipe
                        // An upward fling steps back one page, wrapping from the first page to the
                        // last; with 5 pages and currentPage 0 the pager moves to 4.
                        if (currentPage == 0)
                            viewPager.setCurrentItem(pageCount - 1, true);
                        else
                            viewPager.setCurrentItem(currentPage - 1, true);
                        consumed = true;

                    } else if (e2.getY() - e1.getY() > minSwipeDistance && Math.abs(velocityY) > minVelocity) { // right swipe
                        // A downward fling steps forward one page, wrapping from the last page
                        // back to 0.
                        if (currentPage == pageCount - 1)
                            viewPager.setCurrentItem(0, true);
                        else
                            viewPager.setCurrentItem(currentPage + 1, true);
                        consumed = true;
                    } else {
                        consumed = true; // Swallow anything else
                    }
                }
            } else {
                if (Math.abs(e1.getY() - e2.getY()) > minFlingDistance) {
                    // Long fling across the swipe axis is left unhandled
                } else {
                    // For other rotations only the wrap-around at the ends is handled. A leftward
                    // fling on the last page jumps to page 0, and a rightward fling on page 0
                    // jumps to the last page; every other fling returns false.
                    if (e1.getX() - e2.getX() > minSwipeDistance && Math.abs(velocityX) > minVelocity && currentPage == pageCount - 1) { // left swipe
                        viewPager.setCurrentItem(0, true);
                        consumed = true;

                    } else if (e2.getX() - e1.getX() > minSwipeDistance && Math.abs(velocityX) > minVelocity && currentPage == 0) { // right swipe
                        viewPager.setCurrentItem(pageCount - 1, true);
                        consumed = true;
                    }
                }
            }
        }
        return consumed;
    }

    private void openProperty(IHomeAnnotation annotation) {
        // The annotation must also be Parcelable, because the cast below throws otherwise. Both
        // its URL and the annotation itself travel as extras.
        Intent intent = new Intent(context, WebPropertyActivity.class);
        intent.putExtra("com.aldevex.URL", annotation.getUrl());
        intent.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);

        context.startActivity(intent);
    }
}
