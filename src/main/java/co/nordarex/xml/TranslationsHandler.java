/*
 * SAX handler that builds a flat list of Translation objects from translation elements, filling
 * id, flag_count and text and resolving language_id to a Language through DatabaseManager with the
 * given Context. Each translation is appended to a caller-supplied list when its element closes;
 * that list is held in a static field, which getResults also returns. Text is buffered across
 * characters calls and reset at each start tag.
 */
package co.nordarex.xml;

import android.content.Context;

import co.nordarex.content.Translation;
import co.nordarex.db.DatabaseManager;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TranslationsHandler extends DefaultHandler {
	
	public static ArrayList<Translation> results;
	
	private final static String QNAME_TRANSLATION = "translation";
	private final static String QNAME_LANGUAGE_ID = "language_id";
	private final static String QNAME_TEXT = "text";
	private final static String QNAME_FLAG = "flag_count";
	private final static String QNAME_ID = "id";

	private String characters;
	private boolean start = false;

	private Translation translation;
	
	private boolean isTranslation = false;
	/**
	 * Used only for the language lookup.
	 */
	private Context context;
	
	public TranslationsHandler(Context context, ArrayList<Translation> results) {
		TranslationsHandler.results = results;
		this.context = context;
	}

	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
				
		if (tagName.equalsIgnoreCase(QNAME_TRANSLATION)) {
			isTranslation = true;
			translation = new Translation();
		}
		
		start = true;
		characters = "";
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (this.start) {
			characters = new String(ch, start, length);
		} else {
			characters += new String(ch, start, length);
		}
		this.start = false;

	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		// isTranslation is never cleared, so after the first translation any id, language_id,
		// flag_count or text tag goes to the most recent Translation.
		if (isTranslation) {
			if (qName.equalsIgnoreCase(QNAME_ID)) {
				translation.setId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_LANGUAGE_ID)) {
				// One lookup runs per translation; unlike PhraseHandler, a null result is kept and
				// the translation is still added.
				translation.setLanguage(DatabaseManager.getLanguageById(context, Integer.parseInt(characters)));
			} else if (qName.equalsIgnoreCase(QNAME_FLAG)) {
				translation.setFlagCount(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_TEXT)) {
				translation.setTranslation(characters);
			} else if (qName.equalsIgnoreCase(QNAME_TRANSLATION)) {
				results.add(translation);
			}
		}
	}
	
	public static ArrayList<Translation> getResults() {
		return results;
	}
}
