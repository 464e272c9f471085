/*
 * Command-line tool that collects non-ASCII strings from Lua scripts, UI and cutscene text files
 * and config spreadsheets into a language spreadsheet, and later writes its translation columns
 * out as Lua tables or XML. main first loads the saved table into languageFileContentMap. Option 1
 * then adds newly found strings through readfileRecursion, contentToMap and addContentMap and
 * saves the table. Option 2 emits one output file per translation column through writeFile. The
 * Translate_Type constants are bit flags: a string's type gathers every source kind it was found
 * in and comes back as readType, which chooses the outputs it goes to.
 */
package com.quarotec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Localization {
	/**
	 * Distinct powers of two, so kinds can be OR-ed together; UI | Story is 0x0A.
	 */
	public static final int Translate_Type_Lua = 0x01;
	public static final int Translate_Type_UI = 0x02;
	public static final int Translate_Type_Excel = 0x04;
	public static final int Translate_Type_Story = 0x08;
	
	public final String languageFileName = "language.xlsx";
	public LinkedHashMap<String, TranslateData> languageFileContentMap = new LinkedHashMap<String, TranslateData>();
	public String excelFilePath = null;
	
	public String operate = "";

	/**
	 * Lua- and Excel-sourced strings go to .lua tables with long-bracket strings, and UI and Story
	 * strings go to XML items wrapped in CDATA. Any other sourceType leaves every delimiter and
	 * the extension empty.
	 */
	public void writeFile(String filepath, int  sourceType)
	{
		String extName = "";
		String beforeKey = "";
		String afterKey = "";
		String afterValue = "";
		String fileBegin = "";
		String fileEnd = "";
		switch (sourceType) {
		case Translate_Type_Lua:
		case Translate_Type_Excel:
			extName = ".lua";
			fileBegin = sourceType == Translate_Type_Lua ? "i3k_db_translate = \n {\n" : "i3k_db_cfg_translate = \n {\n";
			fileEnd = "}";
			beforeKey = "[ [==[";
			afterKey = "]==] ] = [==[";
			afterValue = "]==], \n";
			break;
			
		case Translate_Type_UI:
		case Translate_Type_Story:
		case Translate_Type_UI | Translate_Type_Story:
			extName = ".xml";
			fileBegin = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>";
			fileEnd = "</root>";
			beforeKey = "<item>\n  <key><![CDATA[";
			afterKey = "]]></key>\n  <value><![CDATA[";
			afterValue = "]]></value>\n</item>\n";
			break;
		}
		
		// One output file per translation column, numbered by column index
		ArrayList<OutputStreamWriter> writer = new ArrayList<OutputStreamWriter>();
		
		Iterator<Map.Entry<String, TranslateData>> iter = this.languageFileContentMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, TranslateData> entry = iter.next();
			TranslateData data = entry.getValue();
			// An entry is written only if its readType shares a bit with sourceType; readType 0x0A
			// matches the UI|Story call but not the Lua call.
			if ((data.readType & sourceType) == 0) {
				continue;
			}
			String key = entry.getKey();
			Iterator<String> transIter = data.translates.iterator();
			Iterator<OutputStreamWriter> writerIter = writer.iterator();
			
			int i = 0;
			// Literal backslash-n, -r and -t sequences in the spreadsheet become real control
			// characters; the regex "\\\\n" matches one backslash followed by n.
			key = key.replaceAll("\\\\n", "\n");
			key = key.replaceAll("\\\\r", "\r");
			key = key.replaceAll("\\\\t", "\t");
			
			while (transIter.hasNext()) {
				OutputStreamWriter osw = null;
				try {
					// Writers open lazily: the first entry with at least i+1 translations creates
					// filepath_i, and later entries reuse it through writerIter, which walks
					// writers in the same index order. With translations [en, fr], the key goes
					// into filepath_0 with en and into filepath_1 with fr.
					if (writer.size() == i) {
						osw = new OutputStreamWriter(new FileOutputStream(filepath + "_" + i + extName, false), "UTF-8");
						osw.write(fileBegin);
						writer.add(osw);
					}
					else {
						osw = writerIter.next();
					}

					++i;
					
					String transText = transIter.next();
					try {
						transText = transText.replaceAll("\\\\n", "\n");
						transText = transText.replaceAll("\\\\r", "\r");
						transText = transText.replaceAll("\\\\t", "\t");
					} catch (Exception e) {
						throw new Exception("错误！: key: " + key);
					}
					
					osw.write(beforeKey);
					osw.write(key);
					osw.write(afterKey);
					osw.write(transText);
					osw.write(afterValue);
				}
				catch(Exception e ) {
					e.printStackTrace();
					// If no writer could be obtained, the rest of this entry's translations are
					// dropped; any other failure skips only the current translation.
					if (osw == null) {
						break;
					}
				}
			}
		}
		
		// Closing text is added to every opened file only after all entries are written, and each
		// file is closed even when that write fails.
		Iterator<OutputStreamWriter> writerIter = writer.iterator();
		while (writerIter.hasNext()) {
			OutputStreamWriter osw = writerIter.next();
			try {
				osw.write(fileEnd);
				osw.flush();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		writer.clear();
	}
	
	/**
	 * Walks a path depth first, skipping paths that contain gamedb or .svn and files ending in
	 * sbean.lua, and passes files with the extension for sourceType to contentToMap. It returns
	 * true in every case; an error is printed and ends only the branch where it occurred.
	 */
	public boolean readfileRecursion(String filepath, int sourceType)
	{ 
		try {
			File file = new File(filepath);
			
			if (file.getAbsolutePath().contains("gamedb")) {
				return true;
			}
			if (file.getAbsolutePath().contains(".svn")) {
				return true;
			}
			if (filepath.endsWith("sbean.lua")) {
				return true;
			}
			
			// UI and Story both take .txt files, so the directory passed in decides which pattern
			// is applied.
			if (!file.isDirectory() && file.isFile()) {
				switch (sourceType)
				{
				case Translate_Type_Lua:
					if (!filepath.endsWith("lua")) {
						return true;
					}
					break;
					
				case Translate_Type_UI:
					if (!filepath.endsWith("txt")) {
						return true;
					}
					break;
					
				case Translate_Type_Excel:
					if (!filepath.endsWith("xlsx")) {
						return true;
					}
					break;
					
				case Translate_Type_Story:
					if (!filepath.endsWith("txt")) {
						return true;
					}
					break;
				}
				contentToMap(file, sourceType);
			} 
			else if (file.isDirectory()) {
				String[] filelist = file.list();
				int counter = 0;
				while (counter < filelist.length) {
					readfileRecursion(filepath + "/" + filelist[counter], sourceType);
					counter++;
				}
			}
		} 
		catch (Exception e) {
			System.out.println("readfile()   Exception:" + e.getMessage());
		}
		return true;
	}

	/**
	 * Only text with a character above 127 is collected. A new string gets a record whose first
	 * translation is the text itself; a known one gains the fileType bit, added only when missing,
	 * so the sum stays a bitmask (0x01 + 0x04 = 0x05). Records loaded by readFile start with type
	 * 0, so after a scan, type holds only the kinds found this time, and strings not found are
	 * saved with 0.
	 */
	void addContentMap(String text, int fileType, String fileName)
	{
		if (!isAllASCII(text)) {
			TranslateData data = null;
			if (!this.languageFileContentMap.containsKey(text)) {
				data = new TranslateData();
				data.type = fileType;
				data.translates.add(text);
				this.languageFileContentMap.put(text, data);
			}
			else {
				data = this.languageFileContentMap.get(text);
				if ((data.type & fileType) == 0) {
					data.type += fileType;
				}
			}
			
			if (fileName != null) {
				// filename is a set, so a string found several times in one file records that file
				// once.
				data.filename.add(fileName);
			}
		}
	}
	
	/**
	 * Lua, UI and Story files are read whole as UTF-8, and each regex's first capture group is
	 * passed to addContentMap; every other type is handed to ExcelEngine.readExcel.
	 */
	public void contentToMap(File file, int fileType)
	{
		try {
			System.out.println("导出: " + file.getName());
			Matcher m = null;
			boolean excel = false;
			
			Pattern pattern = null;
			if (fileType == Translate_Type_Lua) {
				// Captures the quoted argument; i3k_get_translated_text( 'x' ) yields x, since
				// whitespace inside the parentheses is allowed.
				pattern = Pattern.compile("i3k_get_translated_text\\(\\s*'(.*?)'\\s*\\)");
			}
			else if (fileType == Translate_Type_UI) {
				pattern = Pattern.compile("\"text\": \"(.*?)\"");
			}
			else if (fileType == Translate_Type_Story) {
				// Matches both "ChatName" and "ChatValue" entries through one non-capturing group,
				// so group 1 is still the text.
				pattern = Pattern.compile("\"Chat(?:Name|Value)\": \"(.*?)\"");
			}
			else {
				excel = true;
				ExcelEngine.readExcel(file, this);
			}
			
			if (!excel) {
				String fileCont;
				int filelength = (int) file.length();
				byte[] filecontent = new byte[filelength];
	            FileInputStream input = new FileInputStream(file);
				input.read(filecontent);
				input.close();
				fileCont = new String(filecontent, "UTF-8");
				m = pattern.matcher(fileCont);
				while (m.find()) {
					String group = m.group(1);
					
					// Empty captures such as text "" are skipped.
					if (group.length() == 0) {
						continue;
					}
					
					addContentMap(group, fileType, file.getName());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any existing file with fileContent encoded as UTF-8.
	 */
	protected void writeFile(String fileName, String fileContent) {
		try {
			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
			}

			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			outputStreamWriter.write(fileContent);
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when every char is at most 127; the empty string counts as all ASCII.
	 */
	protected boolean isAllASCII(String content) {
		int contentLength = content.length();
		for (int i = 0; i < contentLength; i++) {
			if (content.charAt(i) > 127) {
				return false;
			}
		}
        return true;  
	}

	/**
	 * Returns the text with each line ending in \r\n, whatever its original line ending, or "" if
	 * the file does not exist.
	 */
	protected String readFile(String fileName) {
		String fileContent = "";
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				return "";
			}
			InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(reader);
			String lineTxt = null;
			while ((lineTxt = bufferedReader.readLine()) != null) {
				fileContent += lineTxt + "\r\n";
			}
			bufferedReader.close();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileContent;
	}
	
	/**
	 * Both spreadsheet paths are built under excelFilePath, so main must set it before either
	 * call.
	 */
	public LinkedHashMap<String, TranslateData> readExcelFileToMap(String fileName)
	{
		System.out.println("readExcelFileToMap:" + excelFilePath + "/" + fileName);
		return ExcelEngine.readFile(new File(excelFilePath + "/" + fileName));
	}
	
	public boolean writeContentToExcelFile(LinkedHashMap<String, TranslateData> contentMap, String fileName) throws IOException
	{
		return ExcelEngine.writeFile(contentMap, new File(excelFilePath + "/" + fileName));
	}
	

	/**
	 * Given an argument, it runs that one choice and exits, with status -1 for an unknown choice.
	 * With no argument, it prompts on stdin repeatedly until 0 is chosen.
	 */
	public static void main(String[] args) {
		Localization localize = new Localization();
		BufferedReader is = null;
		String operate = null;
		String ori_rootPath = localize.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		System.out.println("Root path is: " + ori_rootPath);
		
		for (;;) {
			if (args.length > 0)  {
				operate = args[0];
			}
			else {
				System.out.println("1. 将字符串导出到Excel文件");
				System.out.println("2. 将翻译好的Excel文件导入目标目录");
				System.out.println("0. 退出");
				System.out.print("请选择: ");
				
				InputStreamReader isr = new InputStreamReader(System.in);
				is = new BufferedReader(isr);
			}
			
			String rootPath = ori_rootPath;
			// Running from a jar selects release mode; otherwise the paths come from StaticData.
			if (rootPath.endsWith(".jar")) {
				StaticData.isDebug = false;
			}
			else {
				StaticData.isDebug = true;
			}
			
			if (StaticData.isDebug) {
				rootPath = StaticData.rootPath;
				localize.excelFilePath = StaticData.excelFilePath;
			}
			else {
				if (rootPath.endsWith(".jar")) {
					// In release mode, the spreadsheet lives in the jar's folder, and rootPath is
					// that folder's path with its last six characters removed.
					localize.excelFilePath = rootPath.substring(0, rootPath.lastIndexOf("/"));
					rootPath = rootPath.substring(0, localize.excelFilePath.length() - 6);
				}
			}

			try {
				if(is != null){
					operate = is.readLine();
				}
				
				localize.operate = operate;

				if (operate.equals("1") || operate.equals("2")) {
					System.out.println("处理中，请等待 ...");
					// Both options start from the saved table, so an export keeps existing
					// translations and an import has them to write.
					localize.languageFileContentMap = localize.readExcelFileToMap(localize.languageFileName);
					
					System.out.println("翻译串数量: " + localize.languageFileContentMap.size());
					
					if (operate.equals("1")) {
						// The four scans run in order on the same map, so a string found in
						// several source kinds accumulates each bit.
						localize.readfileRecursion(rootPath + "Client/Client_Data/StreamingAssets/script", Localization.Translate_Type_Lua);
						localize.readfileRecursion(rootPath + "Editor/Assets/Resources/Data/bytes", Localization.Translate_Type_UI);
						localize.readfileRecursion(rootPath + "Editor/Assets/Resources/Data/cutscene", Localization.Translate_Type_Story);
						localize.readfileRecursion(rootPath + "Design/datasrc", Localization.Translate_Type_Excel);
						
						System.out.println("处理完毕!");
						
						System.out.println("保存Excel文件，请等待 ...");
						boolean result = localize.writeContentToExcelFile(localize.languageFileContentMap, localize.languageFileName);
						System.out.println("已保存为: " + localize.excelFilePath + "/" + localize.languageFileName);
						
						if (result) {
							System.out.println("文件中有长度超过32700的格子");
						}
					}
					else if (operate.equals("2")) {                                                             
						localize.writeFile(rootPath + "Client/Client_Data/StreamingAssets/script/i3k_db_translate", Localization.Translate_Type_Lua);
						localize.writeFile(rootPath + "Client/Client_Data/StreamingAssets/script/i3k_db_cfg_translate", Localization.Translate_Type_Excel);
						// UI and Story strings share one set of XML files, written to two
						// locations.
						localize.writeFile(rootPath + "Client/Client_Data/StreamingAssets/Data/translate/translate", Localization.Translate_Type_UI | Localization.Translate_Type_Story);
						localize.writeFile(rootPath + "Editor/Assets/Resources/Data/translate/translate", Localization.Translate_Type_UI | Localization.Translate_Type_Story);
					}
					
					if (is == null) {
						System.exit(0);
					}
				} else if (operate.equals("0")) {
					System.exit(0);
				} else {
					System.out.println("输入错误!");
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (is == null) {
				System.exit(-1);
			}
		}
	}
 }
