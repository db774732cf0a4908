/*
 * Keeps a process-wide registry of MLS records keyed by id, together with the current MLS id
 * stored in shared preferences and the home annotations filed under each MLS. loadMlsData
 * downloads and parses the MLS list into the registry, and loadOfficeData requests office data for
 * a location. addAnnotation and addAnnotations then file results under their MLS, and
 * getSortedAnnotations, getMlsWithResults, findBusiestMlsId and buildMlsOptions read them back.
 * Annotations whose MLS isn't registered are dropped, so MLS records need loading first. The
 * getCurrent accessors return the current MLS's fields, or an empty string or zero when it isn't
 * registered.
 */
package com.aldevex.util;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpApi;
import com.aldevex.http.SimpleHttpApi;
import com.aldevex.models.MLS;
import com.aldevex.models.Office;
import com.aldevex.parsers.MlsOfficeParser;
import com.aldevex.parsers.MlsParser;
import com.aldevex.search.Coordinate;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionList;
import com.aldevex.search.SortField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MlsManager {

	private static MlsManager instance = new MlsManager();

	/**
	 * SparseArray keeps its keys sorted, so every loop here visits MLS records in ascending id
	 * order.
	 */
	private SparseArray<MLS> mlsById = new SparseArray<MLS>();
	/**
	 * Zero means not yet read. Only getCurrentMlsId loads the stored value, so methods that read
	 * the field directly see zero until it or setCurrentMlsId has run.
	 */
	private int currentMlsId = 0;
	
	public static MlsManager getInstance() {
		return instance;
	}
	
	public void putMls(MLS mls) {
		// A record whose id is already present replaces the old record.
		this.mlsById.put(mls.getId(), mls);
	}
	
	public void addAnnotation(IHomeAnnotation annotation) {
		if (annotation != null) {
			// Annotations for an unregistered MLS id are silently ignored.
			int key = annotation.getMlsId();
			
			if (this.mlsById.get(key) != null) {
				this.mlsById.get(key).addAnnotation(annotation);
			}
		}
		
	}
	
	
	
	public void addAnnotations(List<IHomeAnnotation> list) {
		if (list != null) {
			for (IHomeAnnotation a : list) {
				addAnnotation(a);
			}
		}
			
	}
	
	/**
	 * Current-MLS annotations come first. The sort is stable and SparseArray iterates by ascending
	 * id, so partners follow in that id order. With five or fewer entries the list is returned as
	 * is; otherwise partners are moved into the current-MLS run.
	 */
	public ArrayList<IHomeAnnotation> getSortedAnnotations() {
		ArrayList<IHomeAnnotation> occasionalMarkets = new ArrayList<IHomeAnnotation>();
		
		// get all annotations of the current mls and the first one of every other mls
		for (int i = 0; i < this.mlsById.size(); i++) {
			int key = this.mlsById.keyAt(i);
			if (key == this.currentMlsId) {
				occasionalMarkets.addAll(this.mlsById.get(key).getAnnotations());
			}
			else {
				IHomeAnnotation thisAnnotation = this.mlsById.get(key).getFirstAnnotation();
				if (thisAnnotation != null) {
					occasionalMarkets.add(thisAnnotation);
				}
			}
		}
		
		// order the array by mlsid, which separates home mls from all the partners
		Collections.sort(occasionalMarkets, new MlsIdComparator(SortField.SortOrder.DESCENDING));
		
		int currentPosition = occasionalMarkets.size();
		
		// interleave the partner results if there are more than 5 results
		if (occasionalMarkets.size() > 5) {
			// The backward scan collects partners in descending id order and stops at the last
			// current-MLS entry. If there is no current-MLS entry, every entry is removed.
			List<IHomeAnnotation> myAnnotations = new LinkedList<IHomeAnnotation>();
			
			// pull the partner annotations off the end of the list
			for (int i = currentPosition - 1; i >= 0; i-- ) {
				IHomeAnnotation thisAnnotation = occasionalMarkets.get(i);
				if (thisAnnotation.getMlsId() == this.currentMlsId) {
					break;
				}
				else {
					myAnnotations.add(thisAnnotation);
					occasionalMarkets.remove(i);
				}
			}
			
			// Example: 8 current + 3 partners inserts at 4, 9 and 14 while each index is below the
			// growing size; partners that don't fit are added at the end.
			if (occasionalMarkets.size() > 4) {
				// now loop over the list from top to bottom and add them every fifth 
				// position (starting at 4 which is really position 5)
				int newPosition = 4;
				// Each insert shifts later entries, so the size is read again and newPosition only
				// advances after an insert. Example: 5 current entries and 3 partners give four
				// current, a partner, the fifth current, then two partners.
				for (IHomeAnnotation a: myAnnotations) {
					currentPosition = occasionalMarkets.size();
					if (newPosition < currentPosition) {
						occasionalMarkets.add(newPosition, a);
						newPosition += 5;
					}
					else {
						occasionalMarkets.add(a);
					}
							
				}
			}
			else {
				// With four or fewer current entries, the partners are appended in the reversed
				// order in which they were collected.
				occasionalMarkets.addAll(myAnnotations);
			}
		}
		
		return occasionalMarkets;
	}
	
	/**
	 * Empties each MLS's annotations but keeps the MLS records.
	 */
	public void clearAnnotations() {
		for (int i = 0; i < this.mlsById.size(); i++) {
			int key = this.mlsById.keyAt(i);
			this.mlsById.get(key).clearAnnotations();
		}
	}
		
	public List<MLS> getMlsWithResults() {
		ArrayList<MLS> list = new ArrayList<MLS>();
		
		for (int i = 0; i < this.mlsById.size(); i++) {
			int key = this.mlsById.keyAt(i);
			
			// The current MLS is listed even when it has no results.
			if (this.mlsById.get(key).getAnnotationCount() > 0
					|| this.mlsById.get(key).getId() == this.currentMlsId) {
				list.add(this.mlsById.get(key));
			}
		}
		
		return list;
	}
	
	public List<MLS> getAllMls() {
		ArrayList<MLS> list = new ArrayList<MLS>();
		
		for (int i = 0; i < this.mlsById.size(); i++) {
			int key = this.mlsById.keyAt(i);
			list.add(this.mlsById.get(key));
		}
		
		return list;
	}
	
	public int findBusiestMlsId() {
		// Starting from the current MLS's count means another MLS must strictly exceed it. Ties
		// keep the current id, and among other MLS records the lower id wins. Example: current has
		// 3, id 4 has 5 and id 9 has 5, which gives 4.
		int maxCount = getCurrentAnnotationCount();
		int maxId = this.currentMlsId;
		
		for (int i = 0; i < this.mlsById.size(); i++) {
			int key = this.mlsById.keyAt(i);
			
			if (this.mlsById.get(key).getAnnotationCount() > maxCount) {
				maxCount = this.mlsById.get(key).getAnnotationCount();
				maxId = this.mlsById.get(key).getId();
			}
		}
		
		return maxId;
	}
	
	public MLS getCurrentMls() {
		// Null when the current MLS isn't registered.
		return this.mlsById.get(this.currentMlsId);
	}
	
	
	
	public String getCurrentMlsName() {
		String name = "";
		if (this.mlsById.get(this.currentMlsId) != null) {
			name =  this.mlsById.get(this.currentMlsId).getName();
		}
		
		return name;
	}
	
	public String getMlsName(int id) {
		String name = "";
		if (this.mlsById.get(id) != null) {
			name = this.mlsById.get(id).getName();
		}
		
		return name;
	}
	
	public String getCurrentBrIconUrl() {
		String brIconUrl = "";
		if (this.mlsById.get(this.currentMlsId) != null) {
			brIconUrl = this.mlsById.get(this.currentMlsId).getBrIconUrl();
		}
		
		return brIconUrl;
	}
	
	public String getCurrentOfficeName() {
		String officeName = "";
		if (this.mlsById.get(this.currentMlsId) != null) {
			officeName = this.mlsById.get(this.currentMlsId).getOfficeName();
		}
		
		return officeName;
	}
	
	public String getCurrentOfficeId() {
		String officeId = "";
		if (this.mlsById.get(this.currentMlsId) != null) {
			officeId = this.mlsById.get(this.currentMlsId).getOfficeId();
		}
		
		return officeId;
	}

	public String getCurrentAgentId() {
		String agentId = "";
		if (this.mlsById.get(this.currentMlsId) != null) {
			agentId = this.mlsById.get(this.currentMlsId).getAgentId();
		}
		return agentId;
	}
	
	public String getCurrentOfficeAddress() {
		String officeAddress = "";
		if (this.mlsById.get(this.currentMlsId) != null) {
			officeAddress = this.mlsById.get(this.currentMlsId).getOfficeAddress();
		}
		
		return officeAddress;
	}
	
	public String getCurrentOfficeCityStateZip() {
		String officeCityStateZip = "";
		if (this.mlsById.get(this.currentMlsId) != null) {
			officeCityStateZip = this.mlsById.get(this.currentMlsId).getOfficeCityStateZip();
		}
		
		return officeCityStateZip;
	}
	
	public String getCurrentOfficePhone() {
		String officePhone = "";
		if (this.mlsById.get(this.currentMlsId) != null) {
			officePhone = this.mlsById.get(this.currentMlsId).getOfficePhone();
		}
		
		return officePhone;
	}
	
	public String getCurrentOfficeEmail() {
		String officeEmail = "";
		if (this.mlsById.get(this.currentMlsId) != null) {
			officeEmail = this.mlsById.get(this.currentMlsId).getOfficeEmail();
		}
		
		return officeEmail;
	}
	
	public int getCurrentAnnotationCount() {
		int count = 0;
		if (this.mlsById.get(this.currentMlsId) != null) {
			count = this.mlsById.get(this.currentMlsId).getAnnotationCount();
		}
		
		return count;
	}
	
	public int getAnnotationCount(int id) {
		int count = 0;
		if (this.mlsById.get(id) != null) {
			count = this.mlsById.get(id).getAnnotationCount();
		}
		
		return count;
	}
	
	public void setOffice(int id, Office o) {
		if (o != null) {
			// A null office is ignored. The MLS for id is looked up without a null check, so it
			// must already be registered.
			this.mlsById.get(id).setOffice(o);
		}
	}
	
	
	
	public int getCurrentMlsId() {
		if (this.currentMlsId == 0) {
			// A stored zero, or no stored value, leaves the field at zero, so preferences are read
			// again on every call.
			SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
			this.currentMlsId = settings.getInt("currentMls", 0);
		}
		
		return this.currentMlsId;
	}
	
	public void setCurrentMlsId(int id) {
		this.currentMlsId = id;
		SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("currentMls", this.currentMlsId);
	    // commit writes synchronously, so the id is stored before this returns.
	    editor.commit();
	}
	
	
	/**
	 * Any, when requested, takes index 0, and MLS entries are numbered from 1 in ascending id
	 * order. With includeAny every MLS is listed; otherwise only those with results are.
	 */
	public OptionList buildMlsOptions(boolean displayCount, boolean includeAny) {
		OptionList spinnerOptions = new OptionList();
        
        // If requested add in Any
        if (includeAny) {
	        // Add in Any as first option
	        spinnerOptions.addItem("Any","",0);	        
        }
        
        // Get MLS values
        MlsManager thisMlsManager = MlsManager.getInstance();
		if (thisMlsManager != null) {
			// Build list of MLS's
			int index = 0;
			
			// Insert MLS list
			for (MLS mls : thisMlsManager.getAllMls()) {
				if (includeAny || mls.getAnnotationCount() > 0) {
					String subLabel = null;
					if (displayCount) {
						// Example: a count of 1 gives "1 result" and 3 gives "3 results". Without
						// displayCount the sub-label stays null.
						subLabel = mls.getAnnotationCount() + " result" + (mls.getAnnotationCount()==1 ? "" : "s");
					}
					spinnerOptions.addItem(mls.getName(),Integer.toString(mls.getId()),++index,mls.getName(),null,subLabel);
				}
			}
		}
		
		// Return option list
		return spinnerOptions;
	}
	
	/**
	 * Blocks the calling thread for the download. Returns false when the request or parsing throws
	 * one of the two caught exceptions. Records are stored only after the whole response parses,
	 * so a failure adds none.
	 */
	public boolean loadMlsData() {
		boolean success = true;
		
    	DefaultHttpClient httpClient = BaseHttpApi.createClient();
    	SimpleHttpApi apiHttp = new SimpleHttpApi(httpClient, null);
    	
    	// Setup optional parameters - data elements
		NameValuePair[] parameters = { new BasicNameValuePair("include_mls_details", "1") };

    	// Create request - include mls details in the data request
    	HttpGet request = apiHttp.createGet(BrandConfig.getInstance().getString("mraMlsDataUrl"),parameters);
    	try {
			// Download string from site to memory
			String responseString = apiHttp.fetchString(request);
			
			// Parse downloaded string
			MlsParser mlsParser = new MlsParser();
			MLS[] mlsList = mlsParser.parseString(responseString);
			
			// Insert into mls manager
			for (MLS mls : mlsList) {
				putMls(mls);
			}
			
			Log.d("MlsSwitcher","Finished pulling MLS data into the MlsSwitcher");
		} catch (AldeVexException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
    	
		// Return success
		return success;
	}
	
	/**
	 * Returns true without any request when office branding is off. Otherwise it returns true only
	 * when the response is fetched and parsed without either caught exception.
	 */
	public boolean loadOfficeData(Coordinate currentLocation) {
		boolean success = false;
		
		// Check for office branding enabled
		if (!BrandConfig.getInstance().getBoolean("mraOfficeBrandingEnabled")) {
			success = true; // Office branding disabled so consider it a success
		}
		else {
	    	DefaultHttpClient httpClient = BaseHttpApi.createClient();
	    	SimpleHttpApi apiHttp = new SimpleHttpApi(httpClient);
	    	
	    	// Add current location and agent ids if a location is available
	    	ArrayList<MLS> mlsList = new ArrayList<MLS>(getAllMls());
			// The first two slots hold lt and ln, then there is one m<id>=agentId pair per MLS.
			// For MLS ids 3 and 7 the query carries lt, ln, m3 and m7. Without a location every
			// slot stays null.
			NameValuePair[] parameters = new NameValuePair[mlsList.size()+2];
	    	if (currentLocation != null) {
	    		parameters[0] = new BasicNameValuePair("lt",""+currentLocation.getLatitude());
				parameters[1] = new BasicNameValuePair("ln",""+currentLocation.getLongitude());
				
				// Add offices for every mls source
				for (int i = 0; i < mlsList.size(); i++) {
					parameters[i+2] = new BasicNameValuePair("m"+mlsList.get(i).getId(),mlsList.get(i).getAgentId());
				}
	    	}
	    	
	    	// Create request
	    	HttpGet request = apiHttp.createGet(BrandConfig.getInstance().getString("mraMlsOfficeDataUrl"),parameters);
	    	try {
				// Download data from site
				String responseString = apiHttp.fetchString(request);
				
				// Parse downloaded string
				MlsOfficeParser officeParser = new MlsOfficeParser();
				officeParser.parseString(responseString);
				
				Log.d("MlsSwitcher","Finished pulling MLS office data into the MlsSwitcher");
				
				// Success
				success = true;
			} catch (AldeVexException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		

		
		// Return success
		return success;
	}
}
