package com.aldevex.search;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds an ordered list of OptionItems plus an optional map from section name to the positions of
 * its items in that list. Section entries are positions, so items must only be appended, never
 * removed or reordered, or the map goes stale.
 */
public class OptionList implements Parcelable, Cloneable
{
	//Data Members
	protected ArrayList<OptionItem> mOptionItemList;
	/**
	 * Stays null until the first item is added with a section; getSectionNames() returns null
	 * rather than an empty set in that case.
	 */
	protected Map<String, ArrayList<Integer>> mSectionItemMap = null;
	protected boolean mAreSectionsMutuallyExclusive;

	/**
	 * Default Constructor initializes instance fields
	 */
	public OptionList()
	{
		mOptionItemList = new ArrayList<OptionItem>();
	}

	/**
	 * Parcel Constructor that deserializes object instances from Parcel
	 * @param option
	 */
	public OptionList(Parcel option)
	{
		this();
		// Read order must match writeToParcel exactly: the flag, the typed item list, then the
		// section count followed by each name, index count and indexes.
		mAreSectionsMutuallyExclusive = option.readInt() != 0;
		option.readTypedList(mOptionItemList, OptionItem.CREATOR);

		//Read our Map from Parcel
		int numSections = option.readInt();
		// A count of zero is what writeToParcel emits for a null map, so the map stays null after
		// a round trip as well.
		if (numSections > 0)
		{
			//Initialize our Map by creating an ArrayList instance for each item and adding them to the Map
			mSectionItemMap = new LinkedHashMap<String, ArrayList<Integer>>(numSections);

			//Now we use the number of sections to loop through and read each section's data
			for (int i = 0; i < numSections; i++)
			{
				//Read the section name
				String sectionName = option.readString();

				//Get the size of the ArrayList containing the indexes this section applies to
				int listSize = option.readInt();

				//Create our ArrayList instance
				ArrayList<Integer> list = new ArrayList<Integer>(listSize);

				//Read the indexes from the Parcel into the list
				for (int j = 0; j < listSize; j++)
				{
					list.add(option.readInt());
				}

				//Now put the new list into our Map keyed by the current sectionName
				mSectionItemMap.put(sectionName, list);
			}
		}
	}

	/**
	 * Override clone() to provide a basic copy of an OptionList
	 * @return
	 * @throws CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Only the items are copied, and they are shared with this list; sections and the mutually
		// exclusive flag are not carried over, so the clone has no sections.
		OptionList option = new OptionList();
		option.mOptionItemList.addAll(mOptionItemList);
		return option;
	}

	public int getCount()
	{
		return mOptionItemList.size();
	}

	public int getVisibleItemCount()
	{
		return this.getCount(null, true);
	}

	/**
	 * With a null section this counts the whole list. A named section that does not exist, or any
	 * section while no map exists, gives 0.
	 */
	public int getCount(String section, boolean skipHiddenItems)
	{
		int ret = 0;

		//If section is null then count items across the whole list
		if (section == null)
		{
			//Now see if we need to count all the items, or skip hidden ones
			if (skipHiddenItems == true)
			{
				for (OptionItem i : mOptionItemList)
				{
					if (!i.isHidden()) { ret++; }
				}
			}
			else
			{
				ret = mOptionItemList.size();
			}
		}
		else if (mSectionItemMap != null)
		{
			//If it's not null then we only return the number of items in the section requested
			ArrayList<Integer> sectionItems = mSectionItemMap.get(section);
			if (sectionItems != null)
			{
				if (skipHiddenItems == true)
				{
					for (Integer i : sectionItems)
					{
						//Get the i-th element from mOptionItemList
						OptionItem item = mOptionItemList.get(i);

						//Now check if it's hidden
						if (!item.isHidden()) { ret++; }
					}
				}
				else
				{
					ret = sectionItems.size();
				}
			}
		}
		
		return ret;
	}

	/**
	 * Positions are into the full list, hidden items included, so they do not line up with
	 * getLabelArray() output when items are hidden.
	 */
	public int[] getPreSelectedIndexes()
	{
		ArrayList<Integer> al = new ArrayList<Integer>();
		int index = 0;
		for (OptionItem op : mOptionItemList)
		{
			if (op.isSelected() == true)
			{
				al.add(index);
			}
			index++;
		}

		int[] retval = new int[al.size()];
		for (int i=0; i < al.size(); i++)
		{
			retval[i] = al.get(i);
		}
		return retval;
	}

