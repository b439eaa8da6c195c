/*
 * Static helpers that format, for logging, the time elapsed since a System.nanoTime() reading and
 * the JVM heap usage reported by Runtime.
 */
package com.lanbelor.codesystem.util;

/**
 * ToStringUtil: helper class for the return values.
 * 
 */
public abstract class ToStringUtil {
	
	
	private ToStringUtil() {
	}

	public static String nanoTimeStrg(long beg) {
		
		// beg must come from System.nanoTime(); a difference of 1,500,000 ns prints as 1.5 msec
		// and 0.0015 sec.
		long nsec = System.nanoTime() - beg;
		double msec = ((double)nsec) / 1000d / 1000d;
		double sec = msec / 1000d;
		
		return "took " + nsec + " nsec., " + msec + " msec., " + sec + " sec.";
	}
	
	/**
	 * 
	 * use in the code
	 * 
	 * System.out.println("UsedMemory: " + ToStringUtil.usedMemoryShortMB());
	 * 
	 */
	public static String usedMemoryShortMB() {
		
		Runtime run = Runtime.getRuntime();

		// Used heap is total minus free memory, so 3,145,728 used bytes print as 3.0 MB.
		double used = ((double)run.totalMemory()) - ((double)run.freeMemory());

		return used/1024d/1024d + " MB";
	}
	
	
	/**
	 * 
	 * use in the code
	 * 
	 * System.out.println("UsedMemory: " + ToStringUtil.usedMemoryDetail());
	 * 
	 */
	public static String usedMemoryDetail() {
		
		Runtime run = Runtime.getRuntime();
		
		// Integer division truncates the MB figures, and free memory is read again below, so used
		// plus free may differ slightly from total.
		long usedMemory = run.totalMemory() - run.freeMemory();
		long totalMemory = run.totalMemory();
		long freeMemory = run.freeMemory();
		long maxMemory = run.maxMemory();
		
		return 
				 "\r\n-------------- usedMemory --------------"
				+"\r\n----usedMemory  > " + usedMemory + "  (" + ((usedMemory/1024)/1024) + " MB)"
				+"\r\n----totalMemory > " + totalMemory + "  (" + ((totalMemory/1024)/1024) + " MB)"
				+"\r\n----freeMemory  > " + freeMemory + "  (" + ((freeMemory/1024)/1024) + " MB)"
				+"\r\n----maxMemory   > " + maxMemory + "  (" + ((maxMemory/1024)/1024) + " MB)"
				+"\r\n---------------------------------------\r\n"
				;
	} 

}
