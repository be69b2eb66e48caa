package com.telririo.vbuluo.utils.checkverson;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the version files: the text of each leaf element by its name, e.g.
 * &lt;version&gt;2.3.1&lt;/version&gt; gives "version" → "2.3.1".
 */
public class ParsingXMLElements extends DefaultHandler {

	private final Map<String, String> element = new HashMap<String, String>();
	private final StringBuilder text = new StringBuilder();
	private String current;

	public Map<String, String> getElement() {
		return element;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		current = name(localName, qName);
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = name(localName, qName);
		// Only an element with no child element in between is a leaf.
		if (name.equals(current)) {
			element.put(name, text.toString().trim());
		}
		current = null;
	}

	private static String name(String localName, String qName) {
		return localName == null || localName.length() == 0 ? qName : localName;
	}
}
