/*
 * Accepts a code object whose runtime fully qualified class name contains the given text,
 * case-sensitively; for example "model.CP" matches com.lanbelor.codesystem.model.CP.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterClassName extends COBIteratorFilter {
  private String classNameIndexOf;
  
  public COBIteratorFilterClassName(String classNameIndexOf) {
    this.classNameIndexOf = classNameIndexOf;
  }

  @Override
  public boolean matches(CodeObject c) {
    return c.getClass().getName().indexOf(classNameIndexOf) != -1;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()+":classNameIOf:"+classNameIndexOf;
  }
}
