/*
 * A parcelable photo record with ids, name, description, and full and thumbnail URLs.
 */
package com.aldevex.apis;

import android.os.Parcelable;

public interface IMraPhoto extends Parcelable {
	public int getViewId();
	public String getUrl();
	public String getName();
	public String getId();
	public String getThumbnailUrl();
	public String getDescription();
}
