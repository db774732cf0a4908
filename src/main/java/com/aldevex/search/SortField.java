/*
 * Pairs a field name with an ascending or descending order, and compares pairs by value so that
 * equal pairs match in sets and maps.
 */
package com.aldevex.search;

public class SortField
{
	public static enum SortOrder
	{
		ASCENDING,
		DESCENDING;
	}

	public String name;
	public SortOrder order;

	public SortField(String name, SortOrder order)
	{
		this.name = name;
		this.order = order;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retVal = false;
		if (obj != null)
		{
			if (obj == this)
			{
				retVal = true;
			}
			else if (obj.getClass() == getClass())
			{
				// This runs only when both objects have exactly the same class, so a subclass
				// instance never equals a plain SortField.
				SortField other = (SortField)obj;
				retVal = name.equals(other.name) && order == other.order;
			}
		}

		return retVal;
	}

	@Override
	public int hashCode()
	{
		int result = (name != null ? name.hashCode() : 0);
		result = result * 31 + (order != null ? order.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		// Any order other than ASCENDING prints as "Descending", giving text such as "Descending
		// Price".
		return (order == SortOrder.ASCENDING ? "Ascending " : "Descending ") + name;
	}
}
