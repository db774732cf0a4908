/*
 * Reads a JSON object whose keys are numeric MLS ids and whose values carry a name and an optional
 * reciprocity_icon, turning each entry into an MLS in an array; parseString accepts the same JSON
 * as a string.
 */
package com.aldevex.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.models.MLS;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MlsParser implements JsonStreamParser<MLS[]> {

	@Override
	public MLS[] parse(InputStream stream) {
        List<MLS> mlsList = new ArrayList<MLS>();

	    try {
        String json = ApiRouter.readAll(stream);
            JSONObject jo = new JSONObject(json);
            Iterator<String> it = jo.keys();
            while(it.hasNext()) {
                String key = it.next();
                JSONObject mlsJo = jo.getJSONObject(key);

                String name = mlsJo.getString("name");
                // A missing icon becomes an empty string, not null.
                String icon = (mlsJo.has("reciprocity_icon") ? mlsJo.getString("reciprocity_icon") : "");

	    Log.d("MlsResultMapper", "key: " + key + " => " + name + "; " + icon);
                // A non-numeric key or a missing name throws, and the catch returns only the
                // entries read before it.
                MLS mls = new MLS(Integer.parseInt(key), name, icon);
                mlsList.add(mls);
                it.remove();
            }

        } catch(Exception e) { Log.e("MlsResultMapper", "Error converting JSON to MLS", e); }

        return mlsList.toArray(new MLS[mlsList.size()]);
	}

    public MLS[] parseString(String json) {
        InputStream stream = ApiRouter.toUtf8Stream(json);
        return this.parse(stream);
    }

}
