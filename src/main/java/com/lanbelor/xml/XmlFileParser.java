package com.lanbelor.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Two parsing routes, one returning DOM and one returning JDOM. Both turn off external general and
 * parameter entities.
 */
public class XmlFileParser {

	/** The Logger for this class. */
	private static final Logger logger = LogManager.getLogger(XmlFileParser.class
			.getName());

	/**
	 * Parse a xml-file using plain DOM
	 * 
	 * @param f
	 *            the xml-file to read
	 * @return the Document as DOM
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public final Document readWithDom(File f) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true); //for XPath
		dbf.setIgnoringElementContentWhitespace(true); //ignore formattting tabs,newlines etc.
		// no external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// The stream is closed in finally whether parsing succeeds or throws.
		FileInputStream fin = new FileInputStream(f);
		try {
			Document doc = db.parse(fin);
			logger.trace("readWithDom: parsed file:\n\n"
					+ XmlHelper.nodeToString(doc) + "\n");
			return doc;
		} finally {
			fin.close();
		}
	}

	/**
	 * Parse a xml-file using JDOM(Helper)
	 * 
	 * @param f
	 *            the xml-file to read
	 * @return the JDOM-document
	 * @throws JDOMException
	 * @throws IOException
	 */
	public final org.jdom.Document readWithJDom(File f) throws JDOMException, IOException {
		// Features set here are applied to the SAX parser that build() creates.
		SAXBuilder builder = new SAXBuilder();
		// no external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder.build(f);
	}

}
