/*
 * Fetches the text of a share-the-app message from a web service and hands it to a listener. The
 * result is null on any failure. The request URL is built from the brand's customer short code,
 * with an agent_id query parameter added only when an agent id was given. fetchShareMessage reads
 * the whole body with readJson and returns its "message" field. A non-200 status, a body without
 * that field, or an IO or JSON error all lead to null, which deliverMessage still passes to the
 * callback.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.config.BrandConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppTask extends AsyncTask<Void, Void, String> {

	public interface MessageListener  {
		
		public void onMessage(String message);
	}
	
	public static final String TAG = ShareAppTask.class.getSimpleName();
	
	private String agentId;
	private MessageListener callback;
	
	public ShareAppTask(String agentId, MessageListener callback) {
		
		this.agentId = agentId;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		
		return fetchShareMessage(arg0);
	}
	
	@Override
	protected void onPostExecute(String message) {
		
		deliverMessage(message);
	}
	
	protected String fetchShareMessage(Void... arg0) {
		
		try {
			
			HttpURLConnection con;
			
			URL url;
			
			// A null or empty agentId gives the URL without a query string.
			if (!TextUtils.isEmpty(agentId)) {
				
				StringBuilder sb = new StringBuilder();
				sb.append("http://");
				sb.append("rest.listinghub.example/");
				sb.append("info/shareapp/");
				sb.append(BrandConfig.getInstance().getString("mraCustomerShortCode"));
				sb.append("?");
				sb.append("agent_id=");
				sb.append(agentId);
				
				url = new URL(sb.toString());
				
			} else {
			
				StringBuilder sb = new StringBuilder();
				sb.append("http://");
				sb.append("rest.listinghub.example/");
				sb.append("info/shareapp/");
				sb.append(BrandConfig.getInstance().getString("mraCustomerShortCode"));
				
				url = new URL(sb.toString());
			}
			
			con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("GET");
			// The request stays a GET. setDoOutput is off, and no body is written.
			con.setDoOutput(false);
			
			// Any status other than 200, including other 2xx codes, returns null before the body
			// is read.
			if (con.getResponseCode() != 200) {
				
				return null;
			}
			
			JSONObject json = readJson(con.getInputStream());
			
			// json is null when the body was empty.
			if (json != null && json.has("message")) {
				
				return json.getString("message");
			}
			
		} catch (IOException ex) {
			
			// fall through and return null
			
		} catch (JSONException ex) {
			
			// fall through and return null
		}
		
		return null;
	}
	
	protected void deliverMessage(String message) {
		
		if (callback != null) {
			
			callback.onMessage(message);
		}
	}
	
	private JSONObject readJson(InputStream is) throws IOException, JSONException {

		// count starts as the buffer size, then is reused for the number of bytes each read
		// returns.
		int count = 4096;
		byte[] buffer = new byte[count];

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// read returns -1 at end of stream; the loop also stops on a read of 0.
		while ((count = is.read(buffer)) > 0) {

			os.write(buffer, 0, count);
		}

		// An empty body returns null. A body of only whitespace throws IOException, which
		// fetchShareMessage turns into null.
		if (os.size() > 0) {

			String response = new String(os.toByteArray(), "UTF-8").trim();

			if (!TextUtils.isEmpty(response)) {
	
				// A body that is not a JSON object throws JSONException here.
				return new JSONObject(response);
			}

			throw new IOException("Web service did not return any JSON data");
		}

		return null;
	}
}
