/*
 * SAX handler that builds Phrase objects, each with the Translation objects nested in it, and
 * appends each finished phrase to a caller-supplied list. startElement opens a Phrase or
 * Translation and clears the text buffer; endElement sends each child's text to the open
 * translation if there is one, else to the phrase. A translation's language_id is resolved to a
 * Language through DatabaseManager with the given Context, and translations whose lookup returns
 * null are dropped. When a phrase closes, its translations are sorted before it is added.
 */
package co.nordarex.xml;

import android.content.Context;

import co.nordarex.content.Phrase;
import co.nordarex.content.Translation;
import co.nordarex.db.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhraseHandler extends DefaultHandler {
	
	/**
	 * Static, so getResults returns the list of whichever handler was constructed last.
	 */
	public static ArrayList<Phrase> results;
	
	private final static String QNAME_PHRASE = "phrase";
	private final static String QNAME_JAPANESE = "japanese";
	private final static String QNAME_ROMAJI = "romaji";
	private final static String QNAME_ID = "id";
	private final static String QNAME_DIALECT = "dialect_id";
	private final static String QNAME_POLITE = "polite";
	private final static String QNAME_SLANG = "slang";
	private final static String QNAME_CATEGORY = "category_id";
	private final static String QNAME_SUBCATEGORY = "subcategory_id";

	private final static String QNAME_TRANSLATION = "translation";
	private final static String QNAME_LANGUAGE = "language_id";
	private final static String QNAME_TEXT = "text";
	private final static String QNAME_FLAG = "flag_count";
	
	private String characters;
	private boolean start = false;

	private Phrase phrase;
	private Translation translation;
	
	private boolean isPhrase = false;
	private boolean isTranslation = false;
	/**
	 * Needed only for the database lookup of each translation's language.
	 */
	private Context context;
	
	public PhraseHandler(Context context, ArrayList<Phrase> results) {
		PhraseHandler.results = results;
		this.context = context;
	}

	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
				
		if (tagName.equalsIgnoreCase(QNAME_PHRASE)) {
			isPhrase = true;
			phrase = new Phrase();
		} else if (tagName.equalsIgnoreCase(QNAME_TRANSLATION)) {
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
		
		// The translation is checked first because it shares the id tag with the phrase: while a
		// translation is open, id sets the translation's id, and once it closes, id sets the
		// phrase's.
		if (isTranslation) {
			if (qName.equalsIgnoreCase(QNAME_ID)) {
				translation.setId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_LANGUAGE)) {
				// One database lookup runs per translation, on the thread doing the parsing.
				translation.setLanguage(DatabaseManager.getLanguageById(context, Integer.parseInt(characters)));
			} else if (qName.equalsIgnoreCase(QNAME_FLAG)) {
				translation.setFlagCount(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_TEXT)) {
				translation.setTranslation(characters);
			} else if (qName.equalsIgnoreCase(QNAME_TRANSLATION)) {
				// A translation whose language lookup returned null is discarded, but its end tag
				// still closes it so later tags reach the phrase.
				if (translation.getLanguage() != null)
					phrase.addTranslation(translation);
				isTranslation = false;
			}
		} else if (isPhrase) {
			if (qName.equalsIgnoreCase(QNAME_JAPANESE)) {
				phrase.setJapanese(characters);
			} else if (qName.equalsIgnoreCase(QNAME_ROMAJI)) {
				phrase.setRomaji(characters);
			} else if (qName.equalsIgnoreCase(QNAME_ID)) {
				phrase.setId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_DIALECT)) {
				phrase.setDialectId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_POLITE)) {
				// polite maps to the formal flag; only 1 counts as true, and non-integer text
				// throws NumberFormatException.
				phrase.setFormal(Integer.parseInt(characters) == 1);
			} else if (qName.equalsIgnoreCase(QNAME_SLANG)) {
				phrase.setSlang(Integer.parseInt(characters) == 1);
			} else if (qName.equalsIgnoreCase(QNAME_CATEGORY)) {
				phrase.setCategoryId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_SUBCATEGORY)) {
				phrase.setSubcategoryId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_PHRASE)) {
				// Sorted by Translation's own ordering, once per phrase after all its translations
				// are in.
				Collections.sort(phrase.getTranslations());
				results.add(phrase);
			}
		}
	}
	
	public static ArrayList<Phrase> getResults() {
		return results;
	}
	
}
