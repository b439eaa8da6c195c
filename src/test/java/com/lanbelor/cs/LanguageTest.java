/*
 * Checks language copies of code systems held in the shared store. It covers translated displays,
 * langRef lists and their fallbacks, on-demand lists that load on use and unload when idle, and
 * removal of unused language copies. The timing checks poll with eventually, because unloading
 * happens on a background schedule.
 */
package com.lanbelor.cs;

import static org.junit.jupiter.api.Assertions.*;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.cs.store.CSStoreImpl;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class LanguageTest {

	static final CSStoreImpl STORE = CSStoreImpl.instance();

	/** Waits up to ten seconds for the condition. */
	static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for at most 100 rounds, then returns one final reading, so a
		// condition met during the last sleep still counts.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	static String display(SpiritCodeSystem cs, String list, String item) throws Exception {
		return cs.getCL(list).getCI(item).getDisplay();
	}

	@Test
	void languageCopiesTranslateDisplays() throws Exception {
		SpiritCodeSystem en = STORE.getCS("Lang", "en");
		SpiritCodeSystem de = new CSAccess<>("Lang", "de").cs();
		SpiritCodeSystem plain = STORE.getCS("Lang", null);
		assertEquals("Red", display(en, "colors", "red"));
		assertEquals("Blue", display(en, "colors", "blue"));
		assertEquals("Rot", display(de, "colors", "red"));
		assertEquals("red default", display(plain, "colors", "red"));
		assertEquals("blue", display(plain, "colors", "blue"));
		// The language code is expected to match regardless of case. A language with no list gives
		// back the plain instance.
		assertSame(en, STORE.getCS("Lang", "EN"));
		assertSame(plain, STORE.getCS("Lang", "fr"), "no list for the language");

		assertEquals("Paint", en.getCI("paint").getDisplay(), "langRef list");
		assertEquals("Crimson", en.getCI("paint").getCI("red").getDisplay(), "children use the langRef list");
		// With no German langRef list, the child falls back to the flat language list.
		assertEquals("Rot", de.getCI("paint").getCI("red").getDisplay(), "no Colors_DE: the flat list");
	}

	@Test
	void rootLanguageTranslatesTheDefaultInstance() throws Exception {
		SpiritCodeSystem cs = STORE.getCS("LangDefault", null);
		assertEquals("Rot", display(cs, "colors", "red"));
		assertSame(cs, STORE.getCS("LangDefault", "de"));
	}

	@Test
	void onDemandListLoadsOnUseAndUnloadsWhenUnused() throws Exception {
		SpiritCodeSystem cs = STORE.getCS("OnDemand", null);
		assertTrue(cs.clExists("big"));
		assertFalse(cs.clIsLoaded("big"));
		CodeList big = cs.getCL("big");
		assertNotNull(big.getCI("i1"));
		assertTrue(cs.clIsLoaded("big"));
		// The lambda wraps the checked exception, because BooleanSupplier cannot throw it.
		assertTrue(eventually(() -> {
			try {
				return !cs.clIsLoaded("big");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
		// The held reference still works after unloading, because using it loads the list again.
		assertNotNull(big.getCI("i2"), "a held list loads again");
	}

	@Test
	void unusedLanguageCopyLeavesTheStore() throws Exception {
		SpiritCodeSystem en = STORE.getCS("LangUnload", "en");
		assertEquals("Red", display(en, "colors", "red"));
		assertTrue(eventually(() -> !STORE.loaded("LangUnload_EN")));
		SpiritCodeSystem again = STORE.getCS("LangUnload", "en");
		assertNotSame(en, again);
		assertEquals("Red", display(again, "colors", "red"));
		// Removing the copy keeps it out of the shared store for later tests.
		STORE.removeCS("LangUnload_EN");
	}
}
