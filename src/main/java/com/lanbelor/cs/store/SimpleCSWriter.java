/*
 * Turns a COB tree into a JDOM document and writes it as pretty-printed UTF-8 XML into a code
 * system directory. createXml picks the root, and createElementFromCob then builds one element per
 * COB depth-first, copying attributes and nesting children. The attribute names listed in
 * attributesToIgnore are left out of every element. write serializes the document while holding a
 * monitor shared by every instance and a lock file in the target directory.
 */
package com.lanbelor.cs.store;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.generalpurpose.utils.filesystem.SFileLock;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes a COB tree as JDOM document into a code system directory.
 */
public class SimpleCSWriter{
	
	/**
	 * Static, so writes from all instances in this JVM run one at a time, even into different
	 * directories.
	 */
	protected static final Object SYNC_WRITE = new Object();

	/**
	 * Names here are skipped when attributes are copied; matching is exact, by List.contains.
	 */
	protected List<String> attributesToIgnore=new ArrayList<String>();
	public void setAttributesToIgnore(List<String> attributesToIgnore){
		this.attributesToIgnore = attributesToIgnore;
	}
	public List<String> getAttributesToIgnore(){
		return this.attributesToIgnore;
	}
	
	public Document createXml(COB cob) throws Exception{
		return createXml(cob, "SpiritCodeSystem");
	}
	
	/**
	 * A CS becomes the root element itself; any other COB is nested under a new root element named
	 * csImpl.
	 */
	public Document createXml(COB cob, String csImpl) throws Exception {
		if (cob == null)
			return null;

		System.out.println(cob);
		Element rootElement = null;
		if (cob instanceof CS) {
			rootElement = createElementFromCob(cob);
		} else {
			rootElement = new Element(csImpl);
			createElementFromCob(cob, rootElement);
			
		}
		return new Document(rootElement);
	}

	protected Element createElementFromCob(COB cob) throws Exception {
		return createElementFromCob(cob, null);
	}

	protected Element createElementFromCob(COB cob, Element parent)
			throws Exception {
		if (cob == null)
			return null;

		String elementName = cob.getElemName();
		// COBs with no element name fall back to their type's enum name; with neither, the
		// exception below is thrown.
		if ((elementName == null || elementName.isEmpty())&& (cob.getType()!=null))
			elementName= cob.getType().name(); // fallback for simple COB-Elements created from API
		if (elementName == null || elementName.isEmpty())
			throw new Exception("null elemName not allowed - " + cob.getClass().getName() + " - " + cob.buildCfgHierarchyInfo());

		Element cobElement = new Element(elementName);
		// With a null parent the element is returned unattached, which is how the root is built.
		if (parent != null) // skip root
			parent.addContent(cobElement);

		if (cob.getAttributes() != null) {
			List<Attribute> cobAttributes = new ArrayList<Attribute>();
			Iterator<String> it = cob.getAttributes().keySet().iterator();
			while (it.hasNext()) {
				String name = it.next();
				System.out.println("AttributeName : " + name);
				if(attributesToIgnore.contains(name)){
					System.out.println("AttributeValue: SKIPPED");
					continue;
				}
				String value = cob.getAttributes().get(name);
				System.out.println("AttributeValue: " + value);
				// Null values are dropped, so such an attribute does not appear in the XML.
				if (value != null)
					cobAttributes.add(new Attribute(name, value));
			}
			// Sort: move "key" to the first position
			int indexAttributeKey=-1;
			// Finds only the first "key"; at index 0 nothing moves, and -1 means no key.
			for (int i=0; i< cobAttributes.size(); i++){
				Attribute currentAttribute = cobAttributes.get(i);
				if("key".equals(currentAttribute.getName())){
					indexAttributeKey=i;
					break;
				}
			}
			if(indexAttributeKey>0){
				// Swap, not shift: [a, b, key] becomes [key, b, a].
				Collections.swap(cobAttributes, 0, indexAttributeKey);
			}
			// Set
			cobElement.setAttributes(cobAttributes);
		}

		if (cob.getChilds() != null) {
			Iterator<CodeObject> it = cob.getChilds().iterator();
			while (it.hasNext()) {
				// Each child must be a COB, or the cast throws ClassCastException.
				createElementFromCob((COB) it.next(), cobElement);
			}
		}

		return cobElement;
	}
		
	public void write(Document document, File csDirectory, String fileName) throws Exception {
		String writerName="SimpleCSWriter"+"_"+fileName;
		// One "write.lock" per directory, shared by writes of every file name in it.
		String pathLockFile=csDirectory.getAbsolutePath()+File.separatorChar+"write"+".lock";
		String pathFile=csDirectory.getAbsolutePath()+File.separatorChar+fileName;
		
		synchronized(SYNC_WRITE){
			SFileLock fileLock = new SFileLock(new File(pathLockFile), writerName);
			System.out.println("fileLock :"+fileLock.getFile().getAbsolutePath());
			// The lock is taken before the target file is opened, so it covers the whole write.
			fileLock.lockFile("Locked by "+writerName+"_"+new Date());
			try{
				XMLOutputter xmlOutput = new XMLOutputter();
				xmlOutput.setFormat(Format.getPrettyFormat());
				// FileWriter replaces any existing file, and try-with-resources closes it before
				// the lock is released.
				try (FileWriter fileWriter = new FileWriter(new File(csDirectory, fileName), StandardCharsets.UTF_8)) {
					xmlOutput.output(document, fileWriter);
				}
			}finally{
				// Runs in finally, so the release note is written and the lock freed even if
				// output fails.
				fileLock.writeFile((("Released by "+writerName+"_"+new Date()).getBytes()));
				fileLock.releaseFileLock();
			}
		}
	}

}
