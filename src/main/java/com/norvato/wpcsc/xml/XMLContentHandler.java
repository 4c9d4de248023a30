/*
 * Builds Config objects during a SAX parse: an opening BT_CONFIG starts one, the text of each
 * known child element fills the matching field by local name, and the closing BT_CONFIG appends it
 * to the list.
 */
package com.norvato.wpcsc.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLContentHandler extends DefaultHandler {
	/**
	 * Null until startDocument runs, which gives each parse a fresh list.
	 */
	private List<Config> configs;
	private Config config;
	private String preTag;
	// the element's text so far; the parser may hand it over in several pieces
	private StringBuilder text = new StringBuilder();
	public List<Config> getconfigs() {
		return configs;
	}
	@Override
	public void startDocument() throws SAXException {
		configs = new ArrayList<Config>();
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (config != null) {
			// The whole buffer is stored on each call, so text delivered as "12" then "34" ends as
			// "1234".
			String data = text.append(ch, start, length).toString();
			if ("BT_ADDR".equals(preTag)) {
				config.setBTADDR(data);
			} else if ("USR_PIN".equals(preTag)) {
				config.setUSRPIN(data);
			} else if ("FAC_PIN".equals(preTag)) {
				config.setFACPIN(data);
			} else if ("BT_NAME".equals(preTag)) {
				config.setBTNAME(data);
			} else if ("FAC_KEY".equals(preTag)) {
				config.setFACKEYSTRING(data);
			} else if ("KEY_FILE".equals(preTag)) {
				config.setKEYFILESTRING(data);
			}
		}
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A new BT_CONFIG replaces any Config not yet closed.
		if ("BT_CONFIG".equals(localName)) {
			config = new Config();
		}
		preTag = localName;
		text.setLength(0);
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("BT_CONFIG".equals(localName)) {
			if (config != null) {
				configs.add(config);
				config = null;
			}
		}
		// Cleared so whitespace between child elements is never stored into a field.
		preTag = null;
	}
}
