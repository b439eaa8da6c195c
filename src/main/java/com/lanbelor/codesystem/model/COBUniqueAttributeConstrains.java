package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.exception.CodeSystemUniqueAttributeConstraintViolation;

import java.util.HashMap;

/**
 * Unique attribute constraints per {@link COBType}.
 * A unique attribute that already has a value must not be changed to a different value.
 */
public class COBUniqueAttributeConstrains {
  
  /**
   * Created eagerly; the public constructor also allows separate instances that hold the same
   * fixed table.
   */
  private static COBUniqueAttributeConstrains instance = new COBUniqueAttributeConstrains();
  
  private HashMap<COBType,String[]> map = new HashMap<COBType,String[]>();
  
  /** Use {@link COBUniqueAttributeConstrains#instance()} for the shared instance */
  public COBUniqueAttributeConstrains() {
    
    // CodeSystem adds several configuration attributes to the four that every type shares.
    map.put(COBType.CodeSystem, new String[] {COBAttribute.lang.name(), COBAttribute.display.name(), COBAttribute.unloadAfter.name(), COBAttribute.langRef.name(), COBAttribute.production.name(),"wrkDataDir","cfgDir","useOldInstanceOnReloadError"});
    map.put(COBType.CodeList, new String[] {COBAttribute.lang.name(), COBAttribute.display.name(), COBAttribute.unloadAfter.name(), COBAttribute.langRef.name() });
    map.put(COBType.CodeItem, new String[] {COBAttribute.lang.name(), COBAttribute.display.name(), COBAttribute.unloadAfter.name(), COBAttribute.langRef.name() });
    map.put(COBType.CodeProperty, new String[] {COBAttribute.lang.name(), COBAttribute.display.name(), COBAttribute.unloadAfter.name(), COBAttribute.langRef.name() });
  }
  
  /** The one and only instance */
  public static COBUniqueAttributeConstrains instance() {
    return instance;
  }
  
  /**
   * Get Unique Attribute names for given {@link COBType}
   * @param type
   * @return never null
   */
  public String[] getUniqueConstrainsKeys(COBType type) {
    String[] uniqueKeys = map.get(type);
    if (uniqueKeys == null) {
      // An unknown or null type yields an empty array, so none of its attributes is unique.
      uniqueKeys = new String[0];
    }
    return uniqueKeys;
  }
  
  /**
   * Is Attribute Key a unique Constrains base on the given {@link COBType}?
   * @param type
   * @param attribute
   * @return
   */
  public boolean isUniqueConstrainsKey(COBType type, String attribute) {
    String[] uniqueKeys = getUniqueConstrainsKeys(type);
    for (int i=0;i<uniqueKeys.length;i++) {
      // Names are compared exactly and case-sensitively; a null attribute never matches.
      if (uniqueKeys[i].equals(attribute)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Check the constraints for a changed attribute
   * @param type to check base on unique attributes key
   * @param attributeKey type of attribute has been changed from old to new
   * @param oldAttribute null means there was none before
   * @param newAttribute the new attribute value
   * @throws CodeSystemUniqueAttributeConstraintViolation thrown when the attribute key is unique and old and new value are both set and differ
   */
  public void checkConstrains(COBType type, String attributeKey, String oldAttribute, String newAttribute) throws CodeSystemUniqueAttributeConstraintViolation{
    if (isUniqueConstrainsKey(type, attributeKey)) {
      // Only replacing one set value with a different one is rejected; setting a first value or
      // clearing it to null passes.
      if (oldAttribute != null && newAttribute != null && oldAttribute.equals(newAttribute) == false) {
        throw new CodeSystemUniqueAttributeConstraintViolation("COBType :"+type+", attributeKey :"+attributeKey+", oldAttribute :"+oldAttribute+", newAttribute :"+newAttribute);
      }
    }
  }

}
