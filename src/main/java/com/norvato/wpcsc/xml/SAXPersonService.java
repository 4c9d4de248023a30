package com.norvato.wpcsc.xml;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

public class SAXPersonService {

	/**
	 * Parses a configuration file into its BT_CONFIG records. The parser is namespace-aware, since
	 * XMLContentHandler matches localName.
	 */
	public static List<Config> readXml(InputStream inStream) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLContentHandler handler = new XMLContentHandler();
		factory.newSAXParser().parse(inStream, handler);
		inStream.close();
		return handler.getconfigs();
	}
}
