package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Matches when any of the chosen attributes contains one of the '|'-separated alternatives,
 * ignoring case; '*' splits an alternative into pieces that must all appear.
 */
public class COBIteratorFilterIndexOf extends COBIteratorFilter  {
  
  private Object[] matches = null;
  
  private String[] keys = null;

  /**
   * Prepare the filter for matching
   * @param regex with | separated values for OR matching
   * @param matchKey
   * @param matchDisplay
   */
  public COBIteratorFilterIndexOf(String regex, boolean matchKey, boolean matchDisplay) {
    // Both flags check key, display and value; display alone checks display and value; neither
    // flag is rejected.
    if (matchKey && matchDisplay) {
      keys = new String[] {"key","display","value"};
    } else if (matchKey){
      keys = new String[] {"key"};
    } else if (matchDisplay){
      keys = new String[] {"display","value"};
    } else {
      throw new IllegalArgumentException("matchKey and matchDisplay is FALSE!");
    }
    if (regex == null) {
      throw new IllegalArgumentException("Given Regex to use for filter is NULL!");
    }
    // Example: "Lab|Rad" gives [["lab"],["rad"]], so "labrat" matches through "lab".
    String[] ors = regex.toLowerCase().split("\\|");
    matches = new String[ors.length][0];
    for (int i=0;i<ors.length;i++) {
      matches[i] = ors[i].split("\\*");
    }
  }
  
  /**
   * Prepare the filter for matching
   * @param regex with | separated values for OR matching
   * @param keys attribute names to match against
   */
  public COBIteratorFilterIndexOf(String regex, String... keys) {
    // Keys are used as given; an empty key list means matches never succeeds.
    this.keys = keys;
    if (regex == null) {
      throw new IllegalArgumentException("Given Regex to use for filter is NULL!");
    }
    String[] ors = regex.toLowerCase().split("\\|");
    matches = new String[ors.length][0];
    for (int i=0;i<ors.length;i++) {
      matches[i] = ors[i].split("\\*");
    }
  }

  @Override
  public boolean matches(CodeObject c) {
    for (String key : keys) {
      String value = c.getAttrVal(key);
      // An absent attribute is skipped rather than failing; any single key that matches is enough.
      if (value != null) {
        if (isAndMatching(value.toLowerCase())) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Is matching given in Str with this instance
   * @param in
   * @return
   */
  public boolean isAndMatching(String in) {
    boolean found=true;
    for (int i=0;i<matches.length;i++) {
      int lastIndex=0;
      String[] ands = (String[])matches[i];
      for (int j=0;j<ands.length && lastIndex>=0;j++) {
        // Each piece is searched from the position where the previous piece was found.
        lastIndex = in.indexOf(ands[j],lastIndex);
        found = !(lastIndex == -1);
      }
      if (found) {
        return true; // only one needs to match
      }
    }
    return found;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()+":matches:"+matches+":keys:"+keys;
  }

  public static void main(String[] args) {
    System.out.println(new COBIteratorFilterIndexOf("Lab|Rad",true,true).isAndMatching("labrat"));
    System.out.println(new COBIteratorFilterIndexOf("Lab|Rad",true,true).isAndMatching("rad"));
  }

}
