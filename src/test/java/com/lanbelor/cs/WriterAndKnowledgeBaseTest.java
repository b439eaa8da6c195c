/*
 * Tests writing code systems back to XML and building objects from the class-model knowledge base.
 * The one-time setup registers Gadget as a list class, loads "Kb", writes the knowledge-base
 * dictionary into the code system folder and removes COB_KLB from the store, so later accesses
 * read the written files. SimpleCSWriter is checked for attribute filtering, partial documents,
 * waiting on a held write lock and a round trip that loads again. COB2XML output and the
 * dictionary entries are then checked, and loading with KNOWLEDGE_BASE_INSTANTIATION must rebuild
 * "Kb" with the base model classes.
 */
package com.lanbelor.cs;

import static com.lanbelor.cs.SearchAndCopyTest.dump;
import static org.junit.jupiter.api.Assertions.*;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.CP;
import com.lanbelor.codesystem.model.StringValue;
import com.lanbelor.cs.reader.COBClassModelLoaderPolicy.COBClassModelLoadStrategy;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.cs.store.COB2XML;
import com.lanbelor.cs.store.COBKLBImpl;
import com.lanbelor.cs.store.COBKnowledgeBase;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.cs.store.SimpleCSWriter;
import com.lanbelor.generalpurpose.utils.filesystem.SFileLock;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WriterAndKnowledgeBaseTest {

	static final File ROOT = new File(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR());

	@BeforeAll
	static void writeDictionary() throws Exception {
		// Registered before "Kb" is loaded, so its list "w" is built as a Gadget; the last test
		// checks this.
		COBClassModel.instance().addClassDef("Gadget", Gadget.class, "a list class of the tests");
		new CSAccess<>("Kb", null);
		new COBKnowledgeBase().write2SchemeSet();
		// Dropping COB_KLB from the store makes the next CSAccess read the dictionary just written
		// instead of a cached instance.
		CSStoreImpl.instance().removeCS("COB_KLB");
	}

	@Test
	void simpleWriterWritesALoadedCodeSystemThatLoadsAgain() throws Exception {
		SpiritCodeSystem cfg = new CSAccess<>("Cfg", null).cs();
		SimpleCSWriter writer = new SimpleCSWriter();
		writer.setAttributesToIgnore(Arrays.asList("elemName", "s"));
		Document doc = writer.createXml((COB) cfg);
		Element c = doc.getRootElement().getChild("Properties");
		// With elemName and s ignored, key is the first attribute written and neither ignored
		// attribute appears.
		assertEquals("key", ((org.jdom.Attribute) c.getAttributes().get(0)).getName());
		assertNull(c.getAttribute("s"));
		assertNull(c.getAttribute("elemName"));
		// Giving a root name writes only the kids subtree under an element named Root.
		Document part = writer.createXml((COB) cfg.getCI("kids"), "Root");
		assertEquals("Root", part.getRootElement().getName());
		assertNotNull(part.getRootElement().getChild("Properties").getChild("Item"));

		File folder = new File(ROOT, "Written");
		folder.mkdirs();
		// The test holds write.lock in the target folder, so the writer thread must wait until it
		// is released.
		SFileLock held = new SFileLock(new File(folder, "write.lock"), "test");
		held.lockFile("held by the test");
		Thread writing = new Thread(() -> {
			try {
				writer.write(doc, folder, "cfg.xml");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Deleting the file before the writer starts makes its absence after 300 ms prove the
		// writer is waiting.
		new File(folder, "cfg.xml").delete();
		writing.start();
		Thread.sleep(300);
		assertFalse(new File(folder, "cfg.xml").exists(), "waits for the lock");
		held.releaseFileLock();
		writing.join(5000);
		// After releasing, the writer finishes (join waits up to five seconds) and the lock file
		// is left with a "Released by" text.
		assertTrue(Files.readString(new File(folder, "write.lock").toPath()).startsWith("Released by"));

		// The folder name is the code system name, so the written file loads again as "Written".
		SpiritCodeSystem written = new CSAccess<>("Written", null).cs();
		writer.setAttributesToIgnore(Arrays.asList("elemName"));
		// The written subtrees dump the same as the source, and the ignored attribute s is not
		// read back.
		assertEquals(dump(cfg.getCI("kids")), dump(written.getCI("kids")));
		assertEquals(dump(cfg.getCI("parent")), dump(written.getCI("parent")));
		assertNull(written.getCI("c").getAttrVal("s"));
	}

	@Test
	void cob2XmlHoldsTheTree() throws Exception {
		CodeList sizes = new CSAccess<>("Shop", null).cs().getCL("sizes");
		Element root = COB2XML.toXML((COB) sizes).getRootElement();
		// COB2XML wraps the list in a SusiCfg root; the second Item, medium, checks that child
		// order is kept.
		assertEquals("SusiCfg", root.getName());
		Element list = root.getChild("CodeList");
		assertEquals("sizes", list.getAttributeValue("key"));
		assertEquals("medium", ((Element) list.getChildren("Item").get(1)).getAttributeValue("display"));
	}

	@Test
	void knowledgeBaseDictionaryLoadsAsCodeSystem() throws Exception {
		// The lock text comes from the dictionary write in the one-time setup.
		assertTrue(Files.readString(new File(ROOT, "allwrite.lock").toPath()).startsWith("released by COBKnowledgeBase"));
		CodeList dict = new CSAccess<>("COB_KLB", null).cs().getCL("COBDictionary");
		// Classes are keyed by full class name and element names by name; the Item entry points
		// back to CI in its class attribute.
		CodeItem ciClass = dict.getCI(CI.class.getName());
		assertEquals("CodeItem", ciClass.getAttrVal("type"));
		assertTrue(Arrays.asList(ciClass.getAttrValStrgA("elements")).contains("Item"));
		// classTree lists the superclasses from nearest to farthest, comma separated: COB, then
		// Object.
		assertEquals(COB.class.getName() + ",java.lang.Object", ciClass.getAttrVal("classTree"));
		assertEquals("true", ciClass.getCI("key").getAttrVal("mandatory"));
		CodeItem item = dict.getCI("Item");
		assertEquals(CI.class.getName(), item.getAttrVal("class"));
		assertNotNull(item.getCI("key"));
	}

	@Test
	void knowledgeBaseInstantiationBuildsBaseModelClasses() throws Exception {
		// The knowledge base must be set on the class model before loading with
		// KNOWLEDGE_BASE_INSTANTIATION.
		COBClassModel.instance().setCobKlb(new COBKLBImpl());
		SpiritCodeSystem kb = LoadCodeSystemTest.load("Kb", false, COBClassModelLoadStrategy.KNOWLEDGE_BASE_INSTANTIATION);
		SpiritCodeSystem impl = new CSAccess<>("Kb", null).cs();
		// Content is the same as the normal load, but every object is built from a base model
		// class, so "w" is a plain CL, not Gadget.
		assertEquals(dump(impl), dump(kb));
		assertEquals(CL.class, kb.getCL("list").getClass());
		assertEquals(CI.class, kb.getCL("list").getCI("i").getClass());
		assertEquals(CL.class, kb.getCL("w").getClass());
		assertInstanceOf(Gadget.class, impl.getCL("w"));
		assertEquals(StringValue.class, kb.getCI("p").getCI("s").getClass());
		assertEquals(CP.class, kb.getCI("p").getCP("prop").getClass());
		// KbUnknown uses an element the knowledge base does not know, and the load fails with a
		// message naming "Mystery".
		Throwable e = assertThrows(CodeSystemException.class,
				() -> LoadCodeSystemTest.load("KbUnknown", false, COBClassModelLoadStrategy.KNOWLEDGE_BASE_INSTANTIATION));
		assertTrue(e.getMessage().contains("Mystery"), e.getMessage());
	}
}
