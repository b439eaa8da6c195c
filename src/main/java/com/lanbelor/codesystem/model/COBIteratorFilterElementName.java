/*
 * Accepts a code object only when its element name equals the given name exactly, with case
 * counted.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterElementName extends COBIteratorFilter {
  private String elemName;
  
  public COBIteratorFilterElementName(String elemName) {
    this.elemName = elemName;
  }

  @Override
  public boolean matches(CodeObject c) {
    return c.getElemName().equals(elemName);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()+":elemName:"+elemName;
  }
}
