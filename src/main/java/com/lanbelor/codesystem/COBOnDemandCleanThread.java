package com.lanbelor.codesystem;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.codesystem.model.COBBaseCfgAttributes;
import com.lanbelor.codesystem.model.Language;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.generalpurpose.utils.thread.pool.SThreadFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unloads on-demand lists, and drops language copies of code systems from the store, once they
 * stay unused for longer than their unloadAfter seconds. Looks at them about once a second.
 */
public final class COBOnDemandCleanThread {

	private static final Logger logger = LogManager.getLogger(COBOnDemandCleanThread.class.getName());
	private static final COBOnDemandCleanThread instance = new COBOnDemandCleanThread();

	private final List<Watched> onDemandCOBs = new ArrayList<Watched>();
	private final List<Watched> langCSs = new ArrayList<Watched>();
	private ScheduledExecutorService scheduledExecutorService = null;

	/** One watched object, its unloadAfter in milliseconds and when it was last seen used. */
	private static class Watched {
		final CL cob;
		final long unloadAfterMs;
		long lastUsed = System.currentTimeMillis();

		Watched(CodeObject cob) throws CodeSystemException {
			this.cob = (CL) cob;
			this.unloadAfterMs = COBBaseCfgAttributes.ATTR_UNLOAD_AFTER.value(cob) * 1000L;
		}

		/** An object touched since the last look counts as used now; the flag is reset. */
		boolean unusedTooLong(long now) {
			if (cob.isTouched()) {
				cob.setTouched(false);
				lastUsed = now;
			}
			return now - lastUsed > unloadAfterMs;
		}
	}

	private COBOnDemandCleanThread() {
	}

	public static COBOnDemandCleanThread instance() {
		return instance;
	}

	/**
	 * Watches an on-demand list that carries unloadAfter.
	 */
	public synchronized void addOnDemandCOB2Monitor(CodeObject cob) throws CodeSystemException {
		onDemandCOBs.add(new Watched(cob));
		start();
	}

	/**
	 * Watches a language copy whose code system carries unloadAfter.
	 */
	public synchronized void addLangCOB2Monitor(SpiritCodeSystem cs) throws CodeSystemException {
		langCSs.add(new Watched(cs));
		start();
	}

	private void start() {
		if (scheduledExecutorService == null) {
			scheduledExecutorService = Executors.newScheduledThreadPool(1, new SThreadFactory("COBOnDemandCleanThread"));
			scheduledExecutorService.scheduleWithFixedDelay(this::clean, 1, 1, TimeUnit.SECONDS);
		}
	}

	private synchronized void clean() {
		long now = System.currentTimeMillis();
		for (Watched w : onDemandCOBs) {
			if (w.unusedTooLong(now) && w.cob.isLoaded()) {
				logger.debug("unload unused onDemand COB :" + w.cob.buildCfgHierarchyInfo());
				w.cob.unLoadOnDemand();
			}
		}
		for (Iterator<Watched> it = langCSs.iterator(); it.hasNext();) {
			Watched w = it.next();
			if (w.unusedTooLong(now)) {
				logger.debug("remove unused language CS :" + w.cob.getKey());
				it.remove();
				CSStoreImpl.instance().removeCS(w.cob.getKey());
				w.cob.unLoadOnDemand();
			}
		}
	}

	/**
	 * Unloads at once the watched Language lists of the given language.
	 */
	public synchronized void unloadLangLanguage(String lang) {
		if (lang == null) {
			return;
		}
		for (Watched w : onDemandCOBs) {
			if (w.cob instanceof Language && w.cob.getKey().endsWith("_" + lang)) {
				w.cob.unLoadOnDemand();
			}
		}
	}

	/**
	 * Stops watching the on-demand lists of the code system and its language copies.
	 */
	public synchronized void clearForReload(SpiritCodeSystem cs) {
		onDemandCOBs.removeIf(w -> w.cob.getCS() == cs);
		langCSs.removeIf(w -> cs.getKey().equals(w.cob.getAttrVal("orgKey")));
	}
}