	public ArrayList<OptionItem> getPreSelectedItems()
	{
		ArrayList<OptionItem> ret = new ArrayList<OptionItem>();

		for (OptionItem op : mOptionItemList)
		{
			if (op.isSelected() == true)
			{
				ret.add(op);
			}
		}
		return ret;
	}


	/**
	 * An out of range index is ignored.
	 */
	public void selectedItem(int index, boolean isSelected)
	{
		OptionItem i = getOptionItemByIndex(index);
		if (i != null)
		{
			i.setSelected(isSelected);
		}
	}

	/**
	 * Returns a Set of section names for this OptionList instance.  Will return Null if no sections have been defined
	 * @return
	 */
	public Set<String> getSectionNames()
	{
		return (mSectionItemMap != null ? mSectionItemMap.keySet() : null);
	}

	/**
	 * Returns the label for the section item at the index parameter
	 * @param index The index in the list of all items to return the group label for
	 * @return
	 */
	public String getItemSection(int index)
	{
		String ret = null;
		// Returns the first section in insertion order that holds the index, or null if none does.
		if (mSectionItemMap != null && index >= 0)
		{
			//Loop through the Map so we can check the lists in each entry
			for (String keyName : mSectionItemMap.keySet())
			{
				//Get this entries list
				ArrayList<Integer> al = mSectionItemMap.get(keyName);

				//Check if it contains the passed index, and set ret to the key (section) name if it does
				if (al.contains(index)) { ret = keyName; break;}
				
			}
		}

		return ret;
	}

	/**
	 *
	 * @return A String Array of all the visible item labels
	 */
	public String[] getLabelArray()
	{
		return this.getLabelArray(null);
	}

	/**
	 *
	 * @param firstItem An initial value to prepend to the list.
	 * @return A String Array of the item labels
	 */
	public String[] getLabelArray(String firstItem)
	{
		//return array
		String[] retval = new String[(firstItem == null ? this.getVisibleItemCount() : this.getVisibleItemCount() + 1)];

		int i = 0;

		if (firstItem != null)
		{
			retval[i] = firstItem;
			i++;
		}

		for (OptionItem a : mOptionItemList)
		{
			if (!a.isHidden())
			{
				String listLabel = a.getLabel();
				// Null labels become empty strings so callers never see null entries.
				if (listLabel == null) { listLabel = ""; }
				retval[i] = listLabel;
				i++;
			}
		}
		return retval;
	}

	/**
	 *
	 * @param removeAny Removes an item with the label "Any"
	 * @return An ArrayList of the label Strings
	 */
	public ArrayList<String> getLabelArray(boolean removeAny)
	{
		//return arraylist
		ArrayList<String> retval = new ArrayList<String>(this.getVisibleItemCount());

		for (OptionItem a : mOptionItemList)
		{
			if (!a.isHidden())
			{
				String listLabel = a.getLabel();
				if (listLabel == null) { listLabel = ""; }
				retval.add(listLabel);
			}
		}
		// Only the first exact, case-sensitive "Any" label is removed.
		if (removeAny) { retval.remove("Any"); }
		return retval;
	}

	/**
	 * Returns an array of the visible OptionItems in this OptionList instance.  If a section of the OptionList
	 * is being used you can pass the name of the section, and the array of OptionItems returned will only contain
	 * those OptionItems present in the specified section.
	 *
	 * @param section The name of the section to get the items from.  Or null to retrieve all items
	 * @return An array of OptionItems
	 */
	public OptionItem[] getOptionItemArray(String section)
	{
		OptionItem[] retval = null;

		if (section != null)
		{
			//Make sure we have a Map before trying to perform a get
			if (mSectionItemMap != null)
			{
				ArrayList<Integer> al = mSectionItemMap.get(section);
				if (al != null)
				{
					// Sized to the visible items of the section. Returns null for an unknown
					// section or when no sections exist.
					retval = new OptionItem[this.getCount(section, true)];

					//Keep track of the array index
					int arrayIndex = 0;

					for (Integer i : al)
					{
						//Get the Item at the current index
						OptionItem item = mOptionItemList.get(i);

						//Make sure it's visible
						if (!item.isHidden())
						{
							//assign the OptionItem to the current location in the array and increment our index counter
							retval[arrayIndex] = item;
							arrayIndex++;
						}
					}
				}
			}
		}
		else
		{
			retval = new OptionItem[this.getVisibleItemCount()];

			int i = 0;

			for (OptionItem a : mOptionItemList)
			{
				if (!a.isHidden())
				{
					retval[i] = a;
					i = i + 1;
				}
			}
		}
		return retval;
	}

