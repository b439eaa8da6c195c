/*
 * Keeps loaded code systems in _mapCS. getCS loads a missing one through the reader and caches it;
 * for a language other than the instance's own, setLanguageDisplays then builds and caches a
 * language-specific copy. reloadCS drops every language entry derived from a key, reloads the
 * default instance, swaps it into the map and notifies the old instance's listeners. The static
 * initializer builds the shared instance and starts the reload thread. A failure there is kept in
 * initError, and from then on getCS and loadCS throw instead of reading.
 */
package com.lanbelor.cs.store;

import com.rits.cloning.Cloner;
import com.lanbelor.codesystem.COBOnDemandCleanThread;
import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.Language;
import com.lanbelor.codesystem.reader.CSReader;
import com.lanbelor.cs.reader.COBClassModelLoaderPolicy;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.cs.reader.LangUtil;
import com.lanbelor.cs.thread.COBReloadThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cache of code systems keyed by name. Language variants are stored under key + "_" + lang; for
 * example, "ORDERS" with "de" is cached as "ORDERS_DE". Reads and writes are guarded by
 * synchronized(_mapCS).
 */
public class CSStoreImpl {

	private HashMap<String, SpiritCodeSystem> 	_mapCS						= new HashMap<String, SpiritCodeSystem>();
	
	/**
	 * Default loader policy; newCsStoreImpl swaps in a reader with a caller-chosen policy.
	 */
	private CSReader 							reader						= new CSReaderJDOM(
						new COBClassModelLoaderPolicy());
	
	private static CSStoreImpl 					_instance					= new CSStoreImpl();
	
	private static Throwable 					initError					= null;
	
	/** Reference to the package own logging facility */
	private static final Logger logger 		= LogManager.getLogger(CSStoreImpl.class.getName());

	static {
	
		// Static fields initialize in text order, so _instance already exists here. A throwable
		// from starting the reload thread is stored instead of failing class loading.
		try {
			
			CSStoreImpl.instance();			
		
			startReloadThread();
		
			initError							= null;
			
		} catch (Throwable e) {

			initError							= e;
			
			initError.printStackTrace();
			
		}
	
	}
	
	/**
	 * Builds a separate store with its own empty map; it is not the instance returned by
	 * instance().
	 */
	public static CSStoreImpl newCsStoreImpl(COBClassModelLoaderPolicy classModelLoaderPolicy) {
		
		CSStoreImpl impl						= new CSStoreImpl();
		
		impl.reader								= new CSReaderJDOM(classModelLoaderPolicy);
		
		return impl;
		
	}
	
	public CSStoreImpl() {
		
	}
	
	public static void stopReloadThread() {
	
		COBReloadThread.instance().stop();
		
	}
	
	public static void startReloadThread() {
		
		COBReloadThread.instance().start();
		
	}
	
	/**
	 * Checks the cache only, with the exact key, so a language variant is found only by its full
	 * key, e.g. "ORDERS_DE".
	 */
	public boolean loaded(String key) {
	
		return cached(key) != null;
		
	}
	
	private SpiritCodeSystem cached(String key) {
		
		synchronized (_mapCS) {
			
			return _mapCS.get(key);
			
		}
		
	}
	
	public boolean exists(String key) {
		
		return reader.csExists(key);
		
	}
	
	/**
	 * String.matches needs the whole key to match, and variant keys are included: "ORDERS.*"
	 * returns both "ORDERS" and "ORDERS_DE".
	 */
	public ArrayList<SpiritCodeSystem> getMatchingCS(String regEx, String lang) throws CodeSystemException {
		
		if (regEx == null) throw new IllegalArgumentException("Given Regex to get matching CodeSystems is NULL!");
			
		ArrayList<SpiritCodeSystem> list	= new ArrayList<>();
		
		synchronized (_mapCS) {
			
			Iterator<String> keys				= _mapCS.keySet().iterator();
			
			while(keys.hasNext()) {
				
				String key						= keys.next();
				
				if (key.matches(regEx)) list.add(_mapCS.get(key));
				
			}
			
		}	

		return list;
		
	}
	
