package com.lanbelor.xml;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.COBUniqueAttributeConstrains;
import com.lanbelor.cs.reader.ModelKnownXmlElementName;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Abstract with a private constructor, so it can be neither instantiated nor subclassed. Only the
 * static helpers are usable.
 */
public abstract class XmlHelper {

	/** The Logger for this class. */
	private static final Logger logger = LogManager.getLogger(XmlHelper.class
			.getName());

	private XmlHelper() {
	}

	/**
	 * Helper to write node as string
	 * 
	 * @param node
	 * @return Xml-string
	 */
	public static String nodeToString(Node node) {
		try {
			Source source = new DOMSource(node); // Top-level Node
			StringWriter stringWriter = new StringWriter();
			Result result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.transform(source, result); // throws
			// TransformerException
			return stringWriter.getBuffer().toString();
		} catch (Exception e) {
			logger.error("nodeToString: error", e);
			return null;
		}
	}
	
	/**
	 * Helper to write document as string
	 * 
	 * @param doc
	 * @return Xml-string
	 */
	public static String documentToString(Document doc) {
		// The root element serialized as XML by nodeToString.
		return nodeToString(doc.getDocumentElement());
	}

	/**
	 * Creates Xml from JDOM-document
	 * 
	 * @param doc
	 *            JDOM document
	 * @return Xml
	 */
	public static String jdomToString(org.jdom.Document doc) {
		// take xml-settings as found in xml
		XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
		return outputter.outputString(doc);
	}

	/**
	 * Creates Xml from JDOM-element
	 * 
	 * @param doc
	 *            JDOM element
	 * @return Xml
	 */
	public static String jdomToString(org.jdom.Element doc) {
		// take xml-settings as found in xml
		XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
		return outputter.outputString(doc);
	}

	/**
	 * createJDOMAttributeMap
	 * 
	 * @param el
	 * @param cl
	 */
	public static HashMap<String,String> createJDOMAttributeMap(org.jdom.Element el, CodeObject cl, ArrayList<CodeObject> _mapVariables) throws CodeSystemException{
		// cl must be a COB. Its existing attribute map is filled in place when present; otherwise
		// a new map is started.
		List<Attribute> listAttributes = el.getAttributes();
		HashMap<String,String> map = ((COB)cl).getAttributes();
		if(map==null){
			map = new HashMap<String,String>();
		}
		boolean hasVariable=false;
		for (Attribute attribute : listAttributes) {
			// The check sees the previously stored value and the new one. If it throws, attributes
			// handled earlier are already stored in the map.
			COBUniqueAttributeConstrains.instance().checkConstrains(cl.getType(), attribute.getName(), map.get(attribute.getName()),attribute.getValue());
			map.put(attribute.getName(), attribute.getValue());
			// Any value containing "${" marks cl. cl is added to _mapVariables once, however many
			// variables it holds.
			if(attribute.getValue().indexOf("${")!=-1){
				logger.trace("createJDOMAttributeMap: found variable '"+attribute.getValue()+"'");
				hasVariable=true;
			}
		}
		if(hasVariable)
			_mapVariables.add(cl);
		
		// Set after the XML attributes, so an XML attribute with this name is overwritten by the
		// element name.
		map.put(""+COBAttribute.elemName, el.getName());

		// Now there is a kind of tricky relation between "key" and "reference"
		// if there is no key, then "referenceChilds" has a priority over "key"
		// else "key" has a priority over "referenceChilds".
		String key = map.get(""+COBAttribute.key);
		// Alternative keys are tried in order, and the first non-null value is copied into "key".
		// When keyAttributes() is null, "id" is the only alternative.
		if (key == null) {
			// try to check for alternative key
			List<String> altKey = ((COB)cl).keyAttributes();
			if (altKey == null) {
				altKey = new ArrayList<String>(1); 
				altKey.add("id");
			}
			for (String aKey : altKey) {
				key = map.get(aKey);
				if(key!=null){
					map.put("key", key);
					break;
				}
			}
		}
		
		// Lookup "referenceChilds" at last.
		if ( key == null) {
			String refChild = map.get(""+COBAttribute.referenceChilds);
			if (refChild != null) {
				map.put(""+COBAttribute.key, refChild);
			} else {
				refChild = map.get(""+COBAttribute.reference);
				map.put(""+COBAttribute.key, refChild);
			}
			if (refChild == null) {
				map.put(""+COBAttribute.key,el.getName());
			}
		}else{
			// The clone mark is set only when a real key exists alongside reference, not when the
			// key was taken from reference.
			if (map.get(""+COBAttribute.reference) != null) {
				map.put("clone", "true");
			}
		}
		
		return map;
	}

