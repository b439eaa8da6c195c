package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeProperty;
import com.lanbelor.codesystem.access.SpiritCodeSystem;

import java.util.HashMap;

/**
 * Code property node; both constructors fix the type to CodeProperty.
 */
public class CP extends COB implements CodeProperty {
  
  private static final long serialVersionUID = 2745103468092346861L;

  /** New Code Property instance */
  public CP() {
    super(COBType.CodeProperty);
  }

  /**
   * Construct New CodeProperty instance 
   * @param attributes
   * @param text
   * @param cs
   */
  CP(HashMap<String, String> attributes, String text, SpiritCodeSystem cs) {
    // Package-private, so only model classes can create a property with attributes and text.
    super(COBType.CodeProperty, attributes, text, cs);
  }
  
  @Override
  public String getText() {
    return super.getText();
  }

}
