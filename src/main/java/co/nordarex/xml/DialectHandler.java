/*
 * SAX handler that turns each dialect element into a Dialect, filling its id, english_name and
 * disabled flag from child elements, and appends it to a caller-supplied list when the dialect
 * element closes. startElement creates the Dialect and clears the text buffer, characters gathers
 * the text, and endElement maps it to a field by tag name.
 */
package co.nordarex.xml;

import co.nordarex.content.Dialect;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DialectHandler extends DefaultHandler {
	
	/**
	 * Static and replaced by each constructor call, so all instances add to the most recently
	 * given list.
	 */
	public static ArrayList<Dialect> results;
	
	private final static String QNAME_DIALECT = "dialect";
	private final static String QNAME_ID = "id";
	private final static String QNAME_NAME = "english_name";
	private final static String QNAME_DISABLED = "disabled";
	
	private String characters;
	private boolean start = false;

	private Dialect dialect;
	
	private boolean isDialect = false;
	
	public DialectHandler(ArrayList<Dialect> results) {
		DialectHandler.results = results;
	}

	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
				
		if (tagName.equalsIgnoreCase(QNAME_DIALECT)) {
			isDialect = true;
			dialect = new Dialect();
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

		// isDialect stays true after the first dialect, so child tags go to the current Dialect
		// until the next dialect start tag replaces it.
		if (isDialect) {
			if (qName.equalsIgnoreCase(QNAME_ID)) {
				dialect.setId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_NAME)) {
				dialect.setName(characters);
			} else if (qName.equalsIgnoreCase(QNAME_DISABLED)) {
				// Only 1 means disabled; text that is not an integer throws NumberFormatException.
				dialect.setDisabled(Integer.parseInt(characters) == 1);
			} else if (qName.equalsIgnoreCase(QNAME_DIALECT)) {
				results.add(dialect);
			}
		}
		
	}

}
