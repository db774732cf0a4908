/*
 * Shows a list of photo URLs three ways: as a swipeable full-size pager, a thumbnail strip and a
 * grid. setCurrentImage keeps all three on the same index. The URL list, current index and grid
 * mode come from the launching intent or, after recreation, from the saved state, and
 * onSaveInstanceState stores them again. A flipper switches between the pager and the grid, and
 * taps slide a header bar in or out; on tablets a quick second tap closes the gallery. Header and
 * button colours can be overridden from shared preferences.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.DevToolTrigger;
import com.aldevex.widgets.FixedViewFlipper;
import com.aldevex.widgets.ImageThumbChooser;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import java.util.ArrayList;

public class PropertyImageGalleryActivity extends BaseActivity implements FixedViewFlipper.OnTapListener
{
    private ArrayList<String> photoUrls;
    /**
     * Time of the previous tap on tablets, used to tell a single tap from a double tap.
     */
    private long lastTapTime;
    private int tapCount;
    private int currentIndex;
    /**
     * True while the flipper shows the grid. The header toggle does nothing in this mode.
     */
    private boolean isGridView;
    private Handler handler;
    private FixedViewFlipper flipper;
    private WebImagePager imagePager;
    private ImageThumbChooser thumbChooser;
    private TextView imageCountView;
    private Runnable hideHeaderRunnable;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Assigned before super.onCreate runs. Sensor rotation is turned off on tablets.
    	allowSensorRotation = !BaseApplication.getInstance().isTablet();
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.property_image_gallery);
        
        if (savedInstanceState != null)
        {
            currentIndex = savedInstanceState.getInt("com.aldevex.INDEX", 0);
            isGridView = savedInstanceState.getBoolean("com.aldevex.VIEW_TYPE");
            photoUrls = savedInstanceState.getStringArrayList("com.aldevex.PHOTOS");
        }
        else
        {
            Intent intent = getIntent();
            photoUrls = intent.getStringArrayListExtra("com.aldevex.PHOTOS");
            currentIndex = intent.getIntExtra("com.aldevex.INDEX", 0);
            isGridView = false;
        }
        
        handler = new Handler();
        hideHeaderRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					View header = findViewById(R.id.header);
					if (header != null && !isGridView)
					{
						// Each run flips the header. A visible header slides up by its own height
						// over 200 ms and becomes GONE. A hidden header slides down from that
						// offset and becomes VISIBLE.
						boolean hideHeader = (header.getVisibility() == View.VISIBLE);
						
						int height = header.getHeight();
						AccelerateInterpolator interpolator = new AccelerateInterpolator(1.0f);
						Animation animation;
						if (hideHeader)
							animation = new TranslateAnimation(0, 0, 0, -height);
						else
							animation = new TranslateAnimation(0, 0, -height, 0);
						animation.setDuration(200);
						animation.setInterpolator(interpolator);
						header.startAnimation(animation);
						header.setVisibility((hideHeader) ? View.GONE : View.VISIBLE);
					}
				}
			}
        };
        
        imagePager = (WebImagePager)findViewById(R.id.web_image_pager);
        imagePager.addImages(photoUrls);
        imagePager.setCurrentImage(currentIndex, false);
        imagePager.setOnImageChangeListener(new com.aldevex.widgets.WebImagePager.OnImageChangeListener()
		{
			@Override
			public void onImageChanged(WebImagePager map, int index)
			{
				// setCurrentImage sets currentIndex before moving the pager, so changes it causes
				// already match. Only changes from other sources are passed on, which avoids a
				// second update.
				if (index != currentIndex)
					setCurrentImage(index, true);
			}
		});
        
        ImageGalleryAdapter adapter = new ImageGalleryAdapter();
        thumbChooser = (ImageThumbChooser)findViewById(R.id.thumb_chooser);
        if (thumbChooser != null)
        {
        	thumbChooser.setAdapter(adapter);
        	thumbChooser.setSelection(currentIndex);
        	thumbChooser.setOnImageClickedListener(new ImageThumbChooser.OnImageClickedListener()
        	{
				@Override
				public void onImageClicked(int index)
				{
					setCurrentImage(index, true);
				}
        	});
        }
        imageCountView = (TextView)findViewById(R.id.image_count);
        if (imageCountView != null)
        	imageCountView.setText((currentIndex + 1) + " of " + imagePager.getImageCount());
        
        flipper = (FixedViewFlipper)findViewById(R.id.picture_gallery_flipper);
        if (flipper != null)
        {
            // Only a phone in portrait counts as portrait here. Tablets and landscape phones let
            // the flipper intercept touches and start with the header hidden.
            boolean isPortrait = (!BaseApplication.getInstance().isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        	
            flipper.setTouchListener(this);
        	flipper.setInterceptEnabled(!isPortrait);
        	if (!isPortrait)
                handler.post(hideHeaderRunnable);
        	
            final View seeAllButton = findViewById(R.id.btn_see_all);
            final View doneButton = findViewById(R.id.btn_done);
            
            if (seeAllButton != null)
            {
            	seeAllButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        toggleGridView(flipper, doneButton, seeAllButton);
                    }
                });
            }
            
            if (doneButton != null)
            {
                doneButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        toggleGridView(flipper, doneButton, seeAllButton);
                    }
                });
            }

            GridView gridView = (GridView)findViewById(R.id.picture_gallery);
            if (gridView != null)
            {
                gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
					{
						// Choosing a grid cell moves to that image with allowGlow false, then
						// flips back from the grid.
						setCurrentImage(position, false);
						toggleGridView(flipper, doneButton, seeAllButton);
					}
                });
            }
            
            // Restores grid mode. The flag is reset first because toggleGridView inverts it; the
            // flipper then advances once, and the flag and button visibility both end up in grid
            // mode.
            if (isGridView)
            {
                isGridView = false;
                toggleGridView(flipper, doneButton, seeAllButton);
            }
        }

        // use colors from the agent branded page
	    if (BrandConfig.getInstance().getBoolean("mraUseBrandedAgentForColor"))
	    	applyAgentColors();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putInt("com.aldevex.INDEX", currentIndex);
        savedInstanceState.putBoolean("com.aldevex.VIEW_TYPE", isGridView);
        savedInstanceState.putStringArrayList("com.aldevex.PHOTOS", photoUrls);
    }

    /**
     * Colours are read as strings from "APP_PREFS" and parsed with Color.parseColor. Any
     * exception, such as an unparsable colour or a missing view, is swallowed and leaves the
     * default colours in place.
     */
    private void applyAgentColors()
    {
        try
        {
        	SharedPreferences prefs = getSharedPreferences("APP_PREFS", MODE_PRIVATE);

        	View header = findViewById(R.id.header);
        	String agentHeaderColor = prefs.getString("agentHeaderColor", null);
            if (agentHeaderColor != null)
            	header.setBackgroundColor(Color.parseColor(agentHeaderColor));

            TextView title = (TextView)findViewById(R.id.title);
            final Button doneButton = (Button)findViewById(R.id.btn_done);
            final Button seeAllButton = (Button)findViewById(R.id.btn_see_all);
            
            String agentTextColor = prefs.getString("agentTextColor", null);
            if (agentTextColor != null)
            {
            	int agentTextInt = Color.parseColor(agentTextColor);
                title.setTextColor(agentTextInt);
                doneButton.setTextColor(agentTextInt);
                seeAllButton.setTextColor(agentTextInt);
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void toggleGridView(FixedViewFlipper flipper, View doneButton, View seeAllButton)
    {
        isGridView = !isGridView;
        // Done is shown only in grid mode, and See all only outside it.
        doneButton.setVisibility((isGridView) ? View.VISIBLE : View.GONE);
        seeAllButton.setVisibility((isGridView) ? View.GONE : View.VISIBLE);
        // showNext advances the flipper by one child per toggle, so the flag and the displayed
        // child must change together.
        flipper.showNext();
    }
	
    /**
     * Keeps the thumbnail selection, the pager and the counter in step; allowGlow is passed
     * through to the pager.
     */
    private void setCurrentImage(int index, boolean allowGlow)
    {
    	currentIndex = index;
    	if (thumbChooser != null)
    		thumbChooser.setSelection(index);
	    if (imagePager != null) 
	    {
	    	imagePager.setCurrentImage(index, allowGlow);
	        if (imageCountView != null)
	        	imageCountView.setText((currentIndex + 1) + " of " + imagePager.getImageCount());
	    }
    }
    
 	private class ImageGalleryAdapter extends BaseAdapter
    {
		@Override
		public Object getItem(int position)
        {
            return getPhotoUrl(position);
        }
        
        @Override
        public int getCount()
        {
            // The count and URLs come from the pager, so the grid and thumbnails follow the images
            // it holds.
            return imagePager.getImageCount();
        }
        
        public String getPhotoUrl(int index)
        {
        	return imagePager.getImageUrl(index);
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // 2 dp of padding, converted to pixels for the current display.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            // request the small version of the photo for thumbnails
            String url = getPhotoUrl(position).replaceAll("/[ml]+(2x)?/", "/s/");
            
            // The rewrite turns a path segment such as "/m/" or "/l2x/" into "/s/", and the result
            // then passes through DevToolTrigger.applyDevUrlOverride.
            WebImage iv = new WebImage(parent.getContext(), DevToolTrigger.applyDevUrlOverride(url));
            iv.setPadding(padding, padding, padding, padding);
            // 1.3333 is a 4:3 width-to-height ratio.
            iv.setImageAspectRatio(1.3333);
            iv.reload();
            return iv;
        }
    }

	@Override
	public void onTap()
	{
        if (BaseApplication.getInstance().isTablet())
        {
        	// on tablets a single tap toggles the header after the double-tap timeout; a double tap closes the gallery
        	if (System.currentTimeMillis() - lastTapTime > ViewConfiguration.getDoubleTapTimeout() + 25)
    		{
        		tapCount = 0;
        		// A tap that comes after the double-tap timeout plus 25 ms starts a new sequence,
        		// and the header toggle waits one timeout.
        		handler.postDelayed(hideHeaderRunnable, ViewConfiguration.getDoubleTapTimeout());
    		}
        	else 
    		{
        		// After a reset, tapCount becomes 1 here, so any tap within the window finishes
        		// the activity. With a 300 ms timeout, for example, a tap 200 ms after the
        		// previous one closes the gallery.
        		if (++tapCount >= 1)
        			finish();
    		}
        	lastTapTime = System.currentTimeMillis();
        }
        else
        	handler.post(hideHeaderRunnable);
	}
}
