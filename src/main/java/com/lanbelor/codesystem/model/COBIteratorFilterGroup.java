/*
 * Combines several filters with AND: a code object matches only if every member filter accepts it.
 * Checking stops at the first filter that rejects it, and an empty group accepts everything.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterGroup extends COBIteratorFilter {
  private COBIteratorFilter[] filters = null;

  public COBIteratorFilterGroup(COBIteratorFilter... cobIteratorFilters) {
    this.filters = cobIteratorFilters;
  }

  @Override
  public boolean matches(CodeObject c) {
    for (COBIteratorFilter filter: filters) {
      if (filter.matches(c) == false) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (COBIteratorFilter f : filters) {
      // Member descriptions are joined with ":" after the class name.
      sb.append(f.toString()+":");
    }
    return getClass().getSimpleName()+":"+sb.toString();
  }
}
