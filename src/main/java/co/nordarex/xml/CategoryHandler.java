/*
 * SAX handler that builds Category objects, each holding its nested Subcategory objects, and
 * appends each finished category to a caller-supplied list. startElement creates the object for a
 * new category or subcategory element and clears the text buffer, characters collects the
 * element's text, and endElement copies that text into the open subcategory if there is one, else
 * into the current category.
 */
package co.nordarex.xml;

import co.nordarex.content.Category;
import co.nordarex.content.Subcategory;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryHandler extends DefaultHandler {
	
	/**
	 * Static, so constructing another handler replaces the list every instance adds to.
	 */
	public static ArrayList<Category> results;
	
	private final static String QNAME_CATEGORY = "category";
	private final static String QNAME_SUBCATEGORY = "subcategory";
	private final static String QNAME_ID = "id";
	private final static String QNAME_TITLE = "english_name";
	private final static String QNAME_DISABLED = "disabled";
	
	private String characters;
	private boolean start = false;

	private Category category;
	private Subcategory subcategory;
	
	private boolean isCategory = false;
	private boolean isSubcategory = false;
	
	public CategoryHandler(ArrayList<Category> results) {
		CategoryHandler.results = results;
	}

	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
				
		if (tagName.equalsIgnoreCase(QNAME_CATEGORY)) {
			category = new Category();
			isCategory = true;
			isSubcategory = false;
		} else if (tagName.equalsIgnoreCase(QNAME_SUBCATEGORY)) {
			subcategory = new Subcategory();
			isSubcategory = true;
		}
		
		start = true;
		characters = "";
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		// SAX may deliver one element's text over several calls; the first call after a start tag
		// replaces the buffer and later ones append. Text after a closing tag also appends, but
		// the next start tag clears it.
		if (this.start) {
			characters = new String(ch, start, length);
		} else {
			characters += new String(ch, start, length);
		}
		this.start = false;

	}

	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		// The subcategory is tested first so id, english_name and disabled inside a subcategory do
		// not overwrite the parent category's fields.
		if (isSubcategory) {
			if (qName.equalsIgnoreCase(QNAME_ID)) {
				subcategory.setId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_TITLE)) {
				subcategory.setTitle(characters);
			} else if (qName.equalsIgnoreCase(QNAME_DISABLED)) {
				// Only the value 1 counts as disabled; text that is not an integer makes parseInt
				// throw NumberFormatException, which ends the parse.
				subcategory.setDisabled(Integer.parseInt(characters) == 1);
			} else if (qName.equalsIgnoreCase(QNAME_SUBCATEGORY)) {
				// Takes the category id as set so far, so a category's id element must come before
				// its subcategories.
				subcategory.setParentCategoryId(category.getId());
				category.addSubcategory(subcategory);
				isSubcategory = false;
			}
		} else if (isCategory) {
			if (qName.equalsIgnoreCase(QNAME_ID)) {
				category.setId(Integer.parseInt(characters));
			} else if (qName.equalsIgnoreCase(QNAME_TITLE)) {
				category.setTitle(characters);
			} else if (qName.equalsIgnoreCase(QNAME_DISABLED)) {
				category.setDisabled(Integer.parseInt(characters) == 1);
			} else if (qName.equalsIgnoreCase(QNAME_CATEGORY)) {
				results.add(category);
			}
		}		
		
	}

	
}
