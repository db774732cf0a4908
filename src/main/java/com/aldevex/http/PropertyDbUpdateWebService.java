/*
 * Runs an incremental update of the GeocodeCache as an AsyncTask. update() reads the database's
 * count and checksum under its lock, asks propertyUpdate for the changes since that count, and
 * buffers every record frame. Only then does it apply the records and save, under the lock again.
 * Progress reaches the listener as a fraction from 0 to 1, and the outcome is reported on the main
 * thread as complete, error or cancelled.
 */
package com.aldevex.http;

import android.os.AsyncTask;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.ApiException;
import com.aldevex.search.BigEndianBytes;
import com.aldevex.search.GeocodeCache;
import com.aldevex.search.StreamPacketReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

/**
 * Brings the local property database up to the server's data set.
 *
 * The request reports the database's count (the version of its data set) and the
 * {@link GeocodeCache#countOccupied()} checksum. The answer is a stream of frames: int32 new count,
 * int32 number of records, then one frame per record: 14 bytes (int24 id, int32 cell key, uint16
 * latitude and longitude fractions, int24 nature) stores the listing with that id, 3 bytes (int24 id)
 * removes it. 409 means the server cannot bring this database up to date (an {@link ApiException}:
 * the database is rebuilt from scratch); any other failure is an {@link AldeVexException}.
 */
public class PropertyDbUpdateWebService extends AsyncTask<Void, Double, PropertyDbUpdateWebService.UpdateStatus> {

	public enum UpdateStatus {
		UP_TO_DATE,
		UPDATED
	}

	private final BaseApplication app;
	private final GeocodeCache database;
	private PropertyUpdateListener listener;
	private Exception error;

	public PropertyDbUpdateWebService(BaseApplication app, GeocodeCache database) {
		this.app = app;
		this.database = database;
	}

	public void setListener(PropertyUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	protected UpdateStatus doInBackground(Void... params) {
		try {
			return update();
		}
		catch (Exception e) {
			error = e;
			return null;
		}
	}

	private UpdateStatus update() throws IOException, ApiException, AldeVexException {
		BrandConfig config = BrandConfig.getInstance();
		int count;
		int[] occupied;
		// The database is opened on demand, and its count and checksum are read in one locked
		// block so that both describe the same state.
		synchronized (database) {
			if (!database.isLoaded()) {
				database.open();
			}
			count = database.getCount();
			occupied = database.countOccupied();
		}

		SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());
		// countOccupied gives two values: index 0 is sent as occupied and index 1 as checksum.
		HttpGet get = api.createGet(PropertySearchWebService.serviceUrl("propertyUpdate"),
				new BasicNameValuePair("count", String.valueOf(count)),
				new BasicNameValuePair("occupied", String.valueOf(occupied[0])),
				new BasicNameValuePair("checksum", String.valueOf(occupied[1])),
				new BasicNameValuePair("idBits", String.valueOf(database.getIdBits())),
				new BasicNameValuePair("openHouse", database.isOpenHouseOption() ? "1" : "0"),
				new BasicNameValuePair("featured", database.hasFeatured() ? "1" : "0"));
		config.addRequestHeaders(get);

		int newCount;
		// Records are held in memory before anything is written, so a stream that fails partway
		// leaves the database untouched.
		List<byte[]> records = new ArrayList<byte[]>();
		try {
			org.apache.http.HttpResponse response = api.executeForResponse(get).getResponse();
			int status = response.getStatusLine().getStatusCode();
			// 409 is raised as ApiException so the caller can tell a database that must be rebuilt
			// from an ordinary failure. Any other status besides 200, including other 2xx codes,
			// is an AldeVexException.
			if (status == HttpStatus.SC_CONFLICT) {
				throw new ApiException(response.getStatusLine().toString());
			}
			if (status != HttpStatus.SC_OK) {
				throw new AldeVexException(response.getStatusLine().toString());
			}
			InputStream in = response.getEntity().getContent();
			try {
				StreamPacketReader reader = new StreamPacketReader(in);
				byte[] b = new byte[4];
				reader.readFrame(b);
				newCount = BigEndianBytes.readInt(b, 0);
				reader.readFrame(b);
				int total = BigEndianBytes.readInt(b, 0);
				for (int i = 0; i < total; i++) {
					// Cancelling during the read returns before any record is applied, so the
					// database keeps its old count.
					if (isCancelled()) {
						return null;
					}
					byte[] record = new byte[reader.readLength()];
					reader.readFrame(record);
					records.add(record);
					// Progress is published every 100 records: with 250 records the listener sees
					// 0.0, 0.4 and 0.8, then 1.0 after the save.
					if (i % 100 == 0) {
						publishProgress((double) i / total);
					}
				}
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			throw new AldeVexException(e.toString());
		}

		// The same count and no records means nothing changed, so the save is skipped.
		if (newCount == count && records.isEmpty()) {
			return UpdateStatus.UP_TO_DATE;
		}
		synchronized (database) {
			for (byte[] r : records) {
				int id = BigEndianBytes.readInt24(r, 0);
				// Every record first clears the slot and detail for its id. A 14-byte record
				// therefore replaces any existing listing, and a 3-byte record only removes one.
				database.removeSlot(id);
				database.removeDetail(id);
				if (r.length == 14) {
					// Offsets follow the 14-byte layout: id at 0, cell key at 3, latitude at 7,
					// longitude at 9, nature at 11.
					database.storeAnnotation(id, BigEndianBytes.readInt(r, 3),
							BigEndianBytes.readShort(r, 7), BigEndianBytes.readShort(r, 9), BigEndianBytes.readInt24(r, 11));
				}
			}
			// The new count is set only after all records are applied. A failed save becomes an
			// IOException, which onPostExecute reports as an error.
			database.setCount(newCount);
			if (!database.save()) {
				throw new IOException(app.getString(R.string.unable_to_write_database));
			}
		}
		publishProgress(1.0);
		return UpdateStatus.UPDATED;
	}

	@Override
	protected void onProgressUpdate(Double... values) {
		if (listener != null) {
			listener.onPropertyUpdateProgress(app.getString(R.string.updating_listings), values[0]);
		}
	}

	@Override
	protected void onPostExecute(UpdateStatus status) {
		if (listener != null) {
			if (error != null) {
				listener.onPropertyUpdateError(error);
			}
			else {
				listener.onPropertyUpdateComplete(status);
			}
		}
	}

	@Override
	protected void onCancelled(UpdateStatus status) {
		if (listener != null) {
			listener.onPropertyUpdateCancelled();
		}
	}
}
