/*
 * Feeds property search results to a list or grid, choosing one of five row layouts per item and
 * binding photos, favorite state, request-a-showing buttons and brand-configured fields into each
 * row. Both constructors read brand settings through initialize and then pass the list to
 * setAnnotations. When MLS switching is on, setAnnotations loads the shared MlsManager and takes
 * its sorted list as the rows actually shown. getItem, getItemViewType, getView and
 * findPositionByMlsNumber all pick between that sorted list and the raw list by the same flag, so
 * a position always refers to one list. Each row's photo pager position survives view recycling
 * through savedImageIndexes.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.activities.WebPropertyActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.overlay.OverlayRenderer;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.util.MlsManager;
import com.aldevex.util.ViewFinder;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PropertyAdapter extends BaseAdapter {
  
  /**
   * Callbacks for row buttons; the only call to onInfoButtonClick in this adapter passes false.
   */
  public interface OnPropertyActionListener {
    public void onFavoriteButtonClick(View view, IHomeAnnotation annotation);
    public void onInfoButtonClick(View view, boolean toMapView);
  }
  
  // Row type identifiers
  static final int ROW_TYPE_RESIDENTIAL = 0;
  static final int ROW_TYPE_GROUP = 1;
  static final int ROW_TYPE_MLS = 2;
  static final int ROW_TYPE_MULTIPLE_LISTINGS = 3;
  /**
   * The values 0 to 4 must stay distinct and below getViewTypeCount, because the list uses them to
   * keep separate pools of recycled views. RESIDENTIAL and MULTIPLE_LISTINGS use the grid cell;
   * the other three use list-row layouts.
   */
  static final int ROW_TYPE_RESIDENTIAL_LISTVIEW = 4;
  
  // Brand settings
  protected BrandConfig settings;
  /**
   * Only the value 1, together with rowStyle 1, selects the compact list row; the four-argument
   * constructor leaves it 0.
   */
  protected int interfaceVersion;
  
  private LayoutInflater inflater;
  protected FavoritesManager favorites;
  protected boolean showFavorites;
  protected OverlayRenderer fieldOverlay;
  protected boolean gridMode;
  /**
   * Per-position index of the photo a row's pager was showing. It is sized to the raw list on each
   * setAnnotations and is null after clear or a null list. It is written when a pager moves to
   * another row and read back when that position is bound again.
   */
  protected int savedImageIndexes[];
  protected int rowStyle;
  /**
   * -1 means no row is selected; it is compared against positions only when highlightSelection is
   * on.
   */
  protected int selectedPosition = -1;
  protected boolean highlightSelection;
  protected OnPropertyActionListener actionListener;
  /**
   * Size key passed to getImageUrl; initialize may replace it with the brand setting and append
   * "2x".
   */
  protected String imageSize = "s";
  
  protected MlsManager mlsManager;
  protected boolean mlsSwitchingEnabled;
  protected List<String> mlsNumbers = new ArrayList<String>();
  /**
   * Sorted list from MlsManager, used as the row source whenever mlsSwitchingEnabled is true;
   * annotations holds the list the caller supplied.
   */
  protected List<IHomeAnnotation> displayedAnnotations;
  protected List<IHomeAnnotation> annotations;
  
  /**
   * Reads tablet mode, interface version and the switching flag from brand settings. mlsManager
   * must be assigned before setAnnotations, which uses it when switching is on.
   */
  public PropertyAdapter(Context context, List<IHomeAnnotation> annotations) {
    initialize(context);
    
    this.highlightSelection = BaseApplication.getInstance().isTablet();
    this.interfaceVersion = settings.getInt("mraAppInterfaceVersion");
    this.mlsSwitchingEnabled = settings.getBoolean("mraMlsSwitchingEnabled");
    if (this.mlsSwitchingEnabled) {
      this.mlsManager = MlsManager.getInstance();
    }
    setAnnotations(annotations);
  }
  
  /**
   * This constructor ignores imageSize and sets mlsManager only when switchingEnabled is true.
   */
  public PropertyAdapter(Context context, List<IHomeAnnotation> annotations, String imageSize, boolean switchingEnabled) {
    // Here interfaceVersion stays 0 and highlightSelection stays false, so rows built through this
    // constructor never get the small row layout or the selection highlight.
    initialize(context);
    this.mlsSwitchingEnabled = switchingEnabled;
    if (this.mlsSwitchingEnabled) {
      this.mlsManager = MlsManager.getInstance();
    }
    setAnnotations(annotations);
  }
  
  /**
   * Loads the singletons and brand-driven defaults shared by both constructors; the empty
   * LinkedList keeps annotations non-null until setAnnotations replaces it.
   */
  public void initialize(Context context) {
    this.annotations = new LinkedList<IHomeAnnotation>();
    this.settings = BrandConfig.getInstance();
    this.favorites = FavoritesManager.getInstance();
    this.showFavorites = settings.getBoolean("mraShowFavoritesInList");
    this.fieldOverlay = OverlayFactory.createOverlay(context, settings, "mraListViewFieldList");
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    String size = settings.getString("mraPropertyListImageSize");
    
    if (size != null) {
      this.imageSize = size;
    }
    
    // Change image size to 2x images on high density devices
    if (context.getResources().getDisplayMetrics().densityDpi >= 320 && !this.imageSize.endsWith("2x")) {
      this.imageSize = this.imageSize + "2x";
    }
  }
  
  public void setGridMode(boolean flag) {
    this.gridMode = flag;
  }
  
  public void setActionListener(OnPropertyActionListener listener) {
    this.actionListener = listener;
  }

  @Override
  public int getCount() {
    // With switching on but no sorted list yet, the count falls back to the raw list; getItem and
    // getView have no such fallback and read displayedAnnotations directly.
    if (this.mlsSwitchingEnabled) {
      if (this.displayedAnnotations != null) {
        return this.displayedAnnotations.size();
      }
    }
    if (annotations != null) {
      return annotations.size();
    }
    
    return 0;
  }

  @Override
  public Object getItem(int position) {
    return (this.mlsSwitchingEnabled ? this.displayedAnnotations.get(position) : this.annotations.get(position));
  }

  @Override
  public long getItemId(int position) {
    // Positions double as ids, so an id changes whenever rows are inserted or removed before it.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // Must equal the number of distinct values getItemViewType can return, which are the five
    // ROW_TYPE constants.
    return 5;
  }

  @Override
  public int getItemViewType(int position) {
    IHomeAnnotation annotation;
    if (this.mlsSwitchingEnabled) {
      annotation = this.displayedAnnotations.get(position);
    }
    else {
      annotation = this.annotations.get(position);
    }
    
    // Grouped annotations use their own row type
    if (annotation.isGrouped()) {
      return ROW_TYPE_GROUP;
    }
    
    // An annotation from another MLS is shown as a listings placeholder instead of a property.
    // Example: with current MLS 7, an annotation from MLS 9 in grid mode gives
    // ROW_TYPE_MULTIPLE_LISTINGS, and one from MLS 7 in list mode gives
    // ROW_TYPE_RESIDENTIAL_LISTVIEW.
    if (this.mlsSwitchingEnabled && this.mlsManager.getCurrentMlsId() != annotation.getMlsId()) {
      if(gridMode) return ROW_TYPE_MULTIPLE_LISTINGS;
      else return ROW_TYPE_MLS;
    } 
    
    if(gridMode) return ROW_TYPE_RESIDENTIAL;
    else return ROW_TYPE_RESIDENTIAL_LISTVIEW;
    
  }
  
  /**
   * Searches the list the rows come from, so the index it returns is the row's position. Returns -1
   * when there is no match or the list is null.
   */
  public int findPositionByMlsNumber(String mlsNumber) {
    List<IHomeAnnotation> rows = (this.mlsSwitchingEnabled ? this.displayedAnnotations : this.annotations);
    if (rows != null) {
      for (IHomeAnnotation annotation : rows) {
        if (annotation.getMlsNumber().equals(mlsNumber)) {
          return rows.indexOf(annotation);
        }
      }
    }
    
    return -1;
  }
  
  /**
   * Keeps the caller's list object rather than a copy, so clear() later empties that same list.
   * With switching on, the shared MlsManager is emptied and refilled before its sorted list
   * becomes the displayed rows. notifyDataSetChanged then makes the attached view bind its rows
   * again.
   */
  public void setAnnotations(List<IHomeAnnotation> annotations) {
    this.annotations = annotations;
    if (this.annotations != null) {
      // Fresh zeros drop the saved pager positions, since the old indexes belonged to the previous
      // rows.
      this.savedImageIndexes = new int[this.annotations.size()];
      
      if (this.mlsSwitchingEnabled) {
        this.mlsManager.clearAnnotations();
        this.mlsManager.addAnnotations(annotations);
        this.displayedAnnotations = this.mlsManager.getSortedAnnotations();
      }
    }
    else {
      this.savedImageIndexes = null;
    }
    notifyDataSetChanged();
  }
  
  /**
   * Clears both lists in place (the raw one is the list handed to setAnnotations) and drops the
   * saved pager positions.
   */
  public void clear() {
    if (this.mlsSwitchingEnabled && this.displayedAnnotations != null) {
      this.displayedAnnotations.clear();
    }
    if (this.annotations != null) {
      this.annotations.clear();
    }
    this.savedImageIndexes = null;
    notifyDataSetChanged();
  }
  
  public void setRowStyle(int style) {
    this.rowStyle = style;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    IHomeAnnotation annotation;
    if (this.mlsSwitchingEnabled) {
      annotation = this.displayedAnnotations.get(position);
    }
    else {
      annotation = this.annotations.get(position);
    }
    
    // toMapView marks the rows for other MLSs: they get a placeholder photo and skip the field
    // overlay at the end.
    final Context context = parent.getContext();
    final int rowType = getItemViewType(position);
    final boolean toMapView = rowType == ROW_TYPE_MLS || rowType == ROW_TYPE_MULTIPLE_LISTINGS; 
    
    View view = convertView;
    // A recycled convertView is reused as is; it already has this row type's layout because the
    // list only hands back views of the type getItemViewType returned for that slot.
    if (view == null) {
      // Inflate view from selected property list layout depending on row type
      switch (rowType) {
      case ROW_TYPE_RESIDENTIAL:
      case ROW_TYPE_MULTIPLE_LISTINGS:
        view = inflater.inflate(R.layout.property_grid_cell, parent, false);
        break;
        
      case ROW_TYPE_GROUP:
        view = inflater.inflate(R.layout.property_list_row_grouped, parent, false);
        break;
        
      case ROW_TYPE_MLS:
      case ROW_TYPE_RESIDENTIAL_LISTVIEW:
        
        // The small row needs both interface version 1 and rowStyle 1; every other combination
        // uses the full row.
        if (interfaceVersion == 1 && rowStyle == 1) {
          view = inflater.inflate(R.layout.property_list_row_small, parent, false);
        }
        else {
          view = inflater.inflate(R.layout.property_list_row, parent, false);
        }
        break;
      }
    }
    
    final View favoriteButton = ViewFinder.findCachedView(view, R.id.btn_favorite);
    // Runs for every row type; toMapView decides whether a pager shows real photos or the
    // hidden-listing placeholder.
    loadImage(ViewFinder.findCachedView(view, R.id.property_thumb), view, parent, annotation, position, toMapView);
    
    // Set row data
    switch (rowType) {
    case ROW_TYPE_GROUP:
      // Grouped rows show building and location details
      TextView textView = (TextView) ViewFinder.findCachedView(view, R.id.building);
      // Each field is optional in the layout, so the null checks let layouts without it share this
      // code; empty values collapse the view with GONE.
      if (textView != null) {
        String status = annotation.getStatus();
        // Falls back to the address when there is no status, so the building line shows one of the
        // two.
        if (TextUtils.isEmpty(status)) {
          status = annotation.getAddress();
        }
        textView.setText(status);
        textView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
      }
      
      textView = (TextView) ViewFinder.findCachedView(view, R.id.city);
      if (textView != null) {
        String city = annotation.getCity();
        textView.setText(city);
        textView.setVisibility(TextUtils.isEmpty(city) ? View.GONE : View.VISIBLE);
      }
      
      textView = (TextView) ViewFinder.findCachedView(view, R.id.state);
      if (textView != null) {
        String state = annotation.getState();
        textView.setText(state);
        textView.setVisibility(TextUtils.isEmpty(state) ? View.GONE : View.VISIBLE);
      }
      
      textView = (TextView) ViewFinder.findCachedView(view, R.id.neighborhood);
      if (textView != null) {
        String neighborhood = annotation.getNeighborhood();
        textView.setText(neighborhood);
        textView.setVisibility(TextUtils.isEmpty(neighborhood) ? View.GONE : View.VISIBLE);
      }
      
      textView = (TextView) ViewFinder.findCachedView(view, R.id.total_units);
      if (textView != null) {
        textView.setText(String.format("%d total units", annotation.getBedrooms()));
      }
      break;
      
    case ROW_TYPE_MLS:
    case ROW_TYPE_MULTIPLE_LISTINGS:
      // Populate static data in MLS rows
      int mlsId = annotation.getMlsId();
      // Number of listings the MLS manager holds for that MLS. Example: a count of 12 gives "12
      // listings" on a tablet and "Tap to see 12 listings" elsewhere.
      final int count = this.mlsManager.getAnnotationCount(mlsId);
      
      String description;
      if (BaseApplication.getInstance().isTablet()) {
        description = String.format("%d listings", count);
      }
      else {
        description = String.format("Tap to see %d listings", count);
      }
      
      // Populate text fields
      TextView tvMlsName = (TextView) ViewFinder.findCachedView(view, R.id.mls_name);
      if (tvMlsName != null) {
        tvMlsName.setText(this.mlsManager.getMlsName(mlsId));
      }
      
      TextView tvListingCount = (TextView) ViewFinder.findCachedView(view, R.id.listings_count);
      if (tvListingCount != null) {
        tvListingCount.setText(description);
      }
      
      View viewWithTag = ViewFinder.findCachedView(view, R.id.mls_info);
      if (viewWithTag != null) {
        // A new listener is set on each bind, replacing the one left from the view's previous row.
        viewWithTag.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            if (actionListener != null) {
              actionListener.onInfoButtonClick(v, false);
            }
          }
        });
      }
      
      // Hide favorite button in MLS mode
      if (favoriteButton != null) {
        favoriteButton.setVisibility(View.GONE);
      }
      
      if (this.mlsSwitchingEnabled) {
        // Shows the MLS name, count and info button and hides price and property info; residential
        // rows call it with false, which reverses each of these.
        setListingsMode(view, true);
      }
      break;
      
    case ROW_TYPE_RESIDENTIAL:
    case ROW_TYPE_RESIDENTIAL_LISTVIEW:
      
      if (this.highlightSelection) {
        // Runs only on tablets; selectedPosition comes from setSelectedPosition.
        setViewSelected(view, selectedPosition == position);
      }
      
      // Set the request showing button visibility
      View viewWithTag1 = ViewFinder.findCachedView(view, R.id.request_showing);
      if (viewWithTag1 != null) {
        final String requestAShowingUrl = annotation.getRequestAShowingUrl();
        // The button is shown only when the brand setting is on and the URL is not empty. In the
        // else branch it is hidden, and the first branch makes it visible again.
        if (this.settings.getBoolean("mraShowRequestShowing") && requestAShowingUrl != null && requestAShowingUrl.length() > 0) {
          final IHomeAnnotation requestAnnotation = annotation;
          viewWithTag1.setVisibility(View.VISIBLE);
          viewWithTag1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
              requestShowing(context, v, requestAnnotation);
            }
          });
        }
        else {
          viewWithTag1.setVisibility(View.GONE);
        }
      }
      
      if (favoriteButton != null) {
        // Set favorite
        final boolean favorite = this.favorites.isPending(annotation.getMlsNumber());
        if (favoriteButton instanceof CheckBox) {
          ((CheckBox) favoriteButton).setChecked(favorite);
        }
        else if (favoriteButton instanceof ImageView) {
          favoriteButton.setSelected(favorite);
        }
        // Check settings to see if we should hide the favorite button or not
        boolean showFavoritesButton = this.showFavorites;
        if(showFavoritesButton) {
          if(this.settings.getBoolean("mraHideFavoriteButtonForRental")
              && annotation.getPropertyType() != null
              && annotation.getPropertyType().getType().contains("Rent")) {
            showFavoritesButton = false;
          }
          else if(this.settings.getBoolean("mraHideFavoriteButtonForSold") 
              && !TextUtils.isEmpty(annotation.getStatus()) && annotation.getStatus().contains("Sold")) {
            showFavoritesButton = false;
          }
        }
        
        favoriteButton.setVisibility(showFavoritesButton ? View.VISIBLE : View.GONE);
        
        // The click listener is attached whenever favorites are shown in the list, even on rows
        // where a brand rule hid the button. On click, the widget is set back to the state read
        // when the row was bound, and then actionListener gets the row's annotation.
        if (this.showFavorites) {
          final IHomeAnnotation clickedAnnotation = annotation;
          favoriteButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              if (favoriteButton instanceof CheckBox) {
                ((CheckBox)favoriteButton).setChecked(favorite);
              }
              else if (favoriteButton instanceof ImageView) {
                favoriteButton.setSelected(favorite);
              }
              
              if (PropertyAdapter.this.actionListener != null) {
                PropertyAdapter.this.actionListener.onFavoriteButtonClick(v, clickedAnnotation);
              }
            }
          });
        }
      }
      
      if(this.mlsSwitchingEnabled) {
        setListingsMode(view, false);
      }
      
      break;
    }
    
    // Repeats the brand hide rules after the switch so they also reach group and MLS rows, whose
    // cases never test them. Because && binds tighter than ||, each rule forms its own group.
    if (BrandConfig.getInstance().getBoolean("mraHideFavoriteButtonForRental") && annotation.getPropertyType() != null && annotation.getPropertyType().getType().contains("Rent") || 
        BrandConfig.getInstance().getBoolean("mraHideFavoriteButtonForSold") && !TextUtils.isEmpty(annotation.getStatus()) && annotation.getStatus().contains("Sold"))
    {
      View  btnFavorites = ViewFinder.findCachedView(view, R.id.btn_favorite);
      if(btnFavorites!= null)
        btnFavorites.setVisibility(View.GONE);
    }
    
    // Overlay fields and images are bound for all rows except the placeholder rows for other MLSs.
    if(!toMapView) {
      this.fieldOverlay.bindFields(view, annotation);
      this.fieldOverlay.bindImages(view, annotation);
    }
    
    return view;
  }
  
  /**
   * INVISIBLE rather than GONE keeps each hidden view's space, so toggling does not shift the row.
   * hideText true shows the MLS name, count and info button and hides price and property info;
   * false is the reverse.
   */
  private void setListingsMode(View view, boolean hideText) {
    View textView = view.findViewById(R.id.price);
    if (textView != null) {
      textView.setVisibility(hideText ? View.INVISIBLE : View.VISIBLE);
    }
    
    textView = view.findViewById(R.id.property_info);
    if (textView != null) {
      textView.setVisibility(hideText ? View.INVISIBLE : View.VISIBLE);
    }
    
    textView = view.findViewById(R.id.mls_name);
    if (textView != null) {
      textView.setVisibility(hideText ? View.VISIBLE : View.INVISIBLE);
    }
    
    textView = view.findViewById(R.id.listings_count);
    if (textView != null) {
      textView.setVisibility(hideText ? View.VISIBLE : View.INVISIBLE);
    }
    
    View imageView = view.findViewById(R.id.mls_info);
    if (imageView != null) {
      imageView.setVisibility(hideText ? View.VISIBLE : View.INVISIBLE);
    }
    
  }
  
  /**
   * isMLS receives toMapView from getView. A pager gets every image URL, while a WebImage or plain
   * ImageView gets only the first.
   */
  protected void loadImage(View view, final View rowView, final ViewGroup parent,
      final IHomeAnnotation annotation, int position, boolean isMLS) {
    if (view instanceof WebImagePager) {
      WebImagePager imagePager = (WebImagePager) view;
      
      // Save current image index
      Integer currentPosition = (Integer) imagePager.getTag();
      if (currentPosition != null && currentPosition < this.savedImageIndexes.length) {
        this.savedImageIndexes[currentPosition] = imagePager.getCurrentImage();
      }
      
      // Cache listview position
      imagePager.setTag(position);
      
      if (parent instanceof AdapterView) {
        final AdapterView<?> adapterView = (AdapterView<?>) parent;
        
        imagePager.setOnImageClickListener(new WebImagePager.OnImageClickListener() {

          @Override
          public void onImageClick(WebImagePager pager, int imageIndex) {
            // Reads the tag at click time rather than capturing position, so a recycled pager
            // reports the row it now shows.
            int listViewItemPosition = (Integer) pager.getTag();
            adapterView.performItemClick(rowView, listViewItemPosition, listViewItemPosition);
          }
        });
      }

      imagePager.clearImages();
      final int count = annotation.getImageCount();
      
      if(isMLS) {
        
        // Set placeholder if MLS row
        imagePager.setImageResource(R.drawable.hidden_listing_photo);
      }
      else if (count > 0) {
        // Add all images to imageview
        for (int i = 0; i < annotation.getImageCount(); i++) {
          String maybeImageUrl = annotation.getImageUrl(this.imageSize, i);
          imagePager.addImage(maybeImageUrl);
        }
        
        // Positions past the array length, such as rows beyond the raw list's size, have no saved
        // index; the exception is ignored and no index is restored.
        try {
          // Initialize this view with saved image index
          imagePager.setCurrentImage(this.savedImageIndexes[position], false);
        } catch (ArrayIndexOutOfBoundsException ex) {
          // No saved index for this position
        }
        
      }
      else {
        // Set placeholder if image pager has no images
        imagePager.setImageResource(R.drawable.no_photo_listview);
      }
    }
    else {
      String imageUrl = annotation.getImageUrl(this.imageSize, 0);
      if (view instanceof WebImage) {
        WebImage webImage = ((WebImage) view);
        if (!TextUtils.isEmpty(imageUrl)) {
          webImage.loadImage(imageUrl);
        }
        else {
          webImage.setImageResource(R.drawable.no_photo_listview);
        }
      }
      else if (view instanceof ImageView) {
        ImageView iv = ((ImageView) view);
        if (!TextUtils.isEmpty(imageUrl)) {
          // A plain ImageView gets only the loading drawable, with the URL stored as its tag; an
          // empty tag marks rows with no image.
          iv.setTag(imageUrl);
          iv.setImageResource(R.drawable.loading_photo);
        }
        else {
          iv.setImageResource(R.drawable.no_photo_listview);
          iv.setTag("");
          iv.clearAnimation();
        }
      }
    }
  }
  
  public boolean isSelected(int position) {
    return this.selectedPosition == position;
  }
  
  /**
   * Rebinds all visible rows so both the old and the new selection redraw.
   */
  public void setSelectedPosition(int position) {
    this.selectedPosition = position;
    notifyDataSetChanged();
  }
  
  private void setViewSelected(final View view, final boolean selected) {
    // post defers setSelected until the UI thread runs this Runnable, after getView has returned.
    view.post(new Runnable() {
      
      @Override
      public void run() {
        view.setSelected(selected);
      }
    });
  }
  
  /**
   * annotation must also be a Parcelable, or the cast throws ClassCastException. Both Flurry
   * events carry the same mlsNumber map, and the second is logged as soon as startActivity
   * returns.
   */
  protected void requestShowing(Context context, View rowView, IHomeAnnotation annotation) {
    Intent i = new Intent(context, WebPropertyActivity.class);
    i.putExtra("com.aldevex.URL", annotation.getRequestAShowingUrl());
    i.putExtra("com.aldevex.ANNOTATION", (Parcelable)annotation);
    
    // Event parameters
    Map<String, String> subscriberInfo = new HashMap<String, String>();
    subscriberInfo.put("mlsNumber", annotation.getMlsNumber());
    FlurryAgent.logEvent("RequestAShowingClicked", subscriberInfo);
    
    context.startActivity(i);
    
    // Log flurry event after launching the request a showing form
    FlurryAgent.logEvent("RequestAShowingSucessfullySubmitted", subscriberInfo);
  }
}
