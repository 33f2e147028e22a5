/*
 * Maps free-text country names to ISO 3166 codes and converts between code forms. The constructor
 * streams two bundled XML files through one shared CountryNameHandler, so countryNames ends up as
 * the handler's own map of name, language and code sets from both files, and it reads a
 * tab-separated table into codeConversion. matchISO3166Code runs match strategies in MatchType
 * order, stops at the first strategy that finds any name, then groups the matched names by code
 * together with their languages. convertCode looks codes up in the table by digits or length, and
 * main prints match results for each command-line argument.
 */
package org.bratavia.dataquality.countrynames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import uk.ac.shef.wit.simmetrics.similaritymetrics.Levenshtein;

public class CountryNameParser {

	public
	enum ISO3166Type { alpha2, alpha3, numeric, commonName };

	/**
	 * The declared order is the search order: matchISO3166Code runs its passes in ordinal order,
	 * and its TreeMap sorts these keys by ordinal, so an earlier constant always wins over a later
	 * one.
	 */
	public
	enum MatchType { FullMatch, LowerCaseMatch, StartMatch, EndMatch, SegmentMatch, LowerCaseStartMatch, LowerCaseEndMatch, LowerCaseSegmentMatch, LevenshteinMatch, LowerCaseLevenshteinMatch, NoMatch };

	/**
	 * Holds one candidate name and the strategy that found it; languages is filled per code in
	 * matchISO3166Code, and levenshteinScore stays -1 unless the Levenshtein pass sets it.
	 */
	public
	class NameMatch implements Cloneable {
		public
		String matchedName;

		public
		MatchType matchMethod;

		public
		ArrayList<String> languages;

		public
		double levenshteinScore = -1;

		public
		NameMatch(String matchedName, MatchType matchMethod, List<String> languages, double levenshteinScore) {
			this.matchedName = matchedName;
			this.matchMethod = matchMethod;
			this.languages = new ArrayList<String>();
			// The languages are copied into a new list, so later additions to this match do not
			// reach the caller's list.
			this.languages.addAll(languages);
			this.levenshteinScore = levenshteinScore;
		}

		public
		NameMatch(String matchedName, MatchType matchMethod, double levenshteinScore) {
			this.matchedName = matchedName;
			this.matchMethod = matchMethod;
			this.languages = new ArrayList<String>();
			this.levenshteinScore = levenshteinScore;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected
		NameMatch clone() {
			// Gives each code its own copy of the languages list, so languages added for one code
			// in matchISO3166Code do not leak into another code found for the same name.
			return new NameMatch(matchedName, matchMethod, (ArrayList<String>)languages.clone(), levenshteinScore);
		}
	}

	public static String version = "0.8.2 (2013-10-27)";

	public final URL inputURL;

	public final URL alternativeNamesURL;

	/**
	 * Maps name to language to sorted codes; after loadNames this is the handler's own map rather
	 * than a copy, so later loads through the same handler keep adding to it.
	 */
	Map<String, Map<String, Set<String>>> countryNames;

	/**
	 * Keyed by column 1 of each table row, with the whole split row as the value and column 3
	 * normalised to a plain integer string.
	 */
	Map<String, String[]> codeConversion;

	CountryNameHandler handler;

	/**
	 * Minimum similarity, on the 0 to 1 scale of the Levenshtein metric, that a candidate must
	 * reach; checkLevenShtein turns the Levenshtein pass off entirely.
	 */
	protected double levenshteinThreashold = 0.6;

	protected boolean checkLevenShtein = true;

