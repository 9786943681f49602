/*
 * SAX handler that builds a Language from each language element, reading its id, native_name,
 * country_code, locale and disabled children, and appends it to a caller-supplied list once the
 * language element closes. Element text is buffered across characters calls and reset at each
 * start tag; endElement picks the field to receive it by tag name.
 */
package co.nordarex.xml;

import co.nordarex.content.Language;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LanguageHandler extends DefaultHandler {
	
	/**
	 * Shared by all instances; each constructor points it at that handler's list.
	 */
	public static ArrayList<Language> results;
	
	private final static String QNAME_LANGUAGE = "language";
	private final static String QNAME_ID = "id";
	private final static String QNAME_NAME = "native_name";
	private final static String QNAME_COUNTRY_CODE = "country_code";
	private final static String QNAME_LOCALE = "locale";
	private final static String QNAME_DISABLED = "disabled";
	
	private String characters;
	private boolean start = false;

	private Language language;
	
	private boolean isLanguage = false;
	
	
	public LanguageHandler(ArrayList<Language> results) {
		LanguageHandler.results = results;
	}

	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
				
		if (tagName.equalsIgnoreCase(QNAME_LANGUAGE)) {
			isLanguage = true;
			language = new Language();
		}
		
		start = true;
		characters = "";
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		// The first chunk after a start tag replaces the buffer and later chunks append, since SAX
		// may split one text node over several calls.
		if (this.start) {
			characters = new String(ch, start, length);
		} else {
			characters += new String(ch, start, length);
		}
		this.start = false;

	}

	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (isLanguage) {
			if (qName.equalsIgnoreCase(QNAME_ID)) {
				language.setId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_NAME)) {
				language.setName(characters);
			} else if (qName.equalsIgnoreCase(QNAME_COUNTRY_CODE)) {
				language.setCountryCode(characters);
			} else if (qName.equalsIgnoreCase(QNAME_LOCALE)) {
				language.setLocaleId(characters);
			} else if (qName.equalsIgnoreCase(QNAME_DISABLED)) {
				// Only the value 1 marks the language disabled; non-integer text throws
				// NumberFormatException.
				language.setDisabled(Integer.parseInt(characters) == 1);
			} else if (qName.equalsIgnoreCase(QNAME_LANGUAGE)) {
				results.add(language);
			}
		}
		
	}

}
