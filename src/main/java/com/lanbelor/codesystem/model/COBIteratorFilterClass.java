/*
 * Accepts a code object when InstanceOfUtil reports it as an instance of the class given at
 * construction.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.util.InstanceOfUtil;

public class COBIteratorFilterClass extends COBIteratorFilter {
  
  private Class<?> cl;
  
  public COBIteratorFilterClass(Class<?> cl) {
    this.cl = cl;
  }
  
  @Override
  public boolean matches(CodeObject c) {
    return InstanceOfUtil.isInstanceof(cl, c);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()+":"+cl.getSimpleName();
  }

}