	public SpiritCodeSystem getCS(String key, String lang) throws CodeSystemException {
		
		if (initError != null) throw new CodeSystemException("CCStoreImpl having initError :"+initError.getMessage(), initError);
		
		long stop 								= System.currentTimeMillis();
		
		// Languages are upper-cased so "de" and "DE" share one cache entry.
		if (lang != null) lang 					= lang.toUpperCase();
		
		// Fast path that checks the language variant first.
		SpiritCodeSystem csLang					= cached(key+"_"+lang);
		
		if (csLang != null) {
			
			if (logger.isDebugEnabled())
				logger.debug("return LANG specific CS :"+key+"_"+lang+", from cache in :"+(System.currentTimeMillis()-stop) +".ms");
			
			return csLang;
			
		}
		
		SpiritCodeSystem cs						= cached(key);
		
		if (cs == null) {
			
			// The key is checked again inside the lock so two threads that both missed the cache
			// do not load it twice. The load itself runs while the lock is held, so every other
			// map access waits for it, and a failed load caches nothing.
			synchronized (_mapCS) {
			
				cs 								= _mapCS.get(key);
				
				if (cs == null) {
					
					if (logger.isDebugEnabled())
						logger.debug("CS '"+key+"' is null - loadCS now");
					
					cs							= reader.loadCS(key);
					
					_mapCS.put(key, cs);
					
					cs.setLoadInfo(new CSLoadInfo(CSLoadInfo.CSLoadStatus.SUCCESS));
					
				}
				
			}
			
		}
		
		if (lang == null) {
		
			if (logger.isDebugEnabled())
				logger.debug("NO language provided for access - return default CS '"+key+"' in :"+(System.currentTimeMillis()-stop)+".ms");
			
			return cs;
			
		}
		
		// A request for the instance's own language returns the default instance without creating
		// a variant entry.
		if (lang.equals(cs.getLanguage())) {
		
			if (logger.isDebugEnabled())
				logger.debug("Default language '"+cs.getLanguage()+"' matches lang for access - return default CS '"+key+"' in :"+(System.currentTimeMillis()-stop)+".ms");
				
			return cs;

		}
		
		return setLanguageDisplays(cs, lang, key, stop, true);
		
	}
	
	/**
	 * Reads the directory on every call and never caches the default instance. Only a language
	 * variant is cached, under the absolute path plus "_" plus lang, and lang is used as given,
	 * not upper-cased.
	 */
	public SpiritCodeSystem loadCS(File dir, String lang, boolean add2ReloadMonitor) throws CodeSystemException {
		
		if (initError != null) throw new CodeSystemException("CCStoreImpl having initError :"+initError.getMessage(), initError);
		
		long stop 								= System.currentTimeMillis();
		
		SpiritCodeSystem cs						= reader.loadCS(dir.getAbsolutePath(), add2ReloadMonitor);
		
		if (lang == null) {
			
			if (logger.isDebugEnabled())
				logger.debug("NO language provided for access - return default CS '"+dir.getAbsolutePath()+"' in :"+(System.currentTimeMillis()-stop)+".ms");
			
			return cs;
			
		}
		
		if (lang.equals(cs.getLanguage())) {
		
			if (logger.isDebugEnabled())
				logger.debug("Default language '"+cs.getLanguage()+"' matches lang for access - return default CS '"+dir.getAbsolutePath()+"' in :"+(System.currentTimeMillis()-stop)+".ms");
				
			return cs;

		}
		
		return setLanguageDisplays(cs, lang, dir.getAbsolutePath(), stop, true);
		
	}
	
