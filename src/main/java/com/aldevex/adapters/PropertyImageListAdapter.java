/*
 * Shows one web-loaded image per row from the adapter's own copy of a URL list, reusing recycled
 * rows by loading the new URL into them.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.aldevex.R;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows property images loaded from a list of URLs
 *
 */
public class PropertyImageListAdapter extends BaseAdapter {
  
  ArrayList<String> urls = new ArrayList<String>();
  LayoutInflater inflater;

  /**
   * Standard constructor
   */
  public PropertyImageListAdapter(Context context, List<String> urls) {
    // Copies the given URLs, so later changes to the caller's list do not reach the adapter; a
    // null list throws NullPointerException.
    this.urls.addAll(urls);
    this.inflater = LayoutInflater.from(context);
  }
  
  /* (non-Javadoc)
   * @see android.widget.Adapter#getCount()
   */
  @Override
  public int getCount() {
    return urls.size();
  }
  
  public String getUrl(int position) {
    return urls.get(position);
  }

  /* (non-Javadoc)
   * @see android.widget.Adapter#getItem(int)
   */
  @Override
  public Object getItem(int position) {
    return getUrl(position);
  }

  /* (non-Javadoc)
   * @see android.widget.Adapter#getItemId(int)
   */
  @Override
  public long getItemId(int position) {
    return position;
  }

  /* (non-Javadoc)
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View currentView = convertView;
    
    if (currentView == null) {
      currentView = this.inflater.inflate(R.layout.property_list_image_list_item, parent, false);
    }
    
    // The item layout's root must be a WebImage, or this cast fails; a recycled view just loads
    // the new position's URL.
    WebImage wi = (WebImage) currentView;
    wi.loadImage(getUrl(position));
    
    return wi;
  }
  
  /**
   * Returns the adapter's own list, so edits made through it change what getCount and getView see.
   */
  public ArrayList<String> getUrls() { return this.urls; }
  
}
