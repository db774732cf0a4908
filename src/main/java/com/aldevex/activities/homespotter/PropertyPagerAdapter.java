/*
 * Supplies one card page per annotation by flattening the clusters' annotation lists in order, so
 * page indices run across clusters: clusters of 3 and 2 give pages 0 to 4, and page 3 is the
 * second cluster's first annotation. The constructor hooks the adapter into the CardViewPager as
 * both page-change and touch listener, and forwards touches to a GestureDetector backed by
 * AnnotationGestureListener, which it keeps told of the page count and the current page. Each card
 * is inflated from a layout and filled from its annotation and from brand configuration.
 * selectPosition, driven by the pager's scrolling, marks the cluster that owns a page as selected.
 */
package com.aldevex.activities.homespotter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.activities.WebPropertyActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.overlay.OverlayRenderer;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class PropertyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnTouchListener {

	Context context;
	private int cardWidth;
	private int cardHeight;
	private OverlayRenderer overlayHelper;
	private CardViewPager viewPager;
	private List<PropertyCallout> clusters;
	private AnnotationGestureListener gestureListener;
	private GestureDetector gestureDetector;
	/**
	 * Brand flag read once at construction; it gates wiring of the request-a-showing button on
	 * every card.
	 */
	private boolean requestShowingEnabled = false;
	private AnnotationGestureListener.AnnotationListener swipeCallback;
	
	public PropertyPagerAdapter(Context context, CardViewPager viewPager, int cardWidth, int cardHeight, RadarView radarView) {
		this.context = context;
		this.cardWidth = cardWidth;
		this.cardHeight = cardHeight;
		
		this.viewPager = viewPager;
		// Registers this adapter as the pager's page-change listener, replacing any listener set
		// before.
		this.viewPager.setOnPageChangeListener(this);
		
		BrandConfig brandConfig = BrandConfig.getInstance();
		this.overlayHelper = OverlayFactory.createOverlay(context, brandConfig);
		
		this.requestShowingEnabled = brandConfig.getBoolean("mraShowRequestShowing");
		
		gestureListener = new AnnotationGestureListener(context, viewPager, cardWidth, cardHeight, radarView);
		if(swipeCallback != null) {
			gestureListener.setListener(swipeCallback);
		}
		gestureDetector = new GestureDetector(gestureListener);
		// Every touch on the pager goes to onTouch, where the gesture detector decides whether the
		// event is consumed.
		viewPager.setOnTouchListener(this);
	}


	/**
	 * Can be called at any time after construction; the callback is forwarded to the existing
	 * gesture listener immediately.
	 */
	public void setSwipeCallback(AnnotationGestureListener.AnnotationListener swipeCallback) {
		this.swipeCallback = swipeCallback;
		if(gestureListener != null) 
			this.gestureListener.setListener(this.swipeCallback);
	}

	public void setClusters(ArrayList<PropertyCallout> clusters) {
		// Keeps the list itself, not a copy, so later changes to it show up in getCount and in
		// position lookups.
		this.clusters = clusters;
	}
	
	@Override
	public int getCount() {
		// A null list means no pages; otherwise the count is the sum of every cluster's annotation
		// count.
		if(clusters == null) {
			return 0;
		}
		else {
			int count = 0;
			for(PropertyCallout pc : clusters) {
				count += pc.getCoordinate().getAnnotations().size();
			}
			// Also pushes the total to the gesture listener, so its page count is only as current
			// as the last getCount call.
			this.gestureListener.setPageCount(count);
			return count;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true here consumes the event, so the pager's own touch handling does not run
		// for it.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Carries the card's annotation; its own onClick does nothing, so click behavior comes from
	 * the anonymous subclass in instantiateItem.
	 */
	class CardClickListener implements View.OnClickListener {
		IHomeAnnotation annotation;
		
		public CardClickListener(IHomeAnnotation annotation) {
			this.annotation = annotation;
		}
		
		@Override
		public void onClick(View v) {
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the gesture listener's current page in step with the pager.
		gestureListener.setCurrentPage(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	public int indexOfAnnotation(IHomeAnnotation annotation) {
		Boolean found = false;
		int index = 0;
		for(PropertyCallout cluster : clusters) {
			for(IHomeAnnotation myA : cluster.getCoordinate().getAnnotations()) {
				// Compares by identity, so an equal but distinct annotation object is not found.
				// Returns the flattened page index, or -1; clusters must already be set, since
				// iterating a null list throws.
				if(myA == annotation) {
					found = true;
					break;
				}
				else
					index++;
			}
			if(found)
				break;
		}
		return (found == false) ? -1 : index;
	}
	
	/**
	 * Same flattened walk as getAnnotation, but returns the owning cluster, or null when position
	 * is past the last annotation.
	 */
	private PropertyCallout findClusterAt(int position) {
		PropertyCallout clusterForPosition = null;
		int index = 0;
		Boolean found = false;
		for(PropertyCallout cluster : clusters) {
			for(IHomeAnnotation myA : cluster.getCoordinate().getAnnotations()) {
				if(index == position) {
					found = true;
					break;
				}
				else
					index++;
			}
			if(found) {
				clusterForPosition = cluster;
				break;
			}
		}
		return clusterForPosition;
	}
	
	/**
	 * Counts annotations cluster by cluster until the count reaches position: with sizes 3 and 2,
	 * position 4 is the second cluster's last annotation, and position 5 or beyond gives null.
	 */
	public IHomeAnnotation getAnnotation(int position) {
		IHomeAnnotation annotation = null;
		int index = 0;
		Boolean found = false;
		for(PropertyCallout cluster : clusters) {
			for(IHomeAnnotation myA : cluster.getCoordinate().getAnnotations()) {
				if(index == position) {
					found = true;
					annotation = myA;
					break;
				}
				else
					index++;
			}
			if(found) {
				break;
			}
		}
		return annotation;
	}
	
	public void selectPosition(int position) {
		if(clusters == null)
			return;
		Boolean found = false;
		int index = 0;
		// Clears every flag first, so at most one cluster is selected afterwards, and a position
		// past the end leaves none selected.
		for(PropertyCallout cluster : clusters) {
			cluster.setSelected(false);
		}
		for(PropertyCallout cluster : clusters) {
			for(IHomeAnnotation myA : cluster.getCoordinate().getAnnotations()) {
				if(index == position) {
					found = true;
					break;
				}
				else
					index++;
			}
			if(found) {
				cluster.setSelected(true);
				break;
			}
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager destroy and rebuild every page on notifyDataSetChanged, so
		// cards reflect new cluster data.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		RelativeLayout rl = new RelativeLayout(context);
		
		IHomeAnnotation annotation = getAnnotation(position);
		// With no annotation, nothing is added and null is returned as the page object.
		if (annotation == null) {
			rl = null;
		} else {
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Because a non-null root is given, inflate attaches the layout to rl and returns rl
			// itself, so pricelayout is the page view.
			View pricelayout = layoutInflater.inflate(R.layout.homespotter_property_detail, rl);

			// Set the price for this house
			TextView price = (TextView) pricelayout.findViewById(R.id.price);
			price.setText(annotation.getListingPriceAsString());
			
			// Set the address
			TextView address = (TextView) pricelayout.findViewById(R.id.address);
			address.setText(annotation.getAddress());
			
			/* bind fields now that they're inflated */
			overlayHelper.bindFields(pricelayout, annotation);
			
			/* show any images */
			overlayHelper.bindImages(pricelayout, annotation);
			
			TextView txtStatus = (TextView) pricelayout.findViewById(R.id.status);
			txtStatus.setTextColor(this.context.getResources().getColor(R.color.white));
			
			TextView city = (TextView) pricelayout.findViewById(R.id.city);
			// city, mls_num and sf are treated as optional and null-checked; the other views
			// looked up here are used directly, so the layout must contain them.
			if(city != null) city.setText(annotation.getCity());
			
			TextView mlsNum = (TextView) pricelayout.findViewById(R.id.mls_num);
			if(mlsNum != null) mlsNum.setText(annotation.getMlsNumber());
			
			TextView sf = (TextView) pricelayout.findViewById(R.id.sf);
			if(sf != null) {
				BrandConfig brandConfig = BrandConfig.getInstance();
				boolean hideSquareFeet = brandConfig.getBoolean("mrahideSquareFeet");
				if(hideSquareFeet)
					sf.setVisibility(View.INVISIBLE);
			}
			
			/* add onClick function to the request a showing button */
			final String requestAShowingUrl = annotation.getRequestAShowingUrl();
			ImageView btnRequestShowing = (ImageView) pricelayout.findViewById(R.id.request_showing);
			// The button gets a handler only when the brand enables it and the URL is non-empty;
			// otherwise no click handler is set on it here.
			if(this.requestShowingEnabled && requestAShowingUrl != null && requestAShowingUrl.length() > 0) {
				btnRequestShowing.setOnClickListener(new CardClickListener(annotation) {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, WebPropertyActivity.class);
						intent.putExtra("com.aldevex.URL", requestAShowingUrl);
						// The annotation must implement Parcelable, or this cast throws at click
						// time.
						intent.putExtra("com.aldevex.ANNOTATION", (Parcelable) this.annotation);
						context.startActivity(intent);
					}
				});
			}
			
			String imageUrl = annotation.getImageUrl();

			WebImage propThumb = (WebImage) pricelayout.findViewById(R.id.property_thumb);
			// If we have a url, use it to get the image
			if (!TextUtils.isEmpty(imageUrl)) {
				propThumb.loadImage(imageUrl);
			}
			
			//set the instructions for swiping
			TextView txtSwipeInstructions = (TextView) pricelayout.findViewById(R.id.swipe_instructions);
			PropertyCallout cluster = findClusterAt(position);
			// Chooses the hint by the annotation's place in its cluster: a cluster of 1 shows the
			// sole text; in a cluster of 3, the first item shows first, the third shows last and
			// the second shows middle.
			if(cluster.getCoordinate().getAnnotations().size() == 1) {
				txtSwipeInstructions.setText(context.getResources().getString(R.string.swipe_instructionsSole));
			} 
			else if(cluster.getCoordinate().getAnnotations().get(0).equals(annotation)) {
				txtSwipeInstructions.setText(context.getResources().getString(R.string.swipe_instructionsFirst));
			}
			else if(cluster.getCoordinate().getAnnotations().get(cluster.getCoordinate().getAnnotations().size() - 1).equals(annotation)) {
				txtSwipeInstructions.setText(context.getResources().getString(R.string.swipe_instructionsLast));
			}
			else {
				txtSwipeInstructions.setText(context.getResources().getString(R.string.swipe_instructionsMiddle));
			}
			
			// Inserted at index 0 of the container.
			container.addView(rl, 0);
		}
		
		return rl;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Assumes the object is the RelativeLayout returned by instantiateItem.
		container.removeView((RelativeLayout) object);

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((RelativeLayout) object);
	}

}
