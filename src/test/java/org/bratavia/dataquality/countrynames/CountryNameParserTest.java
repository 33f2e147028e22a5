/*
 * Tests the parser against its built-in name and code lists: case-sensitive exact lookup, staged
 * fuzzy matching with a Levenshtein threshold, conversion between the code forms, and the output
 * of main.
 */
package org.bratavia.dataquality.countrynames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bratavia.dataquality.countrynames.CountryNameParser.ISO3166Type;
import org.bratavia.dataquality.countrynames.CountryNameParser.MatchType;
import org.bratavia.dataquality.countrynames.CountryNameParser.NameMatch;
import org.junit.Test;

public class CountryNameParserTest {

	private final CountryNameParser parser = new CountryNameParser();

	/**
	 * Swaps System.out for an in-memory buffer while the code runs and restores the old stream in
	 * finally, so a failing run cannot leave output redirected. CountryNameHandlerTest also uses
	 * it.
	 */
	static String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Asserts that the name yields exactly one code with exactly one match, then returns the stage
	 * that produced it.
	 */
	private MatchType onlyMatch(String name, String code) {
		Map<String, List<NameMatch>> matches = parser.matchISO3166Code(name);
		assertEquals(Collections.singleton(code), matches.keySet());
		assertEquals(1, matches.get(code).size());
		return matches.get(code).get(0).matchMethod;
	}

	@Test
	public void mainPrintsTheMatchesOfEachName() {
		// Austira differs from Austria by two letters out of seven, giving 1 - 2/7. That float
		// value widens to 0.7142857313156128 when printed.
		assertEquals("DE\n\tGermany\n\t\tFullMatch\n\t\t[en]\n\n"
				+ "AT\n\tAustria\n\t\tLevenshteinMatch (0.7142857313156128)\n\t\t[en]\n\n",
				printed(() -> CountryNameParser.main(new String[] { "Germany", "Austira" })));
	}

	@Test
	public void mainWithoutNamesPrintsTheBanner() {
		assertEquals("CountryNameParser\nVersion: 0.8.2 (2013-10-27)\n\nplease enter one or more country names.\n",
				printed(() -> CountryNameParser.main(new String[0])));
	}

	@Test
	public void exactLookupGivesCodesWithLanguages() {
		assertEquals(Collections.singletonMap("DE", Arrays.asList("de")), parser.getISO3166Code("Deutschland"));
		assertTrue(parser.getISO3166Code("germany").isEmpty());
	}

	@Test
	public void theStrongestMatchingStageHidesTheWeakerOnes() {
		// Only one match comes back at each stage, so a stronger stage that succeeds keeps the
		// weaker stages from being reported.
		assertEquals(MatchType.FullMatch, onlyMatch("Germany", "DE"));
		assertEquals(MatchType.LowerCaseMatch, onlyMatch("germany", "DE"));
		assertEquals(MatchType.StartMatch, onlyMatch("Ger", "DE"));
	}

	@Test
	public void typosMatchByLevenshteinAboveTheThreshold() {
		assertEquals(MatchType.LevenshteinMatch, onlyMatch("Austira", "AT"));
		assertEquals(1 - 2 / 7.0, parser.matchISO3166Code("Austira").get("AT").get(0).levenshteinScore, 1e-6);
		assertEquals(MatchType.LowerCaseLevenshteinMatch, onlyMatch("AUSTIRA", "AT"));
		// The threshold 0.8 lies above the score of about 0.714, so the typo no longer matches. At
		// 0.6 it would match again, but turning the Levenshtein check off empties the result.
		parser.setLevenshteinThreashold(0.8);
		assertTrue(parser.matchISO3166Code("Austira").isEmpty());
		parser.setLevenshteinThreashold(0.6);
		parser.setCheckLevenShtein(false);
		assertTrue(parser.matchISO3166Code("Austira").isEmpty());
	}

	@Test
	public void containsNameKnowsListedNamesOnly() {
		assertTrue(parser.containsName("Österreich"));
		// Null and empty input give false rather than an exception.
		assertFalse(parser.containsName(null));
		assertFalse(parser.containsName(""));
	}

	@Test
	public void convertCodeTakesEachFormAndGivesEachForm() {
		assertEquals("DE", parser.convertCode("DEU", ISO3166Type.alpha2));
		assertEquals("AUT", parser.convertCode("AT", ISO3166Type.alpha3));
		// Numeric codes come back without leading zeros, yet the padded form 040 is accepted as
		// input.
		assertEquals("40", parser.convertCode("AUT", ISO3166Type.numeric));
		assertEquals("Austria", parser.convertCode("040", ISO3166Type.commonName));
	}

	@Test
	public void convertCodeGivesNullForZeroAndUnknownCodes() {
		// The zero code, unknown codes of two, three or four characters, and out-of-list numbers
		// all give null.
		assertNull(parser.convertCode("0", ISO3166Type.alpha2));
		assertNull(parser.convertCode("999", ISO3166Type.alpha2));
		assertNull(parser.convertCode("XX", ISO3166Type.alpha3));
		assertNull(parser.convertCode("XXX", ISO3166Type.alpha2));
		assertNull(parser.convertCode("XXXX", ISO3166Type.alpha2));
	}
}
