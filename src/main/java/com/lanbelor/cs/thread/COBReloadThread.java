package com.lanbelor.cs.thread;

import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.cs.util.CSFileSystemUtil;
import com.lanbelor.generalpurpose.utils.thread.pool.SThreadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * COBReloadThread scans synchronized periodically the CodeSystem directory for .reload-Files
 * if some are found the instanceMethod reloadCS(CodeSystem name) is called. Scanning pause is scanTimeSec seconds; this class is a Singelton (so only one Thread reloads at one time)
 *
 */
public final class COBReloadThread {

	/**
	 * Stays null until start(). stop() resets it to null so a later start() creates a new pool.
	 */
	private ScheduledExecutorService scheduledExecutorService= null;
	
	private static final Logger logger = LogManager.getLogger(COBReloadThread.class.getName());
	
	/**
	 * Static and set at class load, so triggers last modified before then are never returned by
	 * scan(false).
	 */
	private static long lastChecked = new Date().getTime();
	private static final COBReloadThread reloadThread = new COBReloadThread();
	private static int scanTimeSec = 5;
	
	private COBReloadThread() {
	}
	
	public static COBReloadThread instance() {
		return reloadThread;
	}

	public static int getScanTimeSec() {
		return scanTimeSec;
	}

	/**
	 * A running scan is restarted, so a changed period takes effect at once.
	 */
	public static void setScanTimeSec(int scanTimeSeconds) {
		boolean changed = scanTimeSec != scanTimeSeconds;
		scanTimeSec = scanTimeSeconds;
		if (changed && reloadThread.scheduledExecutorService != null) {
			reloadThread.stop();
			reloadThread.start();
		}
	}
	
	public void stop(){
		logger.debug("stop :"+hashCode()+", shutdown scheduledExecutorService");
		if(scheduledExecutorService!=null)
			scheduledExecutorService.shutdown();
		scheduledExecutorService = null;
	}
	
	public void start(){
		// Calling start() again while running does nothing. A scanTimeSec of zero or less disables
		// scanning entirely.
		if(scheduledExecutorService!=null && !scheduledExecutorService.isShutdown()){
			return;
		}
		if(scanTimeSec <= 0)
			return;
		final ScheduledExecutorService service = Executors.newScheduledThreadPool(1, new SThreadFactory("COBReloadThread"));
		scheduledExecutorService = service;
		
		logger.debug("start :"+hashCode()+", scanTimeSec :"+scanTimeSec+", lastChecked :"+lastChecked);
		// The first scan runs after scanTimeSec, and each later one runs scanTimeSec after the
		// previous scan returns. The pool has one thread, so a queued reload runs before the next
		// scan, and a long reload delays that scan. A scan whose pool was stopped meanwhile reloads
		// on its own thread.
		service.scheduleWithFixedDelay(new Runnable(){
			@Override
			public void run() {
				logger.trace("run :"+hashCode()+", scanTimeSec :"+scanTimeSec+", lastChecked :"+lastChecked);
				final HashMap<String,String> map = scan(false);
				if(map.size()>0){
					try{
						service.execute(new Runnable(){
							@Override
							public void run() {
								reload(map);
							}});
					}catch (RejectedExecutionException e) {
						reload(map);
					}
				}
			}}, scanTimeSec, scanTimeSec, TimeUnit.SECONDS);
	}

	/**
	 * @param f the reload trigger file
	 * @return the CodeSystemException if reloading failed (normally "logged only"), otherwise null
	 */
	public synchronized CodeSystemException reloadFile(File f){
		try{
			// The CS name is the name of the trigger file's parent directory. A CS that is not
			// loaded is only logged.
			if(CSStoreImpl.instance().loaded(f.getParentFile().getName())){
				long stop = System.currentTimeMillis();
				logger.info("COBReloadThread, handle reloadTrigger for specific CS :"+f.getAbsolutePath()); 
				CSStoreImpl.instance().reloadCS(f.getParentFile().getName());
				logger.info("COBReloadThread, handled reloadTrigger for specific CS :"+f.getAbsolutePath()+", done in :"+(System.currentTimeMillis()-stop));
			}else{
				logger.debug("COBReloadThread, DO not reload NOT loaded CS in classPath reloadTrigger for specific CS :"+f.getAbsolutePath()); 
			}
			return null;
		}catch (CodeSystemException e) {
			e.printStackTrace();
			logger.error("COBReloadThread - ERROR for file :"+f.getParentFile().getAbsolutePath());
			logger.error(e.getClass().getName()+":"+e.getMessage());
			return e;
		}
	}
	
	/**
	 * @return FileNames (Keys) which has to be reloaded 
	 */
	public synchronized HashMap<String,String> scan(boolean ignoreLastCheckTime){
		ArrayList<File> reloadTriggers = new ArrayList<File>();
		HashMap<String,String> reloadedFiles = new HashMap<String,String>();
		if(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR() == null)
			return reloadedFiles;
		File dir = new File(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR());
		CSFileSystemUtil.listFiles(dir, ".reload",reloadTriggers,true);
		
		// All triggers are compared against the time before this scan, even though lastChecked
		// moves forward inside the loop. lastChecked only advances when at least one trigger is
		// returned.
		long checkedBefore = lastChecked;
		for(File f:reloadTriggers){
			if(ignoreLastCheckTime || (checkedBefore < f.lastModified())){
				lastChecked = new Date().getTime();
				// Only the keys are used, and the value is always null. Keys are absolute paths,
				// and reload() compares filesWatched() against them exactly.
				reloadedFiles.put(f.getAbsolutePath(), null);
			}
		}
		return reloadedFiles;
	}
	
	/**
	 * Reloads the CS of every trigger file and every CS watching one of these files
	 * @param map trigger file names (keys)
	 */
	public synchronized void reload(HashMap<String,String> map){
		if(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR() == null)
			return;
		// The first loop reloads each trigger's own CS. The second loop reloads every CS that
		// watches a trigger. A CS can therefore be reloaded more than once, once per match. The
		// second loop walks a copy, as reloadCS removes language copies from the store's map.
		for(Iterator<String> itFilesToReload = map.keySet().iterator(); itFilesToReload.hasNext(); ){
			reloadFile(new File(itFilesToReload.next()));
		}
		HashMap<String,SpiritCodeSystem> mapCS = CSStoreImpl.instance().getMapCS();
		ArrayList<SpiritCodeSystem> loadedCS;
		synchronized (mapCS) {
			loadedCS = new ArrayList<SpiritCodeSystem>(mapCS.values());
		}
		for(Iterator<SpiritCodeSystem> it = loadedCS.iterator();it.hasNext();){
			SpiritCodeSystem cs = it.next();
			for(String file:cs.filesWatched()){
				if(map.containsKey(file)){
					try{
						long stop = System.currentTimeMillis();
						logger.info("COBReloadThread, handle reloadTrigger for watching CS :"+cs.getName());
						CSStoreImpl.instance().reloadCS(cs.getName());
						logger.info("COBReloadThread, handled reloadTrigger for watching CS :"+cs.getName()+", done in :"+(System.currentTimeMillis()-stop));
					}catch (CodeSystemException e) {
						e.printStackTrace();
						logger.error("COBReloadThread - ERROR for watching CS :"+cs.getName());
						logger.error(e.getClass().getName()+":"+e.getMessage());
					}
				}else{
					logger.debug("COBReloadThread, handle reloadTrigger for watchfile '"+file+"' - is not referenced by CS "+cs.getName());
				}
			}
		}
	}
	
	public long getLastChecked(){
		return lastChecked;
	}
}