	public CountryNameParser() {
		inputURL = this.getClass().getResource("/org/bratavia/dataquality/countrynames/data/countries.xml");
		alternativeNamesURL = this.getClass().getResource("/org/bratavia/dataquality/countrynames/data/alternative_country_names.xml");
		URL conversionFile = this.getClass().getResource("/org/bratavia/dataquality/countrynames/data/codes_and_common_names.txt");
		handler = new CountryNameHandler();

		countryNames = new TreeMap<String, Map<String, Set<String>>>();
		codeConversion = new TreeMap<String, String[]>();

		// Both files go through the same handler, so names from the alternative file are merged
		// into the language and code sets built from the first file.
		loadNames(inputURL);
		loadNames(alternativeNamesURL);


		/*
		 * parse the table of codes and common names
		 */
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(conversionFile.openStream()));
			String line = "";
			while ((line = reader.readLine()) != null) {
				// A row needs at least four tab-separated columns; column 3 is reparsed, so a row
				// X, AB, ABC, 004 stores 4, the form convertCode compares against. Shorter
				// non-blank rows and rows whose column 3 is not a number are reported and skipped.
				String[] values = line.split("\t");
				try {
					if (values.length >= 4) {
						values[3] = Integer.toString(Integer.parseInt(values[3]));
						codeConversion.put(values[1], values);
					} else {
						if (line.length() > 0)
							System.out.println("could not parse line:'" + line
									+ "' in " + conversionFile);
					}
				} catch (NumberFormatException e) {
					System.out.println("could not parse line:'" + line
							+ "' in " + conversionFile);
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			System.out.println("File '" + conversionFile + "' can not be read!");
		}
	}


