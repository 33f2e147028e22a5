package org.bratavia.dataquality.countrynames;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a map from name text to language to country codes. One instance keeps adding to the same
 * map for every document parsed with it.
 */
public class CountryNameHandler extends DefaultHandler {

	Map<String, Map<String, Set<String>>> nameMap = new TreeMap<String, Map<String, Set<String>>>();

	Locator locator;

	boolean isCountry = false;

	boolean isName = false;

	String code = "";

	String name = "";

	String language = "";

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("country")) {
			isCountry = true;
			code = attributes.getValue("code");
			// With an absent or empty code attribute, the country's names are skipped. The warning
			// position comes from the locator set in setDocumentLocator.
			if (code == null || code.equals("")) {
				isCountry = false;
				code = "";
				System.out
						.println("Warning: missing country code for country at line: "
								+ locator.getLineNumber()
								+ ", column: "
								+ locator.getColumnNumber());
			}

		} else if (qName.equals("name")) {
			String tmpLang = attributes.getValue("lang");
			if (tmpLang != null) {
				language = tmpLang;
			}
			isName = true;
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (isName) {
			// SAX may deliver one name's text in several chunks, so pieces are appended here and
			// stored only at endElement.
			name += new String(ch).substring(start, start + length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("country")) {
			isCountry = false;
			code = "";
		} else if (qName.equals("name")) {
			isName = false;
			// The same name can occur for several countries or languages, so codes are merged into
			// the existing sets. Names outside a country with a code are not stored.
			if (isCountry) {
				if (nameMap.containsKey(name)) {
					Map<String, Set<String>> languageMap = nameMap.get(name);
					if (languageMap.containsKey(language)) {
						Set<String> codeSet = languageMap.get(language);
						codeSet.add(code);
					} else {
						Set<String> codeSet = new TreeSet<String>();
						codeSet.add(code);
						languageMap.put(language, codeSet);
					}
				} else {
					Map<String, Set<String>> languageMap = new TreeMap<String, Set<String>>();
					Set<String> codeSet = new TreeSet<String>();
					codeSet.add(code);
					languageMap.put(language, codeSet);
					nameMap.put(name, languageMap);
				}
			}
			// Name and language are cleared after each name, so a name without a lang attribute is
			// stored under an empty language.
			name = "";
			language = "";
		}
	}

	/**
	 * @return the nameMap
	 */
	public Map<String, Map<String, Set<String>>> getMap() {
		return nameMap;
	}

}
