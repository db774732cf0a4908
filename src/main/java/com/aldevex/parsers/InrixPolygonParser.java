/*
 * Pull-parses an XML drive-time response into an InrixPolygon: a DriveTime element supplies the
 * duration attribute, and the whitespace-separated text of posList becomes an array of coordinate
 * pairs. A flag is set on those start tags and cleared on any end tag, and it decides which text
 * events get parsed. Any exception, including a missing or non-numeric duration, makes parse
 * return null.
 */
package com.aldevex.parsers;

import android.util.Log;

import com.aldevex.models.BaseModel;
import com.aldevex.models.InrixPolygon;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class InrixPolygonParser implements XmlStreamParser<BaseModel> {

    public static final String TAG = InrixPolygonParser.class.getSimpleName();

    @Override
    public BaseModel parse(InputStream stream) {
        InrixPolygon polygon = new InrixPolygon();
        XmlPullParser parser = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name, so prefixed tags still match.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(stream, null);

            boolean inPolygon = false;
            for(int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
              switch(eventType) {
                  case XmlPullParser.START_TAG:
                      String tag = parser.getName();
                      if("DriveTime".equalsIgnoreCase(tag)) {
                          inPolygon = true;
                          polygon.setDuration(Integer.parseInt(parser.getAttributeValue(null, "duration")));
                      }
                      if("posList".equalsIgnoreCase(tag)) {
                          inPolygon = true;
                      }
                      break;
                  case XmlPullParser.TEXT:
                      // Each text event while the flag is set replaces the stored array, so of
                      // several posList elements only the last is kept.
                      if(inPolygon) {
                          String pos = parser.getText();
                          polygon.setDriveTimePolygons(parsePolygons(pos));
                      }
                      break;
                  case XmlPullParser.END_TAG:
                      inPolygon = false;
                      break;
                  case XmlPullParser.END_DOCUMENT:
                      break;
                  default:
                      Log.d(TAG, "PARSING XML TYPE: " + eventType);
              }
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR PARSING INRIX RESPONSE", e);
            polygon.setExpired(true);
            polygon = null;
        }

        return polygon;
    }

    /**
     * Splits on runs of whitespace and pairs consecutive numbers: "1.5 2.5 3.5 4.5" gives
     * [[1.5,2.5],[3.5,4.5]]. An odd trailing token is dropped because the count is halved with
     * integer division, and whitespace-only text gives an empty array.
     */
    private double[][] parsePolygons(String adjacentPolygons) {
        double [][] polygons;

        // Leading and trailing whitespace is trimmed so no empty token reaches parseDouble.
        String[] polygonArray = adjacentPolygons.trim().split("\\s+");
        int polygonCount = polygonArray.length / 2;
        polygons = new double[polygonCount][2];

        int polygonIndex;
        for(polygonIndex = 0; polygonIndex < polygonCount; polygonIndex++) {
            int latitudeArrayCoordinate = polygonIndex * 2;
            int longitudeArrayCoordinate = latitudeArrayCoordinate + 1;
            polygons[polygonIndex][0] = Double.parseDouble(polygonArray[latitudeArrayCoordinate]);
            polygons[polygonIndex][1] = Double.parseDouble(polygonArray[longitudeArrayCoordinate]);
        }

        return polygons;
    }
}
