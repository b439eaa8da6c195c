package com.lanbelor.codesystem.util;

import com.lanbelor.codesystem.access.CodeObject;

public final class MappingUtil {
	
	private MappingUtil() {}
	
	/**
	 * 
	 * resolve a string like: "This is a tes${CAT.NAME1} and a test${CAT.NAME2}t"
	 * 
	 * @param value the String that must be converted
	 * @param mapCodes the map for converting
	 * @return String a string with converted placeholder values
	 * @throws Exception 
	 */
	public static String rplcLinksWithAttributes(String value, CodeObject mapCodes) throws Exception {
		if (value == null || value.length() == 0) {
			return value;
		}
	    if (value.indexOf("${") == -1) {
	        return value;
	    }
	    // Splitting on "${" turns "a${X}b${Y}" into ["a", "X}b", "Y}"], so every part after the
	    // first begins with a placeholder name.
	    String[] parts = value.split("\\$\\{");
	    String s = "";
	    for (int i = 0; i < parts.length; i++ ) {
	    	String pval = parts[i];
	        // An empty part appears when value starts with "${".
	        if (pval.length() == 0) {
	            continue;
	        }
	        // leading text before the first placeholder
	        if (i == 0) {
	        	s += pval;
	        	continue;
	        }
	        int end = pval.indexOf("}");
	        if (end == -1) {
	        	throw new Exception("Missing end '}' for variable :${" + pval);
	        }
	        String rest = "";
	        if (pval.length() > end) {
	            rest = pval.substring(end + 1);
	        }
	        pval = pval.substring(0, end);
            // Only the name before the first dot is looked up, so "${CAT.NAME1}" reads attribute
            // "CAT". A missing attribute throws.
            String[] comps = pval.split("\\.");
            String attrValue = mapCodes.getAttrVal(comps[0], null);
            if (attrValue == null) {
                throw new Exception("Attribute :" + comps[0] + ", NOT found in :" + mapCodes.getKey());
            }
	        s += attrValue + rest;
	    }
		
		return s;
	}

}
