/*
 * Converts loosely typed values, such as those read through org.json, into numbers, dates, strings
 * and booleans, and formats and parses price strings. Each converter treats null as missing, and
 * all but toDate also check JSONObject.NULL. Unparseable input yields 0, false or null instead of
 * an exception.
 */
package com.aldevex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class ValueConverter {

    /**
     * toDate parses text with this single shared year-month-day formatter.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    public static String formatThousands(int value) {
    	int v = value;
    	String s = "";
    	
    	// Peels off three digits per pass and zero-pads each group. For example, 1234567 gives
    	// ",567", then ",234,567", then "1,234,567", and 1005 gives "1,005". Values below 1000,
    	// including negatives, come back unformatted.
    	while (v >= 1000) {
    		int rem = v % 1000;
    		String prefix = "";
    		if (rem < 10) {
    			prefix = "00";
    		} else if (rem < 100) {
    			prefix = "0";
    		}
    		
    		String p = Integer.toString(rem);
    		s = "," + prefix + p + s;
    		v = v / 1000; 
    	}
    	
    	s = "" + v + s;
    	return s;
    }
    
    public static double toDouble(Object obj) {
    	double d = 0.0;
        if (obj == null || obj == JSONObject.NULL) {
            d = 0.0;
        } else if (obj instanceof Number) {
            d = ((Number)obj).doubleValue();
        } else {
            // Other types go through their string form, so "12.5" gives 12.5 and "abc" gives 0.0.
            try {
                String str = obj.toString();
                d = Double.parseDouble(str);
            } catch (NumberFormatException e) {
                d = 0.0;
            }
        }
        return d;
    }
    
    public static int toInt(Object obj) {
        int i = 0;
        
        if (obj == null || obj == JSONObject.NULL) {
        	i = 0;
        } else if (obj instanceof Number) {
        	i = ((Number)obj).intValue();
        } else {
        	try {
        		String str = obj.toString();
        		// Parsing as a double first accepts decimals and truncates them toward zero, so
        		// "12.9" gives 12 and "-3.7" gives -3.
        		i = (int)Double.parseDouble(str);
        	} catch (NumberFormatException e) {
        		try {
            		String str = obj.toString();
            		i = Integer.parseInt(str);
        		} catch (NumberFormatException e2) {
	        		i = 0;
        		}
        	}
        }
        
        return i;
    }
    
    public static Date toDate(Object obj) {
        Date date = null;
        
        // JSONObject.NULL is not caught here. Its string form fails to parse, so it still ends up
        // as null.
        if (obj == null) {
        	date = null;
        } else if (obj instanceof Date) {
            date = ((Date) obj);
        } else {
        	try {
				date = dateFormat.parse( obj.toString()); 
			} catch (ParseException e) {
				date = null;
			}
        }
        
        return date;
    }
    
    public static String toNonEmptyString(Object obj) {
		if ( (obj != JSONObject.NULL) && (obj != null) ) {
			String s = obj.toString();
			// An empty string counts as absent, the same as null.
			if (!s.equals("")) {
				return s;
			} 
		}
		return null;
    }
    
    public static boolean toBoolean(Object obj) {
		if ( (obj != JSONObject.NULL) && (obj != null) ) {
        	// Only numeric forms count, so nonzero numbers and integer text such as "2" are true,
        	// while "true" or "1.0" is false.
        	if (obj instanceof Number) {
        		return (((Number)obj).intValue() != 0);
        	} else {
            	try {
	        		String str = obj.toString();
	        		return (Integer.parseInt(str) != 0);
            	} catch (NumberFormatException e) {
    				return false;
            	}
        	}
		}
		return false;                    
    }
   
    public static int parsePrice(String s) {
    	int price = 0;
    	
    	if (s == null || s.length() == 0) {
    		return price;
    	}
    	
    	// strip any "$" and "," from the string
    	
    	for (;;) {
	    	// Each pass removes the first remaining '$', so "$$5" becomes "5".
	    	int index = s.indexOf('$');
	    	if (index != -1) {
	    		s = s.substring(0, index) + s.substring(index + 1);
	    	} else {
	    		break;
	    	}
    	}

    	for (;;) {
	    	int index = s.indexOf(',');
	    	if (index != -1) {
	    		s = s.substring(0, index) + s.substring(index + 1);
	    	} else {
	    		break;
	    	}
    	}
    	
    	// if there is a decimal point, strip the cents

    	boolean force_double = false;
    	// A trailing point alone is dropped so the integer parse succeeds on "100.". Digits after
    	// the point force the double parse, which truncates the cents: "$1,250.99" becomes
    	// "1250.99", then 1250.
    	int index = s.indexOf('.');
    	if (index != -1) {
    		if (index == s.length() - 1) {
    			s = s.substring(0, s.length() - 1);
    		} else {
    			force_double = true;
    		}
    	}
    	
    	// parse the string
    	
    	try {
    		if (force_double) {
    			price = (int)Double.parseDouble(s);
    		} else {
    			price = Integer.parseInt(s);
    		}
    	} catch (NumberFormatException e) {
    		// Any remaining non-numeric text, such as "12k", and integer text too long for an int
    		// both give 0.
    		price = 0;
    	}
    	
    	return price;
    }

	
}
