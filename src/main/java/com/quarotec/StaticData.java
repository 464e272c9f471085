/*
 * Holds the debug flag and fallback root and spreadsheet paths that main uses outside a jar.
 */
package com.quarotec;

public class StaticData {
	public static boolean isDebug = false;
	
	public static String rootPath = "E:\\Works\\ns\\trunk\\ns\\";
	public static String excelFilePath = "E:\\Works\\ns\\trunk\\ns\\Design";
}
