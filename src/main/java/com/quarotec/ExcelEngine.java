/*
 * Reads and writes the xlsx spreadsheets used for translation. readExcel scans config workbooks
 * for rows or columns whose name ends in [translate] and hands each cell's text to
 * Localization.addContentMap. readFile and writeFile load and save the language table: key in
 * column 0, type bitmask in column 1, colon-joined file names in column 2, translations from
 * column 3 on, so what writeFile lays out is what readFile reads back. getValue and getIntValue
 * turn any cell into text or an int, giving null or 0 for a missing cell. Read errors are printed
 * and swallowed; only the final write in writeFile can throw.
 */
package com.quarotec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelEngine {
	
	
	/**
	 * The __CONFIG sheet lists, from its second row on, the names of the data sheets to scan. A
	 * workbook without __CONFIG contributes nothing, and named sheets that do not exist are
	 * skipped.
	 */
	public static void readExcel(File file, Localization localization) {
		try {          
		    InputStream stream = new FileInputStream(file.getAbsoluteFile());          
		    XSSFWorkbook xssfWorkbook = new XSSFWorkbook(stream);  
		    
		    XSSFSheet curSheet = xssfWorkbook.getSheet("__CONFIG");
		    if (curSheet == null) {
		    	return;
		    }
		    
		    int rowNum = curSheet.getPhysicalNumberOfRows();
		    for (int i = 1; i < rowNum; i++) {
		    	XSSFRow row = curSheet.getRow(i);
		    	if (row == null) {
		    		// A missing config row ends the scan of this whole workbook, unlike a blank
		    		// sheet name, which only skips that row.
		    		return;
		    	}
		    	String sheetName = getValue(row.getCell(0));
		    	if (sheetName == null || sheetName.equals("")) {
		    		continue;
		    	}
		    	XSSFSheet sheet = xssfWorkbook.getSheet(sheetName);
		    	if (sheet == null) {
		    		continue;
		    	}
		    	
		    	// Column 10 of the config row marks a row-oriented sheet: names in column 0, values in column 3
		    	if (getIntValue(row.getCell(10)) == 1) {
		    		// getLastRowNum is zero-based, so adding 1 gives an exclusive bound that
		    		// includes the last row; row 0 is the header and is not read.
		    		int rcount = sheet.getLastRowNum() + 1;
		    		for (int r = 1; r < rcount; r++) {
		    			XSSFRow tmp_row = sheet.getRow(r);
		    			if (tmp_row == null) {
		    				continue;
		    			}
		    			
		    			String cName = getValue(tmp_row.getCell(0));
		    			if (cName == null) {
		    				continue;
		    			}
		    			// __END in the name column closes the list, and rows below it are ignored.
		    			if (cName.equals("__END")) {
		    				break;
		    			}
		    			
		    			if (cName.endsWith("[translate]")) {
		    				String tmp = null;
		    				try {
		    					tmp = getValue(tmp_row.getCell(3));
		    				}
		    				catch(Exception e) {
		    					e.printStackTrace();
		    					// The row and column locate the cell that failed to read; that
		    					// cell is skipped and scanning continues.
		    					System.out.println(file.getName() + ", " + sheetName + ", row: " + r +" col: "+3);
		    				}
		    				
		    				if (tmp != null) {
		    					// The workbook file name, not the sheet name, is recorded as the
		    					// source; addContentMap drops text that is all ASCII.
		    					localization.addContentMap(tmp, Localization.Translate_Type_Excel, file.getName());
		    				}
		    			}
		    		}
		    	}
		    	else {
			    	// Column layout: row 0 holds the headers, and the indexes of columns whose
			    	// header ends in [translate] are collected in cIds.
			    	ArrayList<Integer> cIds = new ArrayList<Integer>();
			    	XSSFRow tmp_row = sheet.getRow(0);
			    	if (tmp_row == null) {
			    		continue;
			    	}
			    	// getLastCellNum is one past the last cell index, so it works as an exclusive
			    	// bound.
			    	int colNum = tmp_row.getLastCellNum();
			    	for (int c = 0; c < colNum; c++) {
			    		String cName = getValue(tmp_row.getCell(c));
			    		if (cName == null) {
			    			continue;
			    		}
			    		if (cName.equals("__END")) {
			    			break;
			    		}
			    		
			    		if (cName.endsWith("[translate]")) {
			    			cIds.add(c);
			    		}
			    	}
			    	
			    	
			    	int rcount = sheet.getLastRowNum() + 1;
			    	// Data starts at row 3, so rows 1 and 2 under the header are never collected.
			    	for (int r = 3; r < rcount; r++) {
			    		tmp_row = sheet.getRow(r);
			    		if (tmp_row == null) {
			    			continue;
			    		}
			    		
			    		// Every collected column is read in each data row; with cIds = [2, 5], a
			    		// row yields up to two strings.
			    		for (Integer c : cIds) {
			    			String tmp = null;
			    			try {
			    				tmp = getValue(tmp_row.getCell(c));
			    			}
			    			catch(Exception e) {
			    				e.printStackTrace();
			    				System.out.println(file.getName() + ", " + sheetName + ", row: " + r +" col: "+c);
			    			}
			    			if (tmp != null) {
			    				localization.addContentMap(tmp, Localization.Translate_Type_Excel, file.getName());
			    			}
			    		}
			    	}
		    	}
		    }
		    
		} catch (Exception ex){          
		    ex.printStackTrace();  
		}   
	}
	
	/**
	 * Loads the language table from the first sheet. A missing file gives an empty map, and a
	 * repeated key replaces the earlier value while keeping its original place in the map's order.
	 */
	public static LinkedHashMap<String, TranslateData> readFile(File file) {
		LinkedHashMap<String, TranslateData> contentMap = new LinkedHashMap<String, TranslateData>();
		
		if (!file.exists()) {
			return contentMap;
		}
		
		try {          
		    InputStream stream = new FileInputStream(file.getAbsoluteFile());          
		    XSSFWorkbook xssfWorkbook = new XSSFWorkbook(stream);  
		    XSSFSheet curSheet = xssfWorkbook.getSheetAt(0);  
		    int rowNum = curSheet.getPhysicalNumberOfRows();
		    
		    
		    // This sheet has no header row, since writeFile starts its rows at 0.
		    for (int i = 0; i < rowNum; i++) {
		    	XSSFRow row = curSheet.getRow(i);
		    	if (row == null) { 
		    		System.out.println("Row " + i + " null!!!");
		    		continue;
		    	}
		    	
		    	XSSFCell cell = row.getCell(0);
		    	if (cell == null) {
		    		 System.out.println("Row " + i + "first col null!!!");
		    		continue;
		    	}
		    	String key = getValue(cell);
		    	// Counts only cells that exist, and serves as the bound for the translation
		    	// columns from index 3.
		    	int colNum = row.getPhysicalNumberOfCells();
		    	
		    	TranslateData data = new TranslateData();
		    	// Column 1 holds what writeFile stored from type, so the source bits recorded
		    	// during export become readType, the filter Localization.writeFile applies on
		    	// import.
		    	data.readType = getIntValue(row.getCell(1));
		    	String filenames = getValue(row.getCell(2));
		    	// Reverses the join in writeFile; "a.xlsx:b.lua" gives two names.
		    	String[] names = filenames.split(":");
		    	for (int j = 0; j < names.length; j++) {
		    		data.filename.add(names[j]);
		    	}
		    	for (int j = 3; j < colNum; j++) {
		    	   try {
		    		   String tmp = getValue(row.getCell(j));
		    		   // A missing cell gives null, which is still appended, so each list index
		    		   // stays tied to its column and to its numbered output file.
		    		   data.translates.add(tmp);
		    	   }
		    	   catch (Exception e) {
		    	      System.out.println("Read row:" + i + " col:" + j + " error!");
		    	   }
		    	}
		    	contentMap.put(key, data);
		    }
		    
		} catch (Exception ex){          
		    ex.printStackTrace();  
		}   
		
		return contentMap;
	}
	
	
	/**
	 * Booleans become "true" or "false", and numbers go through String.valueOf(double), so 5 reads
	 * as "5.0"; every other cell type is read with getStringCellValue.
	 */
	private static String getValue(XSSFCell xssfCell) {           
		if (xssfCell == null) {
			return null;
		}         
		if (xssfCell.getCellType() == XSSFCell.CELL_TYPE_BOOLEAN) {                  
			return String.valueOf(xssfCell.getBooleanCellValue());          
		}else if(xssfCell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC){                  
		    	 return String.valueOf(xssfCell.getNumericCellValue());          
			}else {                  
				return  xssfCell.getStringCellValue();          
				}  
	}
	
	/**
	 * The cast truncates toward zero (2.9 gives 2), booleans give 1 or 0, and text is parsed as an
	 * int, with unparsable text such as "1.0" giving 0.
	 */
	private static int getIntValue(XSSFCell xssfCell) {   
		if (xssfCell == null) {
			return 0;
		}
		
		if (xssfCell.getCellType() == XSSFCell.CELL_TYPE_BOOLEAN) {                  
			return xssfCell.getBooleanCellValue() ? 1 : 0;          
		}else if(xssfCell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC){                  
		    	 return (int)xssfCell.getNumericCellValue();          
			}else {
				try {
					String tmp = xssfCell.getStringCellValue();
					return Integer.parseInt(tmp);
				}
				catch(Exception e) {
				}
				return 0;  
			}         
	}

	/**
	 * Rewrites the file from scratch and returns true when any translation is longer than 32700
	 * characters, which main reports; such text is still written.
	 */
	public static boolean writeFile(HashMap<String, TranslateData> contentMap, File file) throws IOException
	{
		boolean hasLongText = false;
		if (file.exists()) {
			file.delete();
		}
		
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet();
		int rowNum = 0;
        // Rows follow the map's iteration order; for the LinkedHashMap built by Localization, that
        // is loaded rows first, then newly found strings.
        Iterator<Map.Entry<String, TranslateData>> iter = contentMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, TranslateData> entry = iter.next();
            String key = entry.getKey();
            TranslateData value = entry.getValue();
            
            XSSFRow row = sheet.createRow(rowNum);
            XSSFCell keyCell = row.createCell(0);
            keyCell.setCellType(XSSFCell.CELL_TYPE_STRING);
    		keyCell.setCellValue(key);
    		
    		XSSFCell typeCell = row.createCell(1);
    		typeCell.setCellType(XSSFCell.CELL_TYPE_NUMERIC);
    		// type, not readType, is saved, so the bits gathered by this scan are what the next
    		// readFile loads into readType.
    		typeCell.setCellValue(value.type);
    		
    		XSSFCell fileCell = row.createCell(2);
    		fileCell.setCellType(XSSFCell.CELL_TYPE_BLANK);
    		StringBuilder names = new StringBuilder();
    		Iterator<String> nameIterator = value.filename.iterator();
    		while (nameIterator.hasNext()) {
    			String name = nameIterator.next();
    			// Each name gets a leading colon and the first one is dropped, so {a, b} becomes
    			// "a:b" (set order is unspecified); with no names the cell stays blank.
    			names.append(":");
    			names.append(name);
    		}
    		if (names.length() > 0) {
    			fileCell.setCellValue(names.substring(1));
    		}
    		
    		Iterator<String> transStrings = value.translates.iterator();
    		// Translations fill columns 3 onward in list order, matching the columns readFile
    		// reads back.
    		int j = 3;
    		while (transStrings.hasNext()) {
    			String text = transStrings.next();
    			
    			int length = text.length();
    			if (length > 32700) {
    				hasLongText = true;
    			}
    			
    			XSSFCell valueCell = row.createCell(j);
    			valueCell.setCellValue(text);
    			++j;
    		}
    		
    		++rowNum;
        }
        
		// The workbook is serialized only here, after every row has been built.
		OutputStream out = new FileOutputStream(file.getAbsoluteFile());
		wb.write(out);   
		out.close();
        
        return hasLongText;
	}
}
