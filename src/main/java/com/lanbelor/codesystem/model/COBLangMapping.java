package com.lanbelor.codesystem.model;

/** The mapping of the CodeObject language attributes */
public class COBLangMapping {
  /**
   * Shared default mapping to the plain key and display attributes; a setter called on it changes
   * it for every user.
   */
  static final COBLangMapping[] DefaultLangMapping = new COBLangMapping[1];
  static{
    DefaultLangMapping[0] = new COBLangMapping(COBAttribute.key.name(),COBAttribute.display.name());
  }

  /** Attribute value to use for Key value*/
  private String keyAttribute;
  
  /** Attribute value to use for Value value*/
  private String displayAttribute;
  
  /**
   * New instance of CodeObject language mapping
   * @param keyAttribute
   * @param displayAttribute
   */
  public COBLangMapping(String keyAttribute, String displayAttribute) {
    super();
    this.keyAttribute = keyAttribute;
    this.displayAttribute = displayAttribute;
  }
  
  public String getKeyAttribute() {
    return keyAttribute;
  }

  /** Attribute value to use for Key value*/
  public void setKeyAttribute(String keyAttribute) {
    this.keyAttribute = keyAttribute;
  }
  
  /** Attribute value to use for Value value*/
  public String getDisplayAttribute() {
    return displayAttribute;
  }
  
  /** Attribute value to use for Value value*/
  public void setDisplayAttribute(String displayAttribute) {
    this.displayAttribute = displayAttribute;
  }

}
