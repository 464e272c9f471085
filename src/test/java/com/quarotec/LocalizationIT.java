/*
 * Integration tests that copy a sample game tree into a temporary folder, place the built jar in
 * its Design folder, and drive the jar as a child process with a menu choice given as an argument
 * or typed on standard input. Export (choice 1) is checked by reading language.xlsx back with
 * Apache POI, and import (choice 2) by reading the generated Lua and XML files. Each test starts
 * from a fresh copy made by copyGame. The run method stores the exit code in a field that
 * assertions read right afterwards. readLanguage and translate share the layout where column 0
 * holds the source text and column 4 the translation.
 */
package com.quarotec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the packaged jar from the Design/ folder of a copy of the stand-in game tree, as its users do. */
public class LocalizationIT {
	/**
	 * TemporaryFolder removes the folder after each test, so no run sees files written by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File game;
	/**
	 * Exit code of the latest process started through run; it is meaningful only after run
	 * returns.
	 */
	private int exitCode;

	@Before
	public void copyGame() throws Exception {
		game = new File(tmp.getRoot(), "game");
		Path from = Paths.get("stubs/game");
		// Files.walk yields the root first and each directory before its contents, so every target
		// directory exists before files are copied into it.
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, game.toPath().resolve(from.relativize(path).toString()));
			}
		}
		// Needs target/localization.jar relative to the working directory, so the jar must be
		// packaged before these tests run.
		Files.copy(Paths.get("target/localization.jar"), game.toPath().resolve("Design/localization.jar"));
	}

	private Process start(String... args) throws Exception {
		// Uses the JVM running the tests and forces UTF-8, so the Chinese output is encoded the
		// same way it is decoded here.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=UTF-8", "-jar", "Design/localization.jar"));
		command.addAll(Arrays.asList(args));
		// The copy is the working directory, so the jar's relative paths resolve inside it, and
		// merged stderr lets stack traces appear in assertion messages.
		return new ProcessBuilder(command).directory(game).redirectErrorStream(true).start();
	}

	private String run(String operate) throws Exception {
		Process process = start(operate);
		// Closing stdin gives the child end of input, so a program that falls back to prompting
		// reads EOF instead of waiting forever.
		process.getOutputStream().close();
		// All output is drained before waitFor, so the child cannot stall on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		exitCode = process.waitFor();
		return output;
	}

	private File file(String path) {
		return new File(game, path);
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(file(path).toPath()), UTF_8);
	}

	private Map<String, List<String>> readLanguage() throws Exception {
		Map<String, List<String>> rows = new LinkedHashMap<String, List<String>>();
		DataFormatter format = new DataFormatter();
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file("Design/language.xlsx")))) {
			for (Row row : workbook.getSheetAt(0)) {
				List<String> cells = new ArrayList<String>();
				for (Cell cell : row) {
					cells.add(format.formatCellValue(cell));
				}
				// Rows are keyed by source text, so a repeated text keeps only its last row. The
				// row iterator skips undefined cells, so list positions match columns only when no
				// earlier cell is missing.
				rows.put(cells.get(0), cells);
			}
		}
		return rows;
	}

	/** Puts a translation into column 4 of each row of language.xlsx for which the function gives one. */
	private void translate(Function<String, String> translation) throws Exception {
		File language = file("Design/language.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(language))) {
			for (Row row : workbook.getSheetAt(0)) {
				// Every row must have a string cell in column 0, or this call throws.
				String text = translation.apply(row.getCell(0).getStringCellValue());
				if (text != null) {
					row.createCell(4).setCellValue(text);
				}
			}
			// The workbook is fully loaded before the same file is reopened for writing, which
			// overwrites it.
			try (OutputStream out = new FileOutputStream(language)) {
				workbook.write(out);
			}
		}
	}

	@Test
	public void exportCollectsNonAsciiStringsAndKeepsTranslations() throws Exception {
		// Expected columns: 1 is a type code, 2 the source files joined by ':', 3 the original
		// text.
		String output = run("1");
		assertEquals(output, 0, exitCode);

		Map<String, String> types = new LinkedHashMap<String, String>();
		types.put("你好，世界", "1");
		types.put("开始游戏", "1");
		types.put("背包", "3");
		types.put("确定", "3");
		types.put("村长", "8");
		// The key keeps the two characters backslash and n, as written in the scanned sources.
		types.put("出发吧！\\n勇士", "8");
		types.put("长剑", "4");
		types.put("锋利的剑", "4");
		types.put("火球", "4");
		types.put("冰箭", "4");
		types.put("欢迎来到游戏", "4");
		types.put("新的旅程", "4");
		Map<String, List<String>> rows = readLanguage();
		assertEquals(types.keySet(), rows.keySet());
		for (Map.Entry<String, String> type : types.entrySet()) {
			List<String> row = rows.get(type.getKey());
			assertEquals(type.getKey(), type.getValue(), row.get(1));
			assertEquals(type.getKey(), row.get(3));
		}
		// For example, 确定 appears in main.lua and BagPanel.txt, so column 2 holds both names in
		// either order; comparing sets ignores that order.
		assertEquals(new HashSet<String>(Arrays.asList("main.lua", "BagPanel.txt")),
				new HashSet<String>(Arrays.asList(rows.get("确定").get(2).split(":"))));

		// A second export must keep the existing translation and add exactly one row for the
		// string appended to BagPanel.lua.
		translate(text -> text.equals("你好，世界") ? "Hello, world" : null);
		Files.write(file("Client/Client_Data/StreamingAssets/script/UI/BagPanel.lua").toPath(),
				"local tip = i3k_get_translated_text('新的文本')\n".getBytes(UTF_8), StandardOpenOption.APPEND);
		output = run("1");
		assertEquals(output, 0, exitCode);
		rows = readLanguage();
		assertEquals(Arrays.asList("你好，世界", "1", "main.lua", "你好，世界", "Hello, world"), rows.get("你好，世界"));
		assertEquals(Arrays.asList("新的文本", "1", "BagPanel.lua", "新的文本"), rows.get("新的文本"));
		assertEquals(types.size() + 1, rows.size());

		Files.delete(file("Design/language.xlsx").toPath());
		// A directory in place of the workbook makes saving fail, so export must not report a save
		// and must exit non-zero.
		assertTrue(file("Design/language.xlsx/locked").mkdirs());
		output = run("1");
		assertFalse(output, output.contains("已保存为"));
		assertNotEquals(output, 0, exitCode);
	}

	@Test
	public void importWritesEachColumnByType() throws Exception {
		run("1");
		// Every row gets "EN " before its text, so each output value is easy to recognise.
		translate(text -> "EN " + text);
		String output = run("2");
		assertEquals(output, 0, exitCode);

		String lua = read("Client/Client_Data/StreamingAssets/script/i3k_db_translate_1.lua");
		assertTrue(lua, lua.startsWith("i3k_db_translate = \n {\n") && lua.endsWith("}"));
		// Per these checks, types 1 and 3 go to i3k_db_translate, type 4 to the cfg table, and
		// types 3 and 8 to the XML; the _0 file maps each text to itself.
		assertTrue(lua, lua.contains("[ [==[你好，世界]==] ] = [==[EN 你好，世界]==], \n"));
		assertTrue(lua, lua.contains("[ [==[确定]==] ] = [==[EN 确定]==]"));
		assertFalse(lua, lua.contains("长剑") || lua.contains("村长"));
		assertTrue(read("Client/Client_Data/StreamingAssets/script/i3k_db_translate_0.lua")
				.contains("[ [==[你好，世界]==] ] = [==[你好，世界]==]"));

		String cfg = read("Client/Client_Data/StreamingAssets/script/i3k_db_cfg_translate_1.lua");
		assertTrue(cfg, cfg.startsWith("i3k_db_cfg_translate = \n {\n"));
		assertTrue(cfg, cfg.contains("[ [==[欢迎来到游戏]==] ] = [==[EN 欢迎来到游戏]==]"));
		assertFalse(cfg, cfg.contains("你好") || cfg.contains("确定") || cfg.contains("村长"));

		for (String tree : new String[] {"Client/Client_Data/StreamingAssets", "Editor/Assets/Resources"}) {
			String xml = read(tree + "/Data/translate/translate_1.xml");
			assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>") && xml.endsWith("</root>"));
			assertTrue(xml, xml.contains("<key><![CDATA[确定]]></key>\n  <value><![CDATA[EN 确定]]></value>"));
			assertTrue(xml, xml.contains("<key><![CDATA[出发吧！\n勇士]]></key>\n  <value><![CDATA[EN 出发吧！\n勇士]]></value>"));
			// In XML the escape becomes a real newline, so no literal backslash-n may remain.
			assertFalse(xml, xml.contains("\\n") || xml.contains("长剑") || xml.contains("你好"));
		}

		// With the editor output folder moved away, the test only requires the import to finish
		// within 30 seconds. destroyForcibly ends a child that hangs.
		assertTrue(file("Editor/Assets/Resources/Data/translate").renameTo(file("moved")));
		Process process = start("2");
		process.getOutputStream().close();
		boolean ended = process.waitFor(30, TimeUnit.SECONDS);
		process.destroyForcibly();
		assertTrue("import with a missing output folder must end", ended);
	}

	@Test
	public void menuRejectsUnknownChoicesAndQuitsOnZero() throws Exception {
		String output = run("9");
		assertTrue(output, output.contains("输入错误!"));
		assertNotEquals(0, exitCode);

		// With no arguments the menu reads stdin. readLine returns null at EOF, so a child that
		// exits before printing the error makes this loop throw and fail the test.
		Process process = start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
		OutputStream in = process.getOutputStream();
		in.write("9\n".getBytes(UTF_8));
		in.flush();
		String line;
		while (!(line = out.readLine()).contains("输入错误!")) {
			assertFalse(line, line.contains("Exception"));
		}
		assertTrue(out.readLine().startsWith("1. "));
		in.write("0\n".getBytes(UTF_8));
		in.close();
		assertEquals(0, process.waitFor());
		// Quitting right away must not write the workbook.
		assertFalse(file("Design/language.xlsx").exists());
	}
}