	/**
	 * Both callers pass clone=true. The variant is looked up again under the lock because another
	 * thread may have built it since the caller last looked.
	 */
	private SpiritCodeSystem setLanguageDisplays(
			SpiritCodeSystem cs, String lang, String key, long stop, boolean clone) throws CodeSystemException {
		
		synchronized (_mapCS) {
			
			Language langList					= LangUtil.getLangList(cs, null, lang);
			
			SpiritCodeSystem csLang				= _mapCS.get(key+"_"+lang);
			
			if (csLang != null) {
				
				if (logger.isDebugEnabled())
					logger.debug("CS for lang '"+key+"_"+lang+"' not NULL - return from cache in :"+(System.currentTimeMillis()-stop) +".ms");
				
				return csLang;
				
			}
			
			if (langList == null) {
				
				if (logger.isDebugEnabled())
					logger.debug("NO language list found for '"+key+"_"+lang+"' use default :"+cs.getLanguage());
				
				// Without a language list the default instance itself is cached under the variant
				// key, which is why reloadCS and allLoadedCS compare the map key with the instance
				// key.
				csLang							= cs;
						
			} else {
				
				if (logger.isDebugEnabled())
					logger.debug("found language list '"+key+"_"+lang+"' init now");
				
				if (clone) {
					
					// The deep copy keeps the attribute and child changes below off the default
					// instance. For key "ORDERS" and lang "DE", the copy ends up with lang=DE,
					// orgKey=ORDERS and key=ORDERS_DE.
					csLang 					= (SpiritCodeSystem)cloneMe((COB) cs, false);
					
				} else {
					
					csLang					= cs;
					
				}
					
				csLang.getAttributes().put(COBAttribute.lang.name(), lang);
				
				csLang.getAttributes().put("orgKey", key);
				
				csLang.getAttributes().put(COBAttribute.key.name(), key+"_"+lang);
				
				// Only variants with an unloadAfter attribute are handed to the on-demand clean
				// thread.
				if (csLang.getAttrVal(COBAttribute.unloadAfter.name()) != null) {
					
					COBOnDemandCleanThread.instance().addLangCOB2Monitor(csLang);
					
				}
				
				HashMap<String, String> hashCheckLang 		= new HashMap<String, String>();
				
				LangUtil.switchLangInChilds(csLang.iteratorChilds(), langList, lang, hashCheckLang);
				
				/* clear langs to monitor
				 */
				COBOnDemandCleanThread.instance().unloadLangLanguage(lang);
				
			}

			_mapCS.put(key+"_"+lang, csLang);

			if (logger.isDebugEnabled())
				logger.debug("load CS for language '"+key+"_"+lang+"' handled in :"+(System.currentTimeMillis()-stop)+".ms");

			return csLang;
			
		}
		
	}
	
	public SpiritCodeSystem removeCS(String key) {
		
		synchronized (_mapCS) {
		
			return _mapCS.remove(key);
			
		}
		
	}

	public void addCS(String key, SpiritCodeSystem cs) {
		
		synchronized (_mapCS) {
			
			_mapCS.put(key, cs);
		
		}
		
	}
	
	public SpiritCodeSystem reloadCS(String key) throws CodeSystemException {
		
		CSLoadInfo reloadInfo							= new CSLoadInfo();
			
		SpiritCodeSystem cs 							= cached(key);
		
		// A code system not yet cached is loaded fresh, and loaded(null) is called because there
		// is no unloaded state to pass on.
		if (cs == null) {
		
			cs 											= getCS(key, null);
			
			cs.loaded(null); // pass NULL Object for CSListener to reload complete System
			
			return cs;
			
		}
		
		// Listeners are read before unload, so the same list gets reloadStart now and
		// reloadFinihsed after the swap.
		ArrayList<CSListener> listeners					= ((CS)cs).listeners();
		
		Object unloadObject								= cs.unload();
	
		for (CSListener listener : listeners) {
			
			listener.reloadStart(cs);
			
		}
		
		ArrayList<String> langRefs 						= new ArrayList<>();
		
		synchronized (_mapCS) {
			
			Set<String> keys 								= _mapCS.keySet();
		
			for(String CSNameKey : keys) {
		
				SpiritCodeSystem ccs 						= _mapCS.get(CSNameKey);
			
				// Removes derived entries: copies whose orgKey is this key, and the default
				// instance cached under a language key. With "ORDERS" -> default, "ORDERS_DE" ->
				// copy and "ORDERS_FR" -> default, the last two are dropped and "ORDERS" stays.
				// Keys are collected first and removed after the loop, since removing while
				// iterating the key set would throw ConcurrentModificationException.
				if ((ccs.getAttrVal("orgKey") != null && ccs.getAttrVal("orgKey").equals(key))
						|| (ccs.getKey().equals(key) && !CSNameKey.equals(ccs.getKey()))) {
				
					logger.debug("reloadCS remove lang ref :"+ccs.getKey());
				
					langRefs.add(CSNameKey);
				
					// The default instance may be cached under a language key too; it stays loaded.
					if (ccs != cs) ((CS)ccs).unLoadOnDemand();
				
				} else logger.debug("NO lang relevant map :"+ccs.getKey());
			
			}
		
			for(String k : langRefs) {
		
				_mapCS.remove(k);
			
			}
			
		}
		
		// delete all langLRU refs
		COBOnDemandCleanThread.instance().clearForReload(cs);
		
		SpiritCodeSystem csNew							= null;
		
		try {
			
			// The new instance is put under the key before the old one is unloaded, and it
			// receives the state that unload returned.
			csNew										= ((CS)cs).reload();

			logger.debug("reload CS - add :"+key+", with :"+csNew.buildCfgHierarchyInfo());
			
			addCS(key, csNew);
			
			((CS)cs).unLoadOnDemand();
			
			cs 											= null;
			
			csNew.loaded(unloadObject);
			
			reloadInfo.setStatus(CSLoadInfo.CSLoadStatus.SUCCESS);
				
			csNew.setLoadInfo(reloadInfo);
			
			for (CSListener listener : listeners) {
				
				listener.reloadFinihsed(csNew);
				
			}	
			
			return csNew;
			
		} catch (CodeSystemException e) {
			
			// When reload() throws, addCS was never reached, so the old instance is still cached
			// under key, though its language entries are already gone. With
			// useOldInstanceOnReloadError unset or true, it gets reloadError and
			// loaded(unloadObject) and is returned; otherwise the error is rethrown.
			reloadInfo.setError(e);
			
			reloadInfo.setStatus(CSLoadInfo.CSLoadStatus.FAILED);
			
			cs.setLoadInfo(reloadInfo);
			
			if (cs.getAttrValBool("useOldInstanceOnReloadError", true)) {
			
				System.err.println("Reload CS :"+key+", failed with error:"+e.getMessage()+" - reuse OLD instance");
				
				cs.reloadError(e);
				
				cs.loaded(unloadObject);
				
				return cs;
				
			} else {
				
				cs.reloadError(e);
				
				throw e;
				
			}
			
		}

	}

