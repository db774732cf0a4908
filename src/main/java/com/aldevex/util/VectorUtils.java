package com.aldevex.util;

import java.util.Vector;

public class VectorUtils {
	// Add an item to a vector if it isn't there already
	public static Vector addUnique(Vector vector, Object addme) {
		if (!vector.contains(addme)) {
			vector.add(addme);
		}
		return vector;
	}
	
	// just a code shortener
	public static Vector removeItem(Vector vector, Object removeme) {
		// Removes only the first equal element.
		vector.remove(removeme);
		return vector;
	}
}
