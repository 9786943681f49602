/*
 * SAX handler that reads the integer text of a count element; getCount returns -1 until such an
 * element closes, and with several count elements the last one wins.
 */
package co.nordarex.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CountHandler extends DefaultHandler {

	private final static String QNAME_COUNT = "count";
	
	private String characters;
	private boolean start = false;
	
	private int count;
	
	public CountHandler() {
		super();
		count = -1;
	}
	
	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
		
		// Unlike the other handlers the buffer is not cleared here; the first characters call
		// after this replaces it.
		start = true;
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
		
		if (qName.equalsIgnoreCase(QNAME_COUNT)) {
			count = Integer.parseInt(characters);
		}
	}
	
	public int getCount() {
		return count;
	}

}