	public String toString() {
		
		StringBuffer sb 						= new StringBuffer();
		
		sb.append("\n******************************* CodeSystemStore ["+_mapCS.size()+" CS's] *******************************\n");
		
		synchronized (_mapCS) {
			
			Iterator<SpiritCodeSystem> it		= _mapCS.values().iterator();
			
			while(it.hasNext()) {
				
				SpiritCodeSystem cs				= it.next();
				
				sb.append(cs.toString());
				
			}
			
		}
		
		sb.append("******************************* CodeSystemStore *******************************\n");
	
		return sb.toString();
		
	}

	public static CSStoreImpl instance() {
		
		return _instance;
		
	}
	
	public HashMap<String, SpiritCodeSystem> getMapCS(){
		return this._mapCS;
	}
	
	public String[] allLoadedCS() {
		
		synchronized (_mapCS) {
			
			Set<String> keys 								= _mapCS.keySet();
			
			List<String> csNames	 						= new ArrayList<>();
			
			for(String CSNameKey : keys) {
				
				SpiritCodeSystem ccs 						= _mapCS.get(CSNameKey);
				
				// Language variants carry orgKey, and a default instance cached under a language
				// key is stored under a key other than its own; neither is listed.
				if (!(ccs.getAttrVal("orgKey") != null || !CSNameKey.equals(ccs.getKey()))) {
					
					csNames.add(ccs.getKey());
					
				}
				
			}
			
			return csNames.toArray(new String[csNames.size()]);
			
		}
		
	}
	
	/**
	 * The CS and parent are read before clearCsRef may detach them. With clearCSBeforeClone set,
	 * both the copy and the original get the same CS and parent back afterwards; otherwise the
	 * copy is only flagged as a clone.
	 */
	public static COB cloneMe(COB toClone, boolean clearCSBeforeClone) {
		
		CS cs 								= (CS) toClone.getCS();
		
		CodeObject parent					= toClone.getParent();
		
		if (clearCSBeforeClone) COB.clearCsRef(toClone);
		
		// Registered reload listeners are shared with the copy, never copied.
		Cloner cloner 						= new Cloner();
		
		cloner.dontCloneInstanceOf(CSListener.class);
		
		COB c 								= cloner.deepClone(toClone);
		
		if (clearCSBeforeClone) {
			
			COB.setCsRef(c, cs, parent);
			
			COB.setCsRef(toClone, cs, parent);
			
		} else {
			
			COB.setIsClone(c);
			
		}
		
		return c;
		
	}
	
}
