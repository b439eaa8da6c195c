/*
 * Tests reloading of code systems held by the shared CSStoreImpl singleton while COBReloadThread
 * runs in the background. write() puts files below the code system root from CSReaderJDOM,
 * system() builds a minimal code system with list "l", item "i" and an English language section,
 * and trigger() rewrites a code system's x.reload file. Because most reloads happen on another
 * thread, tests poll with eventually until replaced() sees a new store instance or a load status
 * changes. The store is shared by all tests, so each test works on its own code system folder
 * names.
 */
package com.lanbelor.cs;

import static com.lanbelor.cs.LanguageTest.eventually;
import static org.junit.jupiter.api.Assertions.*;

import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.cs.store.CSLoadInfo;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.cs.thread.COBReloadThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Reloads through the running COBReloadThread: the code systems below set reloadScanTime="1".
 */
class ReloadTest {

	/**
	 * One store for every test in this class; code systems loaded by one test stay loaded for the
	 * others.
	 */
	static final CSStoreImpl STORE = CSStoreImpl.instance();

	static File write(String file, String xml) throws IOException {
		// The path is relative to the code system root; an existing file is overwritten.
		File f = new File(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR(), file);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), xml);
		return f;
	}

	static void trigger(String csName) throws IOException {
		// The nanoTime text makes each trigger write different content from the previous one.
		write(csName + "/x.reload", "reload " + System.nanoTime());
	}

	static String system(String attributes, String display) {
		// For system("", "v1") the item i in list l shows "v1" and the LANG_EN item shows "EN v1";
		// attributes is spliced into the root tag, e.g. useOldInstanceOnReloadError="false".
		return "<SpiritCodeSystem reloadScanTime=\"1\" " + attributes + "><CodeList key=\"l\"><Item key=\"i\" display=\""
				+ display + "\"/></CodeList><Language key=\"LANG_EN\"><Item key=\"i\" display=\"EN " + display
				+ "\"/></Language></SpiritCodeSystem>";
	}

	static String display(SpiritCodeSystem cs) throws Exception {
		return cs.getCL("l").getCI("i").getDisplay();
	}

	static boolean replaced(String name, SpiritCodeSystem old) {
		try {
			// Identity comparison: a successful reload stores a new instance under the name, so
			// any instance other than old means the reload has finished; a null language asks for
			// the base code system.
			return STORE.getCS(name, null) != old;
		} catch (CodeSystemException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void triggerFileReloadsTheCodeSystem() throws Exception {
		write("ReloadA/a.xml", system("", "v1"));
		SpiritCodeSystem first = STORE.getCS("ReloadA", null);
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		first.addListener(new CSListener() {
			@Override
			public void reloadStart(SpiritCodeSystem cs) {
				events.add("start " + cs.getName());
			}

			@Override
			public void reloadFinihsed(SpiritCodeSystem cs) {
				events.add("finished " + cs.getName());
			}
		});
		// The "en" copy shows the LANG_EN display instead of the list's own.
		SpiritCodeSystem en = STORE.getCS("ReloadA", "en");
		assertEquals("EN v1", display(en));

		write("ReloadA/a.xml", system("", "v2"));
		trigger("ReloadA");
		assertTrue(eventually(() -> replaced("ReloadA", first)));
		SpiritCodeSystem second = STORE.getCS("ReloadA", null);
		assertEquals("v2", display(second));
		assertEquals(CSLoadInfo.CSLoadStatus.SUCCESS, second.getLoadInfo().getStatus());
		// The listener on the first instance gets exactly one start and one finish, in that order,
		// with the code system's name.
		assertEquals(List.of("start ReloadA", "finished ReloadA"), events);
		SpiritCodeSystem en2 = STORE.getCS("ReloadA", "en");
		// Reloading also rebuilds the language copy rather than keeping the old one.
		assertNotSame(en, en2);
		assertEquals("EN v2", display(en2));

		write("ReloadA/a.xml", system("", "v3"));
		trigger("ReloadA");
		assertTrue(eventually(() -> replaced("ReloadA", second)));
		assertEquals("v3", display(STORE.getCS("ReloadA", null)));
		// Four events after the second reload show the listener was carried over to the reloaded
		// instance.
		assertEquals(4, events.size());
	}

	@Test
	void codeSystemWatchingAnotherTriggerIsReloaded() throws Exception {
		write("ReloadBase/b.xml", system("", "base1"));
		// The watcher inherits the base file and watches the base's trigger file, so touching the
		// base's trigger must reload the watcher.
		write("ReloadWatcher/w.xml",
				"<SpiritCodeSystem><Inherit file=\"ReloadBase/b.xml\" watchFile=\"ReloadBase/x.reload\"/></SpiritCodeSystem>");
		SpiritCodeSystem watcher = STORE.getCS("ReloadWatcher", null);
		assertEquals("base1", display(watcher));
		write("ReloadBase/b.xml", system("", "base2"));
		trigger("ReloadBase");
		assertTrue(eventually(() -> replaced("ReloadWatcher", watcher)));
		assertEquals("base2", display(STORE.getCS("ReloadWatcher", null)));
		// The base was never requested from the store, and its trigger firing does not load it.
		assertFalse(STORE.loaded("ReloadBase"));
	}

	@Test
	void failedReloadKeepsTheOldInstanceUnlessToldOtherwise() throws Exception {
		write("ReloadFail/f.xml", system("", "ok"));
		write("ReloadStrict/s.xml", system("useOldInstanceOnReloadError=\"false\"", "ok"));
		write("ReloadIdle/i.xml", system("", "idle"));
		SpiritCodeSystem kept = STORE.getCS("ReloadFail", null);
		SpiritCodeSystem strict = STORE.getCS("ReloadStrict", null);

		write("ReloadFail/f.xml", "<SpiritCodeSystem><broken");
		write("ReloadStrict/s.xml", "<SpiritCodeSystem><broken");
		// The idle code system, never loaded, is triggered first so the test can check that a
		// trigger alone does not load it.
		trigger("ReloadIdle");
		trigger("ReloadStrict");
		trigger("ReloadFail");
		assertTrue(eventually(() -> kept.getLoadInfo().getStatus() == CSLoadInfo.CSLoadStatus.FAILED));
		// By default a failed reload keeps the old instance in the store, marks it FAILED, records
		// the error and keeps the old content.
		assertSame(kept, STORE.getCS("ReloadFail", null));
		assertNotNull(kept.getLoadInfo().getError());
		assertEquals("ok", display(kept));
		assertFalse(STORE.loaded("ReloadIdle"));

		assertTrue(eventually(() -> strict.getLoadInfo().getStatus() == CSLoadInfo.CSLoadStatus.FAILED));
		// With useOldInstanceOnReloadError="false" a reload of the broken file throws instead of
		// keeping the old instance.
		assertThrows(CodeSystemException.class, () -> STORE.reloadCS("ReloadStrict"));
	}

	@Test
	void everyWatcherIsReloadedWhenOneHasALanguageCopy() throws Exception {
		// Both ReloadWatch and ReloadZoo declare this same Inherit, so both watch ReloadRel's
		// trigger file.
		String inherit = "<Inherit key=\"w\" watchFile=\"ReloadRel/x.reload\"/>";
		write("ReloadRel/r.xml", system("", "rel"));
		write("ReloadWatch/w.xml", system("", "watch").replace("<CodeList", inherit + "<CodeList"));
		write("ReloadZoo/z.xml", "<SpiritCodeSystem>" + inherit + "</SpiritCodeSystem>");
		SpiritCodeSystem rel = STORE.getCS("ReloadRel", null);
		SpiritCodeSystem watch = STORE.getCS("ReloadWatch", null);
		SpiritCodeSystem zoo = STORE.getCS("ReloadZoo", null);
		// Fetching the English copy first makes sure one watcher has a language copy when the
		// reload runs.
		assertEquals("EN watch", display(STORE.getCS("ReloadWatch", "en")));
		HashMap<String, String> triggers = new HashMap<>();
		// The trigger map is keyed by the absolute trigger file path; reload() is called directly,
		// so the results are checked at once without polling.
		triggers.put(new File(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR(), "ReloadRel/x.reload").getAbsolutePath(), null);
		COBReloadThread.instance().reload(triggers);
		assertTrue(replaced("ReloadRel", rel));
		assertTrue(replaced("ReloadWatch", watch));
		assertTrue(replaced("ReloadZoo", zoo));
	}

	@Test
	void failedReloadKeepsContentAfterALanguageWithoutList() throws Exception {
		write("ReloadFr/f.xml", system("", "ok"));
		SpiritCodeSystem kept = STORE.getCS("ReloadFr", null);
		// ReloadFr has no French language section, and the store returns the base instance itself
		// for "fr".
		assertSame(kept, STORE.getCS("ReloadFr", "fr"));
		write("ReloadFr/f.xml", "<SpiritCodeSystem><broken");
		trigger("ReloadFr");
		assertTrue(eventually(() -> kept.getLoadInfo().getStatus() == CSLoadInfo.CSLoadStatus.FAILED));
		// The failed reload still leaves the loaded content readable on the kept instance.
		assertEquals("ok", display(kept));
	}

	@Test
	void languageCopySharesTheListeners() throws Exception {
		write("ReloadListen/l.xml", system("", "v1"));
		AtomicInteger reloads = new AtomicInteger();
		CSListener listener = new CSListener() {
			@Override
			public void reloadStart(SpiritCodeSystem cs) {
			}

			@Override
			public void reloadFinihsed(SpiritCodeSystem cs) {
				reloads.incrementAndGet();
			}
		};
		STORE.getCS("ReloadListen", null).addListener(listener);
		// A listener added to the base instance is the first listener of the English copy; the
		// cast to CS exposes listeners().
		assertSame(listener, ((CS) STORE.getCS("ReloadListen", "en")).listeners().get(0));
	}
}