	/**
	 * Convert JDOM to DOM
	 * 
	 * @param doc
	 *            the JDOM-document
	 * @return the DOM-document
	 * @throws JDOMException
	 */
	public static Document convert2Dom(org.jdom.Document doc)
			throws JDOMException {
		DOMOutputter output = new DOMOutputter();
		return output.output(doc);
	}

	/**
	 * Convert DOM to JDOM
	 * 
	 * @param doc
	 * @return the JDOM-document
	 */
	public static org.jdom.Document convert2JDom(Document doc) {
		DOMBuilder builder = new DOMBuilder(); // BuilderAdapter
		return builder.build(doc);
	}

	/**
	 * create XPath
	 * 
	 * @param xPathExpr
	 * @param defaultNS
	 * @return XPath
	 * @throws JDOMException
	 */
	public static XPath createJDOMXPath(String xPathExpr, Namespace defaultNS)
			throws JDOMException {
		XPath xPath = null;
		// if Xml contains a default-nameSpace, then we have to add a namespace_prefix to xPath
		// otherwise we find nothing (internally JDom adds prefix before every xml-Element-name)
		if (defaultNS.getURI().length() != 0) {
			String defNSPrefix = "cs";
			logger.debug("createJDOMXPath: adding default nsPrefix ("+ defNSPrefix+ ") to xPath");
			// Only name steps get the prefix, not the empty step of "//" nor "@" or "." steps.
			xPathExpr = xPathExpr.replaceAll("\\/(?=[^/@.])", "\\/" + defNSPrefix + ":");
			xPath = XPath.newInstance(xPathExpr);
			xPath.addNamespace(defNSPrefix, defaultNS.getURI());

		} else {
			logger.debug("createJDOMXPath: No Default-NameSpace set in Xml");
			xPath = XPath.newInstance(xPathExpr);
		}
		logger.debug("createJDOMXPath: xPath= " + xPath);
		return xPath;
	}
	

	/**
	 * getCL
	 * 
	 * @param doc
	 * @param classElem
	 * @param key
	 * @param lang
	 * @return Element
	 * @throws JDOMException
	 */
	public static org.jdom.Element getCL(org.jdom.Document doc, String classElem,	String key, String lang) throws JDOMException, CodeSystemException {
		// key is passed as XPath variable, not concatenated into the expression
		String condition = "@"+COBAttribute.key+"=$key";
		String xPath = "/"+ModelKnownXmlElementName.SpiritCodeSystem+"//" + classElem + "[" + condition + "]";
		logger.trace("getCL: xPath= " + xPath);
		XPath xPathCL = XPath.newInstance(xPath);
		xPathCL.setVariable("key", String.valueOf(key));
		@SuppressWarnings("unchecked")
		List<org.jdom.Element> listElementsCL = (List<org.jdom.Element>) xPathCL
				.selectNodes(doc);
		// Exactly one match is required: none or several throw, and several matches are printed
		// first.
		if (listElementsCL == null || listElementsCL.size() == 0) {
			throw new CodeSystemException("CL (key= " + key + ", lang= " + lang
					+ ") not found");
		} else if (listElementsCL.size() > 1) {
			for (org.jdom.Element e : listElementsCL) {
				System.out.println("xml :\n" + XmlHelper.jdomToString(e));
			}
			throw new CodeSystemException("CL (key= " + key + ", lang= "
					+ lang + ") found more than once");
		}
		return listElementsCL.get(0);
	}

}
