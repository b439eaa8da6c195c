package com.lanbelor.cs;

import static org.junit.jupiter.api.Assertions.*;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.model.BoolValue;
import com.lanbelor.codesystem.model.IntValue;
import com.lanbelor.codesystem.model.StringValue;
import com.lanbelor.cs.store.CSLoadInfo;
import com.lanbelor.cs.store.CSStoreImpl;

import org.junit.jupiter.api.Test;

class LoadCodeSystemTest {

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
		assertNotNull(cs.getCL("shades").getCI("dark"), "nested list indexed code-system wide");
		assertEquals("small", cs.getCL("sizes").getCI("S").getDisplay(), "second file");
		CodeItem settings = cs.getCI("settings");
		assertEquals("palette", ((StringValue) settings.getCI("name")).getValue());
		assertTrue(((BoolValue) settings.getCI("enabled")).boolValue());
		assertEquals("3", ((IntValue) settings.getCI("size")).getValue());
		assertEquals("bright", settings.getCPText("motto"));
		assertTrue(CSAccess.csExists("Shop"));
		assertSame(cs, CSStoreImpl.instance().getCS("Shop", null));
		assertEquals(CSLoadInfo.CSLoadStatus.SUCCESS, cs.getLoadInfo().getStatus());
	}
}
