/*
 * Appends ints to a backing array that grows by a fixed step rather than by doubling.
 */
package com.aldevex.util;

/**
 * A growable list of primitive int values.
 */
public class IntList {

	private int[] data;
	private int count;
	private int growth;

	public IntList() {
		this(200, 100);
	}

	public IntList(int base) {
		this(base, 100);
	}

	public IntList(int base, int growth) {
		this.data = new int[base];
		this.growth = growth;
	}

	public final void add(int value) {
		if (this.count == this.data.length) {
			// With the defaults, the 201st add creates a 300-slot array and the 301st a 400-slot
			// one.
			int[] newData = new int[this.count + this.growth];
			System.arraycopy(this.data, 0, newData, 0, this.count);
			this.data = newData;
		}

		this.data[this.count++] = value;
	}

	public final int get(int index) {
		// The index is checked against the array length, not count, so slots past count read as 0.
		return this.data[index];
	}

	public final int size() {
		return this.count;
	}

	@Override
	public String toString() {
		// Twelve characters per value leave room for a sign, ten digits and a comma.
		StringBuilder builder = new StringBuilder(this.count * 12);
		for (int index = 0; index < this.count; index++) {
			if (index > 0) builder.append(',');
			builder.append(this.data[index]);
		}
		return builder.toString();
	}

}
