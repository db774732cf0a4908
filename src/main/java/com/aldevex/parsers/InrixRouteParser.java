/*
 * Pull-parses an XML route response and keeps only the travelTimeMinutes attribute of Route
 * elements, storing it as an integer on an InrixRoute. Read and XML syntax errors are logged and
 * yield null.
 */
package com.aldevex.parsers;

import android.util.Log;

import com.inrix.model.InrixRoute;
import com.aldevex.models.BaseModel;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class InrixRouteParser implements XmlStreamParser<BaseModel> {

    public static final String TAG = InrixRouteParser.class.getSimpleName();

    @Override
    public BaseModel parse(InputStream stream) {
        InrixRoute result = new InrixRoute();
        XmlPullParser parser = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(stream, null);

            // Only start tags are examined; text and end events pass through the switch untouched.
            for(int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
            {
                switch(eventType)
                {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // If several Route elements appear, each overwrites the value, so the last
                        // one wins.
                        if("Route".equalsIgnoreCase(tag)) {
                            Log.d(TAG, parser.getAttributeValue(null, "travelTimeMinutes"));
                            // A missing or non-numeric attribute raises an unchecked exception
                            // that neither catch block handles, so it leaves parse.
                            result.setTravelTimeMinutes(Integer.parseInt(parser.getAttributeValue(null, "travelTimeMinutes")));
                        }
                        break;
                }

            }
        } catch (IOException e) {
            Log.e(TAG, "ERROR READING INRIX ROUTE RESPONSE", e);
            result = null;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "ERROR PARSING INRIX ROUTE RESPONSE", e);
            result = null;
        }


        return result;
    }
}
