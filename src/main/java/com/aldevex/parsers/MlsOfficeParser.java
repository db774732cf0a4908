/*
 * Reads a JSON array whose elements hold an mls_id and a nested agent object, builds an Office
 * from whichever agent fields are present, and stores it in the MlsManager singleton under that
 * id. The results live only in that shared manager: parse returns null on every path, and
 * parseString feeds a string through the same route as UTF-8 bytes.
 */
package com.aldevex.parsers;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.models.Office;
import com.aldevex.util.MlsManager;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MlsOfficeParser implements JsonStreamParser<Office[]> {

	@Override
	public Office[] parse(InputStream stream) {
        try {
            MlsManager mlsMgr = MlsManager.getInstance();

            String json = ApiRouter.readAll(stream);
            JSONArray ja = new JSONArray(json);
            for(int i=0; i<ja.length(); i++) {
                JSONObject jo = (JSONObject) ja.get(i);
                // A missing agent object or mls_id throws, and the single outer catch then ends
                // the loop, leaving in place the offices stored by earlier elements.
                JSONObject joa = jo.getJSONObject("agent");
                int mlsId = jo.getInt("mls_id");

                Office office = new Office();

                // An absent key leaves the matching Office field unset.
                if(joa.has("office_id"))
                    office.setOfficeId(joa.getString("office_id"));
                if(joa.has("agent_id"))
                    office.setAgentId(joa.getString("agent_id"));
                if(joa.has("office_full_name"))
                    office.setOfficeFullName(joa.getString("office_full_name"));
                if(joa.has("office_phone"))
                    office.setPhone(joa.getString("office_phone"));
                if(joa.has("email_address"))
                    office.setEmail(joa.getString("email_address"));
                if(joa.has("address"))
                    office.setAddress(joa.getString("address"));
                if(joa.has("city"))
                    office.setCity(joa.getString("city"));
                if(joa.has("state"))
                    office.setState(joa.getString("state"));
                if(joa.has("zip"))
                    office.setZipCode(joa.getString("zip"));

                mlsMgr.setOffice(mlsId, office);
            }
        } catch(Exception e) { Log.e("MlsOfficeResultMapper", "Error converting JSON to Office", e); }

		return null;
	}

    public void parseString(String json) {
        this.parse(ApiRouter.toUtf8Stream(json));
    }

}
