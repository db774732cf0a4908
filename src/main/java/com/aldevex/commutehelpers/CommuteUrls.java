/*
 * Builds Inrix request parameters and URLs for drive-time polygons, route lookups and security
 * tokens from a CommuteTime, and converts a polygon response into map polygons. DRIVE_ONLY lists
 * the modes that the manager sends to Inrix. Coordinates are formatted with Locale.US so the
 * decimal separator is always a dot.
 */
package com.aldevex.commutehelpers;

import com.inrix.model.InrixRequest;
import com.aldevex.constants.CommuteType;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.models.CommuteTime;
import com.aldevex.models.InrixPolygon;
import com.aldevex.search.CoordinateRegionPolygon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CommuteUrls
{
	public static final List<CommuteType> DRIVE_ONLY = Arrays.asList(CommuteType.DRIVE);
	
	public static InrixRequest createTimeParams(CommuteTime time)
	{
		InrixRequest params = new InrixRequest();
		// The origin is lat|lon with the pipe percent-encoded. For example, 47.6 and -122.3 become
		// 47.600000%7C-122.300000, since %f prints six decimals.
		params.setOrigin(String.format(Locale.US, "%f|%f", time.getLatitude(), time.getLongitude()).replace("|", "%7C"));
		params.setDuration(time.getDuration());
		params.setArrivalTime(CommuteTimeStore.formatTime24h(time.getArrivalTime()));
		return params;
	}
	
	public static InrixRequest createRouteParams(CommuteTime time, double latitude, double longitude)
	{
		InrixRequest params = new InrixRequest();
		// Route waypoints use a plain comma between latitude and longitude.
		params.setOrigin(String.format(Locale.US, "%f,%f", time.getLatitude(), time.getLongitude()));
		params.setDestination(String.format(Locale.US, "%f,%f", latitude, longitude));
		return params;
	}
	
	public static String buildTokenUrl(String vendorId, String consumerId)
	{
		StringBuilder url = new StringBuilder("https://na.api.inrix.com/Traffic/Inrix.ashx");
		url.append("?").append("action").append("=").append("GetSecurityToken");
		url.append("&").append("VendorID").append("=").append(vendorId);
		url.append("&").append("ConsumerID").append("=").append(consumerId);
		return url.toString();
	}
	
	public static String buildPolygonUrl(String securityToken, InrixRequest params)
	{
		StringBuilder url = new StringBuilder("https://na.api.inrix.com/Traffic/Inrix.ashx");
		url.append("?").append("action").append("=").append("GetDriveTimePolygons");
		url.append("&").append("Center").append("=").append(params.getOrigin());
		url.append("&").append("RangeType").append("=").append("A");
		url.append("&").append("duration").append("=").append(params.getDuration());
		url.append("&").append("Token").append("=").append(securityToken);
		url.append("&").append("DateTime").append("=").append(formatDateTime(params));
		return url.toString();
	}
	
	public static String buildRouteUrl(String securityToken, InrixRequest params)
	{
		StringBuilder url = new StringBuilder("https://na.api.inrix.com/Traffic/Inrix.ashx");
		url.append("?").append("action").append("=").append("FindRoute");
		url.append("&").append("Token").append("=").append(securityToken);
		url.append("&").append("WP_1").append("=").append(params.getOrigin());
		url.append("&").append("WP_2").append("=").append(params.getDestination());
		return url.toString();
	}
	
    /**
     * Joins the date of this week's Tuesday, the stored 24-hour arrival time and a literal Z
     * suffix; the date follows the device's default time zone and locale.
     */
    private static String formatDateTime(InrixRequest params)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY); //date of the Tuesday in the current week
        return df.format(c.getTime()) + "T" + params.getArrivalTime() + "Z";
    }
    
    /**
     * Puts all points into a single polygon. A response without points yields null rather than an
     * empty list, so callers must handle null.
     */
    public static List<CoordinateRegionPolygon> toPolygons(InrixPolygon result)
    {
    	List<CoordinateRegionPolygon> polygons = new ArrayList<CoordinateRegionPolygon>();
		CoordinateRegionPolygon polygonPoints = new CoordinateRegionPolygon();
		double[][] points = result.getDriveTimePolygons();
		if(points != null)
		{
			for(double[] point : points)
			{
				polygonPoints.addPoint(point[0], point[1]);
			}
			polygons.add(polygonPoints);
		}
		else
		{
			polygons = null;
		}
		return polygons;
    }
}
