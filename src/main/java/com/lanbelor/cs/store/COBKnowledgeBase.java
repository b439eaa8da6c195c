/*
 * Writes the in-memory COBClassModel out as COB_KLB/dictionary.xml under the code system
 * directory, in a SpiritCodeSystem root holding one COBDictionary list, the list name COBKLBImpl
 * looks up. One COBClass entry is written per class and one COBElement entry per element, each
 * with a COBLink child for every configuration value. Writes are serialized twice: by the static
 * syncWriteAll monitor and by a lock on allwrite.lock, which the finally block releases after the
 * file is written.
 */
package com.lanbelor.cs.store;

import com.lanbelor.codesystem.access.COBCfgValueBase;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.model.CP;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.generalpurpose.utils.filesystem.SFileLock;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class COBKnowledgeBase {

	/**
	 * Any code holding this public monitor blocks write2SchemeSet until it lets go.
	 */
	public static final Object syncWriteAll					= new Object();
	
	public COBKnowledgeBase() {
	}
	
	public void write2SchemeSet() throws Exception {
		
		synchronized (syncWriteAll) {
			
			File COB_KLB_DIR					= new File(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR()+File.separatorChar+"COB_KLB");
			
			SFileLock fileLock = new SFileLock(new File(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR()+File.separatorChar+"allwrite.lock"), "COBKnowledgeBase");
			
			System.out.println("fileLock :"+fileLock.getFile().getAbsolutePath());
			
			// The lock is taken before the try, so the finally block only releases a lock this
			// call obtained.
			fileLock.lockFile("locked by COBKnowledgeBase "+new Date());
	
			COB_KLB_DIR.mkdirs();
		
			try {
			
				Element cs						= new Element("SpiritCodeSystem");
				
				Element di						= new Element("COBDictionary");
				
				cs.addContent(di);
				
				Document doc					= new Document(cs);
				
				Iterator<String> cobClasses		= COBClassModel.instance().classesMap().keySet().iterator();
						
				while (cobClasses.hasNext()) {
					
					String cobClass				= cobClasses.next();
					
					COBClassModel.COBClassInfo info	= COBClassModel.instance().classesMap().get(cobClass);
					
					Element c					= new Element("COBClass");
					
					c.setAttribute("key", cobClass);
					c.setAttribute("type", info.type()+"");
					c.setAttribute("elements", SUtil.list2Str(info.elements()));
					
					String cTree				= SUtil.list2Str(info.classTree());
					
					c.setAttribute("classTree", cTree);
					
					// The class's display text comes from its first element, so a class with an
					// empty element list makes get(0) throw and aborts the whole write.
					COBClassModel.COBElementInfo eInfo	= COBClassModel.instance().get(info.elements().get(0));
					
					c.setAttribute("display", eInfo.description());

					// When indexKeys or keyAttributes is missing, "key" is written as the default.
					// The exception is a class tree whose text contains CP's class name, in which
					// case the attribute is left out entirely.
					if (info.indexKeys() != null) {
						c.setAttribute("indexKeys", SUtil.list2Str(info.indexKeys()));
					} else if (! cTree.contains(CP.class.getName())) c.setAttribute("indexKeys", "key");
					
					if (info.keyAttributes() != null) {
						c.setAttribute("keyAttributes", SUtil.list2Str(info.keyAttributes()));
					} else if (! cTree.contains(CP.class.getName())) c.setAttribute("keyAttributes", "key");
					
					for (COBCfgValueBase<?> cfgVal : info.cfgValues()) {
						
						Element link			= new Element("COBLink");
						
						link.setAttribute("key", cfgVal.ident()+"");
						
						link.setAttribute("resolver", cfgVal.resolver()+"");
						
						link.setAttribute("mandatory", cfgVal.mandatory()+"");
						
						link.setAttribute("valueType", cfgVal.valueType());
						
						// Links without a default value get no defValue attribute, and a missing
						// description is written as "-".
						if (cfgVal.defValue() != null) link.setAttribute("defValue", cfgVal.defValue()+"");
						
						link.setAttribute("display", cfgVal.description() != null ? cfgVal.description() : "-");
						
						c.addContent(link);
						
					}
					
					di.addContent(c);
					
				}
				
				// This second pass runs over the element map itself, keyed by element name rather
				// than by class.
				Iterator<String> cobElems		= COBClassModel.instance().keySet().iterator();
				
				while (cobElems.hasNext()) {
					
					String cobElemName			= cobElems.next();
					
					COBClassModel.COBElementInfo info	= COBClassModel.instance().get(cobElemName);
					
					Element c					= new Element("COBElement");
					
					c.setAttribute("key", info.elemName());
					
					c.setAttribute("class", info.classToLoad());
					
					c.setAttribute("type", info.cobType()+"");
					
					c.setAttribute("display", info.description());

					for (COBCfgValueBase<?> cfgVal : info.cfgValues()) {
						
						Element link			= new Element("COBLink");
						
						link.setAttribute("key", cfgVal.ident()+"");
						
						link.setAttribute("resolver", cfgVal.resolver()+"");
						
						link.setAttribute("mandatory", cfgVal.mandatory()+"");
						
						link.setAttribute("valueType", cfgVal.valueType());
						
						if (cfgVal.defValue() != null) link.setAttribute("defValue", cfgVal.defValue()+"");
						
						link.setAttribute("display", cfgVal.description() != null ? cfgVal.description() : "-");
						
						c.addContent(link);
						
					}
					
					di.addContent(c);
					
				}
				
				XMLOutputter xmlOutput 			= new XMLOutputter();
				
				xmlOutput.setFormat(Format.getPrettyFormat());
				
				// The writer is closed by try-with-resources before the finally block marks and
				// releases the lock.
				try (FileWriter fileWriter = new FileWriter(new File(COB_KLB_DIR,"dictionary.xml"), StandardCharsets.UTF_8)) {
					
					xmlOutput.output(doc, fileWriter);
					
				}
			
			} finally {
				
				fileLock.writeFile(("released by COBKnowledgeBase "+new Date()).getBytes());
				
				fileLock.releaseFileLock();
				
			}
			
		}
		
	}
	
}
