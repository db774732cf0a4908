/*
 * Keeps a spatial index of listing annotations in memory. Each record lives in a 14-byte slot on a
 * 14000-byte page, a slot table maps each annotation id to its slot, and sorted index blocks list
 * the slots under each grid key, which is a one-degree cell plus a 32x32 sub-grid. storeAnnotation
 * and removeSlot keep these structures and a free-slot stack in step, and findIds walks the grid
 * keys that cover a bounding box. open() must run first: it reads the private file mradb, falls
 * back to the bundled gzip resource, and loads a serialized detail cache; flush() writes back
 * whatever is dirty. The bucket tables map numeric search criteria to small range indexes.
 */
package com.aldevex.search;

import android.content.Context;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.DetailCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class GeocodeCache
{
	/**
	 * Each Range is half-open [min, max), so bedroomRanges puts 0 or 1 bedrooms in bucket 0, 2 in
	 * bucket 1, 3 in bucket 2 and 4 or more in bucket 3.
	 */
	public static final BucketRanges bedroomRanges;
	public static final BucketRanges bathroomRanges;
	public static final BucketRanges priceRanges;
	public static final BucketRanges areaRanges;
	public static final BucketRanges yearBuiltRanges;

	/**
	 * Only used by open(), which deletes an existing database file with this name.
	 */
	private static String cacheFileName = "geocodecache.sqlite";

	static {
		bedroomRanges = new BucketRanges(new Range[] {
				new Range(0, 0, 2),
				new Range(1, 2, 3),
				new Range(2, 3, 4),
				new Range(3, 4, Integer.MAX_VALUE)
		});

		bathroomRanges = new BucketRanges(new Range[] {
				new Range(0, 0, 2),
				new Range(1, 2, 3),
				new Range(2, 3, 4),
				new Range(3, 4, Integer.MAX_VALUE)
		});

		// A price of exactly 175000 falls in bucket 2, because lower bounds are inclusive and
		// upper bounds exclusive.
		priceRanges = new BucketRanges(new Range[] {
				new Range(0, 0, 100000),
				new Range(1, 100000, 175000),
				new Range(2, 175000, 250000),
				new Range(3, 250000, 375000),
				new Range(4, 375000, 500000),
				new Range(5, 500000, 750000),
				new Range(6, 750000, 1000000),
				new Range(7, 1000000, Integer.MAX_VALUE)
		});

		areaRanges = new BucketRanges(new Range[] {
				new Range(0, 0, 500),
				new Range(1, 500, 1000),
				new Range(2, 1000, 1500),
				new Range(3, 1500, 2000),
				new Range(4, 2000, 2500),
				new Range(5, 2500, 3000),
				new Range(6, 3000, 3500),
				new Range(7, 3500, Integer.MAX_VALUE)
		});

		yearBuiltRanges = new BucketRanges(new Range[] {
				new Range(0, 0, 1940),
				new Range(1, 1940, 1960),
				new Range(2, 1960, 1970),
				new Range(3, 1970, 1980),
				new Range(4, 1980, 1990),
				new Range(5, 1990, 2000),
				new Range(6, 2000, 2005),
				new Range(7, 2005, Integer.MAX_VALUE)
		});
	}

	private static final String logTag = GeocodeCache.class.getCanonicalName();

	/**
	 * Numbers the one-degree cell that holds a point: floor(lat)+90 gives rows 0..180 of 360
	 * columns each, so every cell fits in the low 16 bits. Example: lat 40.5 and lng -74.25 give
	 * 130 * 360 + 105 = 46905.
	 */
	public static int encodeCell(double lat, double lng)
	{
		return ((int) Math.floor(lat) + 90) * 360 + ((int) Math.floor(lng) + 180);
	}

	public static int encodeFraction(double coord)
	{
		// Measures the fraction above the floored degree in units of 1/65536 and rounds it, so
		// -74.25 has fraction 0.75 and gives 49152. A fraction within half a unit of 1 rounds to
		// 65536.
		return (int) Math.floor((coord - Math.floor(coord)) * 65536.0 + 0.5);
	}

	public static double decodeFraction(int whole, int frac)
	{
		// Inverse of encodeFraction given the floored whole degree: whole 40 with frac 32768 gives
		// 40.5.
		return (double)whole + ((double)frac / 65536.0);
	}

	public static int toSquareOffset(double coord)
	{
		return encodeFraction(coord);
	}

	public static double toCoordinate(int square, int offset)
	{
		return decodeFraction(square, offset);
	}

	/**
	 * Adds the top 5 bits of each 16-bit fraction to a cell number, latitude in bits 21-25 and
	 * longitude in bits 16-20, the same layout findIds builds. Example: fractions 32768 and 49152
	 * give grid indexes 16 and 24.
	 */
	public static int packKey(int cell, int latFrac, int lngFrac)
	{
		int lat5 = (latFrac & 0xFFFFF800) >> 11;
		int lng5 = (lngFrac & 0xFFFFF800) >> 11;

		return cell | (lat5 << 21) | (lng5 << 16);
	}

	private Context context;

	// Header data
	private boolean openHouseOption;
	private boolean hasFeatured;
	/**
	 * The slot table has 1 << idBits entries of three bytes each.
	 */
	private int idBits;
	private int rangesEncodedBits;
	private int activeOrSoldBits;

	// Body data
	private int count;
	private int slotCount;
	/**
	 * Maps each annotation id to its slot number as a 3-byte big-endian value; 0xFFFFFF marks an
	 * id with no slot.
	 */
	private byte[] slotTable;
	private int blockCount;
	/**
	 * Sorted by the 4-byte key at offset 0. Each block has a 2-byte entry count at offset 4 and
	 * 3-byte slot numbers from offset 6; array entries past blockCount are spare.
	 */
	private byte[][] blocks;
	/**
	 * Stack of free slot numbers, 3 bytes each; dataLength counts the bytes in use, so the top
	 * entry starts at dataLength - 3.
	 */
	private byte[] freeList;
	/**
	 * Each page holds 1000 slots of 14 bytes: 3-byte id, 4-byte key, two 2-byte offsets and 3-byte
	 * flags.
	 */
	private byte[][] pages;
	/**
	 * Set by any change to the index structures and cleared by readFrom and writeTo.
	 */
	private boolean dirty;
	private int dataLength;
	private DetailCache detailCache;
	private boolean detailDirty;

	private boolean loaded = false;

	private int version = -1;

	public GeocodeCache(BaseApplication app)
	{
		this.context = app.getApplicationContext();
		load(BrandConfig.getInstance());
	}

	public synchronized void load(BrandConfig config)
	{
		idBits = config.getInt("mraIdBits");
		openHouseOption = config.getBoolean("mraSearchCriteriaOpenHouseOption");
		rangesEncodedBits = config.getInt("mraRangesEncodedBits");
		activeOrSoldBits = config.getInt("mraActiveOrSoldBits");
		hasFeatured = config.getBoolean("mraHasFeatured");
		// The slot table length follows idBits, so a stored file must match this configuration for
		// readFrom to consume the right number of bytes.
		slotCount = 1 << idBits;
		slotTable = new byte[slotCount * 3];
		freeList = new byte[0];

		reset();
	}

	public synchronized void reset()
	{
		count = 0;
		// Filling every byte with 0xFF makes each 3-byte entry 0xFFFFFF, the empty marker.
		Arrays.fill(slotTable, (byte) 0xFF);
		blockCount = 0;
		// Leaves room for 1000 blocks before addBlock has to grow the array.
		blocks = new byte[1000][];
		// freeList keeps its buffer, but a dataLength of 0 makes it empty.
		dataLength = 0;
		pages = new byte[0][];
		dirty = false;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public synchronized boolean loadPrimary()
			throws IOException
	{
		boolean success = false;
		// Errors are logged and reported as false, possibly after readFrom has filled part of the
		// state; open() then clears it with reset().
		InputStream stream = context.getResources()
				.openRawResource(R.raw.geocodecache_db);

		if (stream != null) {
			GZIPInputStream gzip;
			PacketReader reader;

			try {
				gzip = new GZIPInputStream(stream);
				reader = new StreamPacketReader(gzip);
				readFrom(reader);
				success = true;
			}
			catch (Exception e) {
				Log.e(logTag, "Exception loading primary geocodecache", e);
			}
		}

		return success;
	}

	public synchronized void open() throws IOException
	{
		// flush() clears loaded, so the next call reads the files again.
		if (loaded == false) {
			boolean success;
			File file;

			// Any database file named by cacheFileName is deleted; the index itself is read from
			// the private file mradb.
			file = context.getDatabasePath(cacheFileName);
			if (file != null && file.exists()) {
				file.delete();
			}

			success = true;
			try {
				StreamPacketReader reader = new StreamPacketReader(
						context.openFileInput("mradb"));
				try {
					readFrom(reader);
				}
				catch (Exception e) {
					success = false;
					Log.e(logTag, "Error loading property data");
				}
				finally {
					if (reader != null) {
						try {
							reader.close();
						}
						catch (Exception e2) {
							// Ignore close failures
						}
					}
				}
			}
			catch (FileNotFoundException fe) {
				// No saved file yet, so the bundled copy is used.
				success = false;
			}

			// Falls back to the bundled data when the saved file is missing or unreadable, or when
			// the bundled version number is greater than the stored count. If that also fails, the
			// cache starts empty.
			if (!success || getVersion() > getCount()) {
				if (loadPrimary() == false) {
					reset();
				}
			}
			// Runs after the index is read, so that getAnnotation and addAnnotation find a
			// non-null detail cache.
			loadDetailCache();
			loaded = true;
		}
	}

	public synchronized boolean save()
	{
		boolean success = false;
		PacketWriter writer = null;
		try {
			writer = new StreamPacketWriter(
					context.openFileOutput("mradb", 0));
			writeTo(writer);
			success = true;
		}
		catch (FileNotFoundException e) {
			Log.e(logTag, "Could not open property database file", e);
		}
		catch (IOException e) {
			Log.e(logTag, "Error writing property database file", e);
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (IOException e) {
					Log.e(logTag, "Error closing property database file", e);
				}
			}
		}

		return success;
	}

	public synchronized void deleteCache()
			throws IOException
	{
		Log.d(logTag, "Removing property database");
		context.deleteFile("mradb");
	}

	public synchronized void flush()
			throws IOException
	{
		if (loaded) {
			if (isDirty()) {
				save();
				setDirty(false);
			}
			if (isDetailDirty()) {
				saveDetailCache();
			}
			// Clearing loaded makes the next open() reload from disk.
			loaded = false;
		}
	}

	public final int getCount()
	{
		return count;
	}

	public final void setCount(int count)
	{
		this.count = count;
	}

	/**
	 * Returns the whole page at index ix, not one slot: slot sl is at offset (sl * 14) % 14000 of
	 * page (sl * 14) / 14000.
	 */
	public final byte[] getSlot(int ix)
	{
		return pages[ix];
	}

	public final synchronized IHomeAnnotation getAnnotation(int id)
	{
		// detailCache stays null until open() has run loadDetailCache.
		return detailCache.get(id);
	}

	public final boolean isOpenHouseOption()
	{
		return this.openHouseOption;
	}

	public final boolean hasFeatured()
	{
		return this.hasFeatured;
	}

	public final int getIdBits()
	{
		return this.idBits;
	}

	public final int getRangesEncodedBits()
	{
		return this.rangesEncodedBits;
	}

	public final int getActiveOrSoldBits()
	{
		return this.activeOrSoldBits;
	}

	public boolean isDetailDirty()
	{
		return detailDirty;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public synchronized void addAnnotation(IHomeAnnotation anot)
	{
		detailDirty = true;
		detailCache.put(anot.getId18(), anot);
	}

	protected synchronized void readFrom(PacketReader reader)
			throws IOException
	{
		byte[] b = new byte[4];
		byte[] b2 = new byte[2];
		int sz = 0;
		int fmt = 0;

		// A leading -1 marks the extended header, which holds a format number and then the count;
		// any other value is the count itself in format 1.
		reader.readFrame(b);
		sz = BigEndianBytes.readInt(b, 0);
		if (sz == -1) {
			reader.readFrame(b2);
			fmt = BigEndianBytes.readShort(b2, 0);
			reader.readFrame(b);
			count = BigEndianBytes.readInt(b, 0);
		}
		else {
			count = sz;
			fmt = 1;
		}
		reader.readFrame(slotTable);
		// Format 1 stores the block count in 2 bytes; later formats use 4.
		if (fmt == 1) {
			reader.readFrame(b2);
			blockCount = BigEndianBytes.readShort(b2, 0);
		}
		else {
			reader.readFrame(b);
			blockCount = BigEndianBytes.readInt(b, 0);
		}
		// The 100 spare entries let addBlock insert without growing the array at once.
		blocks = new byte[blockCount + 100][];
		for (int ix = 0; ix < blockCount; ix++) {
			// Each block is read at its stored length, which writeTo trims to the used entries, so
			// the first insert after a load doubles the block.
			sz = reader.readLength();
			blocks[ix] = new byte[sz];
			reader.readFrame(blocks[ix]);
		}
		// The free list is read exactly full, so removeSlot grows it before its next push.
		dataLength = reader.readLength();
		freeList = new byte[dataLength];
		reader.readFrame(freeList);
		reader.readFrame(b2);
		sz = BigEndianBytes.readShort(b2, 0);
		pages = new byte[sz][];
		for (int ix = 0; ix < pages.length; ix++) {
			pages[ix] = new byte[14000];
			reader.readFrame(pages[ix]);
		}
		dirty = false;
	}

	protected synchronized void writeTo(PacketWriter writer)
			throws IOException
	{
		// Header extension
		writer.writeFrame(BigEndianBytes.writeInt(-1, null, 0));
		writer.writeFrame(BigEndianBytes.writeShort(2, null, 0));

		// Geocode database header
		writer.writeFrame(BigEndianBytes.writeInt(count, null, 0));
		writer.writeFrame(slotTable);

		// Geocode database body
		writer.writeFrame(BigEndianBytes.writeInt(blockCount, null, 0));
		for (int ix = 0; ix < blockCount; ix++) {
			// Writes only the header and the used entries: a block with 5 entries writes 3 * 5 + 6
			// = 21 bytes.
			int sz = BigEndianBytes.readShort(blocks[ix], 4);
			sz = 3 * sz + 6;
			writer.writeFrame(blocks[ix], 0, sz);
		}
		writer.writeFrame(freeList, 0, dataLength);
		writer.writeFrame(BigEndianBytes.writeShort(pages.length, null, 0));
		for (int ix = 0; ix < pages.length; ix++) {
			writer.writeFrame(pages[ix]);
		}
		dirty = false;
	}

	protected synchronized boolean loadDetailCache()
	{
		boolean success = false;
		ObjectInputStream oos = null;
		File file = new File(context.getCacheDir(), "mradbdetail");
		try {
			oos = new ObjectInputStream(
					new BufferedInputStream(new FileInputStream(file)));
			try {
				detailCache = ((DetailCache) oos.readObject());
				success = true;
			}
			catch (Exception e) {
				// Unreadable cache, a new one is created below
			}
			finally {
				oos.close();
			}
		}
		catch (FileNotFoundException e) {
			// No detail cache saved yet
		}
		catch (IOException e) {
			success = false;
		}
		catch (Exception e) {
			success = false;
		}
		// Any failure, including a missing file, leaves an empty DetailCache, so callers never see
		// null.
		if (success == false) {
			detailCache = new DetailCache();
		}
		return success;
	}

	public synchronized void resetDetailCache() {
		detailCache = new DetailCache();
		detailDirty = true;
		// Writes the empty cache at once, replacing the file on disk.
		saveDetailCache();
	}

	protected synchronized boolean saveDetailCache()
	{
		boolean success = true;

		// Returns true without writing when nothing changed.
		if (detailDirty) {
			File file = new File(context.getCacheDir(), "mradbdetail");

			try {
				file.delete();
				file.createNewFile();
				ObjectOutputStream oos = new ObjectOutputStream(
						new BufferedOutputStream(
								new FileOutputStream(file)));
				try {
					oos.writeObject(detailCache);
				}
				catch (Exception e) {
					success = false;
				}
				finally {
					oos.close();
				}
			}
			catch (Exception e) {
				success = false;
			}
			// When the write fails, the in-memory entries are replaced by an empty cache;
			// detailDirty is cleared in both cases.
			if (success == false) {
				detailCache = new DetailCache();
			}
			detailDirty = false;
		}
		return success;
	}

	/**
	 * Reads the bundled geocode cache version from the string resources,
	 * once the resources are available.
	 */
	protected int getVersion()
	{
		// Once a parse succeeds the value is kept; on failure version stays -1 and the parse is
		// retried on the next call.
		if (version == -1) {
			try {
				android.util.Log.d(logTag, "geocodecache_version: " + Integer.parseInt((context.getString(R.string.geocodecache_version))));
				version = Integer.parseInt(context.getString(R.string.geocodecache_version));
			}
			catch (Exception e) {
				// Version stays unknown
			}
		}
		return version;
	}

	/**
	 * Binary search over the first blockCount blocks by their leading key, which only works while
	 * addBlock keeps them sorted. Returns the index when found, otherwise -(insertion point + 1):
	 * with keys 10, 20, 30, a search for 25 returns -3.
	 */
	protected int findIndex(int key)
	{
		int low = 0;
		int high = blockCount - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			int midVal = BigEndianBytes.readInt(blocks[mid], 0);

			if (midVal < key) {
				low = mid + 1;
			}
			else if (midVal > key) {
				high = mid - 1;
			}
			else {
				// key found
				return mid;
			}
		}
		return -(low + 1); // key not found.
	}

	protected boolean containsKey(int key)
	{
		int ix = findIndex(key);
		return (ix >= 0);
	}

	/**
	 * For each one-degree cell in the box, limits the 32x32 sub-grid to the box edges on edge
	 * cells and probes each candidate key with containsKey. Example: latitudes 40.5 to 41.25 cover
	 * cell 40 rows 16..31 and cell 41 rows 0..8.
	 */
	protected Integer[] findIds(GeoBounds bounds)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();

		double latStart = bounds.getMinLatitude();
		double lngStart = bounds.getMinLongitude();
		double latEnd = bounds.getMaxLatitude();
		double lngEnd = bounds.getMaxLongitude();

		int latStartI = (int) Math.floor(latStart);
		int lngStartI = (int) Math.floor(lngStart);
		int latEndI = (int) Math.floor(latEnd);
		int lngEndI = (int) Math.floor(lngEnd);

		for (int latI = latStartI; latI <= latEndI; latI++) {
			for (int lngI = lngStartI; lngI <= lngEndI; lngI++) {
				int key = encodeCell(latI, lngI);
				int latFracStart;
				int latFracEnd;
				int lngFracStart;
				int lngFracEnd;

				// Inner cells use the full 0..31 range; edge cells start or stop at the grid index
				// of the box edge.
				latFracStart = 0;
				latFracEnd = 31;
				if (latI == latStartI) {
					latFracStart = (encodeFraction(latStart) & 0xFFFFF800) >> 11;
					latFracEnd = (latI == latEndI) ? (encodeFraction(latEnd) & 0xFFFFF800) >> 11 : 31;
				}
				else if (latI == latEndI) {
					latFracEnd = (encodeFraction(latEnd) & 0xFFFFF800) >> 11;
					latFracStart = 0;
				}
				lngFracStart = 0;
				lngFracEnd = 31;
				if (lngI == lngStartI) {
					lngFracStart = (encodeFraction(lngStart) & 0xFFFFF800) >> 11;
				}
				if (lngI == lngEndI) {
					lngFracEnd = (encodeFraction(lngEnd) & 0xFFFFF800) >> 11;
				}

				outerlat:
				for (int latJ = latFracStart; latJ <= latFracEnd; latJ++) {
					// A grid index of 32, from a fraction that rounded up to 65536, fails the
					// 5-bit mask and ends the latitude loop; the longitude check below moves on to
					// the next row instead.
					if ((latJ & 0x1F) != latJ) {
						break outerlat;
					}
					for (int lngJ = lngFracStart; lngJ <= lngFracEnd; lngJ++) {
						if ((lngJ & 0x1F) != lngJ) {
							continue outerlat;
						}
						// Each degree cell is split into a 32x32 grid
						int subKey = (latJ << 21) | key | (lngJ << 16);
						// The key has the same bit layout as packKey.
						if (containsKey(subKey)) {
							ids.add(subKey);
						}
					}
				}
			}
		}

		Integer n[] = new Integer[ids.size()];
		ids.toArray(n);
		return n;
	}

	/**
	 * Inserts an empty block for key at its sorted position and returns that index, or -1 if the
	 * key already has one. A new block is 30 bytes: 6 header bytes plus room for 8 slot entries.
	 */
	protected int addBlock(int key)
	{
		byte[] b;

		int ndx = findIndex(key);

		if (ndx >= 0) {
			return -1;
		}
		// Turns the negative result into the insertion point, so -3 becomes 2.
		ndx = -ndx - 1;

		if (blockCount == blocks.length) {
			synchronized (this) {
				byte[][] grown = new byte[blocks.length + 100][];
				System.arraycopy(blocks, 0, grown, 0, blockCount);
				blocks = grown;
			}
		}

		synchronized (this) {
			b = new byte[30];
			BigEndianBytes.writeInt(key, b, 0);
			BigEndianBytes.writeShort(0, b, 4);

			// Shifts later blocks up one place to keep the array sorted for findIndex.
			System.arraycopy(blocks, ndx, blocks, ndx + 1, (blockCount - ndx));
			blocks[ndx] = b;
			blockCount++;
		}

		dirty = true;
		return ndx;
	}

	/**
	 * Never returns null: a missing key gets a new empty block, which marks the cache dirty.
	 */
	public byte[] getBlockFor(int key)
	{
		int ndx = findIndex(key);
		if (ndx < 0) {
			ndx = addBlock(key);
		}
		return blocks[ndx];
	}

	/**
	 * Pops the top free slot. When the list is empty, it appends a page, pushes slot numbers
	 * pageCount * 1000 through pageCount * 1000 + 999, then calls itself once to pop. With no
	 * pages, the first call adds page 0 and returns 999, the next returns 998.
	 */
	public int allocateSlot()
	{
		int sl;

		if (dataLength >= 3) {
			dataLength -= 3;
			sl = BigEndianBytes.readInt24(freeList, dataLength);
		}
		else {
			synchronized (this) {
				int pageCount = pages.length;
				byte[] b = new byte[14000];

				byte[][] pa = new byte[pageCount + 1][];
				System.arraycopy(pages, 0, pa, 0, pageCount);
				pa[pageCount] = b;
				pages = pa;

				// 3000 bytes holds the 1000 new three-byte entries.
				if (freeList.length < 3000) {
					freeList = new byte[3000];
				}

				int slotBase = pageCount * 1000;
				for (int j = 0; j < 1000; j++) {
					BigEndianBytes.writeInt24(slotBase + j, freeList, dataLength);
					dataLength += 3;
				}
				dirty = true;
			}
			sl = allocateSlot();
		}
		return sl;
	}

	/**
	 * Returns how many ids have a slot and the XOR of all those ids masked to idBits bits; an
	 * empty table gives {0, 0}.
	 */
	public int[] countOccupied()
	{
		int occupied = 0;
		int first = 0;
		for (int ix = 0; ix < (slotTable.length / 3); ix++) {
			if (BigEndianBytes.readInt24(slotTable, ix * 3) != 0xFFFFFF) {
				occupied++;
				first ^= ix;
			}
		}
		// Minus binds tighter than &, so the mask is (1 << idBits) - 1.
		first = first & (1 << idBits) - 1;
		return new int[] { occupied, first };
	}

	/**
	 * Writes a 14-byte record into a new slot, points the slot table entry for annotationId at
	 * that slot, and appends the slot to the index block for cacheKey, creating or doubling the
	 * block as needed. annotationId must be below 1 << idBits to fall inside the slot table.
	 * Returns the slot number.
	 */
	public synchronized int storeAnnotation(
			int annotationId, int cacheKey,
			int latOfs, int lngOfs, int flags)
	{
		// Allocate slot
		int sl = allocateSlot();

		// Store the annotation
		int slotBase = sl * 14; // Store annotation
		// Slot 1005 starts at byte 14070, which is page 1, offset 70.
		int pageNdx = slotBase / 14000;
		slotBase = slotBase % 14000;
		byte[] b = pages[pageNdx];
		BigEndianBytes.writeInt24(annotationId, b, slotBase + 0);
		BigEndianBytes.writeInt(cacheKey, b, slotBase + 3);
		BigEndianBytes.writeShort(latOfs, b, slotBase + 7);
		BigEndianBytes.writeShort(lngOfs, b, slotBase + 9);
		BigEndianBytes.writeInt24(flags, b, slotBase + 11);

		// Store the id in the slot table
		BigEndianBytes.writeInt24(sl, slotTable, annotationId * 3);

		// Pre-calculate the capacity of the index block
		b = getBlockFor(cacheKey);
		int blockSize = BigEndianBytes.readShort(b, 4);
		// A 30-byte block holds (30 - 6) / 3 = 8 entries.
		int capacity = (b.length - 6) / 3;

		// Enlarge the index block if it is full
		while (blockSize >= capacity) {
			int ix = findIndex(cacheKey);
			if (ix < 0) {
				ix = addBlock(cacheKey);
			}
			byte[] src = blocks[ix];
			b = new byte[src.length * 2];
			System.arraycopy(src, 0, b, 0, src.length);
			blocks[ix] = b;
			dirty = true;
			capacity = (b.length - 6) / 3;
		}

		// Store the slot index in the block
		BigEndianBytes.writeInt24(sl, b, 3 * blockSize + 6);
		BigEndianBytes.writeShort(blockSize + 1, b, 4);

		dirty = true;
		return sl;
	}

	/**
	 * Reverses storeAnnotation for an id: reads the cache key at offset 3 of its record, removes
	 * the slot from that key's block by shifting later bytes down, marks the id empty and pushes
	 * the slot onto the free list. An id with no slot is ignored, and the record bytes stay in the
	 * page until the slot is reused.
	 */
	public synchronized void removeSlot(int id)
	{
		int slotBase = BigEndianBytes.readInt24(slotTable, id * 3);

		if (slotBase != 0xFFFFFF) {
			// Find the geocode block
			int pageBase = slotBase * 14;
			int pageNdx = pageBase / 14000;
			pageBase = pageBase % 14000;
			byte[] b = pages[pageNdx];
			int cacheKey = BigEndianBytes.readInt(b, pageBase + 3);
			b = getBlockFor(cacheKey);

			int sz = BigEndianBytes.readShort(b, 4);
			for (int ix = 0; ix < sz; ix++) {
				int base = 6 + 3 * ix;
				int v = BigEndianBytes.readInt24(b, base);
				if (v == slotBase) {
					System.arraycopy(b, base + 3, b, base, b.length - base - 3);
					sz--;
					BigEndianBytes.writeShort(sz, b, 4);
				}
			}

			// Clear the entry in the slot table
			BigEndianBytes.writeInt24(0xFFFFFF, slotTable, id * 3);

			// Expand the free list if needed
			if (freeList.length <= dataLength + 3) {
				byte[] fl = new byte[freeList.length + (3 * 400)];
				System.arraycopy(freeList, 0, fl, 0, dataLength);
				freeList = fl;
			}

			// Add the data slot to the free list
			BigEndianBytes.writeInt24(slotBase, freeList, dataLength);
			dataLength += 3;
			dirty = true;
		}
	}

	public synchronized void removeDetail(int id)
			throws IOException
	{
		// Marks the detail cache dirty only when the id was present.
		detailDirty = detailDirty | (detailCache.remove(Integer.valueOf(id)) != null);
	}

	public synchronized void clearDetailCache()
	{
		// detailCache is null before open(), and then there is nothing to remove.
		if (detailCache != null) {
			detailCache.removeCache();
			Log.d(logTag, "Detail cache removed successfully");
		}
	}

	/**
	 * One bucket covers values from min inclusive to max exclusive; index is its bucket number.
	 */
	public static class Range
	{
		int min;
		int max;
		int index;

		public Range(int index, int min, int max)
		{
			this.index = index;
			this.min = min;
			this.max = max;
		}
	};

	public static class BucketRanges
	{
		Range[] ranges;

		public BucketRanges(Range[] ranges)
		{
			this.ranges = ranges;
		}

		/**
		 * Returns the array position of the first range that holds value, not the Range.index
		 * field, although the two are equal in the tables above. Negative values and
		 * Integer.MAX_VALUE give -1.
		 */
		public int indexOf(int value)
		{
			for (int i = 0; i < ranges.length; i++) {
				if (value >= ranges[i].min && value < ranges[i].max) {
					return i;
				}
			}
			return -1;
		}

	};
}
