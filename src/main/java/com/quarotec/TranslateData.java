/*
 * One collected string's record: source-type bits, the files it appears in, and its translation
 * columns in order.
 */
package com.quarotec;

import java.util.ArrayList;
import java.util.HashSet;

class TranslateData {
	public int type = 0;
	public int readType;
	public HashSet<String> filename;
	public ArrayList<String> translates;

	TranslateData() {
		translates = new ArrayList<String>();
		filename = new HashSet<String>();
	}
	
}
