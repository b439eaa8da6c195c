/*
 * Loads sample code systems through CSAccess and CSStoreImpl and checks what the reader builds:
 * lists, items, properties and typed values across files; load errors; variable resolution; links,
 * references and collects; inheritance; XPath selection; implementation classes and load
 * strategies; and function values. load builds a loader policy that can ignore failures, and
 * rootCause finds the innermost exception for the checks.
 */
package com.lanbelor.cs;

import static org.junit.jupiter.api.Assertions.*;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.codesystem.exception.CodeSystemUniqueAttributeConstraintViolation;
import com.lanbelor.codesystem.model.BoolValue;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.CP;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.IntValue;
import com.lanbelor.codesystem.model.StringValue;
import com.lanbelor.cs.reader.COBClassModelLoaderPolicy;
import com.lanbelor.cs.reader.COBClassModelLoaderPolicy.COBClassModelLoadStrategy;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.cs.store.CSLoadInfo;
import com.lanbelor.cs.store.CSStoreImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadCodeSystemTest {

	/**
	 * ignoreFailures fills the second to fourth policy arguments alike, and the first argument is
	 * fixed at true.
	 */
	static SpiritCodeSystem load(String name, boolean ignoreFailures, COBClassModelLoadStrategy strategy) throws CodeSystemException {
		return new CSAccess<>(name, null, new COBClassModelLoaderPolicy(true, ignoreFailures, ignoreFailures, ignoreFailures, strategy)).cs();
	}

	/**
	 * Follows getCause to the end, because load errors arrive wrapped and the checks look at the
	 * innermost type or message.
	 */
	static Throwable rootCause(Throwable t) {
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}

	@Test
	void loadsListsItemsAndPropertiesFromAllFiles() throws Exception {
		SpiritCodeSystem cs = new CSAccess<>("Shop", null).cs();
		CodeList colors = cs.getCL("colors");
		CodeItem red = colors.getCI("red");
		assertEquals("Red", red.getDisplay());
		assertEquals(3, red.getAttrValInt("weight"));
		assertTrue(red.getAttrValBool("active"));
		assertArrayEquals(new String[] {"a", "b"}, red.getAttrValStrgA("tags"));
		assertEquals("primary colours", colors.getCPText("note"));
		// shades sits inside another list yet is found by key from the code system itself.
		assertNotNull(cs.getCL("shades").getCI("dark"), "nested list indexed code-system wide");
		assertEquals("small", cs.getCL("sizes").getCI("S").getDisplay(), "second file");
		CodeItem settings = cs.getCI("settings");
		assertEquals("palette", ((StringValue) settings.getCI("name")).getValue());
		assertTrue(((BoolValue) settings.getCI("enabled")).boolValue());
		// IntValue keeps its value as text, so the check compares it with the string 3.
		assertEquals("3", ((IntValue) settings.getCI("size")).getValue());
		assertEquals("bright", settings.getCPText("motto"));
		assertTrue(CSAccess.csExists("Shop"));
		assertTrue(CSAccess.csLoaded(CodeSystemDef.valueOf("Shop")));
		// The store is expected to hand back the same instance that CSAccess loaded for this name
		// and a null language.
		assertSame(cs, CSStoreImpl.instance().getCS("Shop", null));
		assertEquals(CSLoadInfo.CSLoadStatus.SUCCESS, cs.getLoadInfo().getStatus());
	}

	@Test
	void loadErrorsEndTheLoad() throws Exception {
		// A duplicate key, and a changed key that clashes, both end the load with a
		// unique-attribute violation wrapped in other exceptions.
		assertInstanceOf(CodeSystemUniqueAttributeConstraintViolation.class,
				rootCause(assertThrows(CodeSystemException.class, () -> new CSAccess<>("DupKey", null))));
		assertInstanceOf(CodeSystemUniqueAttributeConstraintViolation.class,
				rootCause(assertThrows(CodeSystemException.class, () -> new CSAccess<>("UniqueChange", null))));
		assertThrows(CodeSystemNotExistsException.class, () -> new CSAccess<>("NoSuchSystem", null));
		assertFalse(CSAccess.csExists("NoSuchSystem"));
	}

	@Test
	void resolvesVariablesAfterAllFilesAreRead() throws Exception {
		// The system property is set before the load, because the load itself resolves the sys
		// variable.
		System.setProperty("vars.test", "fromSysProp");
		SpiritCodeSystem cs = new CSAccess<>("Vars", null).cs();
		CodeObject child = cs.getCI("settings").getCI("child");
		assertEquals("me", child.getAttrVal("up"));
		assertEquals("child", child.getAttrVal("self"));
		assertEquals("1", child.getAttrVal("root"));
		assertEquals("fromSysProp", child.getAttrVal("sys"));
		assertEquals(System.getenv("PATH"), child.getAttrVal("env"));
		// The expected value is the Base64 text of the string 1, the same value the root variable
		// gives.
		assertEquals(Base64.getEncoder().encodeToString("1".getBytes()), child.getAttrVal("b64"));
		assertEquals("mixed", child.getAttrVal("lower"));
		assertEquals("xMIXEDy", child.getAttrVal("upper"));
		assertEquals("[false]", child.getAttrVal("not"));
		// The key k_1 is only reachable if the list's index follows the key after a variable
		// changed it.
		assertEquals("k_1", cs.getCL("list").getCI("k_1").getKey(), "changed key moves the index");
	}

	@Test
	void resolvesLinksReferencesAndCollects() throws Exception {
		SpiritCodeSystem cs = new CSAccess<>("Refs", null).cs();
		CodeList base = cs.getCL("base");
		CodeList users = cs.getCL("users");
		// A link puts the very same instance into users, while a reference gets its own copy.
		assertSame(base.getCI("a"), users.getCI("la"), "link reuses the instance");
		CodeItem ra = users.getCI("ra");
		// The copy keeps the original's display and also carries the expected extra attribute and
		// property.
		assertNotSame(base.getCI("a"), ra, "reference clones");
		assertEquals("A", ra.getDisplay());
		assertEquals("1", ra.getAttrVal("extra"));
		assertEquals("pa", ra.getCPText("p"));
		assertSame(base.getCI("b"), users.getCI("linked").getCI("b"));
		CodeItem copiedC = users.getCI("copied").getCI("c");
		assertNotSame(base.getCI("c"), copiedC);
		assertEquals("C", copiedC.getDisplay());
		assertEquals(Arrays.asList(base.getCI("b")), users.getCI("collected").getChilds());
	}

	@Test
	void collectedItemsKeepTheirOwnParent() throws Exception {
		SpiritCodeSystem cs = new CSAccess<>("Col", null).cs();
		CodeList colors = cs.getCL("colors");
		CodeItem red = colors.getCI("red");
		// warm collects red and orange, yet red's path and hierarchical lookup still go through
		// colors, its own parent.
		assertEquals(Arrays.asList(red, colors.getCI("orange")), cs.getCL("warm").getChilds());
		assertEquals("Col/colors/red/", red.buildCfgHierarchyInfo());
		assertSame(colors.getCI("blue"), red.resolveHierarchical("blue"));
	}

	@Test
	void unresolvableLinkEndsTheLoadUnlessIgnored() throws Exception {
		Throwable e = assertThrows(CodeSystemException.class, () -> new CSAccess<>("BrokenRef", null));
		assertTrue(rootCause(e).getMessage().contains("nowhere"), e.getMessage());
		// With failures ignored the load completes, and the unresolved variable stays in the
		// attribute as literal text.
		CodeList users = load("BrokenRef", true, COBClassModelLoadStrategy.IMPL_CLASS_INSTANTIATION).getCL("users");
		assertNotNull(users.getCI("x"));
		assertEquals("${nowhere/z.a}", users.getCI("v").getAttrVal("val"));
	}

	@Test
	void inheritsFilesAndDirectories() throws Exception {
		// Writes the Heir system into the code-system directory at run time, with one inherit by
		// absolute file path, one by directory and one relative file path.
		File root = new File(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR());
		File heir = new File(root, "Heir");
		heir.mkdirs();
		String sizes = new File(root, "Shop/sizes.xml").getAbsolutePath();
		Files.writeString(new File(heir, "heir.xml").toPath(), "<SpiritCodeSystem><Inherit file=\"" + sizes
				+ "\"/><Inherit dir=\"Parts\"/><Inherit file=\"Shop/main.xml\"/></SpiritCodeSystem>");
		SpiritCodeSystem cs = new CSAccess<>("Heir", null).cs();
		assertNotNull(cs.getCL("sizes").getCI("M"));
		assertNotNull(cs.getCL("parts").getCI("bolt"));
		assertNotNull(cs.getCL("colors").getCI("red"));

		File missing = new File(root, "HeirMissing");
		missing.mkdirs();
		Files.writeString(new File(missing, "m.xml").toPath(), "<SpiritCodeSystem><Inherit file=\"nope.xml\"/>"
				+ "<Inherit dir=\"noDir\"/><CodeList key=\"own\"/></SpiritCodeSystem>");
		// Missing inherit targets end a strict load; with failures ignored they are skipped and
		// the file's own list still loads.
		assertThrows(CodeSystemException.class, () -> new CSAccess<>("HeirMissing", null));
		assertNotNull(load("HeirMissing", true, COBClassModelLoadStrategy.IMPL_CLASS_INSTANTIATION).getCL("own"));
	}

	@Test
	void xpathPutsSelectedElementsInItsPlace() throws Exception {
		CodeList picked = new CSAccess<>("XPathCs", null).cs().getCL("picked");
		// The XPath element yields two children here, and the second carries the group attribute.
		assertEquals(2, picked.getChilds().size());
		assertEquals("g", picked.getCI("x2").getAttrVal("group"));
		assertNotNull(new CSAccess<>("XPathCs", null).cs().getCL("pickedNs").getCI("n1"));
	}

	@Test
	void implementationClassesAndLoadStrategies(@TempDir Path tmp) throws Exception {
		SpiritCodeSystem impl = new CSAccess<>("ImplCs", null).cs();
		assertInstanceOf(ShopSystem.class, impl);
		assertInstanceOf(Gadget.class, impl.getCL("g1"));
		assertNotNull(impl.getCL("g1").getCI("i"));

		// Loose fails under the default policy. BASE_MODEL_ONLY_INSTANTIATION builds base model
		// classes instead, so t comes back as a plain CP.
		assertThrows(CodeSystemException.class, () -> new CSAccess<>("Loose", null));
		SpiritCodeSystem loose = load("Loose", false, COBClassModelLoadStrategy.BASE_MODEL_ONLY_INSTANTIATION);
		CodeObject thing = loose.getCP("t");
		assertInstanceOf(CP.class, thing);
		assertNotNull(thing.getCI("i"));

		File dir = tmp.resolve("Elsewhere").toFile();
		dir.mkdirs();
		Files.copy(new File(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR(), "Shop/sizes.xml").toPath(), dir.toPath().resolve("s.xml"));
		// A directory outside the code-system root loads straight through the store; reload reads
		// it again and still finds the list.
		SpiritCodeSystem elsewhere = CSStoreImpl.instance().loadCS(dir, null, false);
		assertNotNull(elsewhere.getCL("sizes").getCI("S"));
		assertNotNull(((CS) elsewhere).reload().getCL("sizes").getCI("S"));

		// Shop is loaded again here so that the pattern query and the list of loaded names see it,
		// whatever ran before.
		new CSAccess<>("Shop", null);
		assertTrue(CSStoreImpl.instance().getMatchingCS("Sho.*", null).stream().anyMatch(c -> "Shop".equals(c.getName())));
		assertTrue(Arrays.asList(CSStoreImpl.instance().allLoadedCS()).contains("Shop"));
	}

	@Test
	void functionValues() throws Exception {
		CodeObject red = new CSAccess<>("Shop", null).cs().getCL("colors").getCI("red");
		// UUID.fromString throws if the generated text is not a valid UUID, and that is the whole
		// check.
		UUID.fromString((String) red.functionValue(COB.COBFunctions.GENERATE_UUID, null));
		assertEquals("Shop/colors/red/", red.functionValue(COB.COBFunctions.PATH_VALUE, null));
		assertEquals(System.getProperty("user.dir"), red.functionValue(COB.COBFunctions.SYS_PROP, "user.dir"));
		// Functions also accept a single NAME:argument string, and PROC_NAME is expected to start
		// with the process id followed by @.
		assertEquals(System.getProperty("user.dir"), red.functionValue("SYS_PROP:user.dir"));
		assertNotNull(red.functionValue(COB.COBFunctions.LOCAL_HOST, null));
		assertNotNull(red.functionValue(COB.COBFunctions.LOCAL_IP, null));
		assertEquals(String.valueOf(ProcessHandle.current().pid()), red.functionValue(COB.COBFunctions.PROC_ID, null));
		assertTrue(((String) red.functionValue("PROC_NAME")).startsWith(ProcessHandle.current().pid() + "@"));
		// ATTRIBUTE_VALUE and ATTR_VALUE return the named attribute of the object.
		assertEquals("Red", red.functionValue(COB.COBFunctions.ATTRIBUTE_VALUE, "display"));
		assertEquals("#f00", red.functionValue("ATTR_VALUE:rgb"));
		assertEquals(System.getenv("PATH"), red.functionValue(COB.COBFunctions.ENV_VAR, "PATH"));
	}
}
