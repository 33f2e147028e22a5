/*
 * Checks that names read from an XML file of country elements join the parser's built-in name map
 * instead of replacing it. It also checks how a name listed under several codes or languages is
 * merged, how load problems are printed, and that restNames clears the map before a load. JUnit
 * creates a new instance for each test, so each test gets a fresh parser. Each test writes its XML
 * to a new temporary file through write.
 */
package org.bratavia.dataquality.countrynames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bratavia.dataquality.countrynames.CountryNameParser.NameMatch;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CountryNameHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final CountryNameParser parser = new CountryNameParser();

	private File write(String countries) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), ("<countries>\n" + countries + "\n</countries>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void loadedNamesMergeIntoTheMap() throws IOException {
		parser.loadNames(write("<country code=\"XA\"><name>Atlantis</name><name lang=\"en\">Germany</name></country>\n"
				+ "<country code=\"XB\"><name lang=\"en\">Atlantis</name></country>"));
		Map<String, List<String>> atlantis = parser.getISO3166Code("Atlantis");
		// A name without a lang attribute is stored under the empty language string, and the
		// second file entry for Atlantis adds the code XB beside XA without replacing it.
		assertEquals(Arrays.asList(""), atlantis.get("XA"));
		assertEquals(Arrays.asList("en"), atlantis.get("XB"));
		assertEquals(2, atlantis.size());
		// Germany keeps its built-in code DE and also gains XA from the loaded file.
		assertEquals(new TreeSet<String>(Arrays.asList("DE", "XA")), parser.getISO3166Code("Germany").keySet());
	}

	@Test
	public void aNameUnderTwoLanguagesGivesOneMatchWithBoth() throws IOException {
		parser.loadNames(write("<country code=\"DE\"><name lang=\"de\">Germania</name><name lang=\"it\">Germania</name></country>"));
		List<NameMatch> matches = parser.matchISO3166Code("Germania").get("DE");
		assertEquals(1, matches.size());
		// Both languages are gathered into one match, in the order they appear in the file.
		assertEquals(Arrays.asList("de", "it"), matches.get(0).languages);
	}

	@Test
	public void aCountryWithoutCodeIsWarnedOfWithItsPosition() throws IOException {
		File file = write("<country><name lang=\"en\">Nowhere</name></country>");
		// The problem is printed to standard output, not thrown, and column 10 is just past the
		// nine-character country start tag.
		assertEquals("Warning: missing country code for country at line: 2, column: 10\n",
				CountryNameParserTest.printed(() -> parser.loadNames(file)));
	}

	@Test
	public void aMissingFileIsReported() {
		File missing = new File(folder.getRoot(), "missing.xml");
		assertEquals("File '" + missing + "' does not exist!\n",
				CountryNameParserTest.printed(() -> parser.loadNames(missing)));
	}

	@Test
	public void restNamesEmptiesTheMapForTheNextLoad() throws IOException {
		// Clearing first means only the loaded file's names remain, which is why the built-in
		// Germany is no longer found afterwards.
		parser.restNames();
		parser.loadNames(write("<country code=\"XA\"><name lang=\"en\">Atlantis</name></country>").toURI().toURL());
		assertTrue(parser.containsName("Atlantis"));
		assertFalse(parser.containsName("Germany"));
	}
}
