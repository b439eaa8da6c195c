package com.lanbelor.codesystem.model;

/** Filter for Item or List with given Key and Value, same is {@link COBIteratorFilterAttribute} with key=value and attribute=value */
public class COBIteratorFilterValueForKey extends COBIteratorFilterAttribute {
  
  
  public COBIteratorFilterValueForKey(String keyValue, String attributeValue, boolean useRegex) {
    // The attribute name is fixed to "value"; the other arguments pass through unchanged.
    super(keyValue, "value", attributeValue, useRegex);
  }
}
