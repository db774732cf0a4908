/*
 * Reads a JSON travel-time response and takes the seconds of the first travel time of the first
 * result, stored in whole minutes on a response attached to a new WalkScoreResult. A JSON
 * structure error returns null.
 */
package com.aldevex.parsers;

import android.util.Log;

import com.aldevex.models.BaseModel;
import com.aldevex.models.WalkScoreResponse;
import com.aldevex.models.WalkScoreResult;
import com.aldevex.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkScoreTravelTimeParser implements JsonStreamParser<BaseModel> {

    public static final String TAG = WalkScoreTravelTimeParser.class.getSimpleName();

    @Override
    public BaseModel parse(InputStream stream) {
        WalkScoreResult walkScoreResult = new WalkScoreResult();
        WalkScoreResponse walkScoreResponse = new WalkScoreResponse();
        walkScoreResult.setResponse(walkScoreResponse);

        String walkScoreRawResponse = StreamUtils.readToString(stream);

        try {
            JSONObject jsonObject = new JSONObject(walkScoreRawResponse);

            String timeString = jsonObject.getJSONObject("response").getJSONArray("results").getJSONObject(0).getJSONArray("travel_times").getJSONObject(0).getString("seconds");

            // Integer division truncates, so 150 seconds becomes 2 minutes; a non-integer seconds
            // string throws NumberFormatException, which is not caught.
            walkScoreResponse.setTravelTime(Integer.parseInt(timeString) / 60);
        } catch (JSONException e) {
            Log.d(TAG, "COULD NOT PARSE JSON OBJECT");

            walkScoreResult = null;
        }

        return walkScoreResult;
    }
}
