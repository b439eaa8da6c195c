/*
 * Runs the project's command-line programs and checks their exit status and printed text. The
 * searcher and importer run in separate JVMs through java(), which reuses this JVM's java binary
 * and class path, merges stderr into the output and strips ANSI colour codes so assertions match
 * plain text. The release-info and index-of programs run in this JVM through stdout(), which swaps
 * System.out for a buffer and restores it afterwards. File paths such as example/cs and
 * target/example-cs are relative to the working directory.
 */
package com.lanbelor.cs;

import static org.junit.jupiter.api.Assertions.*;

import com.lanbelor.codesystem.model.COBIteratorFilterIndexOf;
import com.lanbelor.releaseinfo.scodesystem.AppReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the programs from the project root as the README does, on the example input.
 */
class ProgramsTest {

	/** Exit status and output of one program run. */
	record Run(int status, String output) {
	}

	/**
	 * The given args come after the fixed JVM options, so a leading "-D..." argument becomes a
	 * system property of the child and the first plain argument is its main class.
	 */
	static Run java(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// Merging stderr lets failure messages, such as the null CollectPath one, be checked in
		// the same output string.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe; the regex
		// removes SGR sequences, so ESC[31mred ESC[0m becomes "red".
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", "");
		return new Run(p.waitFor(), output);
	}

	static String stdout(Runnable program) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			program.run();
		} finally {
			// Restored in finally so a failing program cannot leave System.out redirected for
			// later tests.
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	void searcherPrintsMatchingObjects() throws Exception {
		// Filter "display=R.*" is a regular expression on the display attribute; the expected
		// single hit is the red item read from catalog.xml.
		Run run = java("com.lanbelor.cs.searcher.COBSearcherMain", "example/cs", "Catalog", "CodeList/Item", "display=R.*", "true",
				"true", "false");
		assertEquals(0, run.status());
		assertTrue(run.output().contains("Result size => 1"), run.output());
		assertTrue(run.output().contains("Catalog/colors/red/ => catalog.xml"), run.output());
		assertTrue(run.output().contains("rgb=#ff0000"), run.output());

		// With no collect path argument the searcher must exit with status 1 and print the NULL
		// CollectPath message.
		Run noPath = java("com.lanbelor.cs.searcher.COBSearcherMain", "example/cs", "Catalog");
		assertEquals(1, noPath.status());
		assertTrue(noPath.output().contains("Given CollectPath for the COBMatcher is NULL!"), noPath.output());
	}

	@Test
	void importerWritesASearchableCodeSystem(@TempDir Path tmp) throws Exception {
		File exported = new File("target/example-cs/Colors/colors.xml");
		// Deleting the export first makes the exists() check prove that this run wrote it.
		exported.delete();
		Run run = java("-DspiritCfgCsDir=example/cs", "com.lanbelor.cs.importer.COBImporterCsv");
		assertEquals(0, run.status(), run.output());
		assertTrue(exported.exists());
		Run search = java("com.lanbelor.cs.searcher.COBSearcherMain", "target/example-cs", "Colors", "CodeList/Item", "source=csv");
		assertTrue(search.output().contains("Result size => 3"), search.output());
		assertTrue(search.output().contains("Colors/cold/blue/"), search.output());

		// Copies the importer configuration into a temporary config folder with the CSV path
		// pointed at a file that does not exist, so the importer must fail.
		File importer = tmp.resolve("COBImporter/importer.xml").toFile();
		importer.getParentFile().mkdirs();
		Files.writeString(importer.toPath(), Files.readString(Path.of("example/cs/COBImporter/importer.xml"))
				.replace("example/colors.csv", "example/missing.csv"));
		Run missing = java("-DspiritCfgCsDir=" + tmp, "com.lanbelor.cs.importer.COBImporterCsv");
		assertNotEquals(0, missing.status());
		assertTrue(missing.output().contains("importFile does not exist"), missing.output());
	}

	@Test
	void releaseInfoAsText() {
		// Runnable cannot throw checked exceptions, so any thrown by main is rethrown unchecked
		// and fails the test.
		String text = stdout(() -> {
			try {
				AppReleaseInfo.main(new String[] {"-t"});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Each expected line is checked on its own, so their order in the text output is not
		// tested.
		for (String line : new String[] {"Project: SCodeSystem", "Version: TRUNK-SNAPSHOT", "Build number: 3128",
				"Build time stamp: 2025-03-17T11:51:09Z", "Company: Sample Vendor Ltd.", "Home: http://www.vendor.example"}) {
			assertTrue(text.contains(line), text);
		}
	}

	@Test
	void indexOfFilterMainPrintsBothResults() {
		// Exactly two "true" lines, each ended by the platform line separator, and nothing else.
		assertEquals("true" + System.lineSeparator() + "true" + System.lineSeparator(),
				stdout(() -> COBIteratorFilterIndexOf.main(new String[0])));
	}
}
