/*
 * Command-line search over one code system. args[0] sets the code system directory and args[1]
 * names the code system. The optional args[2] to args[6] give the join path, the path filter, the
 * print-attributes flag, the print-children flag and the match-only-at-path-index flag. The code
 * system is opened through CSAccess, COBMatcher collects the matching code objects, and each
 * distinct match is printed with ANSI color codes up to a fixed limit. Load time and search time
 * are measured separately, and once the try block is entered the process ends through System.exit.
 */
package com.lanbelor.cs.searcher;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.model.COBMatcher;
import com.lanbelor.cs.reader.COBClassModelLoaderPolicy;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.generalpurpose.utils.SUtil;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class COBSearcherMain {

	public static final String ANSI_RESET = "\u001B[0m";

	public static void main(String[] args) throws Exception{
		
		// Each argument equal to "-" becomes ".*", so a dash works as a match-all placeholder in
		// any position; this runs before the count check, so two dashes still count as two
		// arguments.
		for (int i=0;i<args.length;i++) {
			if (args[i].equals("-")) args[i] = ".*"; 
		}
		
		if (args.length < 2) throw new Exception("no spiritCfg provide - need: spiritCfg, CSDirectory, PathFilter, keyFilter=valueFilter, printAttributes=true/false, printChildren=true/false ");
		
		System.out.println("Filter Input => "+SUtil.array2Str(args)+"\nstart filter for Code Objects ...\n");
		
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(args[0]);
		
		String csName 							= args[1];
		System.out.println("csName is :"+csName);
		
		int status								= 0;
		
		try{
		
			// stop is reused as the start timestamp of each phase, so loaded covers only opening
			// the code system and found covers only the matching.
			long stop 							= System.currentTimeMillis();
			SpiritCodeSystem cs = new CSAccess<>(csName, null, new COBClassModelLoaderPolicy(
					false, 
					true, 
					true, 
					true, 
					COBClassModelLoaderPolicy.COBClassModelLoadStrategy.BASE_MODEL_ONLY_INSTANTIATION)).cs();
			long loaded							= System.currentTimeMillis()-stop;
			
			stop 								= System.currentTimeMillis();
			
			String susiJoinPath					= args.length>2 ? args[2] : null;
			
			// An empty filter argument counts as absent and passes null. The flag arguments below
			// likewise fall back to their defaults when empty, and Boolean.parseBoolean turns any
			// text other than a case-insensitive "true" into false.
			String susiJoinPathFilter			= args.length>3 && args[3].length()>0 ? args[3] : null;
			
			boolean matchOnlyAtPathIndex		= args.length>6 && args[6].length()>0 ? Boolean.parseBoolean(args[6]) : false;
			
			List<CodeObject> cobs 					= new COBMatcher<>(susiJoinPath, susiJoinPathFilter, matchOnlyAtPathIndex, 
					false).getMatchingChilds(cs);
			
			long found							= System.currentTimeMillis()-stop;
			
			// Attributes print by default, while children print only when asked for, e.g. with
			// args[5] = "true".
			boolean printAttributes				= args.length>4 && args[4].length()>0 ? Boolean.parseBoolean(args[4]) : true;
			
			boolean printChilds					= args.length>5 && args[5].length()>0 ? Boolean.parseBoolean(args[5]) : false;
			
			System.out.println("\nResult size => "+cobs.size()+", loaded in :"+loaded+".ms, searched in :"+found+".ms\n");
			
			int maxPrintSize					= 100;
			
			int printedSize						= 0;
			
			Set<CodeObject> doublePrinted		= Collections.newSetFromMap(new IdentityHashMap<>());
			
			for (CodeObject cob : cobs) {
				
				// The check runs before the increment, so at most maxPrintSize results print before
				// the limit message.
				if (printedSize >= maxPrintSize) {
					
					System.out.println("\u001B[33;41mmaxPrintSize reached '"+maxPrintSize+"' - stop printing results"+ANSI_RESET);
					break;
					
				}
				
				// Results are deduplicated by identity, so an object matched more than once is
				// printed once.
				if (doublePrinted.contains(cob)) continue;
				
				printedSize++;
				
				doublePrinted.add(cob);
				
				String s						= "\u001B[7m"+cob.buildCfgHierarchyInfo()+ANSI_RESET;
				
				// Only the last path segment of the data source is shown, e.g.
				// "/cfg/orders/list.xml" prints as "list.xml".
				s 								+= " => "+new File(cob.getDatasourceInfo()).getName();
				
				if (printAttributes) {
				
					s 							+= "\n \u001B[04;35mAttributes:"+ANSI_RESET;
					
					Set<String> attr			= cob.getAttributes().keySet();
					
					for (String a : attr) {
						
						s 						+= "\n     "+"\u001B[7m"+"\u001B[32m"+a+ANSI_RESET+"="+"\u001B[33m"+cob.getAttributes().get(a)+ANSI_RESET;
						
					}
					
				}
				
				if (printChilds) {
				
					List<CodeObject> childs		= cob.getChilds();
					
					// A null child list prints no Children heading, while an empty list prints the
					// heading with no entries.
					if (childs != null) {
					
						s 						+= "\n \u001B[04;35mChildren:"+ANSI_RESET;
						
						for (CodeObject child : childs) {
							
							s 					+= "\n     \u001B[37m"+child.buildCfgHierarchyInfo()+ANSI_RESET;
							
						}
						
					}
					
				}
				
				System.out.println(s+"\n");
						
			}
			
		} catch (Throwable e) {
			
			// Any Throwable, errors included, is printed and sets the exit status to 1.
			e.printStackTrace();
			
			status								= 1;
			
		} finally {
			
			// The JVM ends with status 0 when the search succeeded and 1 when it threw.
			System.exit(status);
			
		}
		
	}
	
}
