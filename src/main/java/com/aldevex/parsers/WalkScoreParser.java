/*
 * Reads the stream to a string and binds it with default-naming Gson to a WalkScoreResult, so JSON
 * keys must match field names exactly.
 */
package com.aldevex.parsers;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.aldevex.models.BaseModel;
import com.aldevex.models.WalkScoreResult;
import com.aldevex.util.StreamUtils;

import java.io.InputStream;

public class WalkScoreParser implements JsonStreamParser<BaseModel> {

    public static final String TAG = WalkScoreParser.class.getSimpleName();

    @Override
    public BaseModel parse(InputStream stream) {
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        try {
            String walkScoreJsonData = StreamUtils.readToString(stream);

            return gson.fromJson(walkScoreJsonData, WalkScoreResult.class);
        } catch (JsonSyntaxException e) {
            // A syntax error is logged and rethrown as a RuntimeException carrying only the
            // message, so the original exception appears only in the log.
            Log.e(TAG, "ERROR PARSING WALKSCORE RESULT", e);

            throw new RuntimeException("ERROR PARSING WALKSCORE RESULT");
        }
    }
}
