/*
 * Pull-parses an XML auth-token response into an InrixTokenResult: the AuthToken element's expiry
 * attribute becomes epoch milliseconds and its text becomes the token. The inToken flag is raised
 * on the AuthToken start tag and lowered only on its own end tag, so text is taken only inside
 * that element. Read and syntax errors are logged and yield null.
 */
package com.aldevex.parsers;

import android.util.Log;

import com.aldevex.models.BaseModel;
import com.aldevex.models.InrixTokenResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class InrixTokenParser implements XmlStreamParser<BaseModel> {

    public static final String TAG = InrixTokenParser.class.getSimpleName();

    @Override
    public BaseModel parse(InputStream stream) {
        InrixTokenResult result = new InrixTokenResult();
        XmlPullParser parser = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();

            parser.setInput(stream, null);

            boolean inToken = false;
            for(int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
              switch(eventType) {
                  case XmlPullParser.START_TAG:
                      String tag = parser.getName();
                      if("AuthToken".equalsIgnoreCase(tag)) {
                          inToken = true;
                          String expiry = parser.getAttributeValue(null, "expiry");
                          // A missing expiry makes parseTimestamp fail on null, with an exception
                          // not caught here.
                          result.setExpiry(parseTimestamp(expiry));
                      }
                      break;
                  case XmlPullParser.TEXT:
                      if(inToken) {
                          String token = parser.getText();
                          // Each | is replaced with its percent-encoded form %7C before the token
                          // is stored.
                          token = token.replace("|", "%7C");
                          result.setAuthToken(token);
                      }
                      break;
                  case XmlPullParser.END_TAG:
                      tag = parser.getName();
                      // Only the AuthToken end tag clears the flag; other end tags leave it as it
                      // is.
                      if(tag.equalsIgnoreCase("AuthToken"))
                          inToken = false;
                      break;
                  case XmlPullParser.END_DOCUMENT:
                      break;
                  default:
                      Log.d(TAG, "PARSING XML TYPE: " + eventType);
              }
            }
        } catch (IOException e) {
            Log.e(TAG, "ERROR READING INRIX AUTH TOKEN RESPONSE", e);
            result = null;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "ERROR PARSING INRIX AUTH TOKEN RESPONSE", e);
            result = null;
        }


        return result;
    }

    /**
     * Turns a value of the form year-month-day, T, hour:minute:second, with an optional trailing
     * Z, into epoch milliseconds by replacing each separator with a comma and reading six integer
     * fields.
     */
    private long parseTimestamp(String timestamp) {
        // Fields are set in UTC when the timestamp ends in Z, otherwise in the device default
        // time zone, and milliseconds keep whatever value getInstance produced.
        Calendar calendar = timestamp.endsWith("Z")
                ? Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                : Calendar.getInstance();

        // After these replacements the form YYYY-MM-DDTHH:MM:SSZ becomes YYYY,MM,DD,HH,MM,SS;
        // fractional seconds or other extra characters inside a field make parseInt throw.
        timestamp = timestamp.replaceAll("-", ",");
        timestamp = timestamp.replaceAll("T", ",");
        timestamp = timestamp.replaceAll(":", ",");
        timestamp = timestamp.replaceAll("Z", "");

        String[] date = timestamp.split(",");

        // The month is reduced by one because Calendar months count from zero.
        calendar.set(
                Integer.parseInt(date[0]), //YEAR
                (Integer.parseInt(date[1]) - 1), //MONTH
                Integer.parseInt(date[2]), //DAY
                Integer.parseInt(date[3]), //HOUR
                Integer.parseInt(date[4]), //MINUTE
                Integer.parseInt(date[5]) //SECOND
        );

        return calendar.getTimeInMillis();
    }
}
