/*
 * Tells whether a string parses as a base-ten int; null, empty or out-of-range text gives false.
 */
package com.nortaria.library.utils;

public class NumberUtils {

	public static boolean isValidInt(String str) {
		boolean result = false;
		try {
			Integer.parseInt(str);
			result = true;
		} catch(NumberFormatException e) {}
    	return result;
    }
	
}
