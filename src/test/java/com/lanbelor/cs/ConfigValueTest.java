/*
 * Checks typed configuration values read from the test code system Cfg. It covers attribute values
 * with defaults, mandatory checks and parse errors, child lists chosen by filters, and how
 * declared values are recorded in COBClassModel. Each check builds its value objects inline and
 * reads them from a loaded object.
 */
package com.lanbelor.cs;

import static org.junit.jupiter.api.Assertions.*;

import com.lanbelor.codesystem.access.AttrCfgBool;
import com.lanbelor.codesystem.access.AttrCfgInt;
import com.lanbelor.codesystem.access.AttrCfgIntArray;
import com.lanbelor.codesystem.access.AttrCfgLong;
import com.lanbelor.codesystem.access.AttrCfgLongArray;
import com.lanbelor.codesystem.access.AttrCfgStr;
import com.lanbelor.codesystem.access.COBCfgValueBase;
import com.lanbelor.codesystem.access.COBCfgValueBase.COBCfgValueResolver;
import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CobCfgIterator;
import com.lanbelor.codesystem.access.CobCfgIteratorSimple;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CSMandatoryValueIsNullException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.COBBaseCfgAttributes;
import com.lanbelor.codesystem.model.COBIteratorFilterElementName;
import com.lanbelor.codesystem.model.COBIteratorFilterType;
import com.lanbelor.codesystem.model.COBType;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class ConfigValueTest {

	static final COBCfgValueResolver ONLY = COBCfgValueResolver.COB_ONLY;

	@Test
	void attributeValuesAreTypedWithDefaultsAndMandatoryChecks() throws Exception {
		// CSAccess with a null language loads Cfg; c is the item whose attributes most checks
		// read.
		SpiritCodeSystem cs = new CSAccess<>("Cfg", null).cs();
		CodeItem c = cs.getCI("c");
		assertEquals("text", new AttrCfgStr("s", CodeObject.class, ONLY, null, true, "d").value(c));
		assertEquals(Boolean.TRUE, new AttrCfgBool("b", CodeObject.class, ONLY, false, true, "d").value(c));
		assertEquals(7, new AttrCfgInt("i", CodeObject.class, ONLY, null, true, "d").value(c));
		assertEquals(9000000000L, new AttrCfgLong("l", CodeObject.class, ONLY, null, true, "d").value(c));
		// The message marks this long as coming from a child of parent, not from an attribute of
		// parent itself.
		assertEquals(5L, new AttrCfgLong("l", CodeObject.class, ONLY, null, true, "d").value(cs.getCI("parent")), "from a child");
		assertArrayEquals(new Integer[] {1, 2, 3}, new AttrCfgIntArray("ia", CodeObject.class, ONLY, null, true, "d").value(c));
		assertArrayEquals(new Long[] {4L, 5L}, new AttrCfgLongArray("la", CodeObject.class, ONLY, null, true, "d").value(c));

		// An absent attribute reads null, so the given default comes back; with a null default and
		// mandatory false, value returns null.
		assertEquals("def", new AttrCfgStr("none", CodeObject.class, ONLY, "def", false, "d").value(c));
		assertEquals(Boolean.FALSE, new AttrCfgBool("none", CodeObject.class, ONLY, false, false, "d").value(c));
		assertEquals(4, new AttrCfgInt("none", CodeObject.class, ONLY, 4, false, "d").value(c));
		assertNull(new AttrCfgInt("none", CodeObject.class, ONLY, null, false, "d").value(c));

		// Each typed reader, given a null default and mandatory true, must throw for the absent
		// attribute none. The message must name the ident in quotes and the hierarchy path Cfg/c/.
		for (COBCfgValueBase<?> mandatory : Arrays.asList(new AttrCfgStr("none", CodeObject.class, ONLY, null, true, "d"),
				new AttrCfgBool("none", CodeObject.class, ONLY, null, true, "d"),
				new AttrCfgInt("none", CodeObject.class, ONLY, null, true, "d"),
				new AttrCfgLong("none", CodeObject.class, ONLY, null, true, "d"),
				new AttrCfgIntArray("none", CodeObject.class, ONLY, null, true, "d"),
				new AttrCfgLongArray("none", CodeObject.class, ONLY, null, true, "d"))) {
			CSMandatoryValueIsNullException e = assertThrows(CSMandatoryValueIsNullException.class, () -> mandatory.value(c));
			assertTrue(e.getMessage().contains("'none'") && e.getMessage().contains("Cfg/c/"), e.getMessage());
		}
		// badB and badI hold text that the boolean and integer parsing rejects; the parse
		// exception comes out of value as it is.
		assertThrows(IllegalArgumentException.class, () -> new AttrCfgBool("badB", CodeObject.class, ONLY, null, false, "d").value(c));
		assertThrows(NumberFormatException.class, () -> new AttrCfgInt("badI", CodeObject.class, ONLY, null, false, "d").value(c));
	}

	@Test
	void childValuesMatchTheirFilter() throws Exception {
		CodeItem kids = new CSAccess<>("Cfg", null).cs().getCI("kids");
		// COBCHILDS is expected to equal the item's whole child list, unfiltered.
		assertEquals(kids.getChilds(), COBBaseCfgAttributes.COBCHILDS.value(kids));
		// The type filter keeps only CodeItem children, so of kids just k1 passes; the
		// element-name filter below keeps just the Property p1.
		List<CodeItem> items = new CobCfgIterator<CodeItem>(new COBIteratorFilterType(COBType.CodeItem), CodeObject.class,
				CodeItem.class, false, "d").value(kids).getList();
		assertEquals(Arrays.asList(kids.getCI("k1")), items);
		List<CodeObject> props = new CobCfgIteratorSimple<CodeObject>(new COBIteratorFilterElementName("Property"),
				CodeObject.class, CodeObject.class, false, "d").value(kids).getList();
		assertEquals(Arrays.asList(kids.getCP("p1")), props);
	}

	@Test
	void declaredValuesAreRecordedInTheClassModel() {
		// Constructing a CI loads and initialises that class before the model is queried.
		new CI();
		COBClassModel model = COBClassModel.instance();
		COBClassModel.COBClassInfo ciInfo = model.classInfo(CI.class.getName());
		Predicate<COBCfgValueBase<?>> ciKey = v -> v.callerClass() == CI.class && "key".equals(v.ident());
		assertTrue(ciInfo.cfgValues().stream().anyMatch(ciKey));
		assertTrue(ciInfo.elements().contains("Item"));
		// Every element name of CI must also hold the value, because the base constructor adds
		// each declared value to each element's info.
		for (String element : ciInfo.elements()) {
			assertTrue(model.elementInfo(element).cfgValues().stream().anyMatch(ciKey), element);
		}
	}
}
