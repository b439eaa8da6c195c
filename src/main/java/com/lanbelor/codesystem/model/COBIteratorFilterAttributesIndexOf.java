/*
 * Filters code objects by several attributes at once, matching each filter value as lowercase
 * wildcard text. The constructor splits each value on "|" into alternatives and each alternative
 * on "*" into parts that must occur in order. The matches method requires every configured
 * attribute to be present on the object and to satisfy at least one of its alternatives, checked
 * with isAndMatching.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class COBIteratorFilterAttributesIndexOf extends COBIteratorFilter  {
  private Map<String, Object[]> attrFilter;

  public COBIteratorFilterAttributesIndexOf(final Map<String, String> attrFilter) {
    System.out.println("COBIteratorFilterAttributesIndexOf attrFilter :"+attrFilter);
    this.attrFilter = new HashMap<>();
    Iterator<Map.Entry<String, String>> entries = attrFilter.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry<String, String> entry = entries.next();
     
      String[] ors = entry.getValue().toLowerCase().split("\\|");
      // Each slot holds the String[] of parts for one alternative; isAndMatching casts it back.
      Object[] matches = new String[ors.length][0];
      for (int i=0;i<ors.length;i++) {
        matches[i] = ors[i].split("\\*");
      }
      this.attrFilter.put(entry.getKey(), matches);
    }
  }

  @Override
  public boolean matches(CodeObject c) {
    Iterator<Map.Entry<String,Object[]>> entries = attrFilter.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry<String, Object[]> entry = entries.next();
      String value = c.getAttrVal(entry.getKey());
      // An object lacking any filtered attribute is rejected outright.
      if (value == null) {
        return false;
      }
      if (isAndMatching(value.toLowerCase(),entry.getValue())== false) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Is matching given in Str with the given OR/AND matches
   * @param in
   * @param matches
   * @return
   */
  public boolean isAndMatching(String in, Object[] matches) {
    boolean found=true;
    for (int i=0;i<matches.length;i++) {
      int lastIndex=0;
      String[] ands = (String[])matches[i];
      for (int j=0;j<ands.length && lastIndex>=0;j++) {
        // Each part is searched from where the previous part was found, so for "lab*rat|rad"
        // against "labrador" the first alternative fails on "rat" but "rad" is found at 3.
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
    return getClass().getSimpleName()+":attrFilter:"+attrFilter;
  }
  
}