	public OptionItem getOptionItemByIndex(int index)
	{
		if (index >= 0 && index < mOptionItemList.size())
		{
			return mOptionItemList.get(index);
		}
		return null;
	}

	/**
	 * Retrieves and returns the first OptionItem found whose number property matches the one passed in
	 * @param number The number OptionItem number property we're looking for.
	 * @return Returns an OptionItem found with the number specified, or null if it wasn't found.
	 */
	public OptionItem getOptionItemByNumber(int number)
	{
		for (OptionItem i : mOptionItemList)
		{
			// Negative numbers mark items without a number, as addItem(value, label) passes -1, so
			// they never match, even a negative search number.
			if (i.getNumber() < 0)
			{
				continue;
			}
			else if (i.getNumber() == number)
			{
				return i;
			}
		}

		return null;
	}


	public OptionItem getOptionItemByValue(String val)
	{
		if (val != null)
		{
			for (OptionItem i : mOptionItemList)
			{
				String optionVal = i.getValue();
				if (optionVal == null) { continue; }
				if (optionVal.equalsIgnoreCase(val))
				{
					return i;
				}
			}
		}
		return null;
	}

	public OptionItem getOptionItemByValue(double dval)
	{
		for (OptionItem i : mOptionItemList)
		{
			// Unlike getPositionOfValue(double), a null or non-numeric value here is not caught
			// and the exception reaches the caller.
			if (Double.parseDouble(i.getValue()) == dval)
			{
				return i;
			}
		}

		return null;
	}
	
	public OptionItem getOptionItemByType(String val)
	{
		if (val != null)
		{
			for (OptionItem i : mOptionItemList)
			{
				String optionVal = i.getType();
				if (optionVal == null) { continue; }
				if (optionVal.equalsIgnoreCase(val))
				{
					return i;
				}
			}
		}
		return null;
	}

	public boolean hasValue(String val)
	{
		if (val != null)
		{
			for (OptionItem i : mOptionItemList)
			{
				String optionVal = i.getValue();
				if (optionVal == null) { continue; }
				if (optionVal.equalsIgnoreCase(val))
				{
					return true;
				}
			}
		}
		return false;
	}

	public String getValue(int index)
	{
		OptionItem i = getOptionItemByIndex(index);
		return (i != null ? i.getValue() : null);
	}

	/**
	 * Performs a lookup for an OptionItem whose getNumber() method returns the itemNumber param
	 * passed in.  Will return the value stored in that OptionItem
	 * @param itemNumber
	 * @return
	 */
	public String getValueForItemNumber(int itemNumber)
	{
		OptionItem i = getOptionItemByNumber(itemNumber);
		return (i != null ? i.getValue() : null);
	}

	public int getItemNumberForValue(String value)
	{
		for (OptionItem i : mOptionItemList)
		{
			String optionVal = i.getValue();
			if (optionVal == null) { continue; }
			// Returns the item's own number, which may be -1 for an unnumbered item, the same as
			// the not-found result.
			if (optionVal.equalsIgnoreCase(value))
			{
				return i.getNumber();
			}
		}
		return -1;
	}


	public int getPositionOfValue(int value)
	{
		// Matches by string form, so 3 matches only a value of "3", not "3.0".
		return getPositionOfValue(String.valueOf(value));
	}

	public int getPositionOfValue(double dval)
	{
		for (int i = 0; i < mOptionItemList.size(); i++)
		{
			OptionItem a = mOptionItemList.get(i);
			try {
				// Items whose value is null or not numeric are skipped rather than failing the
				// search.
				double result=Double.parseDouble(a.getValue());
				if (result == dval) {
					return i;
				}
			} catch (Exception e) {
				continue;
			}
		}

		return -1;
	}

	public int getPositionOfValue(String value)
	{
		for (int i = 0; i < mOptionItemList.size(); i++)
		{
			OptionItem a = mOptionItemList.get(i);
			String optionVal = a.getValue();
			if (optionVal == null) { continue; }
			if (optionVal.equalsIgnoreCase(value))
			{
				return i;
			}
		}
		return -1;
	}

	public int getItemNumber(int position)
	{
		// An out of range position gives 0, which can't be told apart from an item numbered 0.
		int retval = 0;
		OptionItem i = getOptionItemByIndex(position);
		if (i != null)
		{
			retval = i.getNumber();
		}
		return retval;
	}

