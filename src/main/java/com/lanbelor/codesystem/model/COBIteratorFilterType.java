/*
 * Accepts a code object whose type is the exact enum constant given at construction.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterType extends COBIteratorFilter {
  
  private COBType type;
  
  public COBIteratorFilterType(COBType type) {
    this.type = type;
  }
  
  @Override
  public final boolean matches(CodeObject c) {
    return c.getType() == type;
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName()+":type:"+type;
  }
}
