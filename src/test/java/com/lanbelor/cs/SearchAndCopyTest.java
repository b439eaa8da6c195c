/*
 * Tests search, filtering and copying on the test code system "Shop", loaded through CSAccess.
 * find() runs findObjects with a filter and returns the distinct keys of the hits in the order
 * found. dump() renders a tree as text with sorted attributes and children in order, so the deep
 * copy, simple conversion and store clone can each be compared with the loaded original by plain
 * string equality.
 */
package com.lanbelor.cs;

import static org.junit.jupiter.api.Assertions.*;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.COBIteratorFilterActive;
import com.lanbelor.codesystem.model.COBIteratorFilterAttribute;
import com.lanbelor.codesystem.model.COBIteratorFilterAttributesIndexOf;
import com.lanbelor.codesystem.model.COBIteratorFilterClassName;
import com.lanbelor.codesystem.model.COBIteratorFilterElementName;
import com.lanbelor.codesystem.model.COBIteratorFilterGroup;
import com.lanbelor.codesystem.model.COBIteratorFilterIndexOf;
import com.lanbelor.codesystem.model.COBIteratorFilterIndexed;
import com.lanbelor.codesystem.model.COBIteratorFilterRegEx;
import com.lanbelor.codesystem.model.COBIteratorFilterType;
import com.lanbelor.codesystem.model.COBKeyFilter;
import com.lanbelor.codesystem.model.COBListFilter;
import com.lanbelor.codesystem.model.COBMatcher;
import com.lanbelor.codesystem.model.COBType;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.util.CodeSystemConfigGwtConverter;
import com.lanbelor.codesystem.util.MappingUtil;
import com.lanbelor.cs.store.CSStoreImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SearchAndCopyTest {

	static List<String> keys(List<? extends CodeObject> cobs) {
		return cobs.stream().map(CodeObject::getKey).collect(Collectors.toList());
	}

	static List<String> find(CodeObject cob, COBIteratorFilter filter) throws Exception {
		List<CodeObject> found = new ArrayList<>();
		cob.findObjects(filter, found, false);
		// distinct() keeps the first occurrence, so a key reported more than once counts once and
		// order is kept.
		return keys(found).stream().distinct().collect(Collectors.toList());
	}

	/** The tree as text: element name and attributes of each object, children in order. */
	static String dump(CodeObject cob) {
		// A TreeMap sorts attributes by name so map iteration order cannot change the text;
		// originalClass is dropped so copies that carry that attribute still compare equal.
		Map<String, String> attributes = new TreeMap<>(cob.getAttributes());
		attributes.remove("originalClass");
		// An element Item with key=red and display=Red becomes "Item{display=Red, key=red}",
		// followed by each child's dump in parentheses.
		StringBuilder sb = new StringBuilder(cob.getElemName() + attributes);
		// A null child list marks a leaf, which adds nothing after its own text.
		if (cob.getChilds() != null) {
			for (CodeObject child : cob.getChilds()) {
				sb.append('(').append(dump(child)).append(')');
			}
		}
		return sb.toString();
	}

	@Test
	void searchesALoadedCodeSystem() throws Exception {
		SpiritCodeSystem cs = new CSAccess<>("Shop", null).cs();
		CodeList colors = cs.getCL("colors");
		CodeItem red = colors.getCI("red");
		CodeItem dark = cs.getCL("shades").getCI("dark");
		assertEquals("M", cs.filterKey("M", "[0-9]").getKey());
		assertEquals("M", cs.filterValue("2", 2).getKey());
		assertEquals(Arrays.asList("dark"), find(cs, new COBIteratorFilterAttribute("display", "Dark", false)));
		// The resolved object is the same instance already held in colors, not a copy.
		assertSame(red, dark.resolveHierarchical("red"));
		assertEquals("settings", dark.resolveHierarchical(new COBIteratorFilterElementName("Properties")).getKey());
		assertEquals("note", dark.resolveHierarchicalByElemName("CodeProperty").getKey());

		IteratorCOB<CodeItem> items = colors.iteratorCI();
		// getList consumes the iterator, so hasNext is false afterwards and reset() is needed
		// before getKeyMap can walk it again.
		assertEquals(2, items.calculateCount());
		assertEquals(Arrays.asList("red", "green"), keys(items.getList()));
		assertFalse(items.hasNext());
		items.reset();
		// The key map keeps the list order red, green.
		assertEquals(Arrays.asList("red", "green"), new ArrayList<>(items.getKeyMap(true).keySet()));
		CodeItem[] itemArray = colors.iteratorCI().getArray();
		assertEquals(2, itemArray.length);

		// The active filter keeps red and leaves out green, so green is marked inactive in Shop.
		List<CodeObject> active = new COBListFilter<>(cs, new COBIteratorFilterActive(), 5, false).filter();
		assertTrue(active.contains(red));
		assertFalse(active.contains(colors.getCI("green")));
		assertEquals("S", new COBKeyFilter<>(cs, "S", "1", 1).filter().getKey());
		assertEquals(Arrays.asList("S"), keys(new COBMatcher<>("CodeList/Item", "display=small").getMatchingChilds(cs)));
		assertTrue(keys(new COBMatcher<>("*", "display=Dark").getMatchingChilds(cs)).contains("dark"));

		// Only objects passing both filters are returned: red is an Item but fails the regex
		// "gr.*", and leaves only green.
		assertEquals(Arrays.asList("green"), find(cs, new COBIteratorFilterGroup(new COBIteratorFilterElementName("Item"),
				new COBIteratorFilterRegEx("gr.*", true, false))));
		assertEquals(Arrays.asList("enabled"), find(cs, new COBIteratorFilterClassName("BoolValue")));
		assertEquals(Arrays.asList("red"), find(colors, new COBIteratorFilterIndexed("red")));
		// The upper-case "REE" still matches green, so with these flags the search ignores case.
		assertEquals(Arrays.asList("green"), find(colors, new COBIteratorFilterIndexOf("REE", true, false)));
		assertEquals(Arrays.asList("red"), find(cs, new COBIteratorFilterAttributesIndexOf(Map.of("rgb", "F0"))));
		// Only the two CodeProperty objects, note and motto, have that type; the order follows the
		// tree walk.
		assertEquals(Arrays.asList("note", "motto"), find(cs, new COBIteratorFilterType(COBType.CodeProperty)));
		assertEquals("Colour Red is #f00!", MappingUtil.rplcLinksWithAttributes("Colour ${display} is ${rgb.x}!", red));
	}

	@Test
	void copiesReadTheSame() throws Exception {
		SpiritCodeSystem cs = new CSAccess<>("Shop", null).cs();
		// The dump of the loaded original is the baseline every copy must reproduce.
		String original = dump(cs);
		SpiritCodeSystem recreated = CodeSystemConfigGwtConverter.recreateCodeObjectCodeSystemAndInit(cs);
		assertEquals(original, dump(recreated));
		// The recreated tree holds new objects, and they are already initialised.
		assertNotSame(cs.getCL("colors"), recreated.getCL("colors"));
		assertTrue(((COB) recreated.getCL("colors").getCI("red")).isAfterInitCsCalled());

		SpiritCodeSystem simple = CodeSystemConfigGwtConverter.convertToSimpleCodeSystem(cs);
		assertEquals(original, dump(simple));
		// Converting to a simple code system must not add an originalClass attribute to the source
		// objects.
		assertNull(cs.getCL("colors").getAttrVal("originalClass"), "the original is left as it was");

		// The clone has equal content, is flagged as a clone and has its own child objects.
		COB clone = CSStoreImpl.cloneMe((COB) cs, false);
		assertEquals(original, dump(clone));
		assertTrue(clone.isClone());
		assertNotSame(cs.getCL("colors"), clone.getCL("colors"));

		Map<String, CodeList> ordered = new LinkedHashMap<>();
		ordered.put("z", cs.getCL("colors"));
		ordered.put("a", cs.getCL("sizes"));
		// Keys come back as z, a, so the recreated map keeps insertion order rather than sorting.
		assertEquals(Arrays.asList("z", "a"),
				new ArrayList<>(CodeSystemConfigGwtConverter.recreateCodeObjectAndInitTyped(ordered).keySet()));

		COB empty = new CI();
		empty.setAttributes(new HashMap<>());
		// An object with an empty attribute map prints the "No Attributes set" text instead of
		// failing.
		assertTrue(empty.toString().contains("No Attributes set"));
	}
}