	/**
	 * Get the position of an OptionItem within the OptionList instance based on its number property.
	 * @param number
	 * @return
	 */
	public int getPositionOfItemNumber(int number)
	{
		int position = 0;

		for (OptionItem i : mOptionItemList)
		{
			if (i.getNumber() >= 0 && i.getNumber() == number)
			{
				return position;
			}

			position += 1;
		}

		return -1;
	}

	protected String getItemValue(Bundle menuItem)
	{
		String retval = null;
		if (menuItem != null)
		{
			// Falls back to the label when the bundle has no "value" entry.
			retval = menuItem.getString("value");
			if (retval == null)
			{
				retval = menuItem.getString("label");
			}
		}
		return retval;
	}

	public void addItem(String value, String label)
	{
		this.addItem(value, label, -1, null, null, null);
	}

	public void addItem(String value, String label, int itemNumber)
	{
		this.addItem(value, label, itemNumber, null, null, null);
	}

	public void addItem(String value, String label, int itemNumber, String type)
	{
		this.addItem(value, label, itemNumber, type, null, null);
	}

	public void addItem(String value, String label, int itemNumber, String type, String section, String sex)
	{
		// Items with neither a value nor a label are dropped silently.
		if (value != null || label != null)
		{
			//Create a new OptionItem for the info passed in
			OptionItem newItem = new OptionItem(value, label, itemNumber, type, sex);
			this.addItem(newItem, section);
		}
	}

	public void addItem(OptionItem item)
	{
		this.addItem(item, null);
	}

	public void addItem(OptionItem item, String section)
	{
		//Make sure all params are not null
		if (item != null)
		{
			// The index is taken before adding, so it is the new item's position and the one
			// recorded in its section.
			int itemIndex = mOptionItemList.size();
			//Add the OptionItem for this menu item to our ArrayList
			mOptionItemList.add(itemIndex, item);

			//If a section name was provided we need to make sure an entry in our map is created so we can add this item to it
			if (section != null)
			{
				//Make sure our section map has been created
				if (mSectionItemMap == null)
				{
					mSectionItemMap = new LinkedHashMap<String, ArrayList<Integer>>();
				}

				//Now we check if an entry exists for our section already
				ArrayList<Integer> entryList = mSectionItemMap.get(section);
				if (entryList == null)
				{
					entryList = new ArrayList<Integer>();

					//Add the new list to our map and associate it with this section
					mSectionItemMap.put(section, entryList);
				}

				//Now add our current index to the list for the current section
				entryList.add(itemIndex);
			}
		}
	}

	public boolean getSectionsAreMutuallyExclusive()
	{
		return mAreSectionsMutuallyExclusive;
	}

	public void setSectionsAreMutuallyExclusive(boolean value)
	{
		mAreSectionsMutuallyExclusive = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {     
		out.writeInt(mAreSectionsMutuallyExclusive? 1 : 0);
		out.writeTypedList(mOptionItemList);

		//Write our Map out to the Parcel
		//First write the number of items in our map so we know how many key/value pairs we have
		if (mSectionItemMap != null)
		{
			// writeInt takes an int, so each Integer index is unboxed and a null entry would
			// throw.
			out.writeInt(mSectionItemMap.size());

			//Now loop through the Map entries so we can write each key (String) and the ArrayList
			for (String sectionName : mSectionItemMap.keySet())
			{
				//First write out the sectionName for this entry and then we'll write out the ArrayList<Integer>
				//containing all the indexes applicable to this section
				out.writeString(sectionName);

				//Get the companion list from the Map
				ArrayList<Integer> sectionItems = mSectionItemMap.get(sectionName);

				//Before writing the items in the arraylist we need to know how many are there
				out.writeInt(sectionItems.size());

				//Now loop through the arraylist and write each value out to the parcel
				for (Integer val : sectionItems)
				{
					out.writeInt(val);
				}
			}
		}
		else
		{
			//Write '0' value to denote no entries to prevent errors on reading in
			out.writeInt(0);
		}
	}

	/**
	 * Parcelable.Creator Object that deserializes
	 */
	public static final Parcelable.Creator<OptionList> CREATOR = new Parcelable.Creator<OptionList>()
	{
		@Override
		public OptionList createFromParcel(Parcel in)
		{
			return readOptionList(in);
		}

		@Override
		public OptionList[] newArray(int size)
		{
			return newOptionListArray(size);
		}

		public OptionList readOptionList(Parcel in)
		{
			return new OptionList(in);
		}

		public OptionList[] newOptionListArray(int size)
		{
			return new OptionList[size];
		}
	};

}