	public
	void loadNames(File inputFile) {
		if ((inputFile != null) && (inputFile.exists())) {
			try {
				// Step 1: create a SAXParserFactory where configured factory implementations
				// may be obtained.
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// These features stop the parser from resolving external general and parameter
				// entities declared in the XML.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				// Step 2: use the configures factory to create a SAXParser instance
				SAXParser parser = spf.newSAXParser();

				try (InputStream in = new FileInputStream(inputFile)) {
					parser.parse(in, handler);
				}

			} catch (ParserConfigurationException e) {
				throw new RuntimeException("Can't create SAX parser / DOM builder.", e);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Assigned even after a SAXException, so entries the handler added before the parse
			// failed stay visible.
			countryNames = handler.getMap();
		} else {
			System.out.println("File '" + inputFile + "' does not exist!");
		}
	}

	public
	void loadNames(URL inputURL) {
		if (inputURL != null)
		{
			try {
				// Step 1: create a SAXParserFactory where configured factory implementations
				// may be obtained.
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				// Step 2: use the configures factory to create a SAXParser instance
				SAXParser parser = spf.newSAXParser();

				try (InputStream in = inputURL.openStream()) {
					parser.parse(in, handler);
				}

			} catch (ParserConfigurationException e) {
				throw new RuntimeException("Can't create SAX parser / DOM builder.", e);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Can not read from URL '" + inputURL.toString() + "'!");
			}
			countryNames = handler.getMap();
		} else {
			System.out.println("'inputURL' is null!");
		}
	}

	/**
	 * Replaces the handler as well as the map; with the old handler kept, the next loadNames would
	 * bring the discarded names back, because countryNames is reassigned to the handler's map.
	 */
	public
	void restNames() {
		handler = new CountryNameHandler();
		countryNames = new TreeMap<String, Map<String, Set<String>>>();
	}

	public Map<String, List<String>> getISO3166Code(String name)
	{
		// Inverts the name's language-to-codes map into code-to-languages; an unknown name yields
		// an empty map, and languages arrive in sorted order because both levels are TreeMaps.
		Map<String, List<String>> codeMap = new TreeMap<String, List<String>>();
		if (countryNames.containsKey(name))
		{
			Map<String, Set<String>> languageMap = countryNames.get(name);
			Set<String> languages = languageMap.keySet();
			Set<String> codes;

			for (String language : languages)
			{
				codes = languageMap.get(language);

				for (String code : codes)
				{
					if (codeMap.containsKey(code))
						codeMap.get(code).add(language);
					else
					{
						List<String> outputLanguages = new Vector<String>();
						outputLanguages.add(language);
						codeMap.put(code, outputLanguages);
					}
				}
			}
			return codeMap;
		} else
			return codeMap;
	}

	public Map<String, List<NameMatch>> matchISO3166Code(String searchName)
	{

		Set<String> countryNameSet = countryNames.keySet();
		/*
		 * Step 1: match of names
		 *
		 * search string are matched in the following order:
		 * - exact match
		 * - case insensitive match
		 * - equals the start of the string
		 * - equals the end of the string
		 * - equals a segment of the string
		 * - levenshtein test
		 */

		Map<MatchType, List<NameMatch>> matchMap = new TreeMap<MatchType, List<NameMatch>>();

		String lowerCaseSearchName = searchName.toLowerCase();
		// Each pass except FullMatch tests every known name; FullMatch is a single lookup. The
		// break after a pass that produced matches keeps weaker strategies from running.
		for (MatchType activeMatchType : MatchType.values())
		{
			if (activeMatchType != MatchType.FullMatch)
			{
				for (String countryName : countryNameSet)
				{
					MatchType matchType = MatchType.NoMatch;
					double levenshteinScore = -1;

					if (activeMatchType == MatchType.LowerCaseMatch)
					{
						String lowerCaseCountryName = countryName.toLowerCase();
						if (lowerCaseCountryName.equals(lowerCaseSearchName))
							matchType = MatchType.LowerCaseMatch;
					} else if (activeMatchType == MatchType.StartMatch) {
						// Prefix, suffix and segment tests run in both directions, so a stored
						// name that is a prefix of a longer search string matches as well as the
						// reverse.
						if ((countryName.startsWith(searchName)) || (searchName.startsWith(countryName)))
							matchType = MatchType.StartMatch;
					} else if (activeMatchType == MatchType.EndMatch) {
						if ((countryName.endsWith(searchName)) || (searchName.endsWith(countryName)))
							matchType = MatchType.EndMatch;
					} else if (activeMatchType == MatchType.LowerCaseStartMatch) {
						String lowerCaseCountryName = countryName.toLowerCase();
						if ( (lowerCaseCountryName.startsWith(lowerCaseSearchName)) || (lowerCaseSearchName.startsWith(lowerCaseCountryName)))
							matchType = MatchType.LowerCaseStartMatch;
					} else if (activeMatchType == MatchType.LowerCaseEndMatch) {
						String lowerCaseCountryName = countryName.toLowerCase();
						if ( (lowerCaseCountryName.endsWith(lowerCaseSearchName)) || (lowerCaseSearchName.endsWith(lowerCaseCountryName)))
							matchType = MatchType.LowerCaseEndMatch;
					} else if (activeMatchType == MatchType.SegmentMatch) {
						if ( (countryName.contains(searchName)) || (searchName.contains(countryName)))
							matchType = MatchType.SegmentMatch;
					} else if (activeMatchType == MatchType.LowerCaseSegmentMatch) {
						String lowerCaseCountryName = countryName.toLowerCase();

						if ( (lowerCaseCountryName.contains(lowerCaseSearchName)) || (lowerCaseSearchName.contains(lowerCaseCountryName)))
							matchType = MatchType.LowerCaseSegmentMatch;
					} else if (activeMatchType == MatchType.LevenshteinMatch) {
						// The lowercase similarity is the gate and the case-sensitive score then
						// picks the kind: with threshold 0.6, lowercase 0.86 and case-sensitive
						// 0.71 give LevenshteinMatch scored 0.71, while 0.86 and 0.5 give
						// LowerCaseLevenshteinMatch scored 0.86.
						if (checkLevenShtein)
						{
							String lowerCaseCountryName = countryName.toLowerCase();
							Levenshtein levenshtein = new Levenshtein();
							float resultLowerCase = levenshtein.getSimilarity(lowerCaseCountryName, lowerCaseSearchName);
							if (resultLowerCase >= levenshteinThreashold)
							{
								float result = levenshtein.getSimilarity(countryName, searchName);
								if (resultLowerCase == result)
								{
									matchType = MatchType.LevenshteinMatch;
									levenshteinScore = result;
								}
								else if (resultLowerCase > result)
								{
									if (result >= levenshteinThreashold)
									{
										matchType = MatchType.LevenshteinMatch;
										levenshteinScore = result;
									}
									else {
										matchType = MatchType.LowerCaseLevenshteinMatch;
										levenshteinScore = resultLowerCase;
									}
								}
							}
						}
					}

					if (matchType != MatchType.NoMatch)
					{
						if (!matchMap.containsKey(matchType))
							matchMap.put(matchType, new Vector<NameMatch>());
						NameMatch match = new NameMatch(countryName, matchType, levenshteinScore);
						matchMap.get(matchType).add(match);
					}
				}
			} else {
				if (countryNames.containsKey(searchName))
				{
					if (!matchMap.containsKey(MatchType.FullMatch))
						matchMap.put(MatchType.FullMatch, new Vector<NameMatch>());
					NameMatch match = new NameMatch(searchName, MatchType.FullMatch, -1);
					matchMap.get(MatchType.FullMatch).add(match);
				}
			}
			// The Levenshtein pass can fill both Levenshtein kinds; if it only produced
			// LowerCaseLevenshteinMatch entries, the loop moves on to that constant, whose pass
			// adds nothing but then finds its key and stops.
			if (matchMap.containsKey(activeMatchType))
				break;
		}

		// Only the first match type present, by ordinal, becomes the result, so the
		// LevenshteinMatch list is returned when the Levenshtein pass filled both kinds.
		for (MatchType matchType : MatchType.values())
		{
			if (matchMap.containsKey(matchType))
			{
				/*
				 * Step 2: search country code for each name(s)
				 */
				Map<String, List<NameMatch>> codeMap = new TreeMap<String, List<NameMatch>>();
				List<NameMatch> matchedNames = matchMap.get(matchType);
				for (NameMatch matchedName : matchedNames)
				{
					String name = matchedName.matchedName;
					Map<String, Set<String>> languageMap = countryNames.get(name);
					// Builds one cloned NameMatch per code for this name and appends each language
					// that maps the name to that code; a name listed under languages en and fr for
					// code AB gives a single AB entry with languages en, fr.
					Map<String, NameMatch> tmpNameStorage = new TreeMap<String, NameMatch>();
					Set<String> languages = languageMap.keySet();
					Set<String> codes;
					for (String language : languages)
					{
						codes = languageMap.get(language);
						for (String code : codes)
						{
							if (!tmpNameStorage.containsKey(code))
								tmpNameStorage.put(code, matchedName.clone());
							tmpNameStorage.get(code).languages.add(language);
						}
					}

					Set<String> tmpNamesStorageKeys = tmpNameStorage.keySet();
					for (String tmpNamesStorageKey : tmpNamesStorageKeys)
					{
						// Different matched names that share a code are collected in that code's
						// list.
						if (!codeMap.containsKey(tmpNamesStorageKey))
							codeMap.put(tmpNamesStorageKey, new ArrayList<NameMatch>());
						(codeMap.get(tmpNamesStorageKey)).add(tmpNameStorage.get(tmpNamesStorageKey));
					}
				}
				return codeMap;
			}
		}

		// Reached when no pass matched anything, for example when the Levenshtein pass is disabled
		// and the cheaper passes found nothing.
		return new TreeMap<String, List<NameMatch>>();
	}

	public boolean containsName(String name)
	{
		// Null and empty input return false before the lookup, since a TreeMap with natural
		// ordering throws on a null key.
		if ((name == null) || (name.equals("")))
			return false;
		else
			return countryNames.containsKey(name);
	}

	/**
	 * @param code iso 2, 3 alphanumeric or numeric code
	 * @param returnType iso 2, 3 alphanumeric, numeric or common name
	 * @return the converted code, or null if none is found
	 */
	public String convertCode(String code, ISO3166Type returnType)
	{
		// Column for the answer: alpha2, alpha3 and numeric select columns 1, 2 and 3, and
		// commonName keeps column 0.
		int returnIndex = 0;
		if (returnType == ISO3166Type.alpha2)
			returnIndex = 1;
		else if (returnType == ISO3166Type.alpha3)
			returnIndex = 2;
		else if (returnType == ISO3166Type.numeric)
			returnIndex = 3;


		// Digits are tested first, so a two- or three-digit string is never taken as an alpha
		// code. Parsing drops leading zeros, turning 004 into 4 to match the normalised column 3,
		// and zero returns null. Otherwise two characters are a direct key lookup on column 1,
		// three characters scan column 2, and any other length gives null.
		if (code.matches("^\\d+$")) {
			int searchIndex = 3;
			try {
				int intValue = Integer.parseInt(code);
				if (intValue == 0)
					return null;
				else
					code = Integer.toString(intValue);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			Set<String> keySet = codeConversion.keySet();
			String[] codes;
			for (String key : keySet) {
				codes = codeConversion.get(key);
				if (codes[searchIndex].equals(code))
					return codes[returnIndex];
			}
		} else if (code.length() == 2)  {
			if (codeConversion.containsKey(code))
			{
				return codeConversion.get(code)[returnIndex];
			} else
				return null;
		} else if (code.length() == 3) {
			int searchIndex = 2;
			Set<String> keySet = codeConversion.keySet();
			String[] codes;
			for (String key : keySet) {
				codes = codeConversion.get(key);
				if (codes[searchIndex].equals(code))
					return codes[returnIndex];
			}
		}
		return null;
	}

	/**
	 * @return the version
	 */
	public
	String getVersion() {
		return version;
	}

	/**
	 * @return the levenshteinThreashold
	 */
	public
	double getLevenshteinThreashold() {
		return levenshteinThreashold;
	}

	/**
	 * @param levenshteinThreashold the levenshteinThreashold to set
	 */
	public
	void setLevenshteinThreashold(double levenshteinThreashold) {
		this.levenshteinThreashold = levenshteinThreashold;
	}

	/**
	 * @return the checkLevenShtein
	 */
	public
	boolean isCheckLevenShtein() {
		return checkLevenShtein;
	}

	/**
	 * @param checkLevenShtein the checkLevenShtein to set
	 */
	public
	void setCheckLevenShtein(boolean checkLevenShtein) {
		this.checkLevenShtein = checkLevenShtein;
	}

	/**
	 * For each argument, prints every code, then each matched name, its strategy with the score
	 * only for LevenshteinMatch, and its languages joined by commas once the trailing comma is cut
	 * off.
	 */
	public static void main(String[] args) {

		if (args.length > 0)
		{
			CountryNameParser nameParser = new CountryNameParser();

			for (String arg : args)
			{
				Map<String, List<NameMatch>> results = nameParser.matchISO3166Code(arg);
				Set<String> resultKeys = results.keySet();
				for (String code : resultKeys)
				{
					System.out.println(code);
					List<NameMatch> matches = results.get(code);
					for (NameMatch match : matches)
					{
						System.out.println("\t"+match.matchedName);
						System.out.println("\t\t"+match.matchMethod
								+(match.matchMethod == MatchType.LevenshteinMatch ? " ("+match.levenshteinScore+")" : ""));
						String languages = "";
						for (String lang : match.languages)
							languages += "["+lang+"],";
						System.out.println("\t\t"+(languages.substring(0,languages.length()-1)));
						System.out.print("\n");
					}
				}
			}
		} else {
			System.out.println("CountryNameParser");
			System.out.println("Version: "+version);
			System.out.println();
			System.out.println("please enter one or more country names.");
		}
	}
}
